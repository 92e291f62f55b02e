// Stand-in for the Facebook Android SDK 3 (com.facebook.Response): a request's response (nothing in it is read).
package com.facebook;

public class Response {

	Response() {
	}
}
