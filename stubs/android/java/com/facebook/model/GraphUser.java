// Stand-in for the Facebook Android SDK 3 (com.facebook.model.GraphUser): the signed-in user.
package com.facebook.model;

public interface GraphUser {
	String getId();
}
