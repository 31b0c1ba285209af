/*
 * Downloads one tile image on a background thread and reports back through a Handler. Before
 * fetching, it waits until at least 250 ms have passed since the previous download finished. It
 * then sends the request's User-Agent and Referer headers and decodes the response into a Bitmap.
 * On success, onPostExecute puts the bitmap in the static DownloadedBitmap and sends message 0
 * with the request key; any failure sends -1.
 */
package lanmeLio.namespace.common.offlineMaps.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import lanmeLio.namespace.common.util.Log;

class GetImageTask extends AsyncTask<Void,Void,Bitmap> {

    private static final String RequestAccept = "*/*";
    private static final long WaitTimeMilis = 250;
    private static long taskCount = 0;

    /**
     * Handoff to BaseMapProvider, which reads it on the handler thread; every new task resets it,
     * so only one result is held at a time.
     */
    static Bitmap DownloadedBitmap = null;
    static long LastDownloadMilis = 0;

    private final IBaseMapProviderRequest _request;
    private final Handler _mHandler;
    private final String _requestUrl;

    GetImageTask(String requestUrl, IBaseMapProviderRequest request, Handler handler){
        _requestUrl = requestUrl;
        _request = request;
        _mHandler = handler;

        GetImageTask.DownloadedBitmap = null;

        GetImageTask.taskCount++;
    }



    @Override
    protected Bitmap doInBackground(Void... params) {
        try{
            Thread.currentThread().setName("GetImageTask");

            // Example: if the last download finished 100 ms ago, the task sleeps 150 ms.
            if (LastDownloadMilis + WaitTimeMilis > Calendar.getInstance().getTimeInMillis())
                Thread.sleep( WaitTimeMilis - (Calendar.getInstance().getTimeInMillis() - LastDownloadMilis));

            Bitmap bitmap = downloadImage(_requestUrl, _request);
            if (bitmap != null){
                return bitmap;
            }
            else{
                Log.i("GetImageTask.doInBackground, NO IMAGE DOWNLOADED!!!");
            }
        }
        catch (Exception ex){
            Log.e("Error on GetImageTask.doInBackground, err: ", ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try{
            GetImageTask.taskCount--;

            if (bitmap == null) {
                SendMessage(-1);
                return;
            }

            System.gc();

            DownloadedBitmap = bitmap;
            LastDownloadMilis = Calendar.getInstance().getTimeInMillis();

            SendMessage(0);
        }
        catch (Exception ex){
            Log.e("Error on GetImageTask.onPostExecute, err: ", ex);
            SendMessage(-1);
        }
    }

    /*
     * HELPER METHODS
     */

    private Bitmap downloadImage(String url, IBaseMapProviderRequest request)
    {
        // Returns null when connecting or decoding fails, including on out-of-memory; decodeStream
        // also yields null for data that is not an image. The connection is closed in finally
        // either way.
        HttpURLConnection connection = null;
        Bitmap bitmap = null;

        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", request.getUserAgent());
            connection.setRequestProperty("Accept", RequestAccept);

            connection.setRequestProperty("Referer", request.getReferer());
            connection.connect();

            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        }
        catch (IOException ioEx)
        {
            Log.e("GetImageTask.doInBackground downloadImage IOException error ...", ioEx);
        }
        catch (OutOfMemoryError memEx)
        {
            Log.e("GetImageTask.doInBackground downloadImage OutOfMemoryError error ... ");
        }
        catch (Exception ex)
        {
            Log.e("GetImageTask.doInBackground downloadImage error: ", ex);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return bitmap;
    }

    /**
     * Posts the code with the request key as obj; the Handler runs it on its own looper thread
     * after onPostExecute returns.
     */
    private void SendMessage(int code){
        if (_mHandler != null){
            Message msg = Message.obtain();
            msg.what = code;
            msg.obj = _request.getKey();
            msg.setTarget(_mHandler);
            msg.sendToTarget();
        }
    }
}
