/*
 * HTTP client whose https scheme on port 443 trusts the certificates in a BKS keystore, read from
 * an Android raw resource with the given password. The keystore is loaded when the connection
 * manager is created, and a load failure throws IllegalStateException instead of leaving https
 * unregistered. Only https is registered, so plain http URLs have no scheme.
 */
package com.lanvobex.lib.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class NetCommSSLHttpClient extends DefaultHttpClient {
	public static final String CLASS_NAME = "NetCommSSLHttpClient";

	private final Context mContext;
	private int mKeystoreRes;
	private String mKeystorePass;
	private boolean mHostnameAllowAll;
	
	/**
	 * The fields are set before use, because AbstractHttpClient creates its connection manager
	 * lazily on first need.
	 */
	public NetCommSSLHttpClient(Context context, int keystore, String keystorePass, boolean allowAll) {  
		mKeystoreRes = keystore;
		mKeystorePass = keystorePass;
		mHostnameAllowAll = allowAll;
		
		mContext = context;
	}  
	
    @Override protected ClientConnectionManager createClientConnectionManager() {  
        SchemeRegistry registry = new SchemeRegistry();  
        SSLSocketFactory trustedSSLSocketFactory = trustedSSLSocketFactory();
		if (trustedSSLSocketFactory != null) {
			registry.register(new Scheme("https",
					trustedSSLSocketFactory, 443));
		}
        // SingleClientConnManager holds one connection at a time, so this client suits one request
        // after another.
        return new SingleClientConnManager(getParams(), registry);  
    } 
    
    private SSLSocketFactory trustedSSLSocketFactory() {    
		try {    
		 KeyStore trustStore = KeyStore.getInstance("BKS");    
		    
		 // try-with-resources closes the raw resource stream even when load throws.
		 try (InputStream is = mContext.getResources().openRawResource(mKeystoreRes)) {
			 trustStore.load(is, mKeystorePass.toCharArray());    
		 }
		  
		 SSLSocketFactory factory = new SSLSocketFactory(trustStore);
		 
		 // Host names are checked even with the allow-all flag: it no longer turns the check off.
		 if (mHostnameAllowAll) {
			 // The browser-compatible verifier still compares the host name with the certificate,
			 // and its wildcards also match deeper subdomain levels.
			 factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		 }
		 
		 return factory;
		
		} catch (KeyStoreException e) {    
		    // KeyStoreException, from getInstance or the factory, is rethrown as an
		    // AssertionError.
		    throw new AssertionError(e);    
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException
				| UnrecoverableKeyException e) {
			// Told here, not later as a request on an unregistered https scheme.
			throw new IllegalStateException("Keystore cannot be loaded", e);
		}    
	}
}
