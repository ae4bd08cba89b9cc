/*
 * Pairs a point value with an achievement id, with accessors, a static factory and an identity
 * based on the achievement alone.
 */
package kr.cysavik.toytaku.android.model;

public class ZibitAchievementPointTuple {

	public Integer point;
	public Integer achievementId;

	public ZibitAchievementPointTuple() {
	}

	public ZibitAchievementPointTuple(Integer point, Integer achievement) {
		super();
		this.point = point;
		this.achievementId = achievement;
	}

	public static ZibitAchievementPointTuple getInstance(Integer point,
			Integer achievement) {
		return new ZibitAchievementPointTuple(point, achievement);
	}

	public Integer getPoint() {
		return point;
	}

	public void setPoint(Integer point) {
		this.point = point;
	}

	/**
	 * Returns achievementId under the shorter accessor name used by setAchievement too.
	 */
	public Integer getAchievement() {
		return achievementId;
	}

	public void setAchievement(Integer achievement) {
		this.achievementId = achievement;
	}

	@Override
	public String toString() {
		return "ZibitAchievementGold [point=" + point + ", achievement="
				+ achievementId + "]";
	}

	/**
	 * Only achievementId feeds the hash, matching equals: id 5 gives 31 + 5 = 36, and null gives
	 * 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((achievementId == null) ? 0 : achievementId.hashCode());
		return result;
	}

	/**
	 * Two tuples with the same achievementId are equal whatever their points, so a set or map key
	 * holds one tuple per achievement. The getClass comparison rejects subclasses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ZibitAchievementPointTuple other = (ZibitAchievementPointTuple) obj;
		if (achievementId == null) {
			if (other.achievementId != null)
				return false;
		} else if (!achievementId.equals(other.achievementId))
			return false;
		return true;
	}

}
