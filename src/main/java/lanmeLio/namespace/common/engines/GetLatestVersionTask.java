/*
 * Asks the SOAP service whether this app version must be updated and applies any display settings
 * it sends back. doInBackground sends the ticket, language, version and an extra JSON string built
 * by GetExtraData. A reply of "true" marks an update as required. A JSON reply instead sets the
 * static fields and Metrics.SendAppVersionInterval. onPostExecute copies the flag into MustUpdate
 * and posts 0, so receivers read the statics once that message arrives.
 */
package lanmeLio.namespace.common.engines;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Metrics;

public class GetLatestVersionTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Static state shared with the rest of the app; the initializers are the values used before
     * any reply.
     */
    public static boolean MustUpdate = false;
    public static int MaxRequestSec = -1;
    public static String ShowUrl = "";
    public static int HeaderHeight = 280;
    public static int HeaderTop = 0;
    public static boolean ShowAfterLoad = true;

    private final Handler _mHandler;
    private final String _ticket;
    private final String _langCode;
    private final String _version;
    private final String _extraJsonData;

    private final String METHOD_NAME = "GetAppLatestVersionV2";

    public GetLatestVersionTask(String ticket, String langCode, String version, String extraJsonData, Handler handler) {
        _ticket = ticket;
        _langCode = langCode;
        _version = version;
        _extraJsonData = extraJsonData;
        _mHandler = handler;
        // Cleared when the task is created, not when it runs, so a URL from an earlier run does
        // not survive a new request.
        ShowUrl = "";
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        Thread.currentThread().setName("GetLatestVersionTask");

        boolean res = false;
        try {
            SoapObject request = new SoapObject("http://ws-service.example/", METHOD_NAME);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("json_ticket");
            propInfo.setValue(_ticket);
            propInfo.setType(String.class);
            request.addProperty(propInfo);
            PropertyInfo propInfo2 = new PropertyInfo();
            propInfo2.setName("langCode");
            propInfo2.setValue(_langCode);
            propInfo2.setType(String.class);
            request.addProperty(propInfo2);
            PropertyInfo propInfo3 = new PropertyInfo();
            propInfo3.setName("version");
            propInfo3.setValue(_version);
            propInfo3.setType(String.class);
            request.addProperty(propInfo3);

            PropertyInfo propInfo4 = new PropertyInfo();
            propInfo4.setName("extra");
            propInfo4.setValue(_extraJsonData);
            propInfo4.setType(String.class);
            request.addProperty(propInfo4);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://ws-service.example/Service.asmx");
            try {
                androidHttpTransport.call("http://ws-service.example/GetAppLatestVersionV2", envelope);

                final String resp = envelope.getResponse().toString();
                // Only the exact text "true" sets the flag. Any other non-JSON reply leaves res
                // false and the statics unchanged.
                if (resp.equals("true"))
                    res = true;
                else if (resp.startsWith("{")) {
                    // Each get throws if its key is missing, and fields set before that key keep
                    // their new values. For example, with "H" missing, ShowUrl and MaxRequestSec
                    // are set and then reset by the catch, while HeaderHeight keeps its old value.
                    JSONObject o = new JSONObject(resp);
                    ShowUrl = o.getString("Url");
                    MaxRequestSec = o.getInt("T");
                    HeaderHeight = o.getInt("H");
                    HeaderTop = o.getInt("MT");
                    ShowAfterLoad = o.getBoolean("SL");
                    // Scaled by 60000 (minutes to milliseconds), so "WM":5 gives 300000.
                    Metrics.SendAppVersionInterval = o.getInt("WM") * 60000;
                }

            } catch (Exception ee) {
                res = false;
                // Only ShowUrl and MaxRequestSec are reset on failure; the other statics keep
                // whatever was last set.
                ShowUrl = "";
                MaxRequestSec = -1;
            }
        } catch (Exception e) {
            res = false;
        }

        return res;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            System.gc();

            // Never null, because doInBackground always returns a boxed primitive.
            MustUpdate = result;
            _mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            _mHandler.sendEmptyMessage(-1);
        }
    }

    /**
     * Values are placed between quotes with no escaping, so callers must pass strings without
     * double quotes or backslashes. Loc is inserted raw from LocationToJson.
     */
    public static String GetExtraData(Location actualLoc, String beacon, String devID, DisplayMetrics actualMetrics, String FcmToken, int appVersionCode, int reverseResult) {
        // Side effect: sets HeaderHeight to 30% of screen height (1920 gives 576) before any
        // request; an "H" in the reply overwrites it.
        HeaderHeight = (int) (actualMetrics.heightPixels * 0.3f);
        // W, H, VC and Rc are sent as quoted strings, not JSON numbers.
        return "{\"Loc\":" + LocationTools.LocationToJson(actualLoc) + ",\"Be\":\"" + beacon + "\",\"Dev\":\"" + devID + "\",\"W\":\"" + actualMetrics.widthPixels + "\",\"H\":\"" + actualMetrics.heightPixels + "\",\"ID\":\"" + FcmToken + "\",\"VC\":\"" + appVersionCode + "\",\"Rc\":\"" + reverseResult + "\"}";
    }
}
