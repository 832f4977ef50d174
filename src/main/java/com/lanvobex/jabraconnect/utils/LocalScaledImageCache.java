/*
 * Caches drawable resources pre-scaled to a target rectangle and cropped to their non-transparent
 * area, as PNG files in app-private storage. Records of the form "id,file,xpad,ypad" live in the
 * default shared preferences under a count and indexed keys, and are parsed into a map of
 * ScaledResouce keyed by resource id. getResource returns the cached entry, or on a miss a
 * placeholder that scales the original on every draw while a job for a low-priority worker
 * renders, crops, writes the file and adds a record. The whole cache is dropped when the installed
 * version differs from the stored one.
 */
package com.lanvobex.jabraconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.lanvobex.jabraconnect.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocalScaledImageCache {

    private static final String VERSION_FIELD = "imagecache_version";
    private static final String COUNT_FIELD = "imagecache_count";
    private static final String DATA_FIELD = "imagecache_field_%d";
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * Number of stored records, which is also the index the next record is written under.
     */
    private int mCount;

    public static final String FILE_NAME = "cached_bitmap_%d";
    private String mVersion;
    SparseArray<ScaledResouce> mScaledResources;

    private boolean mRunning = true;

    private Queue<Runnable> mWorkQueue = new ConcurrentLinkedQueue<>();

    /**
     * Sleeps 10 s between queue checks unless getResource interrupts it, then runs every queued
     * job with a 10 ms pause between jobs; free() takes effect only at the next loop check.
     */
    private Thread mQueueWorker = new Thread(new Runnable() {
        @Override
        public void run() {
            while (mRunning) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (!mWorkQueue.isEmpty()) {
                    Runnable r = mWorkQueue.remove();
                    r.run();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    });

    /**
     * Placeholder that decodes the original resource on every draw, scales it into the requested
     * rect and recycles it right away, so it holds no bitmap between draws.
     */
    public static class FakeScaledResource extends ScaledResouce {
        private Context context;
        private int resid;
        private Rect mRect;

        public FakeScaledResource(Context context, int resid, Rect rect) {
            super(context, null);
            this.context = context;
            this.resid = resid;
            mRect = rect;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
            canvas.drawBitmap(bitmap, null, mRect, paint);
            bitmap.recycle();
        }
    }

    public static class ScaledResouce {

        int id;
        File file;
        int widthPadding;
        int heightPadding;

        Bitmap bitmap = null;

        /**
         * Parses "id,fileName,widthPadding,heightPadding"; the name resolves in the same private
         * directory that openFileOutput writes to. A null record leaves id 0 and file null.
         */
        protected ScaledResouce(Context context, String record) {
            if (record != null) {
                String[] data = record.split(",");
                id = Integer.parseInt(data[0]);
                file = context.getFileStreamPath(data[1]);
                widthPadding = Integer.parseInt(data[2]);
                heightPadding = Integer.parseInt(data[3]);
            }
        }

        /**
         * Decodes the PNG once and keeps it until free(); it is drawn at its stored size, offset
         * by the paddings so the cropped content sits where it was in the scaled render.
         */
        public void draw(Canvas canvas, Paint paint) {
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }

            canvas.drawBitmap(bitmap, null, new Rect(widthPadding, heightPadding, widthPadding + bitmap.getWidth(), heightPadding + bitmap.getHeight()), paint);

        }

        public void free(){
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public LocalScaledImageCache(Context context) {
        mContext = context.getApplicationContext();
        // rereadCache has to come before the version check, since reinitCache walks the map and
        // the count it loads.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        rereadCache();

        mQueueWorker.setPriority(Thread.MIN_PRIORITY);
        mQueueWorker.start();

        try {
            // The version key is "<versionName>-R<versionCode>"; it always contains "-R", so the
            // default "unknown" never matches and a first run starts from an empty cache.
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName + "-R" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            AppLog.msg("Current version", versionName, "Cache version", mVersion);
            if (!versionName.equals(mVersion)) {
                reinitCache(versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("System says that this app is not installed");
        }
    }

    private void reinitCache(String newVersion) {
        AppLog.msg("Re-initing cache for version", newVersion);
        // Deletes each cached PNG and empties the map before the preferences are rewritten.
        while (mScaledResources.size() > 0) {
            int key = mScaledResources.keyAt(0);

            ScaledResouce resource = mScaledResources.get(key);
            resource.file.delete();
            mScaledResources.remove(key);
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(VERSION_FIELD, newVersion);
        editor.putInt(COUNT_FIELD, 0);

        // Uses the old record count, so each stale record key is removed before the rereadCache
        // below loads the new count of 0.
        for (int i = 0; i < mCount; ++i) {
            editor.remove(String.format(DATA_FIELD, i));
        }

        editor.commit();

        rereadCache();
    }

    private void rereadCache() {

        // The map is rebuilt from scratch, so entries with no record behind them, such as pending
        // placeholders, are dropped.
        mCount = mSharedPreferences.getInt(COUNT_FIELD, 0);
        mScaledResources = new SparseArray<>(mCount);

        for (int i = 0; i < mCount; ++i) {
            readCacheRecord(i);
        }

        mVersion = mSharedPreferences.getString(VERSION_FIELD, "unknown");
    }

    private synchronized void readCacheRecord(int number) {
        String data = mSharedPreferences.getString(String.format(DATA_FIELD, number), null);
        ScaledResouce resouce = new ScaledResouce(mContext, data);
        // SparseArray.append replaces an entry with the same key, which is how a finished record
        // takes the place of its placeholder.
        mScaledResources.append(resouce.id, resouce);
    }

    /**
     * Writes the record under the current count, bumps the count and commits synchronously, then
     * parses the record back into the map; e.g. with 3 records it writes index 3 and sets the
     * count to 4.
     */
    private void addCacheRecord(String data) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(String.format(DATA_FIELD, mCount), data);
        ++mCount;
        editor.putInt(COUNT_FIELD, mCount);
        editor.commit();

        readCacheRecord(mCount - 1);
    }

    /**
     * Entries are keyed by resource id only: the rect of the first request fixes the scaled size,
     * and later requests with another rect get the same entry.
     */
    public synchronized ScaledResouce getResource(final int id, final Rect toScale) {

        ScaledResouce res = mScaledResources.get(id);

        if (res == null) {
            // Storing a placeholder marks the id as pending, so calls made before the job ends
            // return it and queue no second job.
            mScaledResources.append(id, new FakeScaledResource(mContext, id, toScale));
            mWorkQueue.add(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();

                    AppLog.msg("Starting to work on ", id, toScale);

                    cacheResource(id, toScale);

                    AppLog.msg(id, " Completed", (System.currentTimeMillis() - time), " ms");
                }
            });
            // Cuts the worker's 10 s sleep short so the job starts right away; if the worker is
            // not sleeping, the interrupt flag makes its next sleep return at once.
            mQueueWorker.interrupt();
            res = new FakeScaledResource(mContext, id, toScale);
        }

        return res;
    }

    /**
     * Renders the resource at the rect's size, finds the bounding box of pixels whose ARGB value
     * is non-zero and copies that box into a smaller bitmap. E.g. a 100x50 render with content in
     * columns 10..89 and rows 5..44 gives x1=10, x2=90, y1=5, y2=45, an 80x40 image and paddings
     * 10 and 5.
     */
    private void cacheResource(int id, Rect toScale) {
        int x1 = -1, x2 = -1, y1 = -1, y2 = -1;

        Bitmap tempImage = Bitmap.createBitmap(toScale.width(), toScale.height(), Bitmap.Config.ARGB_8888);

        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);

        Canvas canvas = new Canvas(tempImage);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        canvas.drawBitmap(bitmap, null, toScale, paint);
        bitmap.recycle();

        // Finds the first column holding any non-zero pixel; the next three loops find the last
        // column, first row and last row the same way.
        for (int x = 0; x < tempImage.getWidth(); ++x) {
            for (int y = 0; y < tempImage.getHeight(); ++y) {
                if (tempImage.getPixel(x, y) != 0) {
                    System.out.println("X1 is: " + x);
                    x1 = x;
                    break;
                }
            }
            if (x1 != -1) {
                break;
            }
        }

        for (int x = tempImage.getWidth() - 1; x > 0; --x) {
            for (int y = 0; y < tempImage.getHeight(); ++y) {
                if (tempImage.getPixel(x, y) != 0) {
                    System.out.println("X2 is: " + x);
                    x2 = x;
                    break;
                }
            }
            if (x2 != -1) {
                break;
            }
        }

        for (int y = 0; y < tempImage.getHeight(); ++y) {
            for (int x = 0; x < tempImage.getWidth(); ++x) {
                if (tempImage.getPixel(x, y) != 0) {
                    System.out.println("Y1 is: " + y);
                    y1 = y;
                    break;
                }
            }
            if (y1 != -1) {
                break;
            }
        }

        for (int y = tempImage.getHeight() - 1; y > 0; --y) {
            for (int x = 0; x < tempImage.getWidth(); ++x) {
                if (tempImage.getPixel(x, y) != 0) {
                    System.out.println("Y2 is: " + y);
                    y2 = y;
                    break;
                }
            }
            if (y2 != -1) {
                break;
            }
        }

        // Sides where no content was found become 0; with no content at all the result is a 1x1
        // image after the +1 below.
        x1 = x1 == -1 ? 0 : x1;
        y1 = y1 == -1 ? 0 : y1;
        x2 = x2 == -1 ? 0 : x2;
        y2 = y2 == -1 ? 0 : y2;
        // Makes the end coordinates exclusive, as Rect's right and bottom are.
        x2 = x2 + 1;
        y2 = y2 + 1;

        int xpad = x1;
        int ypad = y1;

        if (x2 == x1) {
            ++x2;
        }

        if (y2 == y1) {
            ++y2;
        }

        int newWidth = x2 - x1;
        int newHeight = y2 - y1;

        Bitmap finalImage = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas2 = new Canvas(finalImage);

        canvas2.drawBitmap(tempImage, new Rect(x1, y1, x2, y2), new Rect(0, 0, newWidth, newHeight), paint);
        tempImage.recycle();

        try (FileOutputStream output = mContext.openFileOutput(String.format(FILE_NAME, id), Context.MODE_PRIVATE)) {
            finalImage.compress(Bitmap.CompressFormat.PNG, 100, output);
            // The file is synced to disk before its record is added, so a stored record never
            // names a file whose data is still buffered.
            output.getFD().sync();

            File file = new File(String.format(FILE_NAME,id));
            AppLog.msg(file.getAbsolutePath());

            // Only a written PNG gets a record; otherwise the placeholder stays for this id.
            addCacheRecord(id + "," +
                    String.format(FILE_NAME, id)
                    + "," + xpad + "," + ypad);
        } catch (FileNotFoundException | SyncFailedException e) {

        } catch (IOException e1) {

            e1.printStackTrace();
        }

        finalImage.recycle();

    }

    public void free() {
        mRunning = false;
    }

}
