package kr.cysavik.toytaku.sns;

/**
 * 인증가, 메시지 발송 결과 수신 콜백
 * 
 */
public interface GZSnsListener {
	/**
	 * 이벤트 처리 시 성공하여 결과를 수신할 시에 이 메소드가 콜백된다
	 * 
	 * @param response
	 */
	public void onComplete(String response);
	/**
	 * 이벤트 처리 시 실패 시 이 메소드가 콜백된다
	 * 
	 * @param ex
	 * @param msg
	 */
	public void onError(Exception ex, String msg);

}
