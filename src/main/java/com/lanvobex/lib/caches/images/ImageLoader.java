package com.lanvobex.lib.caches.images;

import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Html;
import android.widget.ImageView;

import com.lanvobex.lib.log.AppLog;

import java.lang.ref.SoftReference;

/**
 * For setting images to ImageView
 */
public class ImageLoader
{
    public static final String CLASS_NAME = "ImageLoader";

    /**
     * Tags the view with id so a reused view ignores callbacks from an earlier load with a
     * different id.
     */
    public static void loadImage(final ImageView tmpimg, final int id, final String source)
    {
        AppLog.msg(CLASS_NAME, "LoadImage called");
        AppLog.msg(CLASS_NAME, "Image Loader for id " + id);
        tmpimg.setTag(id);

        // The source may be HTML-escaped. fromHtml turns entities such as &amp; back into
        // characters.
        final String url = Html.fromHtml(source).toString();

        AppLog.msg(CLASS_NAME, "Downloading from " + url);
        // A soft reference, so a pending callback does not keep the view alive.
        final SoftReference<ImageView> imageReference = new SoftReference<ImageView>(tmpimg);

        final ImageCache imageCache = ImageCache.getInstance();

        imageCache.requestImage(url, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // if this image is still present on screen
                    // get the image
                    final ImageView imageView = imageReference.get();

                    if (imageView != null)
                    {
                        // If this image is for the last holder, and not to another element
                        if (Integer.parseInt(imageView.getTag().toString()) == id)
                        {
                            final Bitmap b = imageCache.getLocalImage(url);

                            if (b != null)
                            {
                                // set it to holder
                                if (Looper.myLooper() != null &&
                                    Looper.myLooper() == Looper.getMainLooper())
                                {
                                    imageView.setImageBitmap(b);
                                }
                                else
                                {
                                    // rebind to the UI thread
                                    imageView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            imageView.setImageBitmap(b);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                catch (NumberFormatException e)
                {

                }
            }
        });
    }
}
