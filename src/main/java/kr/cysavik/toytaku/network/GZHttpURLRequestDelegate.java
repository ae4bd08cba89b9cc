/*
 * Callbacks GZHttpURLRequestTask uses to report success or failure.
 */
package kr.cysavik.toytaku.network;

public interface GZHttpURLRequestDelegate {
	public void requestComplete(GZHttpURLRequestResult result);
	public void requestError(Exception e);
}
