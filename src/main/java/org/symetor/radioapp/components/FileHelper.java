package org.symetor.radioapp.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads images and keeps the branding background in the app's internal storage.
 */
public class FileHelper {

    private static final String BACKGROUND_FILE = "background.png";

    private Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    public File getInternalBackgroundFile() {
        return new File(context.getFilesDir(), BACKGROUND_FILE);
    }

    /**
     * A null bitmap, as left by a failed download, keeps the stored file.
     */
    public void saveBackgroundToInternalStorage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getInternalBackgroundFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("FileHelper", "Background not saved", e);
        }
    }

    /**
     * Downloads and decodes the image at url. With a cache, a url already in it is not fetched
     * again. Returns null when the url is empty or the download or decoding fails.
     */
    public static Bitmap getImageBitmap(String url, HashMap<String, Bitmap> cache) {
        if (Utils.isEmptyString(url)) {
            return null;
        }
        if (cache != null && cache.containsKey(url)) {
            return cache.get(url);
        }
        Bitmap bitmap = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = con.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e("FileHelper", "Image not downloaded: " + url, e);
        }
        if (cache != null && bitmap != null) {
            cache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns null when the file holds no image.
     */
    public static BitmapDrawable getRotateDrawable(Context context, File file, int degrees) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(context.getResources(), rotated);
    }
}
