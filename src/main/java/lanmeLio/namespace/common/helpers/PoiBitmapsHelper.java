/*
 * Supplies marker bitmaps for point types. Decoded resources are kept in a static map keyed by
 * type and marker suffix, and GetBitmap keeps one scaled copy of the latest request so repeated
 * identical calls reuse it. Resource lookup needs WSApplication.AppContext and
 * ResourcesTool.Instance to be ready. CleanPoiTypes recycles and drops every cached decoded
 * bitmap, and later lookups decode again.
 */
package lanmeLio.namespace.common.helpers;

import android.graphics.Bitmap;

import java.util.HashMap;

import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.image.ImageUtils;

import daltatra.lanmeLio.namespace.WSApplication;

public class PoiBitmapsHelper {
	private final static HashMap<String, Bitmap> PoiTypes = new HashMap<>();
	private static String lastBitmapKey = "";
	private static Bitmap _lastBmp;

    public static void CleanPoiTypes() {
        for (Bitmap value : PoiTypes.values()) {
            if (value != null && !value.isRecycled()) value.recycle();
        }
        PoiTypes.clear();
    }

    public static Bitmap GetBitmap(int pointType, boolean ascended, int size, int markerType, boolean useCache) {
        if (useCache) {
            // The key holds every argument, e.g. type 0, size 48, marker 2, not ascended gives
            // 0_48_2_0; any change, or a recycled bitmap, rebuilds the single cached copy.
            final String thisKey = pointType + "_" + size + "_" + markerType + "_" + (ascended ? "1" : "0");
            if (!lastBitmapKey.equals(thisKey) || _lastBmp == null || _lastBmp.isRecycled())
            {
                lastBitmapKey = thisKey;
                _lastBmp = Bitmap.createScaledBitmap(GetPoiTypeBitmap(pointType, markerType, ascended), size, size, false);
            }
            return _lastBmp;
        }
        return Bitmap.createScaledBitmap(GetPoiTypeBitmap(pointType, markerType, ascended), size, size, false);
    }

    public static Bitmap GetPoiTypeBitmap(int type, int tag, boolean ascended) {
        // Ascended wins over tag, so type 0 with tag 2 maps to 0_2, but ascended maps to
        // 0_ascended whatever the tag; a tag of 0 or less leaves just the type.
        String key = "" + type;
        if (ascended) key += "_ascended";
        else if (tag > 0) key += "_" + tag;
        if (!PoiTypes.containsKey(key) || PoiTypes.get(key).isRecycled()) {
            PoiTypes.put(key, ImageUtils.decodeResource(WSApplication.AppContext.getResources(), GetResouceFromType(type, tag, ascended, false)));
        }
        return PoiTypes.get(key);
    }

    /**
     * Types 1 to 13 return a fixed resource whatever the other flags; for any other type ascended
     * wins, then forInfowindow, then tags 1 to 3, with a default for everything else.
     */
    public static int GetResouceFromType(int pointType, int tag, boolean ascended, boolean forInfowindow) {
        if (pointType == 1) return ResourcesTool.Instance.refugiocuidado;
        else if (pointType == 2) return ResourcesTool.Instance.refugiolibre;
        else if (pointType == 3) return ResourcesTool.Instance.vivaccubierto;
        else if (pointType == 4) return ResourcesTool.Instance.vivac;
        else if (pointType == 5) return ResourcesTool.Instance.fuente;
        else if (pointType == 6) return ResourcesTool.Instance.parking;
        else if (pointType == 7) return ResourcesTool.Instance.camping;
        else if (pointType == 8) return ResourcesTool.Instance.danger;
        else if (pointType == 9) return ResourcesTool.Instance.collado;
        else if (pointType == 10) return ResourcesTool.Instance.mirador;
        else if (pointType == 11) return ResourcesTool.Instance.puente;
        else if (pointType == 12) return ResourcesTool.Instance.cruce;
        else if (pointType == 13) return ResourcesTool.Instance.informacion;
        else if (ascended) return ResourcesTool.Instance.accomplished;
        else if (forInfowindow) return ResourcesTool.Instance.mountain;
        else if (tag == 1) return ResourcesTool.Instance.downarrowred;
        else if (tag == 2) return ResourcesTool.Instance.downarrowblue;
        else if (tag == 3) return ResourcesTool.Instance.downarrowlightblue;
        else return ResourcesTool.Instance.downarrow;
    }

    public static Bitmap GetBlueBitmap() {
		// Type 0 with tag 2 falls through to the tag branch of GetResouceFromType.
		return GetPoiTypeBitmap(0, 2, false);
	}
	public static Bitmap GetLightBlueBitmap() {
		return GetPoiTypeBitmap(0, 3, false);
	}
}
