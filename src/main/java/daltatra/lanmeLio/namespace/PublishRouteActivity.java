/*
 * Edits the name, description and difficulty of the route held in the static WalkedRoute, saves it
 * through RouteManager and, outside edit mode, publishes it. Publishing needs a login. When logged
 * out, it opens LoginActivity and sets WaitingForLogin, and onResume retries the publish if the
 * login succeeded. A publish configures WSService, queues the route Id, starts and binds the
 * service, opens the routes list and finishes. The static Saved and SaveOnExit flags decide
 * whether onPause saves the edits. onStop finishes the screen unless it is waiting for the login
 * or gallery screen.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.helpers.InternetConnectionHelper;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.UITools;

import daltatra.lanmeLio.namespace.customSpinner.SpinnerAdapter;
import daltatra.lanmeLio.namespace.customSpinner.SpinnerModel;
import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;
import daltatra.lanmeLio.namespace.services.ws_service.PublishStatusManager;
import daltatra.lanmeLio.namespace.services.ws_service.WSService;

public class PublishRouteActivity extends BaseActivity
{
	@BindView(R.id.spinnerDificulty)
	Spinner spinnerDificulty;

	@BindView(R.id.buttonPublish)
	Button buttonPublish;

	@BindView(R.id.buttonRestore)
	Button buttonRestore;

	@BindView(R.id.buttonShowPhotos)
	Button buttonShowPhotos;

	@BindView(R.id.editTextName)
	EditText editTextName;

	@BindView(R.id.EditTextDescription)
	EditText editTextDescription;

	@BindView(R.id.textView2)
	TextView textViewInfo;

	ProgressDialog progress;

	private boolean mIsBound;
	private WSService mBoundService;
	/**
	 * Must be set before the screen resumes, since RestoreRoute reloads the route by its Id.
	 */
	public static Route WalkedRoute;
	public static boolean Saved;
	public static boolean IsOnEdit = false;
	private static boolean SaveOnExit = true;
	private static boolean WaitingForLogin = false;
	/**
	 * Set when the gallery opens, so onStop doesn't finish the screen and onResume doesn't reset
	 * and reload the route. It is cleared at the end of onResume.
	 */
	private boolean WaitingForActivity = false;

	private final static int GALLERY_ACTIVITY = 3;
	private final static int LOGIN_ACTIVITY = 4;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.publishroute);

		ButterKnife.bind(this);

		// In edit mode there is no publish button, and SaveRoute only updates WalkedRoute's fields
		// without storing it through RouteManager.
		if(!IsOnEdit)
		{
			buttonPublish.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(!editTextName.getText().toString().trim().equals(""))
					{
						// Saves first, so the stored route carries the edits before its Id is
						// queued for publishing.
						SaveRoute();				
						PublishRoute();
					}
					else
					{
						Toast.makeText(PublishRouteActivity.this, getString(R.string.publishrouteactivity_fillname), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else
			buttonPublish.setVisibility(View.GONE);

		buttonRestore.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				RestoreRoute();
			}
		});

		setListData();


		// Set the difficulty data on the spinner
		SpinnerAdapter adapter = new SpinnerAdapter( 
				PublishRouteActivity.this, 
				R.layout.spinner_rows, 
				DifficultyModels,
				getResources()
				);

		spinnerDificulty.setAdapter(adapter); 
	}

	private void setListData() 
	{
		// Get String resources in arrays
		String dificulties[] = getResources().getStringArray(R.array.route_dificulties_arrays);
		String dificultiesdesc[] = getResources().getStringArray(R.array.route_dificulties_arrays_desc);
		String dificultiesimages[] = getResources().getStringArray(R.array.route_dificulties_arrays_images);

		// The three string arrays are read in parallel by index. The spinner position therefore
		// equals the array index that SaveRoute stores as Dificulty.
		for(int i = 0; i < dificulties.length; i++)
		{
			final SpinnerModel difficultyModel = new SpinnerModel();

			difficultyModel.setName(dificulties[i]);
			difficultyModel.setImage(dificultiesimages[i]);
			difficultyModel.setDesc(dificultiesdesc[i]);

			DifficultyModels.add(difficultyModel);
		}
	}

	/**
	 * Initialized when the instance is built, so it already exists when onCreate fills it.
	 */
	private final ArrayList<SpinnerModel> DifficultyModels = new ArrayList<>();


	private void SaveRoute()
	{
		// A blank name keeps the old one. Otherwise the name is trimmed and every '+' removed, so
		// " Peak + Lake " becomes "Peak  Lake".
		if(!editTextName.getText().toString().trim().equals(""))
			WalkedRoute.Name = editTextName.getText().toString().trim().replace("+", "");

		WalkedRoute.Description = editTextDescription.getText().toString().trim();
		WalkedRoute.Dificulty = spinnerDificulty.getSelectedItemPosition();

		// Storing the route also turns off SaveOnExit, so onPause doesn't save it a second time.
		if(!IsOnEdit)
		{
			RouteManager routeManager = RouteManager.GetInstance();

			routeManager.SaveRoute(WalkedRoute);
			
			SaveOnExit = false;
		}
		
		Saved = true;
	}

	private void RestoreRoute()
	{
		// Reloads the stored copy, discarding edits not yet saved.
		WalkedRoute = RouteManager.GetInstance().GetRoute(WalkedRoute.Id);

		editTextName.setText(WalkedRoute.Name);
		// The fields stay editable only while UploadStep is 0.
		editTextName.setEnabled(WalkedRoute.UploadStep == 0);
		spinnerDificulty.setSelection(WalkedRoute.Dificulty);
		spinnerDificulty.setEnabled(WalkedRoute.UploadStep == 0);
		editTextDescription.setText(WalkedRoute.Description);
		editTextDescription.setEnabled(WalkedRoute.UploadStep == 0);

		// The listener is attached only when there are images, and the button's enabled state
		// follows the same test.
		if(WalkedRoute.Images.size() > 0)
		{
			buttonShowPhotos.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					WaitingForActivity = true;
					
					// The gallery gets the image list through a static field, and onActivityResult
					// copies it back into a new list.
					RouteImagesActivity.Images = WalkedRoute.Images;
					
					Intent viewImages = new Intent(getBaseContext(), RouteImagesActivity.class);
					startActivityForResult(viewImages, GALLERY_ACTIVITY);
				}
			});
		}

		buttonShowPhotos.setEnabled(WalkedRoute.Images.size() > 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{	
			if(WaitingForLogin)
			{
				WaitingForLogin = false;
				
				DaltaTraAPI wAPI = DaltaTraAPI.GetInstance();

				if(wAPI.IsLogged())
					PublishRoute();
			}
			else if(!WaitingForActivity)
			{
				Saved = false;
				SaveOnExit = true;

				if(!InternetConnectionHelper.isConnectedToInternet(this)
						&& !IsOnEdit)	
				{
					// Offline, nothing is saved on pause.
					SaveOnExit = false;

					final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(getString(R.string.upload_route_title));
					alertDialog.setMessage(getString(R.string.upload_route_connectionerror));
					alertDialog.setIcon(R.drawable.icon);

					alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							ShowRoutes();
							finish();
						}
					});

					alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
					{
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) 
						{
							if (keyCode == KeyEvent.KEYCODE_BACK) 
							{
								UITools.DismissDialog(dialog);
								ShowRoutes();
								finish();
							}
							// Returns true for every key, so the dialog consumes all key presses.
							// Only back acts.
							return true;
						}
					});

					alertDialog.show();
				}
				else
				{
					if(IsOnEdit)
						textViewInfo.setText(getString(R.string.publishrouteactivity_rute_info));

					RestoreRoute();
				}
			}

			WaitingForActivity = false;
		}
		catch(Exception ee)
		{
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			if(requestCode == GALLERY_ACTIVITY && RouteImagesActivity.Images != null)
				WalkedRoute.Images = new ArrayList<>(RouteImagesActivity.Images);
		}
		catch(OutOfMemoryError ee)
		{
			Log.e("Error on onActivityResult: Error... OutOfMemoryError",ee);
		}
		catch(Exception ee)
		{
			Log.e("Error on onActivityResult(),  ",ee);
		}
	}

	@Override
	public void onPause ()
	{
		try
		{
			super.onPause();

			// Saves on leaving unless the route was already saved or saving on exit is turned off.
			if(SaveOnExit && !Saved)
				SaveRoute();
		}
		catch(Exception ee)
		{
		}
	}

	@Override
	protected void onStop() 
	{
		try 
		{
			super.onStop();

			doUnbindService();

			// The screen closes once it is no longer visible, unless it waits for the login or the
			// gallery screen to return.
			if(!WaitingForLogin && !WaitingForActivity)
				this.finish();
		}
		catch(Exception ee)
		{}
	}

	private final ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			mBoundService = ((WSService.WSBinder)service).getService();            
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			mBoundService = null;
		}
	};

	private void ShowRoutes()
	{
		try
		{
			Intent routesActivity = new Intent(getBaseContext(), RoutesActivity.class);
			startActivityForResult(routesActivity, 1);
		}
		catch(Exception ee)
		{}		
	}

	private void PublishRoute()
	{
		try
		{
			DaltaTraAPI wAPI = DaltaTraAPI.GetInstance();

			if(!wAPI.IsLogged())
				ShowLogin();
			else
			{
				// The service is given the API ticket and managers before the route Id is queued.
				WSService.SetWsAPI(wAPI.Ticket, 
						PublishStatusManager.GetInstance(),
						RouteManager.GetInstance(),
						PointOfInterestMgr.GetInstance());

				WSService.PublishRoute(WalkedRoute.Id);
				
				doBindService();
				
				ShowRoutes();

				finish();
			}
		}
		catch(Exception ee)
		{}
	}

	private void ShowLogin()
	{
		try
		{
			WaitingForLogin = true;
			
			Intent loginActivity = new Intent(getBaseContext(), LoginActivity.class);	

			startActivityForResult(loginActivity, LOGIN_ACTIVITY);		
		}
		catch(Exception ee)
		{}
	}

	private void doBindService() 
	{
		// Starting the service before binding keeps it running after doUnbindService, until it is
		// stopped.
		if(!WSService.IsRunning)
			startService(new Intent(this, WSService.class));
		
		bindService(new Intent(this, 
				WSService.class), mConnection, Context.BIND_AUTO_CREATE);

		// Lets doUnbindService skip unbinding when no bind was made.
		mIsBound = true;
	}

	private void doUnbindService() 
	{
		if (mIsBound) 
		{
			unbindService(mConnection);
			mIsBound = false;
		}
	}

}
