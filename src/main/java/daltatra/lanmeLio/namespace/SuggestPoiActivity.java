/*
 * Drives a form for suggesting a point of interest at a location. On a fresh start it gets a
 * location from SetLocationActivity, then offers nearby existing points in a dialog, or else a
 * type-picker dialog, and Refresh fills the name, altitude and type fields from what was picked.
 * Submitting builds a PointOfInterest into the static SuggestedPoi and finishes; with AutoPublish
 * set, a login is required first, and then the point, its photos and the WSService binding are
 * handed over. Camera photos are saved by ImageSaver, reported back through PhotoHandler and
 * collected in the static Images list, which is shared with RouteImagesActivity. Much state is
 * static so it survives child activities, and onResume reads the WaitingForActivity and
 * WaitingForLogin flags to tell a return from a child from a fresh start.
 */
package daltatra.lanmeLio.namespace;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Photo;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;
import lanmeLio.namespace.common.util.image.ImageSaver;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;
import daltatra.lanmeLio.namespace.services.ws_service.PublishStatusManager;
import daltatra.lanmeLio.namespace.services.ws_service.WSService;

public class SuggestPoiActivity extends BaseActivity {
    /**
     * Request code for both location screens; onActivityResult finishes this screen when they
     * return no location.
     */
    private static final int LOCATION_ACTIVITY = 0;
    /**
     * Read by submit and Refresh and set from SetLocationActivity.SettedLocation; if it is still
     * null at submit, getLatitude throws and the generic catch leaves SuggestedPoi null.
     */
    public static Location location;     //Deberias sacar esta y AutoPublish de aqui TODO
    /**
     * -1 means no type chosen yet, and onResume resets the form only in that case; it is set by
     * the type dialog or copied from a chosen nearby point.
     */
    public static int PoiType = -1;
    /**
     * The outcome of this screen; it is null unless submit got as far as building the point, and
     * stays readable after finish because it is static.
     */
    public static PointOfInterest SuggestedPoi;

    /**
     * LOGIN_ACTIVITY has no branch in onActivityResult; the login outcome is checked in onResume
     * through WaitingForLogin.
     */
    private static final int PHOTO_ACTIVITY = 2;
    private static final int GALLERY_ACTIVITY = 3;
    private static final int LOGIN_ACTIVITY = 4;

    /**
     * File the camera writes into; it is set just before the camera starts and cleared once the
     * photo is stored, and being static it outlives recreation of this activity while the camera
     * is open.
     */
    private static Uri lastImageUri=null;

    public static boolean AutoPublish;
    /**
     * Set before any child activity starts so the next onResume keeps the form as it is; onResume
     * clears it at its end.
     */
    private static boolean WaitingForActivity;
    /**
     * Filled by ShowNearestPois; selectedPoiIdx indexes into it.
     */
    private static List<PointOfInterest> nearestPoints;
    /**
     * -1 means a new point; otherwise it is the chosen entry of nearestPoints, which then supplies
     * the id, fields and visibility.
     */
    private int selectedPoiIdx = -1;
    /**
     * Empty until SetPoiId runs; it is reset in onCreate and used both as the photo file prefix
     * and as the owner id of each Photo.
     */
    private static String poiID = "";
    private PhotoHandler photoHandler;
    /**
     * Set by ShowLogin so the resume after the login screen clicks submit again.
     */
    private static boolean WaitingForLogin;
    /**
     * Photos gathered for this point; the gallery result replaces it, and submit passes it to
     * WSService.publishPhotos.
     */
    public static List<Photo> Images;

    private WSService mBoundService;
    /**
     * Guards unbindService in onStop so it only runs after doBindService.
     */
    private boolean mIsBound;


    /**
     * These fields are filled by ButterKnife.bind in onCreate through
     * SuggestPoiActivity_ViewBinding and are null before that call.
     */
    @BindView(R.id.buttonAddPhoto)
    Button buttonAddPhoto;
    @BindView(R.id.buttonShowPhotos)
    Button buttonShowPhotos;
    @BindView(R.id.imageType)
    ImageView imageType;
    @BindView(R.id.spinnerType)
    Spinner spinnerType;
    @BindView(R.id.poiname)
    EditText poiname;
    @BindView(R.id.poialtitude)
    EditText poialtitude;
    @BindView(R.id.radioVisibility)
    RadioGroup radioVisibility;
    @BindView(R.id.buttonSuggestPoi)
    Button buttonSuggestPoi;
    @BindView(R.id.textViewVisibility)
    TextView textViewVisibility;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("onCreate");
        // The handler is installed as the default for every thread of the process, not just this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.suggest_poi);
        // Must come before any listener setup, since the bound view fields are null until here.
        ButterKnife.bind(this);



        buttonSuggestPoi.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                try {
                    SuggestedPoi = null;
                    
                    // Both name and altitude are required; text of spaces only counts as empty.
                    if (poiname.getText().toString().trim().equals("") || poialtitude.getText().toString().trim().equals("")) {
                        Toast.makeText(SuggestPoiActivity.this, getString(R.string.suggest_activity_fillall), Toast.LENGTH_LONG).show();
                    } else {
                        int Type = spinnerType.getSelectedItemPosition();
                        int selectedId = radioVisibility.getCheckedRadioButtonId();

                        // The id is fixed before the point is built, so a point created after
                        // photos were taken reuses the id those photos carry.
                        SetPoiId();
                        // A non-integer altitude such as "1234.5" makes parseInt throw. The catch
                        // below then says the altitude is not valid, leaves SuggestedPoi null and
                        // keeps the screen open.
                        SuggestedPoi = new PointOfInterest(poiID, poiname.getText().toString().trim(), location.getLatitude(), location.getLongitude(), Integer.parseInt(poialtitude.getText().toString().trim()), Type);
                        SuggestedPoi.IsNew = true;
                        SuggestedPoi.IsSuggested = true;
                        // A new point takes its visibility from the radio group (radioButton2
                        // means public); a chosen nearby point keeps its own IsPublic because
                        // Refresh hides the radio group for it.
                        if (selectedPoiIdx == -1)
                            SuggestedPoi.IsPublic = (selectedId == R.id.radioButton2);
                        else
                            SuggestedPoi.IsPublic = nearestPoints.get(selectedPoiIdx).IsPublic;

                        if (SuggestPoiActivity.AutoPublish) {
                            DaltaTraAPI wsAPI = DaltaTraAPI.GetInstance();

                            // Without a login, ShowLogin sets WaitingForLogin, and onResume clicks
                            // this button again once the user is logged in, so the publish path
                            // restarts from the top.
                            if (!wsAPI.IsLogged())
                                ShowLogin();
                            else {
                                // The order matters: register the point, configure the service
                                // statics with the ticket and managers, queue the photos, and only
                                // then start and bind the service and close the screen.
                                PointOfInterestMgr.GetInstance().AddSuggestedPoi(SuggestedPoi);
                                WSService.SetWsAPI(wsAPI.Ticket, PublishStatusManager.GetInstance(), RouteManager.GetInstance(), PointOfInterestMgr.GetInstance());
                                WSService.publishPhotos(Images);
                                doBindService();
                                SuggestPoiActivity.this.finish();
                            }
                        } else
                            SuggestPoiActivity.this.finish();

                    }
                } catch (NumberFormatException ex) {
                    SuggestedPoi = null;
                    Toast.makeText(SuggestPoiActivity.this, getString(R.string.app_main_location_seterror_alt), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    // Any other failure, such as a null location, clears the result without a
                    // message and keeps the screen open.
                    SuggestedPoi = null;
                }
            }
        });

        //Called when user selects an itemInSpinner
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position is used directly as the type index for the icon.
                imageType.setImageResource(PoiBitmapsHelper.GetResouceFromType(i, 0, false, true));
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        buttonAddPhoto.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The photo folder lives on external storage and is created on first use.
                    File photoFolder = new File(Environment.getExternalStorageDirectory(), getString(ResourcesTool.Instance.photo_folder));

                    if (!photoFolder.exists())
                        photoFolder.mkdirs();

                    // Called here so the temp file name starts with the point id.
                    SetPoiId();

                    // createTempFile puts a random part between prefix and suffix, giving names
                    // like "<poiID>_SPOI_<random>.jpg"; the empty file exists before the camera
                    // runs.
                    File photo = File.createTempFile(poiID + "_SPOI_", ".jpg", photoFolder);
                    // Without this flag, returning from the camera would make onResume reset the
                    // form.
                    WaitingForActivity = true;
                    lastImageUri = Uri.fromFile(photo);

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT the camera writes into this file, so onActivityResult
                    // works from lastImageUri and ignores the returned Intent.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastImageUri);

                    startActivityForResult(takePictureIntent, PHOTO_ACTIVITY);

                } catch (Exception ex) {
                    // Any failure here, for example with storage, is only logged and the camera
                    // never opens.
                    Log.e("Error on launchTakePictureIntent(),  ", ex);
                }
            }
        });

        buttonShowPhotos.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The list is shared through a static; the gallery may change it, and
                // onActivityResult copies it back.
                RouteImagesActivity.Images = SuggestPoiActivity.Images;
                Intent MyIntent = new Intent(getBaseContext(), RouteImagesActivity.class);
                startActivityForResult(MyIntent, GALLERY_ACTIVITY);
            }
        });

        // The photos button stays hidden until a photo exists; id and photos are reset for each
        // new instance, while location, PoiType and AutoPublish are left to the caller.
        buttonShowPhotos.setVisibility(View.GONE);
        poiID = "";
        Images = new ArrayList<>();
    }

    /**
     * Gives the point an id once: a random UUID for a new point, or the chosen nearby point's own
     * id so the suggestion refers to it. Once poiID is non-empty, later calls keep it even if
     * selectedPoiIdx changes afterwards.
     */
    synchronized private void SetPoiId()
    {
        if (poiID.isEmpty()) {
            poiID = UUID.randomUUID().toString();

            if (selectedPoiIdx > -1)
                poiID = nearestPoints.get(selectedPoiIdx).Id;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        try {
            // Back from the login screen: if the login succeeded, submit runs again; otherwise the
            // form is just left as it was.
            if (WaitingForLogin)
            {
                WaitingForLogin = false;
                
                if (DaltaTraAPI.GetInstance().IsLogged())
                    this.buttonSuggestPoi.performClick();
                
            }
            else {
                // No child was pending and no type is set, so this is a fresh start: clear the
                // result and name, then ask for a location, or offer nearby points, or, when there
                // are none, let Refresh open the type dialog.
                if (!WaitingForActivity) 
                    if (PoiType < 0) {
                        SuggestedPoi = null;
                        poiname.setText("");

                        if (location == null)
                            ShowSetLocationActivity();
                        else
                            if (!ShowNearestPois())
                                Refresh();
                    }
                // Outside the nested ifs above, so this runs on every non-login resume, for
                // example after the gallery returns.
                if (Images!=null && Images.size() > 0)
                    buttonShowPhotos.setVisibility(View.VISIBLE);
            }

            // Cleared on every resume, the login branch included.
            WaitingForActivity = false;
         
        } catch (Exception ex) {
            Log.e("Error on onResume, err: ", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A successful shot is saved asynchronously, with PhotoHandler reporting back; a
            // cancelled one deletes the empty temp file created before the camera started.
            if (requestCode == PHOTO_ACTIVITY && lastImageUri != null){
                if (resultCode == RESULT_OK) {
                    if (photoHandler == null)
                        photoHandler = new PhotoHandler(this);
                    ImageSaver.Save(lastImageUri, photoHandler);
                } else {
                    File f = new File(lastImageUri.getPath());

                    if (f.exists())
                        f.delete();
                }
            } else if (requestCode == GALLERY_ACTIVITY){
                // The gallery may have removed photos, so its list replaces ours.
                if (RouteImagesActivity.Images!=null)
                    Images = new ArrayList<Photo>(RouteImagesActivity.Images);
            } else if (requestCode == LOCATION_ACTIVITY) {
                // A null location means the picker was left without choosing, so this screen
                // closes too.
                if(SetLocationActivity.SettedLocation != null)
                    location = SetLocationActivity.SettedLocation;
                else
                    this.finish();

                System.gc();
            }
        } catch (OutOfMemoryError ex) {
            Log.e("Error on onActivityResult: Error... OutOfMemoryError", ex);
        } catch (Exception ex) {
            Log.e("Error on onActivityResult(),  ", ex);
        }
    }

    /**
     * Fills the form from the current state. A chosen nearby point copies its name, altitude and
     * type and hides the visibility controls; with a type but no chosen point, the altitude comes
     * from the location truncated to an int (812.7 becomes "812") and the controls show; with
     * neither, the type dialog opens, whose choice calls Refresh again.
     */
    private void Refresh()
    {
        try {
            SetPoiId();
            if (selectedPoiIdx>-1) {
                poiname.setText(nearestPoints.get(selectedPoiIdx).Name);
                poialtitude.setText("" + nearestPoints.get(selectedPoiIdx).altitude);
                PoiType = nearestPoints.get(selectedPoiIdx).Type;
                this.spinnerType.setSelection(PoiType);
                imageType.setImageResource(PoiBitmapsHelper.GetResouceFromType(PoiType, 0, false, true));
                textViewVisibility.setVisibility(View.GONE);
                radioVisibility.setVisibility(View.GONE);

            }
            else if (PoiType>-1)
            {
                this.spinnerType.setSelection(PoiType);
                imageType.setImageResource(PoiBitmapsHelper.GetResouceFromType(PoiType, 0, false, true));
                poialtitude.setText("" + (int)location.getAltitude());
                textViewVisibility.setVisibility(View.VISIBLE);
                radioVisibility.setVisibility(View.VISIBLE);
            }
            else
                ShowSelectPoiType();
        }
        catch (Exception ex)
        {
            Log.e("Error on refresh, err: ", ex);
        }
    }

    protected void onStop() {
        try {
            super.onStop();
            // Releases the binding made at submit; the service was also started, so it can keep
            // running after this.
            doUnbindService();
        } catch (Exception ex) {
            Log.e("Error on onStop, err: ", ex);
        }
    }


    /**
     * Returns true only when there are nearby points to show in a dialog; it returns false when
     * there are none or the lookup throws, and onResume then falls back to Refresh.
     */
    private boolean ShowNearestPois() {
        try {
            nearestPoints = PointOfInterestMgr.GetInstance().GetNearestPoints(location, 0.25d, Metrics.AreaDistanceOfView);
            if (nearestPoints.size() > 0) {
                final Dialog dialog = new Dialog(this);
                // The dialog can't be dismissed by tapping outside; leaving it takes the back key,
                // which also closes the screen.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setTitle(getString(R.string.suggest_activity_title));

                LinearLayout linear = new LinearLayout(this);
                linear.setOrientation(LinearLayout.VERTICAL);
                linear.setBackgroundColor(Color.WHITE);
                TextView txt = new TextView(this);
                txt.setText(getString(R.string.suggest_activity_select_if_available));
                txt.setWidth(240);
                txt.setPadding(4, 0, 4, 10);
                txt.setTextColor(Color.BLACK);
                linear.addView(txt);

                ListView listView = new ListView(this);
                linear.addView(listView);

                int count = 0;

                // These labels only size the adapter; getView reads names and types from the pois
                // array.
                String[] txts = new String[nearestPoints.size()];
                for (; count < nearestPoints.size(); count++)
                    txts[count] = nearestPoints.get(count).GetName();

                NearestPoiList adapter = new
                        NearestPoiList(SuggestPoiActivity.this, nearestPoints.toArray(new PointOfInterest[nearestPoints.size()]), txts);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        // The row position indexes nearestPoints, since the adapter keeps its
                        // order.
                        selectedPoiIdx = position;
                        Refresh();
                        UITools.DismissDialog(dialog);
                    }
                });


                Button buttonOtherPoi = new Button(this);
                buttonOtherPoi.setText(getString(R.string.suggest_activity_is_other));
                buttonOtherPoi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Treated as a new point; with no PoiType set, Refresh then opens the type
                        // dialog.
                        selectedPoiIdx = -1;
                        Refresh();
                        UITools.DismissDialog(dialog);
                    }
                });

                linear.addView(buttonOtherPoi);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            UITools.DismissDialog(dialog);
                            SuggestPoiActivity.this.finish();
                        }
                        // Returning true consumes every key event while the dialog is showing, not
                        // only back.
                        return true;
                    }
                });

                dialog.setContentView(linear);
                dialog.show();

                return true;
            }
        } catch (Exception ex) {
            Log.e("ShowNearestPois Error: ", ex);
        }

        return false;
    }

    /**
     * The list position becomes PoiType, the same index the spinner and PoiBitmapsHelper use.
     */
    private void ShowSelectPoiType() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setTitle(getString(R.string.suggest_activity_title));

            LinearLayout linear = new LinearLayout(this);
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.setBackgroundColor(Color.WHITE);

            TextView txt = new TextView(this);
            txt.setText(getString(R.string.suggest_activity_lbltype));
            txt.setWidth(240);
            txt.setPadding(4, 0, 4, 10);
            txt.setTextColor(Color.BLACK);
            linear.addView(txt);

            ListView listView = new ListView(this);
            linear.addView(listView);
            PoiTypeList adapter = new PoiTypeList(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    PoiType = position;
                    Refresh();
                    UITools.DismissDialog(dialog);
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        UITools.DismissDialog(dialog);
                        SuggestPoiActivity.this.finish();
                    }

                    return true;
                }
            });

            dialog.setContentView(linear);
            dialog.show();
        } catch (Exception ex) {
            Log.e("ShowSelectPoiType Error: ", ex);
        }
    }


        /**
         * Sets SetLocationGPSActivity's statics before starting it; its result returns under
         * LOCATION_ACTIVITY and is read from SetLocationActivity.SettedLocation in
         * onActivityResult.
         */
        private void ShowAutoActivity(boolean useLast) {
        try {
            WaitingForActivity = true;
            SetLocationGPSActivity.KeepAlive = false;
            SetLocationGPSActivity.UseLastKnowLocation = useLast;
            Intent MyIntent = new Intent(getBaseContext(), SetLocationGPSActivity.class);
            startActivityForResult(MyIntent, LOCATION_ACTIVITY);
        } catch (Exception ex) {
            Log.e("ShowAutoActivity Error: ", ex);
        }
    }

    private void ShowSetLocationActivity() {
        try {
            WaitingForActivity = true;
            Intent MyIntent = new Intent(getBaseContext(), SetLocationActivity.class);
            startActivityForResult(MyIntent, LOCATION_ACTIVITY);
        } catch (Exception ex) {
            Log.e("ShowAutoActivity Error: ", ex);
        }
    }

    private void doBindService() {
        // Starting the service as well as binding lets it keep running after onStop unbinds.
        if (!WSService.IsRunning) {
            Intent service = new Intent(SuggestPoiActivity.this, WSService.class);
            startService(service);
        }

        Intent wsService = new Intent(SuggestPoiActivity.this, WSService.class);
        bindService(wsService, mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected has run.
        mIsBound = true;
    }

    private void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * mBoundService holds the service while connected and goes back to null on disconnect.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBoundService = ((WSService.WSBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBoundService = null;
        }
    };

    private void ShowLogin() {
        try {
            // Both flags are needed: one keeps onResume from resetting the form, the other makes
            // it retry the submit.
            WaitingForActivity = true;
            WaitingForLogin = true;
            startActivityForResult(new Intent(getBaseContext(), LoginActivity.class), LOGIN_ACTIVITY);
        } catch (Exception ex) {
            Log.e("Error on ShowLogin, ", ex);
        }
    }


    /**
     * The weak reference keeps a pending save from holding on to a finished activity; what 0 means
     * error, 1 means saved, and any other value is ignored.
     */
    static class PhotoHandler extends Handler {
        private final WeakReference<SuggestPoiActivity> mThis;

        PhotoHandler(SuggestPoiActivity activity) {
            mThis = new WeakReference<SuggestPoiActivity>(activity);
        }

        public void handleMessage(Message msg) {
            try {
                SuggestPoiActivity activity = mThis.get();
                if (activity != null) {
                    if (msg.what == 0)
                        activity.photoError();
                    else if (msg.what == 1)
                        activity.photoTaken();
                }
            } catch (Exception ex) {
                Log.e("PhotoHandler.handleMessage Error: ", ex);
            }
        }
    }

    private void photoError() {
        try {
            Toast.makeText(this, "Photo ERROR!!", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("Error on launchTakePictureIntent(),  ", ex);
        }
    }

    private void photoTaken() {
        try {
            // Uses the path ImageSaver stored, not lastImageUri; nothing happens if no save was
            // recorded.
            if (ImageSaver.LastPhotoUri != null) {
                Toast.makeText(this, getString(R.string.tracker_phototaken), Toast.LENGTH_LONG).show();
                Images.add(new Photo(ImageSaver.LastPhotoUri.toString(), poiID, "POI", ""));
                // The media scan broadcast makes the new file visible to other apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ImageSaver.LastPhotoUri));
                lastImageUri=null;
                // Clearing both keeps the next camera result from reusing this photo.
                ImageSaver.Clear();

                if (buttonShowPhotos != null && Images.size() > 0)
                    buttonShowPhotos.setVisibility(View.VISIBLE);

                Log.e(new StringBuilder().append("photoTaken(),  ").append(buttonShowPhotos ==null ? false:true).append(" . ").append(Images.size()).toString());
            }

        } catch (Exception ex) {
            Log.e("Error on photoTaken(),  ", ex);
        }
    }

    //region LISTS
    public class PoiTypeList extends ArrayAdapter<String> {

        private final Activity context;

        /**
         * Rows come from the point_type_arrays resource, so row positions line up with type
         * indexes.
         */
        public PoiTypeList(Activity context) {
            super(context, R.layout.image_list, SuggestPoiActivity.this.getResources().getStringArray(R.array.point_type_arrays));
            this.context = context;
        }

        /**
         * A new row is inflated on every call; the recycled view argument is never reused.
         */
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.image_list, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

            txtTitle.setText(SuggestPoiActivity.this.getResources().getStringArray(R.array.point_type_arrays)[position]);

            imageView.setImageResource(PoiBitmapsHelper.GetResouceFromType(position, 0, false, true));

            return rowView;
        }

    }

    public class NearestPoiList extends ArrayAdapter<String> {

        private final Activity context;
        /**
         * Same order and length as the labels passed to the base adapter, so a position indexes
         * both.
         */
        private final PointOfInterest[] pois;

        public NearestPoiList(Activity context, PointOfInterest[] pois, String[] txts) {
            super(context, R.layout.image_list, txts);
            this.context = context;
            this.pois = pois;
        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.image_list, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

            txtTitle.setText(pois[position].GetName());

            txtTitle.setTextColor(Color.GRAY);

            // The icon follows the point's own type, not the row position.
            imageView.setImageResource(PoiBitmapsHelper.GetResouceFromType(pois[position].Type, 0, false, true));

            return rowView;
        }
    }

    //endregion



}
