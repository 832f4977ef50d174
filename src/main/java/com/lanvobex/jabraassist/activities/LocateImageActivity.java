/*
 * Shows an image stored in the app's private files directory, decoded at a reduced sample size so
 * it is not far larger than the screen. onCreate builds the file path, hands it to decodeFile and
 * puts the result in the layout's image view. decodeFile opens the file twice: once to read only
 * its dimensions, then to decode the subsampled bitmap.
 */
package com.lanvobex.jabraassist.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.lanvobex.jabraconnect.R;
import com.lanvobex.jabraconnect.config.Const;
import com.lanvobex.jabraconnect.utils.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocateImageActivity extends AppCompatActivity {
    public static final String CLASS_NAME = "LocateImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_locate_image);

        //display the stored locate image
        ImageView image = (ImageView) findViewById(R.id.map_locate_image);
        // The file's existence is not checked here; a missing file surfaces as
        // FileNotFoundException inside decodeFile, which then returns null.
        File imgFile = new File(getFilesDir().getAbsolutePath() + File.separator + Const.MAP_LOCATE_IMAGE);

        Bitmap myBitmap = decodeFile(imgFile);

        image.setImageBitmap(myBitmap);
    }

    private Bitmap decodeFile(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
            o.inJustDecodeBounds = true;
            // A fresh stream is opened for each decode because the first pass consumes the one it
            // reads.
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            //The new size we want to scale to
            int reqSizeWidth = metrics.widthPixels;
            int reqSizeHeight = metrics.heightPixels;

            //Find the correct scale value. It should be the power of 2.
            int scale = 1;

            AppLog.msg("Scaling image by ", scale);
            // Doubles the sample size while halving once more would still exceed the screen, e.g.
            // a 4000x3000 image on a 1080x1920 screen: scale 1 gives 2000 > 1080, so scale 2; then
            // 1000 and 750 fit, so it decodes at about 2000x1500.
            while (o.outWidth / scale / 2 > reqSizeWidth || o.outHeight / scale / 2 > reqSizeHeight) {
                scale *= 2;
                AppLog.msg("Scaling image by ", scale);
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (FileNotFoundException e) {
            AppLog.msg("File not found");
        } catch (IOException e) {
            AppLog.msg("File not closed");
        }

        // Reached only when opening or reading the file threw.
        return null;
    }
}
