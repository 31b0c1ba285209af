/*
 * Loads the ascent registration page into the inherited web view, filling a URL template from the
 * API ticket and the static currentAscent, which must be set before this screen starts.
 */
package daltatra.lanmeLio.namespace;

import android.content.Intent;

import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.entities.Ascent;

public class RegisterAscentActivity extends WebActivity {
    public static Ascent currentAscent;

    @Override
    public void loadUrl() {
        webView.loadUrl(getString(R.string.app_ascent_url, DaltaTraAPI.GetInstance().Ticket, currentAscent.Id, currentAscent.PointId, currentAscent.Milis));
    }

    @Override
    public void ConnectionErrorClicked() {
        // On a connection error the pending ascents list is opened, then this screen closes.
        ShowPendingAscents();
		finish();
    }
	
	private void ShowPendingAscents() {
		try {
			Intent intent = new Intent(getBaseContext(),AscentsActivity.class);
			startActivityForResult(intent, 1);
		}
		catch(Exception e) {
			// A failure to start the list is swallowed, so finish still runs.
			return;
		}
	}
}
