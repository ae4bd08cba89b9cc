/*
 * Facebook client built on the Facebook Android SDK session model. doAuthenticate opens a session
 * for reading with the configured permissions. The shared status callback then requests the
 * current user and, if one comes back, serializes the session into ZibitPref's
 * facebookCachingStrategy and reports to the listener saved by the last doAuthenticate call.
 * getSession, isEnabled and makeSession rebuild a session from that cache, and deleteSession
 * clears it, so the cache is the state that login and later calls share. sendUrlShare posts a link
 * to the user's feed, while posting, photo and profile calls throw UnsupportedOperationException.
 */
package kr.cysavik.toytaku.sns;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * facebook을 관리하는 Client 클래스
 * 
 */
final class GZSnsFacebook extends GZSns {
	/**
	 * Set by doAuthenticate and read later by the status callback, so a newer doAuthenticate call
	 * sends the results of a pending login to its own listener.
	 */
	private GZSnsListener listener;
	private Activity activity;
	/**
	 * The last session known to this object, which getAccessToken prefers over the cached one.
	 */
	private Session currentSession;
	private String[] facebookPerms;
    public Session.StatusCallback facebookSessionStatusCallback = new Session.StatusCallback(){
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			// Only an opened session leads to the user request. Other states report nothing unless
			// an exception arrived or the login failed.
			if(session.isOpened()){
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if(user != null){
							Bundle bundle = new Bundle();
							// Serializes the session into the bundle that the caching strategy
							// stores, and getSession later loads that bundle.
							Session.saveSession(session, bundle);
							currentSession = Session.getActiveSession();
							ZibitPref.getInstance().facebookCachingStrategy.save(bundle);
							// The reported response is the text of a new empty Bundle, not user
							// data.
							if(listener != null){listener.onComplete(new Bundle().toString());}
						} else if(listener != null){
							listener.onError(new Exception("facebook user request failed"), "facebook user request failed");
						}
					}
				});
				request.executeAsync();
			} else if(exception != null || state == SessionState.CLOSED_LOGIN_FAILED){
				if(listener != null){
					// With no exception but state CLOSED_LOGIN_FAILED, a generic exception carries
					// the message, and String.valueOf turns a null message into the text null.
					Exception error = exception != null ? exception : new Exception("facebook login failed");
					listener.onError(error, String.valueOf(error.getMessage()));
				}
			}
		}
	};
	
	public GZSnsFacebook(String[] facebookPerms) {
		this.facebookPerms = facebookPerms;
	}
	
    /**
     * 사용자 인증
     * <p>
     * 열린 세션이 있으면 그 세션을 다시 열고, 없으면 새 세션을 만들어 읽기 권한으로 연다.
     * </p>
     * */
	@Override
	public void doAuthenticate(Activity activity, GZSnsListener listener) {
		if (activity == null) {
			if(listener != null)
				listener.onError(new Exception("wrong activity"), "wrong activity");
			return;
		}
		this.activity = activity;
		this.listener = listener;
		Session session = Session.getActiveSession();

		// An already opened active session is opened again through openActiveSession with UI
		// allowed, and its state changes go to the same callback.
		if (session != null && session.isOpened()) {
			Session.openActiveSession(activity, true, facebookSessionStatusCallback);
			
		} else {
			session = new Session.Builder(activity).build();
			Session.setActiveSession(session);
			currentSession = session;
			Session.OpenRequest op = new Session.OpenRequest(activity);
			op.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

			// When isReal is false, posts default to the ONLY_ME audience.
			if (zibitPref.isReal == false) {
				op.setDefaultAudience(SessionDefaultAudience.ONLY_ME);
			}

			// GZSnsBuilder ensures the array holds at least one permission.
			List<String> permissions = Arrays.asList(facebookPerms);
			op.setPermissions(permissions);
			op.setCallback(facebookSessionStatusCallback);
			session.openForRead(op);
		}
	}
	/**
	 * 로그아웃
	 * 세션은 건드리지 않고 결과만 알린다.
	 */
	@Override
	public void doLogout(Activity activity, GZSnsListener listener) {
		
		if(activity == null){
			if(listener != null)
				listener.onError(new Exception("wrong activity"), "wrong activity");
		} else {
			if(listener != null)
				listener.onComplete("success");
		}
	}
	/**
	 * 사용되지 않음. 항상 false.
	 */
	@Override
	public boolean initInstance() {
		return false; 
	}
	/**
	 * 아직 구현되지 않음.
	 */
	@Override
	public void sendPost(String msg, GZSnsListener listener) {
		throw  new UnsupportedOperationException("\uad6c\ud604 \ud574\uc57c\ud569\ub2c8\ub2e4.");
	}
	
	@Override
	@Deprecated
	public void sendUrlShare(String name, String link, String caption, final String description, String message, final GZSnsListener listener) {
		GZLog.d("facebook logined");
		// Restored from the cache, or null when nothing is cached. With null, nothing is sent and
		// the listener is not called.
		Session session = getSession();
		if(session != null){
			Bundle params = new Bundle();
			params.putString("message",message);
			params.putString("name",name==null?"":name);
			params.putString("link",link==null?"":link);
			// The caption argument is not used here; a fixed caption is sent.
			params.putString("caption","Zibit");
			params.putString("description",description==null?"":description);
			
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphObject graphObject = response.getGraphObject();
					if (graphObject != null) {
						JSONObject graphResponse = graphObject.getInnerJSONObject();
						try {
							// Success is reported only when the response JSON has an id. A missing
							// id ends in the empty catch, with no callback.
							graphResponse.getString("id");
							listener.onComplete("Success");
						} catch (JSONException e) { }
					}
					FacebookRequestError error = response.getError();
					// Any request error is reported with a fixed message rather than the SDK's
					// error text.
					if (error != null) {
						listener.onError(new Exception("facebook is not enable"), "facebook is not enable");
					}
				}
			};
	
			Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);
	
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute(); 
		}
	}
	/**
	 * 아직 구현되지 않음
	 */
	@Override
	public void sendPhoto(String msg, String imgPath, GZSnsListener listener) {
		throw  new UnsupportedOperationException("\uad6c\ud604 \ud574\uc57c\ud569\ub2c8\ub2e4.");
	}
	/**
	 * 아직 구현되지 않음
	 */
	@Override
	public void me(GZSnsListener listener) {
		throw  new UnsupportedOperationException("\uad6c\ud604 \ud574\uc57c\ud569\ub2c8\ub2e4.");
	}
	/**
	 * 현재 세션의 토큰을 얻는다.
	 */
	@Override
	public String getAccessToken() {
		
		// Falls back to the cached session when no session was set on this object.
		Session session = currentSession != null ? currentSession : getSession();
		return session.getAccessToken();
	}
	/**
	 * 사용되지 않음
	 */
	@Override
	public String getAccessTokenSecret() {
		
		throw  new UnsupportedOperationException("\uc0ac\uc6a9\ub418\uc9c0 \uc54a\ub294 \uba54\uc18c\ub4dc\uc785\ub2c8\ub2e4.");
	}
	/**
	 * 저장된 세션이 있는지 체크
	 */
	@Override
	public boolean isEnabled() {
		Session currentSession = getSession();
		// True whenever a session can be restored from the cache, whether or not that session is
		// open.
		if(currentSession != null)
			return true;
		else 
			return false;
	}
	/**
	 * 저장된 세션이 없으면 인증처리를 수행한다.
	 */
	@Override
	public Session makeSession(Activity activity) {
		// Authentication finishes asynchronously, so right after a first login starts the returned
		// cache lookup is usually still null.
		if(getSession() == null)
			doAuthenticate(activity, null);	
		return getSession();
	}
	/**
	 * 저장된 세션이 없으면 인증처리를 수행하고, 있으면 바로 성공을 알린다.
	 */
	@Override
	public Session makeSession(Activity activity, GZSnsListener listener) {
		if(getSession() == null)
			doAuthenticate(activity, listener);	
		else if(listener != null)
			listener.onComplete("success");
		return getSession();
	}
	/**
	 * 저장된 세션을 얻어옴.
	 * 
	 */
	@Override
	public Session getSession() {
		// Rebuilds the session from the bundle that the caching strategy loads, using zibitPref's
		// context.
		Session session = Session.restoreSession(zibitPref.context, ZibitPref.getInstance().facebookCachingStrategy, null, ZibitPref.getInstance().facebookCachingStrategy.load());
		return session;
	}
	/**
	 * 현재 세션삭제
	 */
	@Override
	public void deleteSession() {
		// Only the cache is cleared; currentSession and the SDK's active session stay as they are.
		if(ZibitPref.getInstance().facebookCachingStrategy != null)
			ZibitPref.getInstance().facebookCachingStrategy.clear();
	}

}
