package kr.cysavik.toytaku.android.protocol;

import kr.cysavik.toytaku.util.GZLog;

public class ZibitNotice {

	/**
	 * Each flagValue is a bit position in flag; FOLLOW(5) is mask 1 << 5 = 32.
	 */
	public enum ZibitNoticeType {
		NOTICE(0),
		LIKE_MY_ITEM(1),
		COMMENT_TO_MY_ITEM(2),
		LIKE_MY_LIFE_TALK(3),
		COMMENT_TO_MY_LIFE_TALK(4),
		FOLLOW(5),
		ACHIEVEMENT(6),
		COMMENT_TO_ME(7),
		LIKE_MY_COMMENT(8),
		COMMENT_TO_COMMENT(9),
		FOLLOWEE_POST_ITEM(10),
		MY_LEVEL_UP(11),
		MY_ZIBIT_PICKED(12),
		ALARM_SETTING_GUESTBOOK(13),
		ALARM_SETTING_GUESTBOOK_TO_ME(14);

		private int flagValue;
		/**
		 * checked is stored on the shared enum constant, so every ZibitNotice instance sees the
		 * last setNoticeFlags result.
		 */
		private boolean checked;

		private ZibitNoticeType(int flagValue) {
			this(flagValue, false);
		}

		private ZibitNoticeType(int flagValue, boolean checked) {
			this.flagValue = flagValue;
			this.checked = checked;
		}

		public int getFlagValue() {
			return flagValue;
		}

		public boolean isChecked() {
			return checked;
		}
	}

	private ZibitNoticeType[] noticeTypes = ZibitNoticeType.values();
	
	private int flag;

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
		
		setNoticeFlags(flag);
	}
	
	/**
	 * 받은 flag의 각 비트로 알림 타입별 체크 상태를 설정
	 * @param flag
	 */
	public void setNoticeFlags(int flag) {
		
		GZLog.d("flag value: " + flag);
		
		for (ZibitNoticeType alarmType : noticeTypes) {
			// Example: flag 36 (bits 2 and 5) marks COMMENT_TO_MY_ITEM and FOLLOW checked and all
			// others unchecked.
			if ( ((flag >>> alarmType.getFlagValue()) & 1) != 0) {
				alarmType.checked = true;
			} else {
				alarmType.checked = false;
			}
			
			GZLog.d(alarmType.name() + ": " + alarmType.checked);
		}
	}
	
	/**
	 * 아이템의 값을 tag로 찾아서 checkbox의 체크 상태를 알려주는 함수
	 * 
	 * @param tag
	 *            NOTICE, LIKE_MY_ITEM 등이 들어간다.
	 * @return 체크 상태
	 */
	public boolean getNoticeFlag(String tag) {
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null.
		return ZibitNoticeType.valueOf(tag).checked;
	}
	
	/**
	 * 타입에 해당하는 flag 비트를 켜거나 끈다.
	 * 
	 * @param isChecked
	 * @param type
	 */
	public void changeFlag(boolean isChecked, String type) {
		ZibitNoticeType alarmType = ZibitNoticeType.valueOf(type);

		if (isChecked) {
			flag |= (1 << alarmType.getFlagValue());
		} else {
			flag &= ~(1 << alarmType.getFlagValue());
		}
		
		// Reassigns flag and recomputes every type's checked state from it.
		setFlag(flag);
	}
}
