/*
 * Lists the route files found in a folder on external storage and imports the one the user taps.
 * On each onResume, ReloadOrders binds an empty adapter and starts a background thread that scans
 * the folder. The scan posts its rows back to the UI thread, where returnRes fills the adapter and
 * hides the progress dialog. Tapping a row opens a dialog whose two buttons call
 * RouteLoader.LoadRouteAtPath with true or false and a RouteImporterHandler. That handler's
 * message hides progress and shows a success or error toast. A separate button opens the route
 * converter's store page.
 */
package daltatra.lanmeLio.namespace;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lanmeLio.namespace.common.routeLoaders.RouteLoader;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;

public class RoutesImporterActivity extends ListActivity
{
    private ProgressDialog m_ProgressDialog = null;
    private ArrayList<Order> m_orders = null;
    private OrderAdapter m_adapter;

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Installs ExceptionHandler as the default handler for uncaught exceptions on every thread
        // of the process, including the scan thread started later.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.routesimporteractivity);

        // Metrics.LOG_TAG is a static field, so every reader of it sees this value once this
        // activity has been created.
        Metrics.LOG_TAG = "daltatra.lanmeLio";

        // A transparent list background and a zero cache color hint let the layout's own
        // background show through the rows, also while scrolling.
        getListView().setBackgroundColor(0x00000000);
        getListView().setCacheColorHint(0);

        findViewById(R.id.buttonRouteConverter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showRouteConverterOnGPlay();
            }
        });
    }

    /**
     * Each call starts from an empty list bound to a fresh adapter, so the old rows disappear at
     * once. The scan runs on a named background thread, and the progress dialog stays up until
     * returnRes hides it.
     */
    private void ReloadOrders()
    {
        m_orders = new ArrayList<>();
        // The adapter wraps this list object. getOrders later points m_orders at another list, but
        // returnRes adds the rows through the adapter, so this wrapped list is the one that fills.
        this.m_adapter = new OrderAdapter(this, R.layout.route_row, m_orders);
        setListAdapter(this.m_adapter);
        Runnable viewOrders = new Runnable()
        {
            public void run()
            {
                getOrders();
            }
        };

        Thread thread = new Thread(null, viewOrders, "MagentoBackground2");
        thread.start();
        // The scan's result reaches the UI thread through runOnUiThread, so it runs only after the
        // current UI work ends and the dialog is already showing when returnRes hides it.
        ShowProgress();
    }

    private void ShowProgress()
    {
        // A new dialog is shown unless one is still showing, so later scans and imports show
        // progress too.
        if (m_ProgressDialog == null || !m_ProgressDialog.isShowing())
        {
            m_ProgressDialog = ProgressDialog.show(RoutesImporterActivity.this, getString(R.string.expansions_activity_pleasewait),
                    getString(R.string.expansions_activity_gettinginfo), true);
        }
    }

    /**
     * The field keeps the dismissed dialog, so the next ShowProgress sees isShowing() false and
     * shows a new one.
     */
    private void HideProgress()
    {
        UITools.DismissDialog(m_ProgressDialog);
    }

    /**
     * Delivers the import result from RouteLoader on the thread that owns this Handler. It is
     * static and holds the activity only weakly, so a pending message does not keep a destroyed
     * activity in memory; if the activity is gone, the message is dropped.
     */
    static class RouteImporterHandler extends Handler
    {
        private final WeakReference<RoutesImporterActivity> mThis;

        RouteImporterHandler(RoutesImporterActivity activity)
        {
            this.mThis = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg)
        {
            RoutesImporterActivity self = mThis.get();
            if (self != null)
            {
                self.HideProgress();
                // Only what == 1 counts as success; 0 or any other value shows the error toast.
                if (msg.what == 1)
                {
                    self.ShowSuccesMsg();
                }
                else
                {
                    self.ShowErrorMsg();
                }

            }
        }
    }

    /**
     * Runs on the background thread. It lists only plain files that RouteLoader.CanImportFile
     * accepts, in the order listFiles returns them. The id is the absolute path and the name is
     * the bare file name. The rows go to a list of this scan's own, handed to m_orders on the UI
     * thread, so scans that overlap don't fill one list.
     */
    private void getOrders()
    {
        final ArrayList<Order> orders = new ArrayList<>();
        try
        {
            // The folder is the photo_folder string resource under the external storage root. It
            // is created when absent, so a first run scans an empty folder.
            String currentPath = new File(Environment.getExternalStorageDirectory(), getString(ResourcesTool.Instance.photo_folder)).getAbsolutePath();

            File folder = new File(currentPath);
            if (!folder.exists())
            {
                folder.mkdirs();
            }
            Order o1 = null;
            // If the folder cannot be listed, listFiles returns null and the loop throws. The
            // outer catch takes that, and an empty list is still posted.
            for (File file : folder.listFiles())
            {
                // Each file has its own try block, so a file whose check throws is skipped and the
                // scan goes on with the next one.
                try
                {
                    if (file.isFile() && RouteLoader.CanImportFile(file.getAbsolutePath()))
                    {
                        o1 = new Order();
                        o1.setOrderId(file.getAbsolutePath());
                        o1.setOrderName(file.getName());
                        // New rows start with all three flags false. getView hides the upload text
                        // and progress bar for every row anyway.
                        o1.IsActive = false;
                        o1.IsUploaded = false;
                        o1.IsAvaliable = false;
                        orders.add(o1);
                    }
                }
                catch (Exception ex)
                {
                }
                // Asks for a garbage collection after every listed entry, whether or not it was
                // added.
                System.gc();
            }
        }
        catch (Exception ex)
        {
        }
        // The adapter and views may only be touched on the UI thread. The result is posted even
        // after an exception, so the progress dialog is hidden in every case.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_orders = orders;
                returnRes.run();
            }
        });
    }


    public void ShowMsg()
    {
        Toast.makeText(this, this.getString(R.string.app_route_will_be_showed), Toast.LENGTH_LONG).show();
    }

    /**
     * routeName is the row's file name, used in the title; path is the absolute path taken from
     * the row's tag. Both buttons show progress and start the load with a new handler bound to
     * this activity. The positive button passes true and the skip button false, for the flag
     * RouteLoader defines.
     */
    private void ShowLoadMilisDialog(String routeName, final String path)
    {
        try
        {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(getString(R.string.app_loadmilisdialog_title, routeName))
                    .setMessage(getString(R.string.app_loadmilisdialog_text))
                    .setPositiveButton(getString(R.string.app_loadmilisdialog_milis), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Progress is shown before the load starts, so the handler's
                            // HideProgress has a dialog to close when the result arrives.
                            ShowProgress();
                            RouteLoader.LoadRouteAtPath(path, true, new RouteImporterHandler(RoutesImporterActivity.this));
                            UITools.DismissDialog(dialog);
                        }
                    })
                    .setNegativeButton(getString(R.string.app_loadmilisdialog_skip), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            ShowProgress();
                            RouteLoader.LoadRouteAtPath(path, false, new RouteImporterHandler(RoutesImporterActivity.this));
                            UITools.DismissDialog(dialog);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // Back closes only this dialog. Returning true consumes every key
                            // event, so no other key does anything while the dialog is open.
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                            {
                                UITools.DismissDialog(dialog);
                            }
                            return true;
                        }
                    })
                    .show();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Rescans each time the activity comes to the front. Any exception is caught and ignored, and
     * the activity stays open.
     */
    protected void onResume()
    {
        super.onResume();
        try
        {
            ReloadOrders();
        }
        catch (Exception ex)
        {
        }
    }

    protected void onPause()
    {
        try
        {
            super.onPause();
        }
        catch (Exception ex)
        {
        }
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    private void ShowSuccesMsg()
    {
        Toast.makeText(this, this.getString(R.string.app_route_imported), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the static RouteLoader.ErrorMsg: when it is empty a generic text is shown, otherwise
     * RouteLoader's own message is.
     */
    @SuppressLint("WrongConstant")
    private void ShowErrorMsg()
    {
        if (RouteLoader.ErrorMsg.equals(""))
        {
            Toast.makeText(this, this.getString(R.string.app_route_not_imported), Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, RouteLoader.ErrorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps a reference to the same list the superclass holds, inflates route_row for new rows,
     * and wires each row to open the load dialog.
     */
    private class OrderAdapter extends ArrayAdapter<Order>
    {
        private final ArrayList<Order> items;

        public OrderAdapter(Context context, int po_row, ArrayList<Order> py_orders)
        {
            super(context, po_row, py_orders);
            items = py_orders;
        }

        public View getView(int pi_position, View po_convertView, ViewGroup po_parent)
        {
            View v = po_convertView;
            try
            {
                // A recycled view is reused as is; only a null convertView is inflated anew.
                if (v == null)
                {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.route_row, null);
                }

                Order order = items.get(pi_position);
                if (order != null)
                {
                    TextView t1 = v.findViewById(R.id.toptext);
                    View textUpload = v.findViewById(R.id.upload);
                    View progressBarUpload = v.findViewById(R.id.progressBarUp);
                    textUpload.setVisibility(View.GONE);
                    progressBarUpload.setVisibility(View.GONE);

                    if (t1 != null)
                    {
                        // The tag carries the absolute path and the text carries the file name.
                        // Both are reset on every bind, so a recycled view's click listener always
                        // reads the current row's values from the view.
                        t1.setTag(order.getOrderId());
                        t1.setText(order.getOrderName());
                        t1.setPadding(5, 15, 5, 15);

                    }
                    // Set on every bind, replacing the listener a recycled view had before.
                    v.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TextView toptextv = (TextView) view.findViewById(R.id.toptext);
                            if (toptextv != null)
                            {
                                ShowLoadMilisDialog(toptextv.getText().toString(), toptextv.getTag().toString());
                            }
                        }
                    });
                }
            }
            catch (Exception ex)
            {
            }
            return v;
        }
    }

    /**
     * Runs on the UI thread after a scan. It clears the adapter's list and then adds each scanned
     * row; for example, a scan that found 3 route files leaves 3 rows. A null or empty result
     * leaves the list empty, and progress is hidden in both cases.
     */
    private final Runnable returnRes = new Runnable()
    {
        public void run()
        {
            m_adapter.clear();
            if (m_orders != null && m_orders.size() > 0)
            {
                m_adapter.notifyDataSetChanged();
                for (int i = 0; i < m_orders.size(); i++)
                {
                    m_adapter.add(m_orders.get(i));
                }
            }
            HideProgress();
            m_adapter.notifyDataSetChanged();
        }
    };

    /**
     * Tries the market: link first, which the store app handles. If no activity can handle that
     * scheme, ActivityNotFoundException is thrown and the store's web page is opened instead.
     */
    private void showRouteConverterOnGPlay()
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=routeconverter.lanmeLio.namespace")));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=routeconverter.lanmeLio.namespace")));
        }

    }
}
