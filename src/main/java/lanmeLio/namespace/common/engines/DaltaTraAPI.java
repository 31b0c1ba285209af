/*
 * Keeps the session Ticket and Password in one lazily created instance and persists both to the
 * application's shared preferences. The constructor loads the stored values and then replays
 * SetTicket, so a ticket saved earlier refreshes the points, expansions and notifications managers
 * at startup. Every later non-empty ticket refreshes those managers again and saves both values;
 * empty or null input changes nothing.
 */
package lanmeLio.namespace.common.engines;

import android.content.SharedPreferences;
import android.os.Handler;

import lanmeLio.namespace.common.util.Log;

import daltatra.lanmeLio.namespace.WSApplication;

public class DaltaTraAPI 
{		
	public String Ticket = "";
	public String Password = ""; 

	public void SetTicket(String value)
	{
		if (value!=null && !value.equals("")) {
			Ticket=value;
   			AscendedPoisManager.GetInstance().Refresh(Ticket);
			ExpansionsManager.getInstance(wsApiHandler).refresh(Ticket);
			NotificationsManager.GetInstance().Refresh(Ticket);
			SaveOnLocal(); }
	}

	/**
	 * Clearing all three managers before SetTicket drops data held for the previous ticket, so the
	 * refresh starts from empty state.
	 */
	public void RefreshTicket(String value)
	{
		AscendedPoisManager.GetInstance().Clear();
		ExpansionsManager.getInstance(wsApiHandler).clear();
		NotificationsManager.GetInstance().Clear();

		SetTicket(value);
	}
	
	public boolean IsLogged() {
		return (Ticket!=null && !Ticket.equals("")); }

	public void SetPassword(String value)
	{
		if (value!=null && !value.equals(""))
		{
			// This sentinel value empties the stored password, since an empty argument is ignored
			// by the guard above.
			if (value.equals("#CLEARPASSWORD#"))
				Password = "";
			else
				Password=value;

			SaveOnLocal(); }
	}
	
	private static DaltaTraAPI _instance = null;
	public static DaltaTraAPI GetInstance() { 
		if (_instance==null)
			_instance = new DaltaTraAPI();
		return _instance; }

	private Handler wsApiHandler = new Handler();
	
	/**
	 * Field initializers run before this body, so wsApiHandler already holds the default Handler
	 * when SetTicket passes it to ExpansionsManager; a Handler set later through ConnectHandler
	 * reaches it only on later calls.
	 */
	private DaltaTraAPI()
	{
		LoadFromLocal();
		SetTicket(Ticket);
	}

	public void ConnectHandler(Handler handler) {
		wsApiHandler =handler; }
	
	private void SaveOnLocal()
	{
		try
        {
        	SharedPreferences.Editor editor = WSApplication.AppSharedPrefs.edit();
        	editor.putString("ticket", Ticket);
        	editor.putString("password", Password);
            editor.apply(); }
        catch (Exception ex) {
        	Log.e("SaveOnLocal Error: ", ex); }
	}

	public void LoadFromLocal()
	{
		try
		{
			// The current field values serve as defaults, so a missing key leaves the empty string
			// in place.
			Ticket = WSApplication.AppSharedPrefs.getString("ticket",Ticket);
			Password = WSApplication.AppSharedPrefs.getString("password",Password);
		} catch (Exception ex) {
			Log.e("LoadFromLocal Error: ", ex); }
	}
}
