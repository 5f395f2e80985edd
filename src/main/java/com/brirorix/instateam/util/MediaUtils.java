package com.brirorix.instateam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;

import com.brirorix.instateam.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture files taken with the camera or picked from the gallery: making them upright for the crop
 * and upload steps, and telling the media store about them so the gallery shows them.
 */
public class MediaUtils {

    /** Longest side, in pixels, of a picture that is written back after turning it upright. */
    private static final int MAX_SIDE = 2048;

    /** Adds the file to the media store (through the media scanner), so the gallery shows it. */
    public static void scanFile(File file, Context context) {
        if (file == null || context == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void scanMediaFile(File file, Context context) {
        scanFile(file, context);
    }

    public static void scanMedia(File file, Context context) {
        scanFile(file, context);
    }

    public static void addToMediaStore(File file, Context context) {
        scanFile(file, context);
    }

    public static void registerWithGallery(File file, Context context) {
        scanFile(file, context);
    }

    /**
     * Turns a JPEG upright in place when its EXIF orientation says it is rotated, so the crop screen
     * and the server see it the way it was taken. A picture that needs no turn is left untouched;
     * a failure is only logged and leaves the file as it was.
     */
    public static void processImageFile(File file, Context context) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            } else {
                return;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The upright picture is written beside the original and replaces it only once written
            // in full, so a failed compress or write leaves the original as it was.
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            boolean complete;
            try {
                complete = upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            if (!complete || !temp.renameTo(file)) {
                temp.delete();
                throw new IOException("upright picture not written");
            }
            ExifInterface written = new ExifInterface(file.getAbsolutePath());
            written.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            written.saveAttributes();
        } catch (IOException | RuntimeException e) {
            Logger.recordMessage("MediaUtils", "processImageFile(): " + e);
        }
    }

    public static void processImage(File file, Context context) {
        processImageFile(file, context);
    }

    public static void prepareImage(File file, Context context) {
        processImageFile(file, context);
    }

    public static void prepareImageFile(File file, Context context) {
        processImageFile(file, context);
    }

    public static void prepareImageForCrop(File file, Context context) {
        processImageFile(file, context);
    }
}
