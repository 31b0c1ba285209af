/*
 * Stand-in for Google Play services (maps), which is not served in a usable form. A fragment that
 * shows a plain grey area and holds a GoogleMap stand-in that only records what the app puts on it.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /** The fragment's map; never null, also before the view exists. */
    public GoogleMap getMap() {
        // The real getMap gives null until the fragment's view is ready.
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new View(inflater.getContext());
        area.setBackgroundColor(Color.LTGRAY);
        return area;
    }
}
