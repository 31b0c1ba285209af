/*
 * Draws a see-through overlay with two modes, chosen by OrientationEngine.IsOnCalibrateMode on
 * each pass of onDraw. In calibration mode it draws three rings of 20-degree arc segments that
 * show which orientation slots are covered, plus a percentage. Otherwise it draws a heads-up
 * panel: a text bar, icon buttons laid out in cells of canvas width / 10, zoom controls and a
 * fading tap marker. Bitmaps are decoded on first use, scaled to the canvas or screen size, and
 * reused until Destroy recycles them. The setters change state and call invalidate so onDraw runs
 * again, and the paints and strings it reads are static, so every instance shares them.
 */
package lanmeLio.namespace.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;
import lanmeLio.namespace.common.util.image.ImageUtils;

public class CustomPanelView extends View {

    /**
     * Static, so it is shared by all instances. SetShowAdjust also loads _adjustBitmap; if the
     * flag is set directly, the arrows overlay is skipped while that bitmap is null, but the
     * adjust buttons are still drawn.
     */
    public static boolean ShowAdjust = false;
    /**
     * Every constructor replaces both paints, so all instances use the pair built last. onDraw
     * keeps changing the colour, alpha, style and stroke of _txtpincel, so each drawing step sets
     * what it needs before drawing.
     */
    private static Paint _txtpincel, _pincelFloor;
    private static String _altitudetxt = "";
    /**
     * The calibration strings stay empty until the first SetAltitude call. While _calibratetxt is
     * empty, the text band, the percentage and the automatic exit from calibration at above 85%
     * are all skipped.
     */
    private static String _calibrateHelptxt = "";
    private static String _calibratetxt = "";

    /**
     * Built on the first normal-mode draw from that canvas's size, then reused even if the size
     * changes later.
     */
    private RectF backGround;
    /**
     * A null field means the bitmap is not loaded yet or was released by Destroy. Most of them are
     * decoded inside onDraw and scaled from the canvas width. _cameraBitmap and _adjustBitmap are
     * loaded only by SetCameraReady and SetShowAdjust, and are scaled from Metrics.Width and
     * Metrics.Height.
     */
    private Bitmap _zoomSliderBitmap,
            _zoomInBitmap,
            _zoomPointerBitmap,
            _menuBitmap,
            _cameraBitmap,
            _mapBitmap,
            _adjustBitmap,
            _adjustBtnBitmap,
            _adjustSetBtnBitmap,
            _adjustCancelBtnBitmap,
            _adjustResetBtnBitmap,
            _adjustRotateBtnBitmap,
            _adjustSettedBtnBitmap,
            _compassBitmap,
            _poiListBitmap,
            _searchPoiBitmap;

    /**
     * When _comment is non-empty it replaces the altitude text in the top bar. _msgTxt is drawn
     * centred at three quarters of the height only when it is non-empty.
     */
    private String _comment = "";
    private String _msgTxt = "";
    /**
     * _showCamera controls the camera button and the zoom controls. _adjustSetted picks which of
     * the two adjust icons is drawn.
     */
    private boolean _showCamera = false, _adjustSetted = false;

    /**
     * A value of -1 means no tap marker. PointerOpacity starts at 255 and drops by 10 on each
     * frame.
     */
    public float ClickedX = -1, ClickedY = -1;
    public int PointerOpacity = 0;

    public CustomPanelView(Context context) {
        super(context);
        InstantiateIt();
    }

    public CustomPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InstantiateIt();
    }


    /**
     * Exceptions here are swallowed, so a failure leaves the earlier static paints in place. Text
     * size comes from UITools.TextSize, and the floor paint's stroke is Metrics.Density pixels
     * wide.
     */
    private void InstantiateIt() {
        try {
            _txtpincel = new Paint(Paint.ANTI_ALIAS_FLAG);
            _txtpincel.setColor(Color.WHITE);
            _txtpincel.setStrokeWidth(1);
            _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
            _txtpincel.setTextSize(UITools.TextSize);

            _pincelFloor = new Paint(Paint.ANTI_ALIAS_FLAG);
            _pincelFloor.setColor(Color.rgb(200, 200, 200));
            _pincelFloor.setStrokeWidth(Metrics.Density);
            _pincelFloor.setStyle(Paint.Style.STROKE);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.save();
            if (OrientationEngine.IsOnCalibrateMode) {
                //draw accuracy arcs
                float widthFine = canvas.getHeight() * .3f;

                // Integer division maps an angle to a 20-degree slot. For example, a Bearing of 75
                // gives slot 3, and that slot is drawn white as the current one.
                int bearingSector = OrientationEngine.Bearing / 20;
                int headingSector = OrientationEngine.Heading / 20;
                int glidingSector = OrientationEngine.Gliding / 20;

                //draw a box on txt area to get visualy better
                if (!_calibratetxt.equals("")) {
                    // A translucent black band over the top 15% of the height sits behind the two
                    // calibration text lines.
                    RectF bckgrd = new RectF();
                    bckgrd.set(0, 0, canvas.getWidth(), canvas.getHeight() * 0.15f);
                    _txtpincel.setColor(Color.BLACK);
                    _txtpincel.setAlpha(100);
                    _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(bckgrd, _txtpincel);
                }
                // An ellipse twice widthFine wide and widthFine tall, used for the bearing ring.
                RectF rectFine = new RectF();
                rectFine.set((canvas.getWidth() / 2) - widthFine, (canvas.getHeight() / 2) - (widthFine / 2),
                        (canvas.getWidth() / 2) + widthFine, (canvas.getHeight() / 2) + (widthFine / 2));

                // This rect has zero width and is 2 * widthFine tall, so heading arcs are laid
                // along the vertical axis through the centre.
                RectF rectFineH = new RectF();
                rectFineH.set((canvas.getWidth() / 2), (canvas.getHeight() / 2) - widthFine,
                        (canvas.getWidth() / 2), (canvas.getHeight() / 2) + widthFine);

                // A square of side 2 * widthFine, so the gliding ring is a circle of radius
                // widthFine.
                RectF rectFineV = new RectF();
                rectFineV.set((canvas.getWidth() / 2) - widthFine, (canvas.getHeight() / 2) - widthFine,
                        (canvas.getWidth() / 2) + widthFine, (canvas.getHeight() / 2) + widthFine);

                _txtpincel.setStrokeWidth(12 * Metrics.Density);
                _txtpincel.setStyle(Paint.Style.STROKE);
                // Each segment starts 1 degree into its slot and sweeps 19 degrees, which leaves a
                // 1-degree gap. For example, slot 2 covers 41 to 60 degrees.
                float arcOffset = 1.0f;
                int count = 0;
                // In each ring, the current slot is white, slots in the Touched arrays are bright
                // and the rest are dim. count adds one for each touched slot that is not the
                // current one, summed over all three rings.
                for (int i = 0; i < OrientationEngine.numSlots; i++) {
                    if (i != bearingSector) {
                        if (OrientationEngine.TouchedBearings[i]) {
                            _txtpincel.setARGB(235, 160, 160, 235);
                            count++;
                        } else {
                            _txtpincel.setARGB(110, 50, 50, 110);
                        }
                    } else {
                        _txtpincel.setColor(Color.WHITE);
                        _txtpincel.setAlpha(235);
                    }

                    canvas.drawArc(rectFine, 20.0f * i + arcOffset, 19.0f, false, _txtpincel);

                    // Heading segments are drawn only for slots 0 to 4 and from slot 13 up. With
                    // negative angles these cover 0 to -100 degrees and from -260 degrees onward.
                    if (i <= 4 || i >= 13) {
                        if (i != headingSector) {
                            _txtpincel.setColor(Color.GREEN);
                            if (OrientationEngine.TouchedHeadings[i]) {
                                _txtpincel.setARGB(235, 160, 235, 160);
                                count++;
                            } else {
                                _txtpincel.setARGB(110, 50, 110, 50);
                            }
                        } else {
                            _txtpincel.setColor(Color.WHITE);
                            _txtpincel.setAlpha(235);
                        }

                        // The start angle and sweep are both negative, so heading and gliding
                        // segments run the opposite way to the bearing ring.
                        canvas.drawArc(rectFineH, -(20.0f * i) - arcOffset, -19.0f, false, _txtpincel);
                    }

                    if (i != glidingSector) {
                        _txtpincel.setColor(Color.RED);
                        if (OrientationEngine.TouchedGlidings[i]) {
                            _txtpincel.setARGB(235, 235, 160, 160);
                            count++;
                        } else {
                            _txtpincel.setARGB(110, 110, 50, 50);
                        }
                    } else {
                        _txtpincel.setColor(Color.WHITE);
                        _txtpincel.setAlpha(235);
                    }

                    // The extra 180 degrees moves gliding slot 0 to the opposite side of the
                    // circle from bearing slot 0.
                    canvas.drawArc(rectFineV, -(20.0f * i) - arcOffset + 180.0f, -19.0f, false, _txtpincel);

                }

                // Resets the paint to white, opaque, 1-pixel fill, so the text below is not drawn
                // with the arc stroke.
                _txtpincel.setColor(Color.WHITE);
                _txtpincel.setAlpha(255);
                _txtpincel.setStrokeWidth(1);
                _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);

                if (!_calibratetxt.equals("")) {
                    int percent = (int) ((count / 43.0f) * 100.0f);
                    canvas.drawText(this._calibratetxt + percent + "%", canvas.getWidth() * 0.03f, canvas.getHeight() * 0.06f, _txtpincel);
                    canvas.drawText(this._calibrateHelptxt, canvas.getWidth() * 0.03f, canvas.getHeight() * 0.13f, _txtpincel);


                    if (percent > 85) {
                        // Leaves calibration mode. invalidate makes the next pass draw the normal
                        // panel.
                        OrientationEngine.IsOnCalibrateMode = false;
                        this.invalidate();
                    }
                }
                // Returns early, so in calibration mode neither the panel nor the tap marker is
                // drawn.
                return;

            }

            // the adjust view leaves this block early, the clicked point is still drawn afterwards
            panel:
            {
                // A 17 dp ring marks the centre of the view in both the adjust view and the normal
                // panel.
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, 17 * Metrics.Density, _pincelFloor);


                //Adjuster intended positioning draws over here
                if (ShowAdjust) {
                    if (_adjustBitmap != null) {
                        try {
                            canvas.drawBitmap(_adjustBitmap, 0, 0, _txtpincel);
                            // Shows the stored orientation adjustment, truncated to whole numbers.
                            String x_y_txt = "X: " + (int) OrientationEngine.GetInstance().GetOrientationAdjust().Bearing + ", Y: " + (int) OrientationEngine.GetInstance().GetOrientationAdjust().Heading;
                            canvas.drawText(x_y_txt, canvas.getWidth() / 2.3f, canvas.getHeight() / 2.0f, _txtpincel);

                            String v_txt = "V: " + (int) Metrics.VCameraAngle;
                            canvas.drawText(v_txt, canvas.getWidth() / 16.0f, canvas.getHeight() * 0.75f, _txtpincel);

                            String h_txt = "H: " + (int) Metrics.HCameraAngle;
                            canvas.drawText(h_txt, canvas.getWidth() * 0.77f, canvas.getHeight() * 0.75f, _txtpincel);

                        } catch (Exception ex) {
                        }
                    }

                    if (_adjustSetBtnBitmap == null) {
                        // The pattern repeats for every lazy bitmap: decode the resource, scale it
                        // to a square of width / 10, recycle the decoded source, then request a
                        // collection. The size is fixed at first use. For example, a width of 1080
                        // gives 108-pixel buttons.
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.saveadjust);
                        _adjustSetBtnBitmap = Bitmap.createScaledBitmap(tmp, canvas.getWidth() / 10, canvas.getWidth() / 10, false);
                        tmp.recycle();
                        System.gc();
                    }
                    // Buttons sit in the last three top-right cells. With a width of 1080 the x
                    // positions are 756 (set), 864 (cancel) and 972 (reset). The rotate button is
                    // at the left.
                    canvas.drawBitmap(_adjustSetBtnBitmap, canvas.getWidth() - ((canvas.getWidth() / 10) * 3), 0, _txtpincel);

                    if (_adjustCancelBtnBitmap == null) {
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.canceladjust);
                        _adjustCancelBtnBitmap = Bitmap.createScaledBitmap(tmp, canvas.getWidth() / 10, canvas.getWidth() / 10, false);
                        tmp.recycle();
                        System.gc();
                    }
                    canvas.drawBitmap(_adjustCancelBtnBitmap, canvas.getWidth() - ((canvas.getWidth() / 10) * 2), 0, _txtpincel);

                    if (_adjustResetBtnBitmap == null) {
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.resetadjust);
                        _adjustResetBtnBitmap = Bitmap.createScaledBitmap(tmp, canvas.getWidth() / 10, canvas.getWidth() / 10, false);
                        tmp.recycle();
                        System.gc();
                    }
                    canvas.drawBitmap(_adjustResetBtnBitmap, canvas.getWidth() - (canvas.getWidth() / 10), 0, _txtpincel);

                    if (_adjustRotateBtnBitmap == null) {
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.rotatescreen);
                        _adjustRotateBtnBitmap = Bitmap.createScaledBitmap(tmp, canvas.getWidth() / 10, canvas.getWidth() / 10, false);
                        tmp.recycle();
                        System.gc();
                    }
                    canvas.drawBitmap(_adjustRotateBtnBitmap, 0, 0, _txtpincel);
                    // Leaves the labelled block, so the top bar and the normal buttons are
                    // skipped.
                    break panel;
                }

                if (this.backGround == null) {
                    backGround = new RectF();
                    // The top bar is 8% of the height. For example, 1920 gives 153.6 pixels.
                    backGround.set(0, 0, canvas.getWidth(), canvas.getHeight() * .08f);
                }

                _txtpincel.setColor(Color.BLACK);
                _txtpincel.setAlpha(100);
                _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(backGround, _txtpincel);

                _txtpincel.setColor(Color.WHITE);
                _txtpincel.setAlpha(255);

                //compass offset
                int compassOffset = (Metrics.ShowCompass ? (int) (canvas.getWidth() / 8.333333333333334) : 0);

                if (!_comment.isEmpty())
                    canvas.drawText(_comment, canvas.getWidth() * 0.03f + compassOffset,
                            canvas.getHeight() * 0.06f, _txtpincel);
                else
                    canvas.drawText(_altitudetxt, canvas.getWidth() * 0.03f + compassOffset,
                            canvas.getHeight() * 0.06f, _txtpincel);


                if (!_msgTxt.isEmpty()) {
                    _txtpincel.setColor(Color.argb(255, 240, 240, 240));
                    _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
                    // Centring uses 1.1 times the measured width, so x = w/2 - 0.55 * tSize, which
                    // shifts the text slightly left of true centre.
                    float tSize = _txtpincel.measureText(_msgTxt);
                    canvas.drawText(_msgTxt, (canvas.getWidth() / 2) - ((tSize * 1.1f) / 2), (canvas.getHeight() * 3) / 4, _txtpincel);

                }

                if (Metrics.ShowCompass) {
                    if (_compassBitmap == null) {
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.compass);

                        _compassBitmap = Bitmap.createScaledBitmap(tmp,
                                (int) (canvas.getWidth() / 6.666666666666667),
                                (int) (canvas.getWidth() / 6.666666666666667),
                                false);
                        tmp.recycle();
                        System.gc();
                    }
                    canvas.drawBitmap(_compassBitmap, 0, 0, _txtpincel);
                }

                // The left column stacks the compass (0 to 162), the POI list (162 to 270) and
                // search (from 270) for a width of 1080. The y positions width / 6.667 and width /
                // 4 place each button directly under the one above.
                if (_poiListBitmap == null) {
                    Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.poilist);

                    _poiListBitmap = Bitmap.createScaledBitmap(tmp,
                            (canvas.getWidth() / 10),
                            (canvas.getWidth() / 10),
                            false);
                    tmp.recycle();
                    System.gc();
                }
                canvas.drawBitmap(_poiListBitmap, 0, (float) (canvas.getWidth() / 6.666666666666667), _txtpincel);

                if (_searchPoiBitmap == null) {
                    Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.searchpoi);

                    _searchPoiBitmap = Bitmap.createScaledBitmap(tmp,
                            (canvas.getWidth() / 10),
                            (canvas.getWidth() / 10),
                            false);
                    tmp.recycle();
                    System.gc();
                }
                canvas.drawBitmap(_searchPoiBitmap, 0, (float) (canvas.getWidth() / 4d), _txtpincel);

                //Draws menu button

                if (this._menuBitmap == null) {
                    Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.menubutton);

                    this._menuBitmap = Bitmap.createScaledBitmap(tmp,
                            (canvas.getWidth() / 10),
                            (canvas.getWidth() / 10),
                            false);
                    tmp.recycle();
                    System.gc();
                }
                // The menu button takes the top-right cell.
                canvas.drawBitmap(_menuBitmap, canvas.getWidth() - (canvas.getWidth() / 10), 0, _txtpincel);

                // The adjust button uses the third cell from the right, the same cell as the set
                // button in the adjust view.
                if (!_adjustSetted) {
                    if (this._adjustBtnBitmap == null) {
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.adjust);

                        this._adjustBtnBitmap = Bitmap.createScaledBitmap(tmp,
                                (canvas.getWidth() / 10),
                                (canvas.getWidth() / 10),
                                false);
                        tmp.recycle();
                        System.gc();
                    }
                    canvas.drawBitmap(_adjustBtnBitmap, canvas.getWidth() - ((canvas.getWidth() / 10) * 3), 0, _txtpincel);
                } else {
                    if (this._adjustSettedBtnBitmap == null) {
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.adjustsetted);

                        this._adjustSettedBtnBitmap = Bitmap.createScaledBitmap(tmp,
                                (canvas.getWidth() / 10),
                                (canvas.getWidth() / 10),
                                false);
                        tmp.recycle();
                        System.gc();
                    }
                    canvas.drawBitmap(_adjustSettedBtnBitmap, canvas.getWidth() - ((canvas.getWidth() / 10) * 3), 0, _txtpincel);
                }

                // The camera button uses the second cell from the right and is drawn only if
                // SetCameraReady has loaded it.
                if (this._showCamera) {
                    //Draws photo button
                    if (this._cameraBitmap != null)
                        canvas.drawBitmap(_cameraBitmap, canvas.getWidth() - ((canvas.getWidth() / 10) * 2), 0, _txtpincel);
                }
                if (this._mapBitmap == null) {
                    Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.mapa);

                    this._mapBitmap = Bitmap.createScaledBitmap(tmp,
                            (canvas.getWidth() / 10),
                            (canvas.getWidth() / 10),
                            false);
                    tmp.recycle();
                    System.gc();
                }
                // The map button is a width / 10 square in the bottom-left corner.
                canvas.drawBitmap(_mapBitmap, 0, canvas.getHeight() - (canvas.getWidth() / 10), _txtpincel);

                if (this._showCamera && Metrics.IsZoomSupported) {
                    // Zoom as a fraction of MaxZoom, computed in float. It sets the pointer height
                    // and feeds the distance label.
                    float zoomFraction = ((float) Metrics.Zoom) / ((float) Metrics.MaxZoom);
                    // At zoom 1 or lower only a zoom-in icon is drawn, a width / 8 square in the
                    // bottom-right corner. Above that a slider three cells tall and a moving
                    // pointer are drawn.
                    if (Metrics.Zoom <= 1) {
                        if (this._zoomInBitmap == null) {
                            Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.zoom_in);

                            this._zoomInBitmap = Bitmap.createScaledBitmap(tmp,
                                    (canvas.getWidth() / 8),
                                    (canvas.getWidth() / 8),
                                    false);
                            tmp.recycle();
                            System.gc();
                        }
                        canvas.drawBitmap(_zoomInBitmap, canvas.getWidth() - (canvas.getWidth() / 8),
                                canvas.getHeight() - (canvas.getWidth() / 8), _txtpincel);
                    } else {
                        if (this._zoomSliderBitmap == null) {
                            Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.zoom_slider);

                            this._zoomSliderBitmap = Bitmap.createScaledBitmap(tmp,
                                    (canvas.getWidth() / 8),
                                    ((canvas.getWidth() * 3) / 8),
                                    false);
                            tmp.recycle();
                            System.gc();
                        }


                        canvas.drawBitmap(_zoomSliderBitmap, canvas.getWidth() - (canvas.getWidth() / 8),
                                canvas.getHeight() - ((canvas.getWidth() / 8) * 3), _txtpincel);

                        if (_zoomPointerBitmap == null) {
                            Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.zoom_pointer);

                            this._zoomPointerBitmap = Bitmap.createScaledBitmap(tmp,
                                    (int) ((canvas.getWidth() * .367f) / 8),
                                    (int) ((canvas.getWidth() * .218f / 8)),
                                    false);
                            tmp.recycle();
                            System.gc();
                        }
                        float positionX = canvas.getWidth() - (canvas.getWidth() / 21.76f);
                        // The pointer rises with the zoom fraction. With width 1080 and height
                        // 1920 (cell 135), fraction 0.5 gives y = 1920 - 121.5 - 128.25 = 1670.25,
                        // and fraction 1 gives 1542. The slider's top is at 1515.
                        float positionY = canvas.getHeight() - ((canvas.getWidth() * .9f) / 8) -
                                (((canvas.getWidth() / 8) * 1.9f) * zoomFraction);
                        canvas.drawBitmap(_zoomPointerBitmap, positionX, positionY, _txtpincel);

                    }
                    _txtpincel.setColor(Color.WHITE);
                    _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
                    // zoomFraction, the visibility for POI type 0 and 1.0f are passed to
                    // Metrics.CropValue. DistanceOfView is multiplied by the result and formatted,
                    // then drawn 1.8 cells in from the right edge at 95% of the height.
                    canvas.drawText(Metrics.distanceToString(Metrics.DistanceOfView * Metrics.CropValue(zoomFraction, ArPointOfInterest.GetVisibilityForPoiType(0), 1.0f)),
                            canvas.getWidth() - (canvas.getWidth() / 8) * 1.8f, canvas.getHeight() * 0.95f, _txtpincel);
                }
            }
            //fadding alfa draw
            if ((ClickedX > -1) && (ClickedY > -1)) {
                _txtpincel.setColor(Color.YELLOW);
                _txtpincel.setStyle(Paint.Style.STROKE);
                _txtpincel.setAlpha(PointerOpacity);
                // The ring grows as the opacity falls: (1 - opacity/255) * width/25. At 255 the
                // radius is 0, and at 155 with a width of 1080 it is about 16.9.
                float newSize = (1 - PointerOpacity / 255f) * canvas.getWidth() / 25f;
                canvas.drawCircle(ClickedX, ClickedY, newSize, _txtpincel);
                _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(ClickedX, ClickedY, 4 * Metrics.Density, _txtpincel);
                _txtpincel.setColor(Color.WHITE);
                // Opacity steps 255, 245, ... 15, 5, which is 26 frames. At 5 the marker is
                // cleared.
                if (PointerOpacity < 15) {
                    ClickedX = -1;
                    ClickedY = -1;
                    PointerOpacity = 0;
                } else {
                    PointerOpacity -= 10;
                }
                // Requests the next frame while the marker fades. After the reset, one more pass
                // runs and draws no marker.
                this.invalidate();
            }
        } catch (OutOfMemoryError |Exception ex) {
        }

    }

    /**
     * Redraws only when the text changes. The argument must not be null, because equals is called
     * on it.
     */
    public void SetComment(String newComment) {
        if (!newComment.equals(_comment)) {
            _comment = newComment;
            this.invalidate();
        }
    }

    /**
     * An empty string hides the centred message. The view redraws only on a change.
     */
    public void SetText(String newText) {
        if (!newText.equals(_msgTxt)) {
            _msgTxt = newText;
            this.invalidate();
        }
    }

    public boolean hasText() {
        return !_msgTxt.isEmpty();
    }

    /**
     * Acts only when the state changes. The camera icon is loaded once, on the first change to
     * ready, and sized from Metrics.Width rather than the canvas.
     */
    public void SetCameraReady(boolean isReady) {
        if (_showCamera != isReady) {
            _showCamera = isReady;
            if (isReady && this._cameraBitmap == null) {
                Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.camera);

                this._cameraBitmap = Bitmap.createScaledBitmap(tmp,
                        (Metrics.Width / 10),
                        (Metrics.Width / 10),
                        false);
                tmp.recycle();
                System.gc();
            }
            this.invalidate();
        }
    }

    /**
     * Loads the full-screen arrows bitmap only on a change to true. If that runs out of memory,
     * adjust mode stays off. Because the flag is static, every instance switches.
     */
    public void SetShowAdjust(boolean showAdjust) {
        try {
            if (ShowAdjust != showAdjust) {
                ShowAdjust = showAdjust;
                if (ShowAdjust) {
                    if (_adjustBitmap == null) {
                        Bitmap tmp = ImageUtils.decodeResource(getResources(), ResourcesTool.Instance.adjustarrows);
                        _adjustBitmap = Bitmap.createScaledBitmap(tmp, Metrics.Width, Metrics.Height, false);
                        tmp.recycle();
                        System.gc();
                    }
                }
            }
        } catch (OutOfMemoryError ex) {
            ShowAdjust = false;
        } catch (Exception ex) {
        }

    }

    /**
     * Clears _comment so the altitude text shows, then formats both values into the resource
     * string. The calibration strings are loaded only while still empty and are shared by all
     * instances.
     */
    public void SetAltitude(int altitudePoi, int altitudeUser) {
        try {
            _comment = "";
            _altitudetxt = getContext().getString(ResourcesTool.Instance.app_cust_panel_view_altitudetxt, altitudePoi, altitudeUser);
            if (_calibratetxt.equals("")) {
                _calibratetxt = getContext().getString(ResourcesTool.Instance.app_cust_panel_view_calibratingtxt);
                _calibrateHelptxt = getContext().getString(ResourcesTool.Instance.app_cust_panel_view_calibratehelptxt);
            }
            this.invalidate();
        } catch (Exception ex) {
        }
    }

    /**
     * Does not call invalidate, so the new adjust icon appears on the next redraw.
     */
    public void SetAdjustSetted(boolean setted) {
        _adjustSetted = setted;
    }

    /**
     * Recycles and nulls each listed bitmap, so onDraw decodes fresh ones instead of drawing
     * recycled ones. The camera and arrows bitmaps return only when their setters see a state
     * change.
     */
    public void Destroy() {
        if (this._zoomSliderBitmap != null) {
            this._zoomSliderBitmap.recycle();
            this._zoomSliderBitmap = null;
        }

        if (this._zoomInBitmap != null) {
            this._zoomInBitmap.recycle();
            this._zoomInBitmap = null;
        }

        if (this._zoomPointerBitmap != null) {
            this._zoomPointerBitmap.recycle();
            this._zoomPointerBitmap = null;
        }

        if (this._menuBitmap != null) {
            this._menuBitmap.recycle();
            this._menuBitmap = null;
        }

        if (this._cameraBitmap != null) {
            this._cameraBitmap.recycle();
            this._cameraBitmap = null;
        }

        if (this._mapBitmap != null) {
            this._mapBitmap.recycle();
            this._mapBitmap = null;
        }

        if (_adjustBitmap != null) {
            _adjustBitmap.recycle();
            _adjustBitmap = null;
        }

        if (_adjustBtnBitmap != null) {
            _adjustBtnBitmap.recycle();
            _adjustBtnBitmap = null;
        }

        if (_adjustSettedBtnBitmap != null) {
            _adjustSettedBtnBitmap.recycle();
            _adjustSettedBtnBitmap = null;
        }

        if (_adjustSetBtnBitmap != null) {
            _adjustSetBtnBitmap.recycle();
            _adjustSetBtnBitmap = null;
        }

        if (_adjustCancelBtnBitmap != null) {
            _adjustCancelBtnBitmap.recycle();
            _adjustCancelBtnBitmap = null;
        }

        if (_adjustResetBtnBitmap != null) {
            _adjustResetBtnBitmap.recycle();
            _adjustResetBtnBitmap = null;
        }

        if (_compassBitmap != null) {
            _compassBitmap.recycle();
            _compassBitmap = null;
        }

        if (_poiListBitmap != null) {
            _poiListBitmap.recycle();
            _poiListBitmap = null;
        }

        if (_searchPoiBitmap != null) {
            _searchPoiBitmap.recycle();
            _searchPoiBitmap = null;
        }

    }

    /**
     * Starts the fading tap marker at full opacity. onDraw then counts it down and keeps
     * redrawing.
     */
    public void setClickedPoint(float x, float y) {
        ClickedX = x;
        ClickedY = y;
        PointerOpacity = 255;
        this.invalidate();
    }
}
