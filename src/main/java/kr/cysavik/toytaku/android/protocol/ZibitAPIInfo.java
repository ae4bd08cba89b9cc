package kr.cysavik.toytaku.android.protocol;

import com.google.gson.Gson;

/**
 * Base of the server's JSON types. Subclasses that go into a Bundle implement Parcelable themselves.
 */
public class ZibitAPIInfo {
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
