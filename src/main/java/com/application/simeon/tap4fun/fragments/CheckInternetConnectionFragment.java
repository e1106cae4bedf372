/*
 * Shows a missing-network icon and keeps it current by re-checking connectivity every five seconds
 * while the fragment is attached to an activity. Each check also calls updateUi on the hosting
 * activity, picked by the short activity name stored in the arguments, so the host can react to
 * the latest state. checkIsConnected caches its result, which isConnected returns without querying
 * again.
 */
package com.application.simeon.tap4fun.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.activities.BestRecordsActivity;
import com.application.simeon.tap4fun.activities.BuyItemsActivity;
import com.application.simeon.tap4fun.activities.BuyItemsListViewActivity;
import com.application.simeon.tap4fun.activities.ClaimRewardsActivity;
import com.application.simeon.tap4fun.activities.ClassicModeGameSinglePlayerActivity;
import com.application.simeon.tap4fun.activities.GameActivity;
import com.application.simeon.tap4fun.activities.GameOverActivity;
import com.application.simeon.tap4fun.activities.HowToPlayActivity;
import com.application.simeon.tap4fun.activities.MainActivity;
import com.application.simeon.tap4fun.activities.MenuActivity;
import com.application.simeon.tap4fun.activities.SignInActivity;
import com.application.simeon.tap4fun.activities.SignUpActivity;
import com.application.simeon.tap4fun.activities.SwapModeGameSinglePlayerActivity;
import com.application.simeon.tap4fun.activities.UserDataActivity;
import com.application.simeon.tap4fun.utilities.TimeoutBuilder;

public class CheckInternetConnectionFragment extends Fragment {

    private ImageView missingNetworkIV;
    private View root;
    /**
     * Result of the last checkIsConnected call; false until the first check runs in onCreateView.
     */
    private boolean isConnected;
    private Bundle bundle;

    public CheckInternetConnectionFragment() {
        //required public constructor
    }

    public static CheckInternetConnectionFragment newInstance(String activityClass) {
        Bundle args = new Bundle();
        // Unlike BackButtonFragment, the simple class name is stored as given, because
        // checkConnection compares it with plain names such as "MainActivity".
        args.putString("ACTIVITY_CLASS", activityClass);

        CheckInternetConnectionFragment fragment = new CheckInternetConnectionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_check_internet_connection, container, false);

        missingNetworkIV = root.findViewById(R.id.iv_missing_network);
        // checkConnection calls getString on this without a null check on every repeat, so the
        // fragment needs arguments, as newInstance supplies.
        bundle = getArguments();
        // The first check runs here, after root and missingNetworkIV are set, since it uses both.
        checkConnection();

        return root;
    }

    public boolean checkIsConnected() {
        // Needs root, so this only works after onCreateView has run.
        ConnectivityManager connectivityManager = (ConnectivityManager) root.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        // A missing active network counts as offline; a network that is still connecting counts as
        // connected.
        isConnected = netInfo != null && netInfo.isConnectedOrConnecting();

        return isConnected;
    }

    private void checkConnection() {
        if(checkIsConnected()) {
            missingNetworkIV.setVisibility(View.INVISIBLE);
        } else {
            missingNetworkIV.setVisibility(View.VISIBLE);
        }

        // Without an attached activity nothing further happens and no new check is scheduled,
        // which ends the five-second loop.
        if(getActivity() != null) {
            // The default "NULL" and any name not listed match no case, so no updateUi call is
            // made, but the loop still continues.
            String activityClass = bundle.getString("ACTIVITY_CLASS", "NULL");
            switch (activityClass) {
                // Each cast assumes the stored name matches the real host activity class; a
                // mismatch throws ClassCastException.
                case "MainActivity":
                    ((MainActivity)getActivity()).updateUi();
                    break;
                case "MenuActivity":
                    ((MenuActivity)getActivity()).updateUi();
                    break;
                case "BestRecordsActivity":
                    ((BestRecordsActivity)getActivity()).updateUi();
                    break;
                case "BuyItemsActivity":
                    ((BuyItemsActivity)getActivity()).updateUi();
                    break;
                case "BuyItemsListViewActivity":
                    ((BuyItemsListViewActivity)getActivity()).updateUi();
                    break;
                case "ClaimRewardsActivity":
                    ((ClaimRewardsActivity)getActivity()).updateUi();
                    break;
                case "ClassicModeGameSinglePlayerActivity":
                    ((ClassicModeGameSinglePlayerActivity)getActivity()).updateUi();
                    break;
                case "SwapModeGameSinglePlayerActivity":
                    ((SwapModeGameSinglePlayerActivity)getActivity()).updateUi();
                    break;
                case "GameActivity":
                    ((GameActivity)getActivity()).updateUi();
                    break;
                case "GameOverActivity":
                    ((GameOverActivity)getActivity()).updateUi();
                    break;
                case "HowToPlayActivity":
                    ((HowToPlayActivity)getActivity()).updateUi();
                    break;
                case "SignInActivity":
                    ((SignInActivity)getActivity()).updateUi();
                    break;
                case "SignUpActivity":
                    ((SignUpActivity)getActivity()).updateUi();
                    break;
                case "UserDataActivity":
                    ((UserDataActivity)getActivity()).updateUi();
                    break;
            }
            // re-check every 5 seconds while the fragment is attached
            TimeoutBuilder.setTimeout(() -> {
                // Checked again when the timer fires, since the fragment may have been detached in
                // the meantime.
                if (getActivity() != null) {
                    // checkConnection changes view visibility, so it is handed to the UI thread
                    // rather than run inside the timer callback.
                    getActivity().runOnUiThread(this::checkConnection);
                }
            }, 5000);
        }
    }

    /**
     * Returns the cached result of the last check without querying ConnectivityManager again.
     */
    public boolean isConnected() {
        return isConnected;
    }
}
