/*
 * Lists the ascents still waiting to be registered, with name and time, and opens the registration
 * screen for the one tapped. The list is copied from AscendedPoisManager on every resume, so a
 * registration done on the other screen shows here on return.
 */
package daltatra.lanmeLio.namespace;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.entities.Ascent;

/**
 * Offline list of the ascents still waiting to be registered (name and time). Tapping one opens
 * RegisterAscentActivity for it. The list is read again on every resume, since registering removes
 * the ascent; when none is left the screen closes.
 */
public class AscentsActivity extends ListActivity {

    /**
     * Holds the same order as the adapter rows, so a tapped position indexes the right ascent.
     */
    private List<Ascent> ascents = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        // A null pending list is treated like an empty one, and a non-null one is copied, so the
        // manager can change its own list without shifting positions here.
        List<Ascent> pending = AscendedPoisManager.GetInstance().PendingAscents;
        ascents = pending != null ? new ArrayList<>(pending) : new ArrayList<Ascent>();
        // The early return keeps an empty adapter from being set on a screen that is closing.
        if (ascents.isEmpty()) {
            Toast.makeText(this, getString(R.string.dashboard_ascents_empty), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Medium date with short time, in the device's locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        List<String> rows = new ArrayList<>();
        for (Ascent ascent : ascents)
            rows.add(ascent.Name + "\n" + dateFormat.format(new Date(ascent.Milis)));
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Handed over through a static field, which the next screen reads when it opens.
        RegisterAscentActivity.currentAscent = ascents.get(position);
        startActivity(new Intent(getBaseContext(), RegisterAscentActivity.class));
    }
}
