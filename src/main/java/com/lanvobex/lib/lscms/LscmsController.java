package com.lanvobex.lib.lscms;

import android.app.Application;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.lscms.networking.LscommListParser;
import com.lanvobex.lib.lscms.networking.LscommRequest;
import com.lanvobex.lib.net.Failure;
import com.lanvobex.lib.net.INetCommManagerListener;
import com.lanvobex.lib.net.NetCommManager;
import com.lanvobex.lib.net.NetCommRequest;
import com.lanvobex.lib.utils.Hashes;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;

/**
 * Main worker class that serves http requests, JSON negotiations and all the magic that makes this LSCMS work.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class LscmsController
{
	public static final String CLASS_NAME = "LscmsController";
	private final static LscmsController sSelf = new LscmsController();
	private static String sUrl = null;

	// Soft references: a listener stays registered only while something else holds it or memory
	// allows.
	ArrayList<SoftReference<ILscmsEventListener>> mReceivers = new ArrayList<SoftReference<ILscmsEventListener>>();

	/**
	 * Initialization method. Sets the server URL and opens the database named after it.
	 * @param context	application context
	 * @param url		server URL
	 */
	public static void init(Application context, String url)
	{
		sUrl = url;
		// Each server URL gets its own database file named after its MD5. If hashing yields null,
		// String.hashCode is used, which can be negative, for example "-12345".
		String hash = Hashes.MD5(url);
		if (hash != null)
		{
			LscmsDatabase.init(context, hash);
		}
		else
		{
			LscmsDatabase.init(context, url.hashCode() + "");
		}
	}

	private LscmsController()
	{
	}

	public static LscmsController getInstance()
	{
		// The instance exists from class load, but it is handed out only after init has set the
		// URL.
		if (sUrl != null)
		{
			return sSelf;
		}
		else
		{
			throw new IllegalStateException("Init not called, URL not set");
		}
	}

	public void updateCategory(String category)
	{
		updateCategory(category, new ArrayList<NameValuePair>());
	}

	public void updateCategory(String category, ArrayList<NameValuePair> userData)
	{
		final NetCommManager nc = NetCommManager.getInstance();
		// Sends the highest revision stored for the category.
		final LscommRequest request = new LscommRequest(sUrl, category, LscommRequest.ID_ALL, LscmsDatabase.getInstance().getMaxRevision(category), userData);
		final LscommListParser parser = new LscommListParser(category);
		final INetCommManagerListener iNetCommManagerListener = new INetCommManagerListener()
		{
			@Override
			public void onRequestStarted(NetCommRequest request)
			{
			}

			@Override
			public void onRequestSuccess(NetCommRequest baserequest, Object result)
			{
				// Recieve list of objects from the network
				boolean changed = false;
				final LscommRequest request = (LscommRequest) baserequest;
				final LscmsObjectList remoteObjectList = (LscmsObjectList) result;
				final String category = request.getCategory();
				AppLog.msg(CLASS_NAME, "Category update for category:" + category);

				// Recieve a local hashmap of what data we have in our DB
				final HashMap<Integer, Integer> localData = LscmsDatabase.getInstance().getIdRevisionMap(category);
				// Recieve remote hashmap to compare the DBs.
				final HashMap<Integer, Integer> remoteData = remoteObjectList.getIdRevisionMap();
				AppLog.msg(CLASS_NAME, "Local data count: " + localData.size());
				AppLog.msg(CLASS_NAME, "Remotedata count: " + remoteData.size());

				// We need to decide what have to be done to update our local copy of the DB
				final ArrayList<Integer> deleted = new ArrayList<Integer>();
				final ArrayList<Integer> created = new ArrayList<Integer>();
				final ArrayList<Integer> updated = new ArrayList<Integer>();

				for (Integer id : localData.keySet())
				{
					if (!remoteData.containsKey(id))
					{
						// That part of the data has been deleted from the remote server
						if (!changed)
						{
							changed = true;
							sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_BEGIN_CATEGORY_UPDATE);
						}
						deleted.add(id);
					}
				}

				for (final Integer id : remoteData.keySet())
				{
					if (!localData.containsKey(id))
					{
						// That element was added on the server. Lets create it
						if (!changed)
						{
							changed = true;
							sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_BEGIN_CATEGORY_UPDATE);
						}
						created.add(id);
					}
					else
					{
						final Integer remoteRevision = remoteData.get(id);
						final Integer localRevision = localData.get(id);
						// Only a strictly newer remote revision triggers an update. Equal
						// revisions are left alone.
						if (localRevision < remoteRevision)
						{
							// That element should be updated. 
							if (!changed)
							{
								changed = true;
								sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_BEGIN_CATEGORY_UPDATE);
							}
							updated.add(id);
						}
					}
				}
				AppLog.msg(CLASS_NAME, "Created: " + created);
				AppLog.msg(CLASS_NAME, "Updated: " + updated);
				AppLog.msg(CLASS_NAME, "Deleted: " + deleted);
				// Update everything necessary
				for (Integer id : deleted)
				{
					LscmsDatabase.getInstance().delete(id, category);
				}

				for (Integer id : updated)
				{
					final LscmsObject update = remoteObjectList.getObjectByID(id);
					LscmsObject local = LscmsDatabase.getInstance().getItem(category, id);
					// Remote attributes are copied onto the stored object. Attributes the remote
					// copy lacks are kept.
					for (String attr : update.getAttributes())
					{
						local.putAttribute(attr, update.getAttribute(attr));
					}
					// localRevision < remoteRevision above keeps this from being lower than the
					// stored revision.
					local.updateRevision(update.getRevision());
					LscmsDatabase.getInstance().updateObject(local);
					AppLog.msg(CLASS_NAME, "Updating ID=", local.getId());
				}

				for (Integer id : created)
				{
					final LscmsObject newObject = remoteObjectList.getObjectByID(id);
					// An object with no attributes is not stored. It stays absent locally, so the
					// next update lists it as created again.
					if (!newObject.isEmpty())
					{
						LscmsDatabase.getInstance().insertObject(newObject);
					}
				}

				if (changed)
				{
					sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_END_CATEGORY_UPDATE);
				}
			}

			@Override
			public void onRequestFailure(NetCommRequest request, Failure e)
			{

			}
		};
		nc.addRequest(request, parser, iNetCommManagerListener);
	}

	/**
	 * @param category	category identifyer
	 * @return {@code LscmsObjectList } containing all objects of specified category
	 */
	public LscmsObjectList getCategory(String category)
	{
		LscmsDatabase db = LscmsDatabase.getInstance();
		return db.getCategory(category);
	}

	/**
	 * Returns single LscmsObject for this category and id combination.
	 * @param category	category identifyer
	 * @param id		element id
	 * @return {@code LscmsObject} containing specified object
	 */
	public LscmsObject getItem(String category, int id)
	{
		LscmsDatabase db = LscmsDatabase.getInstance();
		return db.getItem(category, id);
	}

	/**
	 * Add event listener. Listeners are held by soft references only, so keep a strong reference to the listener elsewhere.
	 *
	 * @param receiver {@code ILscmsEventListener} object to notify
	 */
	public synchronized void addLscmsEventListener(ILscmsEventListener receiver)
	{
		mReceivers.add(new SoftReference<ILscmsEventListener>(receiver));
	}

	/**
	 * Synchronously notify all listeners about event
	 */
	protected synchronized void sendEvent(String cat, int id, int type)
	{
		// Listeners run synchronously under this object's lock and must not register listeners
		// from onLscmsEvent, because mReceivers is being iterated.
		AppLog.msg(CLASS_NAME, "Event! Cat:" + cat + ",id:" + id + ",type:" + type);
		// Cleared references are gathered and removed after the loop, since removing inside the
		// for-each would throw.
		ArrayList<SoftReference<ILscmsEventListener>> died = new ArrayList<SoftReference<ILscmsEventListener>>();
		for (SoftReference<ILscmsEventListener> receiver : mReceivers)
		{
			ILscmsEventListener listener = receiver.get();
			if (listener != null)
			{
				listener.onLscmsEvent(cat, id, type);
			}
			else
			{
				// That listener guy has died. No need to throw exceptions.
				died.add(receiver);
			}
		}
		AppLog.msg(CLASS_NAME, "Listeners died: " + died.size());
		mReceivers.removeAll(died);
	}
}
