/*
 * Keeps the publisher's pending work and status in the application's shared preferences. Pending
 * photos are stored as exported strings and rebuilt with Photo.Import on load, pending route ids
 * as a plain string array, and a boolean records whether uploads remain. One lazily created
 * instance also holds the Handler that receives upload status codes through NotifyUpload. The load
 * and save methods swallow every exception, so loads fall back to empty lists or false and failed
 * saves are dropped without notice.
 */
package daltatra.lanmeLio.namespace.services.ws_service;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanmeLio.namespace.common.entities.Photo;
import lanmeLio.namespace.common.util.ArrayTools;

import daltatra.lanmeLio.namespace.WSApplication;

public class PublishStatusManager {
    private static PublishStatusManager _instance;
    /**
     * Default handler is bound to the thread that constructs the instance; ConnectUploadsHandler
     * replaces it, and passing null turns NotifyUpload into a no-op.
     */
    private Handler wsApiUploadsHandler = new Handler();

    //region New and Todo
    private PublishStatusManager() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PublishStatusManager GetInstance() {
        if (_instance == null) _instance = new PublishStatusManager();

        return _instance;
    }
    //endregion

    //region Pending work list
    public List<Photo> LoadPendingImages() {
        List<Photo> photos = new ArrayList<>();
        // If loading throws part-way through, the photos collected so far are returned, possibly
        // none.
        try {
            String[] _photos = ArrayTools.loadArray(WSApplication.AppSharedPrefs, "pendingPhotos");
            List<String> list = new ArrayList<>(Arrays.asList(_photos));
            for (String s : list) {
                // Entries for which Photo.Import returns null are skipped, so one unreadable entry
                // does not drop the others.
                Photo p = Photo.Import(s);
                if (p != null) {
                    photos.add(p);
                }
            }
        }
        catch (Exception ignore) {}

        return photos;
    }

    public void SavePendingImages(List<Photo> photos) {
        try {
            List<String> strPhotos = new ArrayList<>();
            for (Photo p : photos) {
                // Stored as the string form of the export, the same form LoadPendingImages hands
                // back to Photo.Import.
                strPhotos.add(p.Export().toString());
            }

            SharedPreferences.Editor edit = WSApplication.AppSharedPrefs.edit();
            ArrayTools.SaveArray(edit, strPhotos.toArray(new String[strPhotos.size()]), "pendingPhotos");
            edit.apply();
        }
        catch (Exception ignore) {}
    }

    public List<String> LoadPendingRouteIds() {
        List<String> routeIds = new ArrayList<>();
        try {
            // Same key as SavePendingRouteIds; changing one without the other loses the saved ids.
            String[] _routeIds = ArrayTools.loadArray(WSApplication.AppSharedPrefs, "pendigRouteIds");
            routeIds = new ArrayList<>(Arrays.asList(_routeIds));
        }
        catch (Exception ignore) {}

        return routeIds;
    }

    public void SavePendingRouteIds(List<String> routeIds) {
        try {
            SharedPreferences.Editor edit = WSApplication.AppSharedPrefs.edit();
            ArrayTools.SaveArray(edit, routeIds.toArray(new String[routeIds.size()]), "pendigRouteIds");
            edit.apply();
        }
        catch (Exception ignore) {}
    }
    //endregion


    //region Publish counters
    public void SetHasPendigUploads(boolean hasUpdates) {
        try {
            SharedPreferences.Editor edit = WSApplication.AppSharedPrefs.edit();
            edit.putBoolean("hasPendigUploads", hasUpdates);
            edit.apply();
        }
        catch (Exception ignore) {}
    }

    public boolean HasPendigUploads() {
        boolean result = false;
        try {
            result = WSApplication.AppSharedPrefs.getBoolean("hasPendigUploads", false);
        }
        catch (Exception ignore) {}

        return result;
    }

    public void ConnectUploadsHandler(Handler handler) {
        this.wsApiUploadsHandler = handler;
    }

    /**
     * Codes sent by the publishing service arrive as Message.what: 1 when all queued work has
     * finished and -1 when a stop follows a cancel.
     */
    public void NotifyUpload(int status) {
        if (this.wsApiUploadsHandler != null) {
            this.wsApiUploadsHandler.sendEmptyMessage(status);
        }
    }
    //endregion
}
