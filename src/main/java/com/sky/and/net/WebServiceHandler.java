package com.sky.and.net;

import android.os.Handler;
import android.os.Message;

import com.sky.and.data.SkyDataMap;
import com.sky.and.util.Util;

/**
 * Built on the caller's thread, so the callback runs there. The wait popup pushed for the call is
 * hidden before the callback, which may finish the screen or start another wait.
 */
class WebServiceHandler extends Handler {
	private WebServiceCallback callback;

	WebServiceHandler(SkyWebServiceCaller caller, WebServiceCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if( msg.what != SkyWebServiceCaller.WEB_ACTION ) return;
		SkyDataMap result = (SkyDataMap)msg.obj;
		if( result.isEqual( "WAIT_YN" , "Y" ) ) Util.hideWaitPopup();
		callback.webResultCallback( result.getAsString( SkyWebServiceCaller.ModuleKey ), result.getAsString( SkyWebServiceCaller.idKey ),
				result.getAsInt( "ResultCode" ), result, (SkyDataMap)result.get( "PARAMETER" ) );
	}
}
