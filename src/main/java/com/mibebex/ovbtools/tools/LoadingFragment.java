/*
 * Inflates the loading layout as the fragment's whole view; the fragment holds no state and reads
 * no arguments.
 */
package com.mibebex.ovbtools.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mibebex.ovbtools.R;

/**
 * A spinner laid over the screen while something loads.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
