package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.content.SharedPreferences;

import com.facebook.Session;

import kr.cysavik.toytaku.android.utils.ZibitPref;

/**
 * 소셜 클라이언트 추상화 클래스
 * 
 */
public abstract class GZSns {

	/**
	 * Stays null until setSharedPreferences runs; the Twitter client reads its stored tokens from
	 * it.
	 */
	protected SharedPreferences prefs;
	protected ZibitPref zibitPref;
	

	
	
	/**
	 * GZSnsBuilder.build calls this last. It also binds zibitPref, which the Facebook client reads
	 * in doAuthenticate and getSession, so it must run before those calls.
	 */
	public void setSharedPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
		
		zibitPref = ZibitPref.getInstance();
	}
	
	/**
	 * 인증 정보를 갖고 있는  SharedPreferences객체를 얻음
	 * 
	 * @return
	 */
	public SharedPreferences getSharedPreferences() {
		return prefs;
	}
	
	/**
	 * 사용 가능한 상태인지 알림
	 * 
	 * @return
	 */
	public abstract boolean isEnabled();	
	
	/**
	 * SharedPreferences 로부터 Token정보를 할당받음.
	 * 
	 * @return 성공시 true
	 */
	public abstract boolean initInstance();	
	/**
	 * sns 인증
	 * 
	 * @param activity
	 * @param listener
	 */
	public abstract void doAuthenticate(Activity activity, GZSnsListener listener);
	/**
	 * sns 인증 해제
	 * 
	 * @param activity
	 * @param listener
	 */
	public abstract void doLogout(Activity activity, GZSnsListener listener);
	/**
	 * 사용자의 인증 토큰을 반환한다. 
	 * 
	 * @return
	 */
	public abstract String getAccessToken();
	/**
	 * 사용자의 인증 토큰 시크릿을 반환한다. 
	 * 
	 * @return
	 */
	public abstract String getAccessTokenSecret();
	/**
	 * 글 올림
	 * 
	 * @param msg
	 * @param listener
	 */
	public abstract void sendPost(String msg, GZSnsListener listener);
	/**
	 * 사진 올림
	 * 
	 * @param msg
	 * @param imgPath
	 * @param listener
	 */
	public abstract void sendPhoto(String msg, String imgPath, GZSnsListener listener);
	/**
	 * 링크 공유
	 * 
	 * @param name
	 * @param url
	 * @param caption
	 * @param description
	 * @param message
	 * @param listener
	 */
	public abstract void sendUrlShare(String name, String url, String caption, String description, String message, GZSnsListener listener);
	/**
	 * 본인 정보 가져옴
	 * @param listener
	 */
	public abstract void me(GZSnsListener listener);

	/**
	 * facebook에서 사용하는 session관련 추상화 메소드들 
	 */
	public abstract Session makeSession(Activity activity);
	/**
	 * Like the one-argument form, but also reports to listener. These session methods serve the
	 * Facebook client; the Twitter client throws UnsupportedOperationException from all four.
	 */
	public abstract Session makeSession(Activity activity, GZSnsListener listener);
	public abstract Session getSession();
	public abstract void deleteSession();
	
}
