/*
 * Fetches the user's expansions from the SOAP service and hands them to the caller's Handler.
 * doInBackground runs on a worker thread. It sends the ticket to GetUserExpansions and turns each
 * child of the response into a UserExpansion with a Tag and a Milis value. onPostExecute runs on
 * the main thread and posts message 0 with the array in a Bundle under "userExpansions". It posts
 * -1 when the result is null or building the message fails.
 */
package lanmeLio.namespace.common.engines;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lanmeLio.namespace.common.entities.UserExpansion;
import lanmeLio.namespace.common.util.Log;

class GetExpansionsTask extends AsyncTask<Void, Void, List<UserExpansion>> {
    private final String _ticket;
    private final Handler _mHandler;
    private final String METHOD_NAME = "GetUserExpansions";

    public GetExpansionsTask(String ticket, Handler handler) {
        _ticket = ticket;
        _mHandler = handler;
    }

    @Override
    protected List<UserExpansion> doInBackground(Void... arg0) {
        Thread.currentThread().setName("GetExpansionsTask");

        // Stays null unless the whole response is read, so null means failure. A response with
        // zero children gives an empty list, not null.
        List<UserExpansion> res = null;
        try {
            SoapObject request = new SoapObject("http://ws-service.example/", METHOD_NAME);
            PropertyInfo propInfo = new PropertyInfo();
            propInfo.setName("json_ticket");
            propInfo.setValue(_ticket);
            propInfo.setType(String.class);
            request.addProperty(propInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 write the parameters in the service namespace, which ASP.NET .asmx
            // services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://ws-service.example/Service.asmx");
            try {
                androidHttpTransport.call("http://ws-service.example/GetUserExpansions", envelope);
                // If the response or one of its children is not a SoapObject, the cast throws and
                // the inner catch leaves res null.
                SoapObject so = (SoapObject) envelope.getResponse();
                if (so != null) {
                    Log.d("GetExpansionsTask result: " + so.getPropertyCount());
                    List<UserExpansion> exps = new ArrayList<>();
                    for (int i = 0; i < so.getPropertyCount(); i++) {
                        SoapObject soExp = (SoapObject) so.getProperty(i);
                        UserExpansion exp = new UserExpansion();
                        exp.Tag = soExp.getProperty("Tag").toString();
                        // A Milis value that is not a number throws NumberFormatException and
                        // drops the whole list, because exps is only copied to res after the loop
                        // ends.
                        exp.Milis = Long.parseLong(soExp.getProperty("Milis").toString());
                        exps.add(exp);
                    }
                    res = exps;
                }
            } catch (Exception e) {
                Log.e("Error on GetExpansionsTask call exception", e);
            }
        } catch (Exception e) {
            Log.e("Error on GetExpansionsTask.doInBackground", e);
        }

        return res;
    }

    @Override
    protected void onPostExecute(List<UserExpansion> result) {
        try {
            if (result == null) {
                // An empty list does not come here; it goes through the success path as a
                // zero-length array.
                _mHandler.sendEmptyMessage(-1);
                return;
            }
            System.gc();

            Message msg = new Message();
            msg.what = 0;
            Bundle b = new Bundle();
            // The array is sized exactly to the list, so toArray fills it in place.
            UserExpansion[] exps = new UserExpansion[result.size()];
            result.toArray(exps);
            b.putSerializable("userExpansions", exps);
            msg.setData(b);

            _mHandler.sendMessage(msg);
        } catch (Exception e) {
            Log.e("Error on GetExpansionsTask.onPostExecute", e);
            _mHandler.sendEmptyMessage(-1);
        }
    }
}
