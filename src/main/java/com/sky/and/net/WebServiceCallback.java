package com.sky.and.net;

import com.sky.and.data.SkyDataMap;

/**
 * Receives the answer of SkyWebServiceCaller on the caller's thread: result is the server's map,
 * param the map that was sent.
 */
public interface WebServiceCallback {
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param);
}
