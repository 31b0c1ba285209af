/*
 * Each Save call starts its own thread, which checks the file and reports to the caller's Handler.
 * The Handler receives the message on its own thread. LastPhotoUri stays set until Clear is called
 * or a later save succeeds.
 */
package lanmeLio.namespace.common.util.image;

import android.net.Uri;
import android.os.Handler;

import java.io.File;

/**
 * Checks a photo the camera wrote into the caller's file and reports it: what=1 saved (then
 * LastPhotoUri holds its Uri), what=0 failed. The file is kept where it is.
 */
public class ImageSaver {
    public static Uri LastPhotoUri;

    public static void Save(final Uri imageUri, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                File file = new File(imageUri.getPath());
                // A missing file, a directory or a zero-length file all count as failure.
                if (file.isFile() && file.length() > 0) {
                    // Set before the message is sent, so the handler already sees the new Uri when
                    // it handles what=1.
                    LastPhotoUri = imageUri;
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }, "ImageSaver").start();
    }

    public static void Clear() {
        LastPhotoUri = null;
    }
}
