/*
 * Implements IHttpClientProvider by keeping the four constructor values and building a
 * NetCommSSLHttpClient from them on demand.
 */
package com.lanvobex.lib.net;

import android.content.Context;

import org.apache.http.impl.client.AbstractHttpClient;

public class SSLHttpClientProvider implements IHttpClientProvider {

    public static final String CLASS_NAME = "SSLHttpClientProvider";
    boolean allowAll;
    Context context;
    String keyPassword;
    int keyStore;

    public SSLHttpClientProvider(Context context, int keyStore, String keyPassword, boolean allowAll){
        this.allowAll = allowAll;
        this.context = context;
        this.keyPassword = keyPassword;
        this.keyStore = keyStore;
    }

    @Override
    public AbstractHttpClient getClient() {
        // A new client is built on every call; nothing is cached between calls.
        return new NetCommSSLHttpClient(context, keyStore, keyPassword, allowAll);
    }

}
