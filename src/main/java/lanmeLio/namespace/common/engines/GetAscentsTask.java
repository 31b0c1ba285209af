/*
 * Fetches from a SOAP web service the ids of points the user has ascended, sending the ticket as
 * the "json_ticket" parameter. The list is handed back through the static AscendedPointIds field,
 * followed by message 0 to the handler; AscendedPoisManager reads that field and clears it. A null
 * result sends -1 instead. The field must be set before the message is sent, which is the order
 * onPostExecute keeps.
 */
package lanmeLio.namespace.common.engines;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

class GetAscentsTask extends AsyncTask<Void, Void, List<String>> {

    private final Handler _mHandler;
    private final String _ticket;
    /**
     * One shared hand-off slot: if a second task finishes before the handler reads it, the later
     * result replaces the earlier one.
     */
    public static List<String> AscendedPointIds;
    private final String METHOD_NAME = "GetUserAscendedPoints";

    public GetAscentsTask(String ticket, Handler handler) {
        _ticket = ticket;
        _mHandler = handler;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        Thread.currentThread().setName("GetAscentsTask");
        // Stays null on failure; a partially read response is still returned
        List<String> ascendedPointIds = null;
        try {
            SoapObject request = new SoapObject("http://peaks.example/",
                    METHOD_NAME);

            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("json_ticket");
            propertyInfo.setValue(_ticket);
            propertyInfo.setType(String.class);
            request.addProperty(propertyInfo);

            // dotNet matches the .asmx service's encoding.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE aht = new HttpTransportSE(
                    "https://peaks.example/Service.asmx");
            aht.call("http://peaks.example/" + METHOD_NAME, envelope);
            // A response that is not a SoapObject throws here, so the list stays null and -1 is
            // sent.
            SoapObject response = (SoapObject) envelope.getResponse();

            if (response != null) {
                ascendedPointIds = new ArrayList<>();
                for (int i = 0; i < response.getPropertyCount(); i++) {
                    SoapObject po = (SoapObject) response.getProperty(i);

                    // Each child is read as an object with an "Id" property, and its toString is
                    // stored.
                    String newId = po.getProperty("Id").toString();

                    ascendedPointIds.add(newId);
                }
            }

        } catch (Exception ignore) {
        }
        return ascendedPointIds;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        try {
            if (result == null) {
                // onPostExecute runs on the main thread, so the handler gets this message in order
                // after any earlier ones.
                _mHandler.sendEmptyMessage(-1);
                return;
            }
            System.gc();
            // Stored before message 0 is sent, so SetAscendedPoints finds the list when it runs.
            AscendedPointIds = result;
            _mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            _mHandler.sendEmptyMessage(-1);
        }
    }
}
