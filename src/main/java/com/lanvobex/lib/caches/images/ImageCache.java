package com.lanvobex.lib.caches.images;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.net.Failure;
import com.lanvobex.lib.net.INetCommManagerListener;
import com.lanvobex.lib.net.NetCommManager;
import com.lanvobex.lib.net.NetCommRequest;
import com.lanvobex.lib.utils.Hashes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Singleton set up by init(). Images live as files in the app files directory under hashed names.
 * A small RAM cache in front of them is keyed by the same local filename.
 */
public class ImageCache implements INetCommManagerListener
{
    public static final String CLASS_NAME = "ImageCache";

    private static ImageCache ourInstance;

    private       Context         mContext;
    private       int             mRamImageCount  = 10;
    private       int             mFSImageCount   = 300;
    private ImageRamCache mImageRamCache  = new ImageRamCache();

    /**
     * RAM cache holding at most IMAGES_COUNT bitmaps. mHistory holds the names oldest first. A
     * used or stored name is moved to the end, so eviction always takes index 0.
     */
    private class ImageRamCache
    {
        public static final String CLASS_NAME = "ImageCache$ImageRamCache";
        static final        int    IMAGES_COUNT = 10;
        ArrayList<String>               mHistory;
        HashMap<String, Bitmap> mCache;

        public ImageRamCache()
        {
            this.mHistory = new ArrayList<String>();
            this.mCache = new HashMap<String, Bitmap>();
        }

        public synchronized void put(String name, Bitmap image)
        {
            // The name must be in mHistory before clean() counts it. Otherwise the new entry could
            // never be evicted.
            renewItemTime(name, true);

            mCache.put(name, image);

            clean();
        }

        public synchronized Bitmap get(String name)
        {
            // A hit refreshes the entry's age, but a miss never adds a history entry.
            renewItemTime(name, false);

            if (mCache.containsKey(name))
            {
                if (!mCache.get(name).isRecycled())
                {
                    AppLog.msg(CLASS_NAME, "CACHE HIT");
                    return mCache.get(name);
                }
                else
                {
                    AppLog.msg("Obsolete record in cache");
                    // A recycled bitmap can no longer be drawn, so it is dropped here. Its name
                    // stays in mHistory until evicted.
                    mCache.remove(name);
                }
            }
            AppLog.msg(CLASS_NAME, "CACHE MISS");

            return null;
        }

        /**
         * Cleans oldest image from storage, if current storage has more
         * than IMAGES_COUNT of element
         */
        private synchronized void clean()
        {
            // With 11 names, index 0 is removed from both history and map, leaving 10.
            while (mHistory.size() > IMAGES_COUNT)
            {
                String name = mHistory.get(0);

                mHistory.remove(name);
                mCache.remove(name);
            }
        }

        /**
         * Removes record and readd it to set its place first in age. Also can add
         * record to history
         *
         * @param name Name of a record
         * @param createIfNotExist Create a record if it does not exist
         */
        private synchronized void renewItemTime(String name, boolean createIfNotExist)
        {
            // If this record already exist - remove it and readd so that it is
            // as new (by re-adding we are changing its place in age)
            if (mHistory.contains(name))
            {
                // Names stay unique in mHistory because a name is re-added only after removal or
                // when absent.
                mHistory.remove(name);
                mHistory.add(name);
            }

            // If this record is not found, and we want to create it
            // create a new one
            else if (createIfNotExist)
            {
                mHistory.add(name);
            }
        }
    }

    /**
     * Must run before getInstance(). Calling it again replaces the instance and drops the RAM
     * cache.
     */
    public static void init(Application context)
    {
        ourInstance = new ImageCache(context);
    }

    public static ImageCache getInstance()
    {
        if (ourInstance == null)
        {
            throw new IllegalStateException("INIT not called for ImageCache");
        }
        return ourInstance;
    }

    private ImageCache(Context context)
    {
        this.mContext = context;
    }

    /**
     * Requests an image from memory (gets it if it exists, downloads asynch.
     * if it does not exist
     *
     * @param url      URL to an image
     * @param listener Listener to load event (when image finally got loaded
     *                 or in case of memory - imediatly (without changing thread))
     */
    public void requestImage(String url, Runnable listener)
    {
        // If we already have an image, then do not download them
        if (hasLocalImage(url))
        {
            // When the file already exists, the listener runs at once on the caller's thread
            // rather than on a network thread.
            if (listener != null)
            {
                listener.run();
            }
            else
            {
                AppLog.msg(CLASS_NAME, "NULL RUNNABLE");
            }
        }
        else
        {
            // Download the image in background; the listener runs afterwards
            NetCommManager.getInstance()
                    .addRequest(new ImageCacheNetRequest(url), new ImageCacheNetParser(), this);
            // The listener is handed to the manager right after the download request it waits for.
            NetCommManager.getInstance().addSentinel(listener);
        }
    }

    /**
     * If file exists locally
     *
     * @param url URL of a file
     * @return Does it exist = file locally
     */
    public boolean hasLocalImage(String url)
    {
        // Checks only the file on disk, not the RAM cache. The path is the files directory plus
        // "/<hash>.img".
        File f = new File(mContext.getFilesDir() + getLocalFilename(url));
        return f.exists();
    }

    /**
     * Get local image (smart - tries with cache)
     *
     * @param url Url of image
     * @return Image from memory
     */
    public Bitmap getLocalImage(String url)
    {
        Bitmap out;
        // The RAM cache is keyed by local filename, so thumbnails and originals get separate
        // entries.
        String localFileName = getLocalFilename(url);

        // If image is still in cache, then use it
        if ((out = mImageRamCache.get(localFileName)) == null)
        {
            // obtain the image
            try
            {
                FileInputStream fs = new FileInputStream(mContext.getFilesDir() +
                                                         localFileName
                );
                BufferedInputStream bs = new BufferedInputStream(fs, 8);

                out = BitmapFactory.decodeStream(bs);

                if (fs != null)
                {
                    fs.close();
                }

                if (bs != null)
                {
                    bs.close();
                }

                // Only successfully decoded bitmaps are cached. Undecodable data yields null and
                // nothing is stored.
                if (out != null)
                {
                    // put the image into cache (in RAM)
                    mImageRamCache.put(localFileName, out);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                // A missing file yields null, the same as undecodable data.
                out = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                out = null;
            }
        }

        return out;
    }

    /**
     * Resezes bitmap to impose h/w limits
     *
     * @param origin       Bitmap to resize
     * @param maxHeight    Maximum image height
     * @param maxWidtdh    Maximum image width
     * @return Resized Bitmap
     */
    private static Bitmap createThumbnail(Bitmap origin, int maxHeight, int maxWidtdh)
    {
        Bitmap out = null;

        if (origin != null)
        {
            int h = origin.getHeight();
            int w = origin.getWidth();

            // Uses the smaller ratio so both sides fit. Example: w 400, h 200, max 100x100 gives
            // ratios 0.25 and 0.5, so the result is 100x50. A ratio above 1 enlarges, and the
            // casts truncate, to no less than 1 pixel.
            float dsth = maxHeight * 1.0f / h;
            float dstw = maxWidtdh * 1.0f / w;

            // get smallest scale
            float scale = Math.min(dstw, dsth);

            out = Bitmap.createScaledBitmap(origin,
                Math.max(1, (int) (origin.getWidth() * scale)),
                Math.max(1, (int) (origin.getHeight() * scale)),
                true
            );
        }

        return out;
    }

    /**
     * Similar to getImage, but returns an image in thmubnail quality with
     * the given size limits
     *
     * @param url URL of an image
     * @return  Bitmap
     */
    public Bitmap getLocalImageThumb(String url, int h, int w)
    {
        // The size is part of the key, so each h/w pair gets its own file, e.g.
        // "a.png<h:50><w:80>".
        String thumbUrl = url + "<h:" + h + "><w:" + w + ">";

        Bitmap out = null;
        if (hasLocalImage(thumbUrl))
        {
            out = getLocalImage(thumbUrl);
        }
        else
        {
            try
            {
                // If the original is missing, origin is null and requireNonNull throws. The
                // catch below then returns null.
                Bitmap origin = getLocalImage(url);
                Objects.requireNonNull(origin);

                // create resized image
                out = createThumbnail(origin, h, w);

                // The original is not recycled: the RAM cache still hands it to its other users.

                // put it to cache
                putLocalImage(thumbUrl, out);

                AppLog.msg(CLASS_NAME, "Success");
            }
            catch (NullPointerException e)
            {
                AppLog.msg(CLASS_NAME, e);
                out = null;
            }
        }

        return out;
    }

    /**
     * Always writes JPEG at quality 90 whatever the source format, replacing any existing file.
     * The RAM cache is not touched here.
     */
    public void putLocalImage(String url, Bitmap image)
    {
        String localFilename = getLocalFilename(url);

        try (FileOutputStream fos = new FileOutputStream(mContext.getFilesDir() + localFilename))
        {
            image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            AppLog.msg(CLASS_NAME, "Downloading of " + url + " completed");
        }
        catch (Exception e)
        {
            AppLog.msg(CLASS_NAME, "Downloading of " + url + " failed on return");
            e.printStackTrace();
        }
    }

    /**
     * Get filename for an URL
     *
     * @param url Filename to get hashcode from
     * @return Hashcoded filename
     */
    private String getLocalFilename(String url)
    {
        // The name starts with "/" so it can be appended directly to getFilesDir().
        String filename = Hashes.MD5(url) + ".img";
        if (filename == null)
        {
            filename = url.hashCode() + ".img";
        }
        return "/" + filename;
    }

    /**
     * Event called when request for graphics file is started
     */
    @Override
    public void onRequestStarted(NetCommRequest request)
    {
        // Cancels the download if the image already decodes from disk, e.g. when the same URL was
        // queued twice before the first download finished.
        ImageCacheNetRequest downloadRequest = (ImageCacheNetRequest) request;

        // If image is alredy gotten
        if (getLocalImage(downloadRequest.getUriPath()) != null)
        {
            AppLog.msg(CLASS_NAME, "Download not neccessary for " + downloadRequest.getUriPath());

            NetCommManager.getInstance().cancelRequest(request);
        }
    }

    @Override
    public void onRequestSuccess(NetCommRequest request, Object result)
    {
        // Assumes the request is an ImageCacheNetRequest and the result is a Bitmap from
        // ImageCacheNetParser.
        ImageCacheNetRequest downloadRequest = (ImageCacheNetRequest) request;
        Bitmap image = (Bitmap) result;

        putLocalImage(downloadRequest.getUriPath(), image);
    }

    @Override
    public void onRequestFailure(NetCommRequest request, Failure cause)
    {
        // Only logged. No file is written, so hasLocalImage stays false and a later request tries
        // again.
        AppLog.msg(CLASS_NAME, "Downloading of " + ((ImageCacheNetRequest) request).getUriPath() +
                               " failed"
        );
    }
}
