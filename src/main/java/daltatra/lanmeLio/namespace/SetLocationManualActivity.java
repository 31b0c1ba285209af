/*
 * Lets the user type latitude, longitude and altitude by hand. If all three parse, it stores them
 * in the static Location field and closes. The fields start with default coordinates from string
 * resources, shown in degrees-minutes-seconds when LocationEngine.CoordinateType is true and as
 * plain decimals otherwise. The same flag picks the parser on submit, and each bad field gets its
 * own alert while the screen stays open.
 */
package daltatra.lanmeLio.namespace;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.util.UITools;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

public class SetLocationManualActivity extends BaseActivity {

    /**
     * Result for the caller, set only after all three values parse. Nothing here clears it, so an
     * earlier value persists until replaced.
     */
    public static Location Location;

    @BindView(R.id.editTextSetLat)
    EditText editTextSetLat;
    @BindView(R.id.editTextSetLon)
    EditText editTextSetLon;
    @BindView(R.id.editTextSetAlt)
    EditText editTextSetAlt;
    @BindView(R.id.buttonSetLocationOnError)
    Button buttonSetLocationOnError;
    @BindView(R.id.buttonSetLocBack)
    Button buttonSetLocBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlocation_manual_activity);

        ButterKnife.bind(this);

        if (LocationEngine.CoordinateType) {
            // FORMAT_SECONDS renders degrees:minutes:seconds, e.g. 40.5 becomes "40:30:0".
            editTextSetLat.setText(Location.convert(Double.parseDouble(getString(R.string.app_main_location_deflocation_lat)), Location.FORMAT_SECONDS));
            editTextSetLon.setText(Location.convert(Double.parseDouble(getString(R.string.app_main_location_deflocation_long)), Location.FORMAT_SECONDS));
        } else {
            editTextSetLat.setText(getString(R.string.app_main_location_deflocation_lat));
            editTextSetLon.setText(getString(R.string.app_main_location_deflocation_long));
        }
        editTextSetAlt.setText(getString(R.string.app_main_location_deflocation_alt));

        buttonSetLocationOnError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty provider name; only the three typed values are set on it.
                    Location loc = new Location("");
                    try {
                        if (LocationEngine.CoordinateType) {
                            // Commas become dots so decimal-comma input like "40,5" parses. In DMS
                            // mode Location.convert throws on malformed or out-of-range text,
                            // which leads to the latitude alert.
                            loc.setLatitude(Location.convert(editTextSetLat.getText().toString().replace(",", ".")));
                        } else {
                            // Decimal mode accepts any parseable number; no range check happens
                            // here.
                            loc.setLatitude(Double.parseDouble(editTextSetLat.getText().toString().replace(",", ".")));
                        }
                    } catch (Exception e) {
                        UITools.Alert(SetLocationManualActivity.this, getString(R.string.app_main_location_seterror_title), getString(R.string.app_main_location_seterror_lat));
                        return;
                    }
                    try {
                        if (LocationEngine.CoordinateType) {
                            loc.setLongitude(Location.convert(editTextSetLon.getText().toString().replace(",", ".")));
                        } else {
                            loc.setLongitude(Double.parseDouble(editTextSetLon.getText().toString().replace(",", ".")));
                        }
                    } catch (Exception e) {
                        UITools.Alert(SetLocationManualActivity.this, getString(R.string.app_main_location_seterror_title), getString(R.string.app_main_location_seterror_long));
                        return;
                    }
                    try {
                        // Altitude is always read as a plain decimal, whatever CoordinateType
                        // says.
                        loc.setAltitude(Double.parseDouble(editTextSetAlt.getText().toString().replace(",", ".")));
                    } catch (Exception e) {
                        UITools.Alert(SetLocationManualActivity.this, getString(R.string.app_main_location_seterror_title), getString(R.string.app_main_location_seterror_alt));
                        return;
                    }
                    // The result is stored only after every field has parsed, so a failed attempt
                    // leaves the previous Location untouched.
                    Toast.makeText(SetLocationManualActivity.this, getString(R.string.app_main_msg_preparing_view), Toast.LENGTH_LONG).show();
                    SetLocationManualActivity.Location = loc;
                    finish();
                } catch (Exception e) {
                    // Catches anything else thrown while building or storing the location and
                    // shows a generic error.
                    UITools.Alert(SetLocationManualActivity.this, getString(R.string.app_main_location_seterror_title), getString(R.string.app_main_location_seterror));
                }
            }
        });


        buttonSetLocBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes without touching Location, so the caller sees whatever it held
                // before.
                finish();
            }
        });
    }
}
