// Stand-in for the Facebook Android SDK 3 GraphUser: a sign-in service, not rebuilt.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
