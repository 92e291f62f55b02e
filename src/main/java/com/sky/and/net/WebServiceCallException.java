package com.sky.and.net;

/**
 * Any failure of a web call; SkyWebServiceCaller turns it into ResultCode -100.
 */
public class WebServiceCallException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebServiceCallException(Throwable cause) {
		super(cause);
	}
}
