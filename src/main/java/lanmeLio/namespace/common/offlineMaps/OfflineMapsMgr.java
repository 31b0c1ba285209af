/*
 * Keeps the index of downloaded map tiles and drives one tile provider that downloads more. The
 * constructor reads the map settings and loads index.txt on a background thread into _maps, a list
 * locked on itself because the loader, the UI and AddMapImage all use it. GetMaps answers from
 * _maps and may start an on-the-fly download. ProvideMapImages downloads a box explicitly. The
 * provider's messages come back through ProviderHandler on the main looper and are relayed to the
 * caller's handler. OnStop and RemoveAllMaps end downloads and free memory.
 */
package lanmeLio.namespace.common.offlineMaps;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lanmeLio.namespace.common.helpers.InternetConnectionHelper;
import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.MapProviderFactory;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.ResourcesTool;

import daltatra.lanmeLio.namespace.WSApplication;

/**
 * Singleton store of the downloaded map tiles and driver of the tile provider downloads. Tiles are
 * JPEG files in "<photo folder>/OfflineMaps" on external storage, listed in index.txt there, one
 * MapImage.Export per line. Provider codes are relayed to the caller's handler (or to
 * mapsProviderHandler) as: 2 = one more tile stored (progress), 1 = download finished or aborted,
 * 0 = download stopped by OnStop, -2 = no connection.
 */
public class OfflineMapsMgr {

    /**
     * Receives the download messages when the caller gave no handler. Each screen showing maps
     * sets its own.
     */
    public static Handler mapsProviderHandler;

    /**
     * True once the stored tile index has been read.
     */
    public volatile boolean IsLoaded = false;

    private static final String KEY_PREF_MAPTYPE = "offlineMaps_MapType";
    private static final String KEY_PREF_MAPQUALITY = "offlineMaps_MapQuality";
    private static final String IndexFileName = "index.txt";
    /**
     * A queue with no provider message for this long is considered stuck, and Continue is asked to
     * resume or abort it.
     */
    private static final long StuckMillis = 60000;

    private static OfflineMapsMgr _instance;
    /**
     * Defaults used when the preferences hold no value; static, so every caller sees the current
     * choice.
     */
    private static String _selectedMapType = "OpenStreetMapProvider";
    private static String _selectedMapQuality = "MEDIUM";

    /**
     * Every access synchronizes on this list, because the loader thread appends to it while the UI
     * thread reads it.
     */
    private final List<MapImage> _maps = new ArrayList<>();
    private final ProviderHandler _providerHandler = new ProviderHandler(this);
    private IMapProvider _provider;
    /**
     * The handler given by the latest GetMaps download or ProvideMapImages call; provider messages
     * go here first.
     */
    private Handler _callerHandler;
    /**
     * The view downloaded last by GetMaps, or null; a view lying inside it is not downloaded
     * again.
     */
    private RectF _lastOnTheFlyArea;
    /**
     * Time of the last download start or provider message, used to spot a stuck queue.
     */
    private long _lastProviderMillis = 0;

    public static OfflineMapsMgr GetInstance() {
        if (_instance == null)
            _instance = new OfflineMapsMgr();
        return _instance;
    }

    /**
     * Reads the settings at once and the tile index on a background thread.
     */
    private OfflineMapsMgr() {
        // WSApplication.AppSharedPrefs must be ready before the first GetInstance, or this
        // constructor throws.
        _selectedMapType = WSApplication.AppSharedPrefs.getString(KEY_PREF_MAPTYPE, _selectedMapType);
        _selectedMapQuality = WSApplication.AppSharedPrefs.getString(KEY_PREF_MAPQUALITY, _selectedMapQuality);
        // GetMaps can run before loading ends and then returns fewer tiles; IsLoaded tells when
        // the index has been fully read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadFromLocal();
            }
        }, "OfflineMapsMgr").start();
    }

    private void LoadFromLocal() {
        try {
            String index = FileTools.readTextFile(new File(GetMapsDir(), IndexFileName).getAbsolutePath());
            // Blank lines and lines that MapImage.Import turns into null are skipped, so one bad
            // line loses only its own tile.
            for (String line : index.split("\n")) {
                MapImage image = line.trim().equals("") ? null : MapImage.Import(line);
                if (image != null)
                    synchronized (_maps) {
                        _maps.add(image);
                    }
            }
        } catch (Exception ex) {
            // Any exception stops the loop; tiles added before it stay in _maps.
            Log.e("OfflineMapsMgr.LoadFromLocal Error: ", ex);
        }
        // Set after a failure too, so IsLoaded means the attempt ended, not that tiles were found.
        IsLoaded = true;
    }

    private static File GetMapsDir() {
        return new File(Environment.getExternalStorageDirectory(),
                WSApplication.AppContext.getString(ResourcesTool.Instance.photo_folder) + "/OfflineMaps");
    }

    public static String GetSelectedMapType() {
        // Calling GetInstance makes sure the constructor has replaced the default with the stored
        // preference.
        GetInstance();
        return _selectedMapType;
    }

    /**
     * Stores both settings; the provider is rebuilt with them on next use.
     */
    public static void SetSelectedMapType(String mapType, String mapQuality) {
        OfflineMapsMgr mgr = GetInstance();
        // Only the static fields change here; nothing is written to the preferences.
        _selectedMapType = mapType;
        _selectedMapQuality = mapQuality;
        if (mgr._provider != null) {
            // Dropping the provider makes the next GetProvider build one for the new type and
            // quality.
            mgr._provider.Stop();
            mgr._provider = null;
        }
    }

    /**
     * Built on the main thread, because BaseMapProvider makes a Handler in its constructor.
     */
    private IMapProvider GetProvider() {
        if (_provider == null)
            _provider = MapProviderFactory.createMap(_selectedMapType, IMapProvider.ZoomQuality.valueOf(_selectedMapQuality), _providerHandler);
        return _provider;
    }

    /**
     * Stored tiles of the selected map type that intersect the view, lowest zoom first so the
     * detailed ones are painted last. With downloadOnTheFly, an idle provider and a connection, the
     * view is downloaded unless it lies inside the last view downloaded this way.
     */
    public List<MapImage> GetMaps(float north, float west, float south, float east, boolean downloadOnTheFly, Handler updateHandler) {
        RectF view = MapImage.getArea(north, west, south, east);
        List<MapImage> result = new ArrayList<>();
        synchronized (_maps) {
            for (MapImage image : _maps) {
                // Tiles of other map types stay stored but are not returned.
                if (image.MapType.equals(_selectedMapType) && image.AreaIntersects(view))
                    result.add(image);
            }
        }
        Collections.sort(result, new Comparator<MapImage>() {
            @Override
            public int compare(MapImage a, MapImage b) {
                return a.compareTo(b);
            }
        });

        IMapProvider provider = GetProvider();
        if (provider != null) {
            // Example: if the user pans inside the box downloaded last, contains is true and
            // nothing starts. Zooming out to a larger view starts a new download, which replaces
            // _lastOnTheFlyArea.
            if (downloadOnTheFly && provider.IsIdle() && (_lastOnTheFlyArea == null || !_lastOnTheFlyArea.contains(view))
                    && InternetConnectionHelper.isConnectedToInternet(WSApplication.AppContext)) {
                _lastOnTheFlyArea = view;
                _callerHandler = updateHandler;
                // Starts the stuck-queue clock, which every provider message resets.
                _lastProviderMillis = Calendar.getInstance().getTimeInMillis();
                provider.ProvideMapImages(north, west, south, east, _selectedMapType);
            }
            // Only a queue that has not moved for a while: Continue aborts a download running for
            // over a minute.
            else if (!provider.IsIdle() && _lastProviderMillis + StuckMillis < Calendar.getInstance().getTimeInMillis())
                provider.Continue();
        }
        return result;
    }

    /**
     * Downloads the box; progress and end go to handler (see the class comment).
     */
    public void ProvideMapImages(float north, float west, float south, float east, Handler handler) {
        // The handler is replaced even when offline, so later provider messages from an older
        // download go to this handler.
        _callerHandler = handler;
        if (!InternetConnectionHelper.isConnectedToInternet(WSApplication.AppContext)) {
            // -2 reaches only the handler passed in, never mapsProviderHandler.
            if (handler != null)
                handler.sendEmptyMessage(-2);
            return;
        }
        IMapProvider provider = GetProvider();
        if (provider != null) {
            // A queue still running would drop its in-flight request, so it is cleared first.
            provider.Stop();
            _lastProviderMillis = Calendar.getInstance().getTimeInMillis();
            provider.ProvideMapImages(north, west, south, east, _selectedMapType);
        }
    }

    public boolean HasMap(float lat, float lng, int zoom, String mapType) {
        synchronized (_maps) {
            for (MapImage image : _maps) {
                // Only tiles with the exact zoom and map type count; a tile of another zoom
                // covering the point does not.
                if (image.Zoom == zoom && image.MapType.equals(mapType) && image.AreaContains(lat, lng))
                    return true;
            }
        }
        return false;
    }

    /**
     * Stores the tile at once, since the provider's bitmap slot is reused by the next download.
     */
    public void AddMapImage(Bitmap bmp, double nwLat, double nwLng, double seLat, double seLng, int zoom, String mapType) {
        try {
            File dir = GetMapsDir();
            // Keeps the tiles out of the media gallery.
            if (dir.mkdirs())
                new File(dir, ".nomedia").createNewFile();
            // A random file name, so tiles never overwrite each other.
            File file = new File(dir, UUID.randomUUID().toString() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 90; finally closes the file even when compress throws.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            MapImage image = new MapImage(file.getAbsolutePath(), nwLat, nwLng, seLat, seLng, zoom, mapType);
            image.SetBitmap(bmp);
            // Opened in append mode, so the index grows by one line per tile without being
            // rewritten.
            FileWriter index = new FileWriter(new File(dir, IndexFileName), true);
            try {
                // The trailing newline matches the split in LoadFromLocal.
                index.write(image.Export() + "\n");
            } finally {
                index.close();
            }
            // Added to the list only after the index line is written. An exception before this
            // leaves _maps unchanged, though the JPEG file may already exist.
            synchronized (_maps) {
                _maps.add(image);
            }
        } catch (Exception ex) {
            Log.e("OfflineMapsMgr.AddMapImage Error: ", ex);
        }
    }

    public int GetProgress() {
        // 0 while no provider has been built.
        return _provider != null ? _provider.GetProgress() : 0;
    }

    public String GetCopyright() {
        return _provider != null ? _provider.getCopyright() : "";
    }

    /**
     * false frees only the bitmaps unused for a minute, true frees them all.
     */
    public void Dispose(boolean all) {
        synchronized (_maps) {
            for (MapImage image : _maps) {
                if (all)
                    image.Dispose();
                else
                    image.TryDispose();
            }
        }
    }

    /**
     * Stops the running download and tells its caller with 0, so a screen left while downloading
     * closes its progress. The bitmaps are freed and the next on-the-fly view is downloaded again.
     */
    public void OnStop() {
        if (_provider != null) {
            // The 0 goes out only when a download is running, and before Stop.
            if (!_provider.IsIdle())
                Notify(0);
            _provider.Stop();
        }
        // Forgetting the last area means the next GetMaps view is downloaded again.
        _lastOnTheFlyArea = null;
        Dispose(true);
    }

    public void RemoveAllMaps() {
        // The bitmaps are freed, the list is emptied and the folder is deleted with index.txt, so
        // nothing remains to load on the next start.
        Dispose(true);
        synchronized (_maps) {
            _maps.clear();
        }
        _lastOnTheFlyArea = null;
        FileTools.removeAllDir(GetMapsDir());
    }

    public long GetSizeInBytes() {
        return FileTools.getDirSize(GetMapsDir());
    }

    /**
     * Relays provider codes: 1 (tile stored) becomes 2, 0 (queue empty or aborted) becomes 1.
     */
    private void OnProviderMessage(int what) {
        // Any message counts as movement and resets the stuck-queue clock.
        _lastProviderMillis = Calendar.getInstance().getTimeInMillis();
        // Provider code 1 becomes 2; every other code, 0 included, becomes 1.
        Notify(what == 1 ? 2 : 1);
    }

    private void Notify(int code) {
        // The caller's handler wins; mapsProviderHandler gets messages only while no caller
        // handler has been set.
        Handler target = _callerHandler != null ? _callerHandler : mapsProviderHandler;
        if (target != null)
            target.sendEmptyMessage(code);
    }

    /**
     * Bound to the main looper, so the provider's messages arrive on the UI thread.
     */
    static class ProviderHandler extends Handler {
        /**
         * A weak reference, so pending provider messages do not keep the manager alive.
         */
        private final WeakReference<OfflineMapsMgr> mThis;

        ProviderHandler(OfflineMapsMgr mgr) {
            super(Looper.getMainLooper());
            mThis = new WeakReference<>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            OfflineMapsMgr mgr = mThis.get();
            if (mgr != null)
                mgr.OnProviderMessage(msg.what);
        }
    }
}
