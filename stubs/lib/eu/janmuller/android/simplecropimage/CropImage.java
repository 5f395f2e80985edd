// Stand-in for the crop screen of the simple-crop-image library (no registry serves it).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the crop screen of the simple-crop-image library (no registry serves it).
 * Started for a result with the image file in IMAGE_PATH; it crops the image around its centre
 * to the ASPECT_X:ASPECT_Y ratio (when both are given), with SCALE shrinks the crop to fit the
 * screen, writes it back to the same file and returns RESULT_OK (RESULT_CANCELED when the file
 * cannot be read or written).
 */
public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(IMAGE_PATH);
        int result = RESULT_CANCELED;
        if (path != null) {
            Bitmap source = BitmapFactory.decodeFile(path);
            if (source != null) {
                Bitmap cropped = crop(source, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0));
                if (intent.getBooleanExtra(SCALE, false)) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    cropped = fit(cropped, Math.max(metrics.widthPixels, metrics.heightPixels));
                }
                if (save(cropped, path)) {
                    result = RESULT_OK;
                }
            }
        }
        Intent data = new Intent();
        data.putExtra(IMAGE_PATH, path);
        setResult(result, data);
        finish();
    }

    private static Bitmap crop(Bitmap source, int aspectX, int aspectY) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX <= 0 || aspectY <= 0) {
            return source;
        }
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        if (cropWidth == width && cropHeight == height) {
            return source;
        }
        return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private static Bitmap fit(Bitmap bitmap, int maxSide) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSide <= 0 || longest <= maxSide) {
            return bitmap;
        }
        float ratio = (float) maxSide / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    private static boolean save(Bitmap bitmap, String path) {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
