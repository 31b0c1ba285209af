/*
 * Places a point of interest on the screen and draws it. The icon size comes from the point's
 * distance and the screen density and is cached in Size. Bitmaps are built from the point's type
 * icon and cached for the unzoomed case. onDraw uses the drawX, drawY and alpha values that other
 * code sets, and builds the size and bitmap lazily on first use. Equality and hashing use Id
 * alone, while ordering uses distance.
 */
package lanmeLio.namespace.common.arEngine.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

/**
 * Class for working with a Point of Interest
 */
public class ArPointOfInterest extends ArPoint implements Comparable<ArPointOfInterest> {

    public final String Id, Name;
    public final int Type;
    public final boolean Ascended;

    /**
     * -1 means the size is not yet computed. Clean resets it to -1 so the next GetSize recomputes
     * it.
     */
    public int Size = -1;
    /**
     * Any value of 0 or below makes onDraw draw nothing.
     */
    public int alpha;

    /**
     * Holds the "size_zoom" key of _lastBmp, so a cached bitmap is reused only for the same size
     * and zoom.
     */
    private String lastBitmapKey = "";

    /**
     * Constructor
     *
     * @param id        {@link String}
     * @param name      {@link String}
     * @param latitude  {@link Double}
     * @param longitude {@link Double}
     * @param altitude  {@link Integer}
     * @param type      {@link Integer}
     * @param ascended  {@link Boolean}
     */
    public ArPointOfInterest(CharSequence id, CharSequence name, double latitude, double longitude, int altitude, int type, boolean ascended) {
        super(latitude, longitude, altitude);
        Id = id.toString();
        Name = name.toString();
        Type = type;
        Ascended = ascended;
    }

    /**
     * Releases the cached bitmaps
     */
    public void Clean() {
        if (_scaledBmp != null) {
            _scaledBmp.recycle();
            _scaledBmp = null;
        }
        if (_lastBmp != null) {
            _lastBmp.recycle();
            _lastBmp = null;
        }
        Size = -1;
    }

    /**
     * For zoom 0, _scaledBmp is set from GetBitmap with caching on, so it is the same object as
     * _lastBmp.
     */
    private Bitmap _scaledBmp, _lastBmp;

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ArPointOfInterest) {
            return this.Id.equals(((ArPointOfInterest) obj).Id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Id.hashCode();
    }

    @Override
    public int compareTo(@NonNull ArPointOfInterest p1) {
        // Orders by distance, descending, so sorting puts the farthest point first. Equal
        // distances compare as 0.
        if (this.distance < p1.distance) {
            return 1;
        } else if (this.distance == p1.distance) {
            return 0;
        }
        return -1;
    }

    // screen based size
    public int GetSize() {
        if (Size == -1) {
            int k = 350;
            // Distance is in kilometres. 0 km gives 35 + 6 = 41, held to 40, and 25 km gives
            // 10 + 6 = 16, before scaling by screen density.
            float rangeK = (int) Math.round(k / (this.distance + 10)) + 6;
            if (rangeK < 10)
                rangeK = 10;
            if (rangeK > 40)
                rangeK = 40;
            // The clamped value is scaled by screen density, so a density of 2.5 turns 40 into 100
            // pixels. It is computed once and then reused until Clean.
            Size = (int) (rangeK * Metrics.Density);
        }
        return Size;
    }

    // screen based size
    public int GetZoomedSize() {
        // A quarter larger than the normal size: 40 becomes 50.
        return (int) (GetSize() * 1.25);
    }

    public String GetName() {

        // A name "A" with altitude 1200 gives "A ( 1200m )".
        return Name + " ( " + altitude + "m )";
    }

    // POI bitmap
    public Bitmap GetBitmap(int size, int zoom, boolean set_cached) {
        try {
            // With caching, the bitmap is kept and returned again while the key matches and it is
            // not recycled. Without caching, a new scaled bitmap is made on each call and the
            // caller owns it.
            if (set_cached) {
                String bitmapKey = size + "_" + zoom;
                if (lastBitmapKey.equals(bitmapKey) == false || _lastBmp == null || _lastBmp.isRecycled()) {
                    Bitmap bmp = PoiBitmapsHelper.GetPoiTypeBitmap(this.Type, zoom, this.Ascended);
                    _lastBmp = Bitmap.createScaledBitmap(bmp, size, size, false);
                    lastBitmapKey = bitmapKey;
                }
                return _lastBmp;
            } else {
                Bitmap bmp = PoiBitmapsHelper.GetPoiTypeBitmap(this.Type, zoom, this.Ascended);
                return Bitmap.createScaledBitmap(bmp, size, size, false);
            }
        } catch (Exception ex) {
            // Any failure in loading or scaling returns null instead of throwing.
            return null;
        }
    }

    // POI scaled bitmap
    public Bitmap GetScaledBitmap(int zoom) {
        // Only zoom 0 is cached in _scaledBmp. Other zooms use the zoomed size and build a fresh,
        // uncached bitmap on each call.
        if (zoom == 0) {
            if (_scaledBmp == null || _scaledBmp.isRecycled()) {
                int size = GetSize();
                _scaledBmp = GetBitmap(size, zoom, true);
            }
            return _scaledBmp;
        } else {
            int size = GetZoomedSize();
            return GetBitmap(size, zoom, false);
        }
    }


    /**
     * Prepares bitmaps
     */
    public void prepareBitmaps() {
        try {
            if (Size < 0) {
                // Size must be set first, because onDraw offsets the bitmap by Size.
                GetSize();
            }
            if (_scaledBmp == null || _scaledBmp.isRecycled()) {
                _scaledBmp = GetScaledBitmap(0);
            }
        } catch (Exception ignored) {
        }
    }

    // Draws a POI
    public void onDraw(Canvas canvas, Paint paint) {
        try {

            if (this.alpha > 0) {
                // Points whose x lies outside (0, Width] are skipped entirely.
                if (drawX > 0 && drawX <= Metrics.Width) {
                        if (_scaledBmp == null || _scaledBmp.isRecycled() || Size < 0) {
                            prepareBitmaps();
                        }

                        float offsetFromEdge = Size + UITools.SegmentSize / 10;
                        // offsetFromEdge keeps the icon one size plus a margin away from the top
                        // and bottom. Inside that band the point is drawn at full alpha.
                        if (drawY >= offsetFromEdge && drawY - Size <= Metrics.Height - offsetFromEdge) {
                            paint.setAlpha(this.alpha);
                            // Types above 0 are centred on the point. Type 0 and below sit with
                            // their bottom edge on drawY.
                            if (Type > 0) {
                                canvas.drawBitmap(_scaledBmp, drawX - Size / 2, drawY - Size / 2, paint);
                            } else {
                                canvas.drawBitmap(_scaledBmp, drawX - Size / 2, drawY - Size, paint);
                            }
                        } else if (drawY < offsetFromEdge) {
                            // Points above the band are pinned near the top at a quarter of their
                            // alpha, so 200 becomes 50. They are drawn from drawX and not centred.
                            paint.setAlpha((int) (this.alpha *.25f));
                            canvas.drawBitmap(_scaledBmp, drawX, UITools.SegmentSize / 10, paint);
                        } else if (drawY - Size > Metrics.Height - offsetFromEdge) {
                            paint.setAlpha((int) (this.alpha *.25f));
                            // Points below the band are pinned at Height minus the offset, also at
                            // a quarter of their alpha.
                            canvas.drawBitmap(_scaledBmp, drawX, Metrics.Height - offsetFromEdge, paint);
                        }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Approximate visibility radius to a POI depending on its type
     *
     * @return {@link Float}
     */
    public static float GetVisibilityForPoiType(int type) {

        // Any type not in 1 to 13, 0 included, keeps the default of 0.25.
        float visByPoi = .25f;

        if (type == 1) {
            visByPoi = .1f;
        } else if (type == 2) {
            visByPoi = .1f;
        } else if (type == 3) {
            visByPoi = .05f;
        } else if (type == 4) {
            visByPoi = .03f;
        } else if (type == 5) {
            visByPoi = .05f;
        } else if (type == 6) {
            visByPoi = .1f;
        } else if (type == 7) {
            visByPoi = .1f;
        } else if (type == 8) {
            visByPoi = .05f;
        } else if (type == 9) {
            visByPoi = .1f;
        } else if (type == 10) {
            visByPoi = .05f;
        } else if (type == 11) {
            visByPoi = .05f;
        } else if (type == 12) {
            visByPoi = .03f;
        } else if (type == 13) {
            visByPoi = .03f;
        }

        return visByPoi;
    }
}
