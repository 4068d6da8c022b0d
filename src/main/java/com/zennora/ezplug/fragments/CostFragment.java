/*
 * Lets the user price a plug's energy use over a date range. It reads a currency symbol, a bill
 * rate and two dates, asks the server how much energy was used between the dates, and shows the
 * cost in a dialog. The device ID comes from the arguments built by newInstance and is read back
 * in onCreate. Network callbacks post their screen updates through runOnActiveUiThread, which
 * drops them once onDestroy has cleared isViewActive. The host activity must implement
 * OnFragmentInteractionListener or onAttach throws.
 */
package com.zennora.ezplug.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonObject;
import com.zennora.ezplug.R;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.utils.DateInputMask;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;

public class CostFragment extends Fragment {

    public static final String ARG_ID = "ARG_ID";
    public static final String ARG_NAME = "";

    private String deviceID;
    private String deviceName;

    private  CostFragment.OnFragmentInteractionListener mListener;


    /**
     * Written by the getCost success callback and read again by the UI runnable that logs it;
     * after the scaling step it holds the minor-unit amount when the cost was below one.
     */
    private Double totalCost = 0.0;

    /**
     * Stores the device ID and name under ARG_ID and ARG_NAME, which onCreate reads back, so the
     * fragment should be built here rather than through the constructor.
     */
    public static CostFragment newInstance(String id, String name) {
        CostFragment fragment = new CostFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True from onCreate until onDestroy; runOnActiveUiThread checks it so that late network
     * callbacks are dropped instead of touching a destroyed fragment.
     */
    boolean isViewActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments deviceID stays null and is passed to getCost as it is.
        if (getArguments() != null) {
            deviceID = getArguments().getString(ARG_ID);
            deviceName = getArguments().getString(ARG_NAME);

            Log.i("WPLUG", "ID: " + deviceID);
            Log.i("WPLUG", "Name: " + deviceName);
        }
        isViewActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        isViewActive = true;
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_cost, container, false);
        final Button save = (Button) root.findViewById(R.id.saveButton);
        final AppCompatSpinner spnCurrency = (AppCompatSpinner) root.findViewById(R.id.currencySpinner);
        final EditText etBillRate = (EditText) root.findViewById(R.id.billRate);
        final EditText etFromText = (EditText) root.findViewById(R.id.fromText);
        final EditText etToText = (EditText) root.findViewById(R.id.toText);

        final TextView kwhTVFormat = (TextView) root.findViewById(R.id.costPerKWH);

        etFromText.addTextChangedListener(new DateInputMask());
        etToText.addTextChangedListener(new DateInputMask());

        // Relabels the rate field to the minor unit of the chosen currency: £ gives pence, $ and €
        // give cents, ¥ gives fen, and any other symbol leaves the label unchanged.
        spnCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("currx", spnCurrency.getSelectedItem().toString());
                if (spnCurrency.getSelectedItem().toString().equals("£")) {
                    kwhTVFormat.setText("Cost per kWh (pence)");
                }
                else if (spnCurrency.getSelectedItem().toString().equals("$") || spnCurrency.getSelectedItem().toString().equals("€")) {
                    kwhTVFormat.setText("Cost per kWh (cents)");
                }
                else if (spnCurrency.getSelectedItem().toString().equals("¥")) {
                    kwhTVFormat.setText("Cost per kWh (fen)");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });



        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a bill rate that contains a digit sets this true, and any later date
                // failure clears it, so the request goes out only when all three fields pass.
                boolean calculate = false;
                Double workingBillRate = null;
                String fromText = "";
                String toText = "";

                // Accepts any text containing at least one digit; the entered rate is then divided
                // by 10, so an entry of 15 becomes 1.5.
                if (etBillRate.getText().toString().matches(".*\\d.*")) {
                    workingBillRate = Double.parseDouble(etBillRate.getText().toString()) / 10;
                    calculate = true;
                }
                else {
                    etBillRate.setError("Please enter a value.");
                    YoYo.with(Techniques.Shake).duration(700).playOn(etBillRate);
                    calculate = false;
                }

                if (etFromText.length() > 0) {
                    String fromDate = etFromText.getText().toString();

                    // A limit of -1 keeps trailing empty parts, so the check below sees exactly
                    // one more part than there are slashes. The three parts are joined in reverse
                    // order with dashes, so 01/02/2020 becomes 2020-02-01.
                    String[] splitDate = fromDate.split("/", -1);

                    Log.i("fromx", "date: " + fromDate);

                    if (splitDate.length == 3) {
                        fromText = splitDate[2] + "-" + splitDate[1] + "-" + splitDate[0];
                    }
                    else {
                        etFromText.setError("This date is in the incorrect format.");
                        YoYo.with(Techniques.Shake).duration(700).playOn(etFromText);
                        calculate = false;
                    }
                }
                else {
                    etFromText.setError("This field cannot be blank.");
                    YoYo.with(Techniques.Shake).duration(700).playOn(etFromText);
                    calculate = false;
                }

                // Same checks as the start date; both dates are validated even when an earlier
                // field failed, so every bad field shows its error at once.
                if (etToText.length() > 0) {
                    String toDate = etToText.getText().toString();

                    String[] splitDate = toDate.split("/", -1);

                    Log.i("tox", "date: " + toDate);

                    if (splitDate.length == 3) {
                        toText = splitDate[2] + "-" + splitDate[1] + "-" + splitDate[0];
                    }
                    else {
                        etToText.setError("This date is in the incorrect format.");
                        YoYo.with(Techniques.Shake).duration(700).playOn(etToText);
                        calculate = false;
                    }

                }
                else {
                    etToText.setError("This field cannot be blank.");
                    YoYo.with(Techniques.Shake).duration(700).playOn(etToText);
                    calculate = false;
                }

                // Read at press time so the callback formats with the symbol that was selected
                // when the request was sent.
                final String currencyType = spnCurrency.getSelectedItem().toString();

                if (calculate) {
                    // Copied into a final local because the anonymous callback can only capture
                    // effectively final values, and workingBillRate is reassigned above.
                    final Double fBillRate = workingBillRate;
                    WPDevices.getCost(deviceID, fromText, toText, new WPAPICallback() {
                        @Override
                        public void onSuccess(Call call, JsonObject result) {
                            String jsonResult = result.get("electricEnergyFromOneDayToAnotherDay").getAsString();
                            Log.i("resultx", jsonResult);

                            // Worked example: a reply of 120 with an entered rate of 15 gives 12.0
                            // × 1.5 / 10 = 1.8, shown as £1.80; a reply of 40 gives 0.6, which the
                            // step below turns into 60 pence.
                            Double kWhUsage = Double.parseDouble(jsonResult) / 10;
                            totalCost = (kWhUsage * fBillRate) / 10;

                            String energyCost;

                            Boolean inMajorUnit = true;

                            // Stays empty for any symbol outside the four handled, so a small
                            // amount then prints as a bare number.
                            String minorUnit = "";
                            if (currencyType.equals("£")) {
                                minorUnit = " pence";
                            }
                            else if (currencyType.equals("$") || currencyType.equals("€")) {
                                minorUnit = " cents";
                            }
                            else if (currencyType.equals("¥")) {
                                minorUnit = " fen";
                            }

                            // Small amounts are shown in the minor currency unit
                            if (totalCost < 1) {
                                totalCost = totalCost * 100;
                                inMajorUnit = false;
                            }

                            // Major amounts keep two decimals after the symbol; minor amounts are
                            // rounded to whole units and take the unit word but no symbol.
                            // Locale.UK fixes the decimal separator whatever the device locale is.
                            if (inMajorUnit) {
                                energyCost = currencyType + String.format(Locale.UK, "%.2f", totalCost);
                            }
                            else {
                                energyCost = String.format(Locale.UK, "%.0f", totalCost) + minorUnit;
                            }

                            // Built from getContext() inside the runnable, so the dialog appears
                            // only if the fragment is still active when the reply comes back.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("costx", totalCost.toString());
                                    new MaterialDialog.Builder(getContext())
                                            .title("Energy cost")
                                            .content("The total cost for this period is " + energyCost)
                                            .positiveText("Okay")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .build().show();
                                }
                            });

                        }

                        @Override
                        public void onError(final String error, IOException e) {
                            // Shows the callback's error text as a short toast; the exception
                            // itself is not used.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });



        return root;
    }

    /**
     * Forwards the URI to the host only when one is attached; mListener is null from onDetach
     * until the next onAttach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, so the fragment can only be
        // added to an activity that does.
        if (context instanceof CostFragment.OnFragmentInteractionListener) {
            mListener = (CostFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag here stops pending getCost replies from posting work to the activity
        // after the fragment is gone.
        Log.i("WPLUG", "View not visible any more");
        isViewActive = false;
        super.onDestroy();
    }

    /**
     * Runs the action on the activity's UI thread only while isViewActive is true; otherwise the
     * action is silently dropped, not queued.
     */
    public void runOnActiveUiThread(Runnable action) {
        if(isViewActive) {
            getActivity().runOnUiThread(action);
        }
    }

    /**
     * Callback the host activity must implement; onAttach enforces it by casting the context.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
