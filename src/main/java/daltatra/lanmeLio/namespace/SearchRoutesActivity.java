/*
 * Shows a web page of routes through the inherited webView, choosing the URL from static state. On
 * resume with a connection, a set SelectedRoute gives that route's page, a set SettedLocation
 * gives routes near that point, and with neither a dialog offers GPS, a map pick or a search by
 * name. GPS and map picks start other activities, and onActivityResult builds the URL from their
 * static result fields. WaitingForActivity keeps onResume from reopening the dialog while such an
 * activity is pending. Without a connection, PageCantLoad is called instead.
 */
package daltatra.lanmeLio.namespace;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.helpers.InternetConnectionHelper;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

public class SearchRoutesActivity extends WebActivity
{
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int MAPS_ACTIVITY = 5;
    private static final int AUTO_ACTIVITY = 8;

    /**
     * These are public and static, so any class can set them before starting this activity, and
     * they outlive each instance. SelectedRoute takes precedence over SettedLocation in onResume.
     */
    public static Route SelectedRoute;
    public static Location SettedLocation;

    /**
     * Stays empty until onResume, a dialog button or onActivityResult chooses a URL.
     */
    private String Url = "";

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AvoidResumeAndStop = true;
    }

    @Override
    public void loadUrl()
    {
        // Loads whatever Url holds at the moment of the call.
        webView.loadUrl(Url);
    }

    public void onResume()
    {
        super.onResume();
        try
        {
            if (!InternetConnectionHelper.isConnectedToInternet(this))
            {
                PageCantLoad();
            }
            else
            {
                if (SelectedRoute == null)
                {
                    if (!WaitingForActivity)
                    {
                        if (SettedLocation == null)
                        {
                            ShowChooseSearchLocationDialog();
                        }
                        else
                        {
                            // For example, latitude 41.38 and longitude 2.17 append
                            // "&Latitude=41.38&Longitude=2.17" after the base string.
                            Url = getString(R.string.app_routes_url) + "&Latitude=" + SettedLocation.getLatitude() + "&Longitude=" + SettedLocation.getLongitude();
                            initUI();
                        }
                    }
                }
                else
                {
                    // The route's name and id each pass through Metrics.PrepareForUrl before being
                    // formatted into app_route_url.
                    Url = getString(R.string.app_route_url, Metrics.PrepareForUrl(SelectedRoute.Name), Metrics.PrepareForUrl(SelectedRoute.Id));
                    initUI();
                }
            }
            // onActivityResult runs before onResume, so the flag is still true on the resume that
            // follows a returning sub-activity and the dialog stays closed. Clearing it here makes
            // later resumes behave normally again.
            WaitingForActivity = false;
        }
        catch (Exception ex)
        {
        }
    }

    @SuppressWarnings("deprecation")
    private void ShowChooseSearchLocationDialog()
    {
        // Built in code and not cancelled by outside taps. Each of its three buttons dismisses it
        // before acting.
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.search_routes_msg));
        textView.setTextColor(Color.LTGRAY);
        textView.setPadding(4, 0, 4, 10);
        linearLayout.addView(textView);

        Button button = new Button(this);
        button.setText(getString(R.string.search_routes_usegps));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UITools.DismissDialog(dialog);
                ShowAutoActivity(true);
            }
        });
        linearLayout.addView(button);

        Button buttonMap = new Button(this);
        buttonMap.setText(getString(R.string.main_activity_set_google));
        buttonMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UITools.DismissDialog(dialog);
                ShowMapsActivity();
            }
        });
        linearLayout.addView(buttonMap);

        Button buttonFree = new Button(this);
        buttonFree.setText(getString(R.string.search_routes_searchname));
        buttonFree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UITools.DismissDialog(dialog);
                // Search by name uses the base URL with no coordinates.
                Url = getString(R.string.app_routes_url);
                initUI();
            }
        });
        linearLayout.addView(buttonFree);

        // Back closes both the dialog and the activity, because with no choice made there is no
        // URL to show. Every key event is consumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    UITools.DismissDialog(dialog);
                    finish();
                }
                return true;
            }
        });

        dialog.setContentView(linearLayout);
        dialog.show();
    }

    /**
     * The flag reaches SetLocationGPSActivity through its static field. KeepAlive is set to false
     * before the start and set back to true when the AUTO_ACTIVITY result arrives.
     */
    private void ShowAutoActivity(boolean useLastKnownLocation)
    {
        try
        {
            WaitingForActivity = true;
            SetLocationGPSActivity.KeepAlive = false;
            SetLocationGPSActivity.UseLastKnowLocation = useLastKnownLocation;
            startActivityForResult(new Intent(getBaseContext(), SetLocationGPSActivity.class), AUTO_ACTIVITY);
        }
        catch (Exception ex)
        {
        }
    }

    private void ShowMapsActivity()
    {
        try
        {
            WaitingForActivity = true;
            // Clears the engine's location and the map's recorder and route before starting.
            // Altitude is not requested here.
            LocationEngine.ClearLocation();
            MapsActivity.SetRouteRecorder(null);
            MapsActivity.SettedRoute = null;
            MapsActivity.AltitudeNeeded = false;
            startActivityForResult(new Intent(getBaseContext(), MapsActivity.class), MAPS_ACTIVITY);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Both branches fall back to the base URL when the other activity left no location. The map's
     * static result is cleared after use so a later pick does not reuse it, while
     * SetLocationGPSActivity.Location is left as it is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode)
            {
                case MAPS_ACTIVITY:

                    if (MapsActivity.SettedLocation != null)
                    {
                        Url = getString(R.string.app_routes_url) + "&Latitude=" + MapsActivity.SettedLocation.getLatitude() + "&Longitude=" + MapsActivity.SettedLocation.getLongitude();
                    }
                    else
                    {
                        Url = getString(R.string.app_routes_url);
                    }

                    initUI();
                    MapsActivity.SettedLocation = null;
                    System.gc();
                    break;
                case AUTO_ACTIVITY:
                    if (SetLocationGPSActivity.Location != null)
                    {
                        Url = getString(R.string.app_routes_url) + "&Latitude=" + SetLocationGPSActivity.Location.getLatitude() + "&Longitude=" + SetLocationGPSActivity.Location.getLongitude();
                    }
                    else
                    {
                        Url = getString(R.string.app_routes_url);
                    }

                    initUI();
                    SetLocationGPSActivity.KeepAlive = true;
                    System.gc();
                    break;

            }
        }
        catch (Exception ex)
        {
        }
    }

}
