/*
 * Fetches the user's unread notification count from the SOAP service and stores it in the static
 * UnreadedNotificationsCount. The result uses negative sentinels for its failure states, and
 * onPostExecute posts message 0 even for those. Receivers must therefore check the sign of the
 * stored count.
 */
package lanmeLio.namespace.common.engines;

import android.os.AsyncTask;
import android.os.Handler;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

class GetUnreadedNotificationsTask extends AsyncTask<Void, Void, Integer> {
    private final String _ticket;
    private final Handler _mHandler;
    private final String METHOD_NAME = "GetUserUnreadedNotificationsCount";

    /**
     * -2 means no run has finished yet; -3 and -4 come from doInBackground.
     */
    public static int UnreadedNotificationsCount = -2;

    public GetUnreadedNotificationsTask(String ticket, Handler handler) {
        _ticket = ticket;
        _mHandler = handler;
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        Thread.currentThread().setName("GetUnreadedNotificationsTask");

        // -4: request could not be built, -3: call or parsing failed
        int res = -4;
        try {
            SoapObject request = new SoapObject("http://ws-service.example/", METHOD_NAME);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("json_ticket");
            propInfo.setValue(_ticket);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://ws-service.example/Service.asmx");
            // Set just before the network call, so any failure during the call or parse leaves -3,
            // while a failure while building the request leaves -4.
            res = -3;
            androidHttpTransport.call("http://ws-service.example/GetUserUnreadedNotificationsCount", envelope);
            // A reply that is not an integer makes parseInt throw, and the count stays -3.
            res = Integer.parseInt(envelope.getResponse().toString());

        } catch (Exception e) {
        }

        return res;
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {
            System.gc();

            // Negative sentinels are stored and reported as message 0 like real counts.
            UnreadedNotificationsCount = result;
            _mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            _mHandler.sendEmptyMessage(-1);
        }
    }
}
