/*
 * Shares, exports or imports a single location. On resume with no location yet, it launches
 * SetLocationGPSActivity with KeepAlive off. onActivityResult copies that activity's static
 * Location into the static location field, or finishes if no fix was committed. The buttons then
 * send the location as text through a chooser, with or without a user message, or read pasted
 * JSON, ask for a name and add it as a suggested point of interest.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

public class ShareLocationActivity extends BaseActivity {
    /**
     * Static, so it outlives this instance; once set, later resumes skip the GPS step.
     */
    public static Location location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.share_location);

        findViewById(R.id.buttonSendWarnLocation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowShareLocationMsg();
            }
        });
        findViewById(R.id.buttonExportLocation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExportLocation();
            }
        });
        findViewById(R.id.buttonImportLocation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowImportLocationMsg();
            }
        });
    }

    public void onResume() {
        super.onResume();

        try {
            // onActivityResult runs before the following onResume, so a fix stored there keeps
            // this from launching the GPS screen again.
            if (location == null)
                ShowAutoActivity(true);

        } catch (Exception e) {
            Log.e( "Error on onResume, err: ", e);
        }
    }

    private void ShowAutoActivity(boolean useLastKnownLocation) {
        try {
            // With KeepAlive off, SetLocationGPSActivity switches GPS off when it commits.
            SetLocationGPSActivity.KeepAlive = false;
            SetLocationGPSActivity.UseLastKnowLocation = useLastKnownLocation;
            // Request code 0 is what onActivityResult checks for.
            startActivityForResult(new Intent(getBaseContext(), SetLocationGPSActivity.class), 0);
        } catch (Exception e) {
            Log.e( "Error on ShowAutoActivity, err: ", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0) {
                // Null means the GPS screen closed without committing, e.g. through Back in one of
                // its dialogs, so this screen closes too.
                if (SetLocationGPSActivity.Location != null) {
                    location = SetLocationGPSActivity.Location;
                } else {
                    finish();
                }
                // Restores the field's default so later launches of SetLocationGPSActivity keep
                // GPS running again.
                SetLocationGPSActivity.KeepAlive = true;
                System.gc();
            }
        } catch (Exception e) {
            Log.e( "Error on OnActivityResult, ", e);
        }
    }

    private void ShowShareLocationMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sharelocation_title));

        // Multi-line text with the Enter action suppressed, prefilled with a default message the
        // user can edit.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setText(getString(R.string.sharelocation_msg));
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.routenavigatoractivity_sharelocation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The edited text becomes both the subject and the first line of the body.
                ShowShareLocation(input.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds the body from the static location. Coordinates appear as decimals and in
     * degrees-minutes-seconds, and altitude and accuracy are truncated to whole numbers. The date
     * is the send time, not the time of the fix, and a JSON copy from LocationTools closes the
     * body.
     */
    private void ShowShareLocation(String msg) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, msg);
        // For latitude 40.5 the line reads "latitude: 40.5 / 40:30:0"; an accuracy of 3.7 becomes
        // "3 meters".
        String postext = msg + "\nlatitude: " + location.getLatitude() + " / " + Location.convert(location.getLatitude(), Location.FORMAT_SECONDS) + "\nLongitude: " + location.getLongitude() + " / " + Location.convert(location.getLongitude(), Location.FORMAT_SECONDS) +
                "\nAltitude: " + (location.hasAltitude() ? ((int) location.getAltitude()) + " meters" : "Not available") +
                "\nAccuraccy:" + (location.hasAccuracy() ? ((int) location.getAccuracy()) + " meters" : "Not available") +
                "\nDate: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime()) +
                "\nDaltaTra Exported Location:\n" + LocationTools.LocationToJson(location);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, postext);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.routenavigatoractivity_sharelocation)));
    }


    /**
     * Sends only a header line and the JSON from LocationToJson; the import dialog's hint shows
     * that JSON shape.
     */
    private void ExportLocation() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DaltaTra Exported Location:");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "DaltaTra Exported Location:\n" + LocationTools.LocationToJson(location));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.routenavigatoractivity_sharelocation)));
    }


    private void ShowImportLocationMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("¿DaltaTra Exported Location?");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        // The hint shows the expected key layout. The typed text is passed on unparsed and is only
        // converted when the next dialog's import button is pressed.
        input.setHint("{\"latitude\":41.50300,\"Longitude\":-3.97000,\"Altitude\":800.0,\"Accuraccy\":3.0}");
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setText("");
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.disclaimer_activity_btncontinue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No validation happens here; malformed text fails later in JsonToLocation and
                // gets the import-error toast.
                ShowImportLocationNameMsg(input.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Second import step. It asks for a point-of-interest name, defaulting to "Imported location",
     * then converts the JSON and stores the point.
     */
    private void ShowImportLocationNameMsg(String locationJson) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("¿Imported location POI Name?");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setText("Imported location");
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.sharelocation_import_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A random UUID gives each import a new id, so importing the same JSON twice
                    // yields two points.
                    String Id = UUID.randomUUID().toString();
                    Location loc = LocationTools.JsonToLocation(locationJson);
                    // A negative altitude is replaced by the current location's altitude, so -1
                    // becomes whatever the GPS fix reported.
                    if (loc.getAltitude() < 0)
                        loc.setAltitude(location.getAltitude());

                    // The name is trimmed, and the altitude is truncated toward zero, e.g. 800.9
                    // becomes 800.
                    PointOfInterest poi = new PointOfInterest(Id, input.getText().toString().trim(), loc.getLatitude(), loc.getLongitude(), (int) loc.getAltitude(), 8);
                    // Flagged new, suggested and not public before being handed to the manager's
                    // suggested list.
                    poi.IsNew = true;
                    poi.IsSuggested = true;
                    poi.IsPublic = false;
                    PointOfInterestMgr.GetInstance().AddSuggestedPoi(poi);
                    Toast.makeText(ShareLocationActivity.this, "IMPORTED!! ", Toast.LENGTH_LONG).show();
                    finish();
                } catch (Exception e) {
                    Toast.makeText(ShareLocationActivity.this, "IMPORT ERROR!!", Toast.LENGTH_LONG).show();
                    Log.e( "Error on while importing, ", e);
                }


            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}
