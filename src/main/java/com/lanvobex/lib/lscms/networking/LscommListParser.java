/*
 * Turns an HTTP response body holding one JSON object, keyed by numeric ids, into an
 * LscmsObjectList with one LscmsObject per key, each tagged with the category given at
 * construction. A read, JSON or id-parsing error is logged and gives null.
 */
package com.lanvobex.lib.lscms.networking;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.lscms.LscmsObject;
import com.lanvobex.lib.lscms.LscmsObjectList;
import com.lanvobex.lib.net.NetCommParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class LscommListParser extends NetCommParser{

	public static final String CLASS_NAME = "LscommListParser";
	
	String mCat;
	
	public LscommListParser( String cat)
	{
		super();
		mCat = cat;
	}

	@Override
	protected Object processResponse(HttpResponse pResponse) 
	{
		String out = "";
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(pResponse.getEntity().getContent())))
		{
			String tmp = "";
			
			// readLine strips line endings, so the body is joined without them before parsing.
			while((tmp = br.readLine()) != null)
			{
				out += tmp;
			}
			
			JSONObject mainObject;
			mainObject = new JSONObject(out);
			
			LscmsObjectList objects = new LscmsObjectList();
			
			Iterator<String> iter = mainObject.keys();
			while(iter.hasNext())
			{
				String key = iter.next();
				// Every top-level value must itself be an object, because a non-object value
				// throws JSONException and the whole list is discarded.
				JSONObject item = mainObject.getJSONObject(key);
				
				// Entries without a readable integer revision keep 0 and are still added.
				int revision = 0;
							
				try{
					revision = item.getInt("revision");
				} catch (JSONException e){
					
				}
				
				// Keys must parse as ints, so "12" gives id 12, while a key like "abc" throws
				// NumberFormatException, which is caught below and gives null; the item's JSON
				// text is passed along whole.
				LscmsObject lsItem = new LscmsObject(Integer.parseInt(key), revision, mCat, item.toString());
				objects.addObject(lsItem);
				
			}
			
			return objects;
			
		} catch (IOException e) 
		{
			e.printStackTrace();
		} catch ( JSONException e)
		{
			e.printStackTrace();
			
			AppLog.msg( CLASS_NAME, "Error in JSON!");
			AppLog.msg( CLASS_NAME, out);
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			
			AppLog.msg( CLASS_NAME, "Error in JSON!");
			AppLog.msg( CLASS_NAME, out);
		}
		
		// Reached only after a caught exception, and NetCommManager then reports a NETWORK_PROBLEM
		// failure, since neither result nor failure is set.
		return null;
	}
}
