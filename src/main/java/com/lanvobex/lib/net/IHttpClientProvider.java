/*
 * Supplies the HTTP client a NetCommManager request task executes with.
 */
package com.lanvobex.lib.net;

import org.apache.http.impl.client.AbstractHttpClient;

public interface IHttpClientProvider {
	public AbstractHttpClient getClient();
}
