/*
 * Base for parsers that want the response body as one string: it reads and logs the body, and the
 * value returned by processResponseString becomes the parsed result. A read error gives null.
 */
package com.lanvobex.lib.net;

import com.lanvobex.lib.log.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public abstract class NetCommTextParser extends NetCommParser{
	public static final String CLASS_NAME = "NetCommTextParser";

	@Override
	protected Object processResponse(HttpResponse pResponse) {
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(pResponse.getEntity().getContent()))) {
	        String out = "";
	        
	        String tmp = "";
	        // readLine drops line endings, so a multi-line body reaches processResponseString
	        // without them.
	        while( (tmp=br.readLine()) != null ){
	        	out += tmp;
	        }
	        
			AppLog.msg(CLASS_NAME, out);
			
			return processResponseString(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected abstract Object processResponseString(String pString);

}
