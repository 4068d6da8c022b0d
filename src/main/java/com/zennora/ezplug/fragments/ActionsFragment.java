/*
 * Only inflates the fragment_actions layout. newInstance and the empty constructor create it
 * without arguments, and its listener interface is declared but never attached here.
 */
package com.zennora.ezplug.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennora.ezplug.R;

public class ActionsFragment extends Fragment {

    public static ActionsFragment newInstance() {
        return new ActionsFragment();
    }

    public ActionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actions, container, false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }
}
