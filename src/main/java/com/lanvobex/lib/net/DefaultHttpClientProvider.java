/*
 * Default provider for NetCommManager's shorter overloads; each call returns a new
 * DefaultHttpClient, so requests share no client.
 */
package com.lanvobex.lib.net;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class DefaultHttpClientProvider implements IHttpClientProvider {
	public static final String CLASS_NAME = "DefaultHttpClientProvider";
	
	@Override
	public AbstractHttpClient getClient() {
		return new DefaultHttpClient();
	}

}
