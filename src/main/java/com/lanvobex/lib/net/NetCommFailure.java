/*
 * Failure holding a category code (1 network problem, 2 not found for HTTP 404, 3 server error for
 * HTTP 500) and the server status; NetCommManager uses the network problem code for other
 * statuses, or with -1 when nothing was produced.
 */
package com.lanvobex.lib.net;

public class NetCommFailure extends Failure {
	
	public static final int NETWORK_PROBLEM = 1;
	public static final int NOT_FOUND = 2;
	public static final int INTERNAL_SERVER_ERROR = 3;
	
	public NetCommFailure()
	{
		
	}
	
	public NetCommFailure(int responseStatusCode, int code) {
		super(responseStatusCode, code);
	}
	
	public NetCommFailure(int code) {
		super(code);
	}
	
	@Override
	public String toString()
	{
		return "NetCommFailure: " + getCode() + " Server: " + getResponseStatusCode();
	}

}
