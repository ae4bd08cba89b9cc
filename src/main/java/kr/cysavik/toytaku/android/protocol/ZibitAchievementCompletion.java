/*
 * Pairs an achievement id with its completion time string, and prints both through toString.
 */
package kr.cysavik.toytaku.android.protocol;

public class ZibitAchievementCompletion {
	public int id;
	public String completionTime;
	@Override
	public String toString() {
		return "ZibitAchievementCompletion [id=" + id + ", completionTime="
				+ completionTime + "]";
	}
}
