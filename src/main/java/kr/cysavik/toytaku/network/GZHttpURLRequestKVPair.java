/*
 * One request parameter: a key with an untyped value, a String or file.
 */
package kr.cysavik.toytaku.network;

public class GZHttpURLRequestKVPair {
	public String key;
	public Object value;

	public GZHttpURLRequestKVPair(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
