/*
 * Builds a GET URL for the given endpoint: activity is the encoded category and action is get, an
 * optional id and revision follow, then the extra encoded parameters. NetCommManager sends it
 * through get().
 */
package com.lanvobex.lib.lscms.networking;

import android.net.Uri;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.net.NetCommRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;

public class LscommRequest extends NetCommRequest {
	public static final String CLASS_NAME = "LscommRequest";
	
	public static final int ID_ALL = -1;
	public static final int REVISION_NOT_DEFINED = -1;
	
	String mURL = "";
	String mCategory = "";
	
	public LscommRequest(String pLscommURL, String pCategory, int pOid, int pRevision,
			ArrayList<NameValuePair> pAddParam) {
		super();
		
		mCategory = pCategory;
		
		mURL = pLscommURL + "?";
		
		mURL += "activity=" + Uri.encode(pCategory);
		mURL += "&action=get";
		
		// The -1 sentinels leave id or revision out, so oid 7 with revision -1 gives
		// ...?activity=news&action=get&id=7.
		if ( pOid != ID_ALL)
		{
			mURL += "&";
			mURL += "id=" + pOid;
		}
		
		if ( pRevision != REVISION_NOT_DEFINED )
		{
			mURL += "&";
			mURL += "revision=" + pRevision;
		}
		
		// pAddParam must not be null, since iterating it would throw; each name and value is
		// URI-encoded and appended in list order.
		for ( NameValuePair param : pAddParam )
		{
			mURL += "&" + Uri.encode(param.getName()) + "=" + Uri.encode(param.getValue()); 
		}	
	}

	@Override
	public RequestType getType() {
		
		return RequestType.GET;
	}
	
	@Override
	protected HttpGet get()
	{
		AppLog.msg( CLASS_NAME, "LSCOMM Request: " + mURL );
		
		return new HttpGet(mURL);
	}
	
	public String getCategory()
	{
		return mCategory;
	}
}
