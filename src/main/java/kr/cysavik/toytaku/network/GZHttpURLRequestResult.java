package kr.cysavik.toytaku.network;

import java.util.List;
import java.util.Map;

/**
 * Outcome of one request. On failure bErr is set and errmsg describes the exception.
 */
public class GZHttpURLRequestResult {
	public int tag;
	public int httpStatus;
	public byte[] bytes;
	public Map<String, List<String>> responseHeaders;
	public boolean bErr;
	public String errmsg;
}
