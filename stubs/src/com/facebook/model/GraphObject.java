// Stand-in for the Facebook Android SDK 3 GraphObject: a sign-in service, not rebuilt.
package com.facebook.model;

import org.json.JSONObject;

import java.util.Map;

public interface GraphObject {
	Map<String, Object> asMap();

	JSONObject getInnerJSONObject();
}
