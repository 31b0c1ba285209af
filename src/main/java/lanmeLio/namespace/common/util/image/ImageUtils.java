/*
 * Thin wrappers over BitmapFactory. Each one returns a bitmap or null and never keeps a decoded
 * bitmap.
 */
package lanmeLio.namespace.common.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap decoding for icons, offline map tiles and camera shots.
 */
public class ImageUtils {

    /**
     * Decodes a new bitmap on every call, so callers may recycle it.
     */
    public static Bitmap decodeResource(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }

    /**
     * Null when the file is missing or can't be decoded.
     */
    public static Bitmap getBitmap(String path) {
        // The existence check returns null early instead of handing a missing path to the decoder.
        if (!new File(path).exists())
            return null;
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Null when the data can't be decoded or memory runs out.
     */
    public static Bitmap decodeByteArray(byte[] data) {
        // Only OutOfMemoryError is caught; a null array fails at data.length.
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
