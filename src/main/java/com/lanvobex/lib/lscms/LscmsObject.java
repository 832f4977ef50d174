/*
 * Holds one category item: its id, revision and category, plus a map from attribute name to string
 * value. The JSON constructor fills the attributes from a JSON object but skips IGNORED_KEYS.
 * getJsonRepresentation writes only the attributes back out, so id, revision and status never
 * appear in the stored data.
 */
package com.lanvobex.lib.lscms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration"})
public class LscmsObject implements Serializable {

	public static final String CLASS_NAME = "LscmsObject";
	// Public and mutable; any key added here is dropped by every later JSON parse.
	public static final ArrayList<String> IGNORED_KEYS = new ArrayList<String>();

	static
	{
		IGNORED_KEYS.add("id");
		IGNORED_KEYS.add("revision");
		IGNORED_KEYS.add("status");
	}

	int mId;
	int mRevision;
	String mCat;
	HashMap<String,String> mAttributes;

	public LscmsObject(int id, int revision, String cat) {
		mId = id;
		mRevision = revision;
		mCat = cat;
		mAttributes = new HashMap<String,String>();
	}

	public LscmsObject(int id, int revision, String cat, String jsonrepresentation) throws JSONException
	{
		this(id, revision, cat);
		final JSONObject item = new JSONObject(jsonrepresentation);
		Iterator<String> objectIter = item.keys();
		while (objectIter.hasNext())
		{
			String objectKey = objectIter.next();
			if (!IGNORED_KEYS.contains(objectKey))
			{
				// Values are read with getString, so {"id":4,"title":"A","n":2} gives the
				// attributes title="A" and n="2" and drops id. Malformed JSON throws JSONException
				// from the constructor.
				putAttribute(objectKey, item.getString(objectKey));
			}
		}

	}

	public void putAttribute(String key, String value){
		mAttributes.put(key, value);
	}

	// A missing key throws instead of returning null; a key stored with a null value returns null.
	public String getAttribute(String key){
		if (mAttributes.containsKey(key)){
			return mAttributes.get(key);
		} else {
			throw new IllegalArgumentException("No KEY named \"" + key + "\" in \"" + mCat + "\" object with id " + mId + "!");
		}
	}

	public void clearAttribute(String key){
		mAttributes.remove(key);
	}

	public Set<String> getAttributes() {
		// The key set is backed by the map, so removing a key from it removes that attribute.
		return mAttributes.keySet();
	}

	public String getJsonRepresentation(){
		return new JSONObject(mAttributes).toString();
	}

	public int getId() {
		return mId;
	}

	public int getRevision() {
		return mRevision;
	}

	public String getCat() {
		return mCat;
	}

	@Override
	public String toString()
	{
		return "LscmsObject{" +
				"mCat='" + mCat + '\'' +
				", mId=" + mId +
				", mRevision=" + mRevision +
				'}';
	}

    /**
     * Update revision of the object - used internally for keeping things sync.
     * (Are your sure you are not looking for update method anyway?)
     * @param newRevision	new revision, must not be lower than the current one
     */
	public void updateRevision(int newRevision)
	{
		// Verify
		if (newRevision < mRevision){
			// An equal revision is accepted: with a current revision of 5, passing 5 succeeds and
			// passing 4 throws.
			throw new IllegalArgumentException("Revision must be >= existing revision");
		}
		// Modify
		mRevision = newRevision;
	}

	// True when there are no attributes; callers can use it to leave out objects that carry no
	// data.
	public boolean isEmpty()
	{
		return mAttributes.isEmpty();
	}
}
