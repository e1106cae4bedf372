/*
 * Builds a back control whose image and label both start an activity chosen by name. newInstance
 * turns a short class name into a full name under the app's activities package and stores it in
 * the arguments. onCreateView resolves that name to a Class and gives both views the same
 * start-activity action.
 */
package com.application.simeon.tap4fun.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.simeon.tap4fun.R;

public class BackButtonFragment extends Fragment {

    public BackButtonFragment() {
        //required public constructor
    }

    @NonNull
    public static BackButtonFragment newInstance(String activityClass) {
        Bundle args = new Bundle();
        // Only the simple name is passed in, so "MenuActivity" becomes
        // "com.application.simeon.tap4fun.activities.MenuActivity", the fully qualified form that
        // Class.forName needs later.
        String activityClassFullName = "com.application.simeon.tap4fun.activities." + activityClass;
        args.putString("ACTIVITY_CLASS", activityClassFullName);

        BackButtonFragment fragment = new BackButtonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_back_button, container, false);

        ImageView backBtn = root.findViewById(R.id.back_button);
        TextView tvBackLabel = root.findViewById(R.id.back_label);

        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // If the name does not resolve, the catch below only prints the trace and neither
                // view gets a listener, so taps do nothing.
                Class<?> objectClass = Class.forName(bundle.getString("ACTIVITY_CLASS"));

                backBtn.setOnClickListener(view -> {
                    Intent intent = new Intent(root.getContext(), objectClass);
                    root.getContext().startActivity(intent);
                });

                tvBackLabel.setOnClickListener(view -> {
                    Intent intent = new Intent(root.getContext(), objectClass);
                    root.getContext().startActivity(intent);
                });

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return root;
    }
}
