/*
 * Holds one request parameter as a string key and an untyped value.
 */
package kr.cysavik.toytaku.android.model;

public class PairValue {

	public String key;
	public Object value;

	public PairValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}

}
