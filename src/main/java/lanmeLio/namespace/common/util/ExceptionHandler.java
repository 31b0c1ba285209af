/*
 * Handles uncaught exceptions by first calling Preview.ForceClose and then building a text report
 * with a timestamp, the stack trace, and device and firmware fields. The report is logged, and the
 * stack trace is sent as an analytics event. An Activity-based handler relaunches MainActivity
 * with the report attached if more than five seconds have passed since startup. A Context-based
 * handler instead appends the report to crashes.log in the photo folder on external storage. Both
 * paths end by killing the process.
 */
package lanmeLio.namespace.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lanmeLio.namespace.common.camera.Preview;

import daltatra.lanmeLio.namespace.MainActivity;
import daltatra.lanmeLio.namespace.WSApplication;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Set only by the Activity constructor; when it is non-null the handler takes the relaunch
     * path and never writes the log file.
     */
    private final Activity myContext;
    /**
     * Set only by the Context constructor and read only when myContext is null, to resolve the
     * photo folder name.
     */
    private final Context svcContext;

    public ExceptionHandler(Activity context)
    {
        this.myContext =context;
        this.svcContext=null;
    }
    public ExceptionHandler(Context context)
    {
        this.myContext =null;
        this.svcContext=context;
    }

    public void uncaughtException(Thread t, Throwable e) {
        Preview.ForceClose();
        final StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        StringBuilder errorReport = new StringBuilder();
        errorReport.append("************ CAUSE OF ERROR ************\n\n");

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        errorReport.append("- DATE: " + sdf.format(Calendar.getInstance().getTime()) + "\n\n");

        errorReport.append(stackTrace.toString());
        errorReport.append("\n************ DEVICE INFORMATION ***********\n");
        errorReport.append("Brand: ");
        errorReport.append(Build.BRAND);
        errorReport.append("\n");
        errorReport.append("Device: ");
        errorReport.append(Build.DEVICE);
        errorReport.append("\n");
        errorReport.append("Model: ");
        errorReport.append(Build.MODEL);
        errorReport.append("\n");
        errorReport.append("Id: ");
        errorReport.append(Build.ID);
        errorReport.append("\n");
        errorReport.append("Product: ");
        errorReport.append(Build.PRODUCT);
        errorReport.append("\n");
        errorReport.append("\n************ FIRMWARE ************\n");
        errorReport.append("SDK: ");
        errorReport.append(Build.VERSION.SDK);
        errorReport.append("\n");
        errorReport.append("Release: ");
        errorReport.append(Build.VERSION.RELEASE);
        errorReport.append("\n");
        errorReport.append("Incremental: ");
        errorReport.append(Build.VERSION.INCREMENTAL);
        errorReport.append("\n");

        Log.e("daltatra.lanmeLio", errorReport.toString());

        // Any failure while sending the event is swallowed, so reporting problems cannot stop the
        // handler from reaching the process kill.
        try {
            // Build and send an Event.
            WSApplication.getApplication().getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("uncaughtException")
                            .setAction(stackTrace.toString())
                            .build()
            );
        }catch (Exception ex){}

        if (myContext!=null) {
            long millis = WSApplication.getStartupMillis();
            long curTimeMil = Calendar.getInstance().getTimeInMillis();
            // Relaunches only when the crash comes more than 5000 ms after
            // WSApplication.getStartupMillis: with startup at 1000 and a crash at 4000, 6000 is
            // not below 4000, so nothing is started.
            if (millis+5000<curTimeMil) {
                Intent intent = new Intent(myContext, MainActivity.class);
                intent.putExtra("error", errorReport.toString());
                myContext.startActivity(intent);
            }
        }else{

            try {
                // A missing or empty folder name throws, and the catch below skips writing the
                // log.
                String NombreCarpeta = svcContext.getString(ResourcesTool.Instance.photo_folder);
                if (NombreCarpeta == null || NombreCarpeta.isEmpty())
                    throw new IllegalStateException("No photo folder for crashes.log");
                File file = new File(Environment.getExternalStorageDirectory(), NombreCarpeta);
                String path = file.getAbsolutePath();
                File dirFile = new File(path);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                if (dirFile.exists()) {
                    String crFile = path +"/crashes.log";
                    // The current crashes.log path is passed to MoveToOlderFile together with a
                    // name of the form crashes<dd_MM_yyyy_HH_mm_ss>.log. Whatever is then read
                    // from crashes.log gets the report and a CRLF appended before being written
                    // back.
                    FileTools.MoveToOlderFile(crFile,path+"/crashes"+
                            new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.getDefault()).format(Calendar.getInstance().getTime())
                            +".log");
                    String fileContent = FileTools.readTextFile(crFile);
                    fileContent += errorReport.toString() + "\r\n";
                    FileTools.writeTextFile(fileContent, crFile);
                }
            }catch (Exception ex){

            }
        }

        // Ends the process; System.exit(10) runs only if killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
