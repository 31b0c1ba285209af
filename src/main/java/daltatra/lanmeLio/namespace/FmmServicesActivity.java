/*
 * Shows a dashboard of links that open in an outside viewer, plus a headline ticker fed by
 * GetFmmNewsTask. The link targets are static fields. They start at built-in defaults and are
 * overwritten from default shared preferences in onCreate. After a successful fetch, any non-empty
 * fetched values replace them and are saved back. onResume starts a fetch only while
 * GetFmmNewsTask.LastResult is null and otherwise starts the ticker at once; onPause cancels the
 * fetch and stops the ticker. The fetch reports back through a handler: what 0 applies URLs and
 * starts the ticker, and -1 shows the offline text.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import lanmeLio.namespace.common.engines.GetFmmNewsTask;
import lanmeLio.namespace.common.util.UITools;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

public class FmmServicesActivity extends BaseActivity implements OnClickListener {
	/**
	 * Static and non-final, so a value loaded from preferences or fetched replaces the default for
	 * every instance in the process until it exits.
	 */
	private static String ParteDeAccidente="http://summits.example/";
	private static String Formacion="http://summits.example/index.php/cursos-de-montana.html";
	private static String Altitud="http://magazine.example/altitud/";
	private static String Facebook="https://www.facebook.com/examplemountainclub";
	private static String Twitter="https://twitter.com/ExampleMountainClub";
	
	private GetFmmNewsTask getNewsTask;
	/**
	 * Index of the headline on screen, and the one-second ticks counted since it was shown.
	 */
	private int newsIdx=0;
	private int newsSecs=0;
	private Handler mHandler;
	private Runnable mTimerTask;
	/**
	 * Copy of the clicked index that the news dialog's buttons read, so they still see the clicked
	 * item after the ticker moves on.
	 */
	private int lastNewsClickedIdx=0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fmm_services);

		// Runs before any click can happen, so stored URLs win over the defaults above.
		LoadFmmSettings();

		findViewById(R.id.dashboard_button_accidente).setOnClickListener(this);
		findViewById(R.id.dashboard_button_formacion).setOnClickListener(this);
		findViewById(R.id.dashboard_button_altitud).setOnClickListener(this);
		findViewById(R.id.dashboard_button_redessociales).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.dashboard_button_accidente:
			ShowUrl(ParteDeAccidente);
			break;

		case R.id.dashboard_button_formacion:
			ShowUrl(Formacion);
			break;

		case R.id.dashboard_button_altitud:
			ShowUrl(Altitud);
			break;

		case R.id.dashboard_button_redessociales:
			ShowRedesSociales();
			break;
		}
	}

	private void ShowUrl(String url)
	{
		// Any exception from parsing or starting the viewer, such as no app able to open the URL,
		// is swallowed, so the click just does nothing.
		try
		{
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		catch (final Exception ee) { }
	}
	
	private void ShowRedesSociales()
	{
		try
		{
			final Dialog dialog = new Dialog(FmmServicesActivity.this);
			// Only the two buttons or back close this dialog; each button opens its link and then
			// dismisses.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.dialog);
			dialog.setTitle(getString(R.string.fmm_redessociales));
			dialog.show();
			
			final ImageButton ib = ((ImageButton) dialog.findViewById(R.id.imageButtonF));
			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					ShowUrl(Facebook);
					UITools.DismissDialog(dialog);
				}
			});
			final ImageButton ibc = ((ImageButton) dialog.findViewById(R.id.imageButtonT));
			ibc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					ShowUrl(Twitter);
					UITools.DismissDialog(dialog);
				}
			});
		}
		catch (final Exception ee) { }
	}

	@Override
	public void onResume() {
		super.onResume();
		UpdateFmmNews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here and stopping the timer keeps the ticker from rescheduling itself while
		// paused; onResume starts it again.
		if (getNewsTask != null)
			getNewsTask.cancel(true);
		DisableTimer();
	}

	private void UpdateFmmNews()
	{
		try
		{
			// LastResult is static, so once it holds a result later resumes reuse it with no new
			// fetch; while it is null, every resume starts a fetch.
			if (GetFmmNewsTask.LastResult == null)
			{
				((TextView) findViewById(R.id.textViewNews)).setText(getString(R.string.expansions_activity_gettinginfo));
				final GetFmmNewsTaskHandler h = new GetFmmNewsTaskHandler(this);
				getNewsTask = new GetFmmNewsTask(h);
				// On Honeycomb and later, execute runs tasks one at a time, so the thread pool
				// executor is named so this fetch does not wait behind other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					getNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				else
					getNewsTask.execute((Void) null);
			}
			else 
				EnableTimer();
		}
		catch (final Exception ee) { }
	}
	
	private void StatusResultFailed()
	{
		((TextView) findViewById(R.id.textViewNews)).setText("Sin conexi\u00f3n...");
	}
	
	/**
	 * Static with a weak reference so a pending message does not keep a destroyed activity alive;
	 * if the activity is gone, the message is ignored.
	 */
	static class GetFmmNewsTaskHandler extends Handler {
		private final WeakReference<FmmServicesActivity> mThis;

		GetFmmNewsTaskHandler(final FmmServicesActivity activity) {
			mThis = new WeakReference<FmmServicesActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			try
			{
				final FmmServicesActivity activity = mThis.get();
				if (activity != null) {
					if (msg.what == 0)
					{
						activity.SetNewUrls();
						activity.EnableTimer();
					}
					else if (msg.what == -1)
						activity.StatusResultFailed();
				}
			} catch (final Exception ee) { }
		}
	}
	
	/**
	 * A fetched value replaces the current one only if it is non-empty and different. An empty
	 * fetched Twitter value keeps the current one, and a new Formacion value replaces it.
	 * Preferences are written only when at least one field changed.
	 */
	private void SetNewUrls()
	{
		boolean somethingChanged=false;
		if (!GetFmmNewsTask.ParteDeAccidente.isEmpty() && !ParteDeAccidente.equals(GetFmmNewsTask.ParteDeAccidente))
		{
			ParteDeAccidente=GetFmmNewsTask.ParteDeAccidente;
			somethingChanged=true;
		}
		if (!GetFmmNewsTask.Formacion.isEmpty() && !Formacion.equals(GetFmmNewsTask.Formacion))
		{
			Formacion=GetFmmNewsTask.Formacion;
			somethingChanged=true;
		}
		if (!GetFmmNewsTask.Altitud.isEmpty() && !Altitud.equals(GetFmmNewsTask.Altitud))
		{
			Altitud=GetFmmNewsTask.Altitud;
			somethingChanged=true;
		}
		if (!GetFmmNewsTask.Facebook.isEmpty() && !Facebook.equals(GetFmmNewsTask.Facebook))
		{
			Facebook=GetFmmNewsTask.Facebook;
			somethingChanged=true;
		}
		if (!GetFmmNewsTask.Twitter.isEmpty() && !Twitter.equals(GetFmmNewsTask.Twitter))
		{
			Twitter=GetFmmNewsTask.Twitter;
			somethingChanged=true;
		}
		if (somethingChanged)
			SaveFmmSettings();
	}
	
	private void SaveFmmSettings()
	{
		try
		{
			final Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			preferencesEditor.putString("ParteDeAccidente", ParteDeAccidente);
			preferencesEditor.putString("Formacion", Formacion);
			preferencesEditor.putString("Altitud", Altitud);
			preferencesEditor.putString("Facebook", Facebook);
			preferencesEditor.putString("Twitter", Twitter);
			preferencesEditor.apply();
		}
		catch (final Exception ee) { }
	}
	
	private void LoadFmmSettings()
	{
		try
		{
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The current static value is the default, so a key that was never saved leaves it
			// unchanged.
			ParteDeAccidente=sharedPrefs.getString("ParteDeAccidente", ParteDeAccidente);
			Formacion=sharedPrefs.getString("Formacion", Formacion);
			Altitud=sharedPrefs.getString("Altitud", Altitud);
			Facebook=sharedPrefs.getString("Facebook", Facebook);
			Twitter=sharedPrefs.getString("Twitter", Twitter);
		}
		catch (final Exception ee) { }
	}
	
	private void EnableTimer()
	{
		// The null check on mTimerTask stops a second ticker from starting, as when onResume and
		// the success message both call this. An empty news list shows the offline text instead.
		if (mTimerTask == null && GetFmmNewsTask.LastResult!=null)
		{
			if (GetFmmNewsTask.LastResult.News.size()>0)
			{
				mHandler = new Handler();
				newsIdx=0;
				newsSecs=0;
				((TextView) FmmServicesActivity.this.findViewById(R.id.textViewNews)).setText(GetFmmNewsTask.LastResult.News.get(0).Text);
				findViewById(R.id.textViewNews).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ShowNewsDialog(newsIdx);
					}
				});
				// Ticks once a second and moves to the next headline after a few ticks
				mTimerTask = new Runnable() {
					@Override
					public void run() {
						try
						{
							// newsSecs climbs 1 to 5 over five ticks, and the next tick advances.
							// The first headline changes after 5 seconds because the first run
							// already counts, and each later one after 6. The index wraps modulo
							// the list size, so with 3 items index 2 goes to 0.
							if (newsSecs>4)
							{
								newsIdx=(newsIdx+1)%GetFmmNewsTask.LastResult.News.size();
								newsSecs=0;
								((TextView) FmmServicesActivity.this.findViewById(R.id.textViewNews)).setText(GetFmmNewsTask.LastResult.News.get(newsIdx).Text);
							}
							else
								newsSecs++;
							// Reschedules itself one second ahead on uptime; DisableTimer removes
							// the pending post to end the loop.
							mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
						}
						catch(final Exception ee) { }
					}
				};
				// Runs the first tick at once on this thread; later ticks come from the handler.
				mTimerTask.run();		
			}
			else
				StatusResultFailed();
		}
	}
	
	private void DisableTimer()
	{
		if (mTimerTask != null) {
			// Clearing mTimerTask lets EnableTimer build a fresh ticker on the next resume.
			mHandler.removeCallbacks(mTimerTask);
			mTimerTask = null;
		}
	}
	
	private void ShowNewsDialog(int newsIdx)
	{
		// The parameter hides the field newsIdx, so the value passed at click time is the one
		// stored.
		lastNewsClickedIdx=newsIdx;
		new AlertDialog.Builder(this)
        .setTitle(GetFmmNewsTask.LastResult.News.get(lastNewsClickedIdx).Text)
        .setMessage(GetFmmNewsTask.LastResult.News.get(lastNewsClickedIdx).Description.replaceAll("&nbsp;", " "))
        .setPositiveButton("Ver noticia", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
                ShowUrl(GetFmmNewsTask.LastResult.News.get(lastNewsClickedIdx).Link);
            }
        })
        .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	UITools.DismissDialog(dialog);
            }
         })
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                	UITools.DismissDialog(arg0);
                // Returning true consumes every key while the dialog is shown, not just back,
                // which dismisses it.
                return true;
            }
        })
        .show();		
	}
}
