/*
 * Shows a fixed About screen by inflating one layout, with no listeners or state attached.
 */
package eu.dravidex.attachmentbackup.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.dravidex.attachmentbackup.app.R;

/**
 * A plain screen with a line about the app.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment system, which adds it to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
