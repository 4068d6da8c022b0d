/*
 * Shows the fragment_legacy_step_three layout, whose finish button ends the hosting activity.
 * onAttach requires the host to implement OnFragmentInteractionListener and keeps it until
 * onDetach, but this fragment never calls it.
 */
package com.zennora.ezplug.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennora.ezplug.R;

public class LegacyStepThreeFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public static LegacyStepThreeFragment newInstance() {
        return new LegacyStepThreeFragment();
    }

    public LegacyStepThreeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_legacy_step_three, container, false);
        // The layout must contain an AppCompatButton with id finishButton, or the cast or
        // setOnClickListener fails.
        AppCompatButton finish = (AppCompatButton) v.findViewById(R.id.finishButton);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setup is done: back to the main screen
                getActivity().finish();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching throw a RuntimeException
        // naming the host.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String s);
    }
}
