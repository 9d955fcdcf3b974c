/*
 * Keeps one shared instance that launches the system content picker and turns a picked Bitmap into
 * a downscaled JPEG in the cache folder. processBitmap must run before getTempFile. Until then
 * getTempFile returns null, and afterwards it returns the file from the latest call.
 */
package com.valretor.visi.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens the image picker and prepares the picked picture. processBitmap keeps the result in
 * getTempFile(), which is the file ActivityProfile uploads.
 */
public class ImageUtils {

    /**
     * Bitmaps whose longest side is above this many pixels are scaled down to it.
     */
    private static final int MAX_SIZE = 800;
    private static ImageUtils instance;

    private File tempFile;

    public static synchronized ImageUtils getInstance() {
        if (instance == null) {
            instance = new ImageUtils();
        }
        return instance;
    }

    /**
     * The picked image comes back to the activity's onActivityResult as a content Uri in
     * getData().
     */
    public void startImagePicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Scales the picture down to at most MAX_SIZE pixels on its long side and writes it as JPEG to
     * the temp file in the activity's cache folder.
     */
    public Bitmap processBitmap(Activity activity, Bitmap bitmap) throws IOException {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > MAX_SIZE) {
            // For 1600 by 1200 the scale is 0.5 and the result is 800 by 600; for 3000 by 1000 the
            // result is 800 by 267 after rounding.
            float scale = (float) MAX_SIZE / longSide;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        // The file name is fixed, so each call overwrites the previous picture.
        tempFile = new File(activity.getCacheDir(), "visi_image.jpg");
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // Closed in finally, so the stream is released even if compress throws.
            out.close();
        }
        return bitmap;
    }

    public File getTempFile() {
        return tempFile;
    }
}
