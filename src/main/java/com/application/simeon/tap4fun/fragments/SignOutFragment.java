/*
 * Shows a sign-out label that, when tapped, signs the user out of Firebase and opens MainActivity.
 */
package com.application.simeon.tap4fun.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

public class SignOutFragment extends Fragment {

    FirebaseAuth authentication = FirebaseAuth.getInstance();

    public SignOutFragment() {
        //public required constructor
    }

    @NonNull
    public static SignOutFragment newInstance() {
        return new SignOutFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_sign_out, container, false);

        TextView tvSignOutLabel = root.findViewById(R.id.sign_out_label);

        tvSignOutLabel.setOnClickListener(view -> {
            // The sign-out call returns before the new activity is started.
            authentication.signOut();
            // A plain Intent with no flags, so the activities already on the back stack are left
            // in place.
            Intent intent = new Intent(root.getContext(), MainActivity.class);
            root.getContext().startActivity(intent);
        });

        return root;
    }
}
