/*
 * Represents one offline map image covering the rectangle between a north-west and a south-east
 * corner, with its zoom, map type and file path. The bitmap loads lazily from the path and each
 * use records a timestamp, so it can be recycled explicitly or after a minute unused. A shifted
 * RectF of the bounds supports intersection and containment tests. Import and Export turn the
 * metadata into a JSON string and back.
 */
package lanmeLio.namespace.common.offlineMaps;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.image.ImageUtils;

public class MapImage{
    private final String Path;
    private Bitmap _image;
    /**
     * Bounds shifted by +180 longitude and +90 latitude, as built by getArea.
     */
    private final RectF Area;
    final double NWLat;
    final double NWLng;
    final double SELat;
    final double SELng;
    final float Zoom;
    /**
     * Time of the last GetBitmap call; TryDispose measures expiry from it.
     */
    private long _lastUseMilis = 0;
    final String MapType;

    MapImage(String path, double nwLat, double nwLng, double seLat, double seLng, float zoom, String mapType) {
        this.Path = path;
        this.NWLat = nwLat;
        this.NWLng = nwLng;
        this.SELat = seLat;
        this.SELng = seLng;
        this.Zoom = zoom;
        this.MapType = mapType;

        this.Area = getArea(this.NWLat, this.NWLng, this.SELat, this.SELng);
    }

    /**
     * replaceAll treats ".jpg" as a regular expression, so the dot matches any character, e.g.
     * "a.jpg" becomes "a".
     */
    String GetId(){
        return this.Path.replaceAll(".jpg", "");
    }

    /**
     * Overloads rather than overrides Object.equals, and compares ids only.
     */
    public boolean equals(MapImage map) {
        return GetId().equals(map.GetId());
    }

    /**
     * Orders by zoom ascending; the class does not implement Comparable, so callers must invoke
     * this directly.
     */
    public int compareTo(MapImage map) {
        return Float.compare(this.Zoom, map.Zoom);
    }

    void SetBitmap(Bitmap bitmap){
        _image = bitmap;
    }

    /**
     * Reloads from the path when the bitmap is missing or recycled and refreshes the last-use
     * time. Returns null on any load error.
     */
    Bitmap GetBitmap(){
        try {
            if (_image == null || _image.isRecycled())
                _image = ImageUtils.getBitmap(Path);
            _lastUseMilis = Calendar.getInstance().getTimeInMillis();
            return _image;
        }catch (final OutOfMemoryError e) {
            Log.e("MapImage.GetBitmap OutOfMemoryError error: ", e);
        }
        catch (Exception e) {
            Log.e("MapImage.GetBitmap Exception error: ", e);
        }
        return null;
    }

    /**
     * Recycles the bitmap only once IMAGE_EXPIRE_TIME has passed since the last GetBitmap.
     */
    void TryDispose(){
        if(_image != null && _lastUseMilis + IMAGE_EXPIRE_TIME < Calendar.getInstance().getTimeInMillis())
            Dispose();
    }

    void Dispose(){
        if(_image != null){
            _image.recycle();
            _image = null;
        }
    }

    /**
     * Reverses Export; any missing key or bad JSON yields null.
     */
    public static MapImage Import(String in){
        try {
            JSONObject root = new JSONObject(in);
            return new MapImage(
                    root.getString("Path"),
                    root.getDouble("NWLat"),
                    root.getDouble("NWLng"),
                    root.getDouble("SELat"),
                    root.getDouble("SELng"),
                    (float)root.getDouble("Zoom"),
                    root.getString("MapType"));
        } catch (JSONException e){
            Log.e("MapImage.Import JSONException error: ", e);
        } catch (Exception e){
            Log.e("MapImage.Import Exception error: ", e);
        }
        return null;
    }

    /**
     * Returns an empty string when serialisation fails.
     */
    public String Export(){
        try {
            JSONObject root = new JSONObject();

            root.put("Path", Path);
            root.put("NWLat", NWLat);
            root.put("NWLng", NWLng);
            root.put("SELat", SELat);
            root.put("SELng", SELng);
            root.put("Zoom", Zoom);
            root.put("MapType", MapType);

            return root.toString();
        } catch (JSONException e){
            Log.e("MapImage.Export JSONException error: ", e);
        } catch (Exception e){
            Log.e("MapImage.Export error: ", e);
        }
        return "";
    }

    /**
     * The shift makes coordinates non-negative, with top as south and bottom as north, e.g. NW
     * (50, 10) and SE (40, 20) give RectF(190, 130, 200, 140).
     */
    public static RectF getArea(double latNW, double lngNW, double latSE, double lngSE){
        return new RectF((float)(lngNW + 180),(float) (latSE + 90),(float) (lngSE + 180),(float) (latNW + 90));
    }

    boolean AreaIntersects(RectF area){
        return RectF.intersects(Area, area);
    }

    /**
     * Applies the same shift as getArea before the test.
     */
    boolean AreaContains(double lat, double lng){
        return Area.contains((float)(lng + 180), (float)(lat + 90));
    }

    double AreaWidth(){
        return this.Area.width();
    }

    /**
     * Milliseconds, i.e. one minute.
     */
    private static final int IMAGE_EXPIRE_TIME = 60000;
}
