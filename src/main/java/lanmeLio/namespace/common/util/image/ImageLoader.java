/*
 * Each request goes onto a blocking queue and is taken in order by a single daemon worker. The
 * worker decodes the file and posts the bitmap back through the request's activity. Callers must
 * set each view's tag to the same path string before calling DisplayImage; otherwise the request
 * is dropped.
 */
package lanmeLio.namespace.common.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.Log;

/**
 * Shows photo files in ImageViews: one worker thread decodes them downsampled and the bitmap is
 * set on the UI thread, only if the view's tag still holds that path.
 */
public class ImageLoader {
    /**
     * Size limit handed to FileTools.decodeScaledFile for every photo.
     */
    private static final int REQUIRED_MAX_SIZE = 512;

    private final LinkedBlockingQueue<PhotoToLoad> queue = new LinkedBlockingQueue<PhotoToLoad>();
    private final Thread worker;

    public ImageLoader(Activity activity) {
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    // The loop ends only when an interrupt reaches take(); requests still queued
                    // at that point are never loaded.
                    while (true) {
                        PhotoToLoad p = queue.take();
                        try {
                            // Exceptions are caught per request, so one unreadable file doesn't
                            // stop the worker.
                            load(p);
                        } catch (Exception e) {
                            Log.e("ImageLoader.load error: ", e);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopThread
                }
            }
        }, "ImageLoader");
        // Daemon, so a worker still waiting in take() doesn't keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * path is a "file://" Uri string. The view is blank until its photo is decoded.
     */
    public void DisplayImage(String path, Activity activity, ImageView iv) {
        // Cleared first so a reused view doesn't show the previous photo while this one is
        // decoded.
        iv.setImageDrawable(null);
        queue.add(new PhotoToLoad(path, activity, iv));
    }

    public void stopThread() {
        worker.interrupt();
    }

    private void load(final PhotoToLoad p) {
        // Skipped when the view was rebound to another path meanwhile.
        if (!p.path.equals(p.iv.getTag()))
            return;
        final Bitmap bmp = FileTools.decodeScaledFile(new File(Uri.parse(p.path).getPath()), REQUIRED_MAX_SIZE);
        if (bmp == null)
            return;
        p.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Checked again on the UI thread because the tag may change between decoding and
                // this post.
                if (p.path.equals(p.iv.getTag()))
                    p.iv.setImageBitmap(bmp);
            }
        });
    }

    private static class PhotoToLoad {
        final String path;
        final Activity activity;
        final ImageView iv;

        PhotoToLoad(String path, Activity activity, ImageView iv) {
            this.path = path;
            this.activity = activity;
            this.iv = iv;
        }
    }
}
