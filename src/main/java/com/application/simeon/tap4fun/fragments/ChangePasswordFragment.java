/*
 * Lets the signed-in Firebase user change their password using three fields: old password, new
 * password and its repeat. A click first validates the two new entries, then reauthenticates with
 * the account email and old password, and calls updatePassword only after that succeeds. A
 * successful change removes the fragment from its activity. The user is read once when the
 * fragment object is created, and onDestroyView wipes all three fields.
 */
package com.application.simeon.tap4fun.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.application.simeon.tap4fun.R;
import com.application.simeon.tap4fun.utilities.CheckInputData;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ChangePasswordFragment extends Fragment {
    private FirebaseAuth authentication = FirebaseAuth.getInstance();
    /**
     * Captured at construction, so a sign-in or sign-out after this point is not seen by the
     * fragment.
     */
    private FirebaseUser user = authentication.getCurrentUser();

    private EditText oldPasswordET;
    private EditText changePasswordET;
    private EditText changePasswordAgainET;

    public ChangePasswordFragment() {
        //required public constructor
    }

    @NonNull
    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_change_password, container, false);

        oldPasswordET = root.findViewById(R.id.et_old_password);
        changePasswordET = root.findViewById(R.id.et_change_password);
        changePasswordAgainET = root.findViewById(R.id.et_change_password_again);
        Button submitBtn = root.findViewById(R.id.submit_btn);

        submitBtn.setOnClickListener(v -> {
            String password = changePasswordET.getText().toString().trim();
            String passwordAgain = changePasswordAgainET.getText().toString().trim();

            // The new password and its repeat are trimmed before this check, while the old
            // password below is used as typed; a false result ends the click with no Firebase
            // call.
            if (CheckInputData.checkPassword(root.getContext(), password, changePasswordET, passwordAgain, changePasswordAgainET)) {
                AuthCredential credential = null;

                String email = user.getEmail();

                // Without an email no email credential can be built, so credential stays null and
                // the click ends with no request.
                if (email != null) {
                    credential = EmailAuthProvider
                            .getCredential(email, oldPasswordET.getText().toString());
                }

                if (credential != null) {
                    user.reauthenticate(credential)
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    // The new password is read from the field again rather than
                                    // reused from the checked value, trimmed the same way.
                                    user.updatePassword(changePasswordET.getText().toString().trim())
                                            .addOnCompleteListener(task1 -> {
                                                if (!task1.isSuccessful()) {
                                                    Toast.makeText(root.getContext(), R.string.please_try_again, Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(root.getContext(), R.string.password_successfully_changed, Toast.LENGTH_SHORT).show();
                                                    if (getActivity() != null) {
                                                        // The removal is only attempted while attached,
                                                        // because getActivity() returns null once the
                                                        // fragment has been detached during the async calls.
                                                        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                                                    }
                                                }
                                            });
                                } else {
                                    Toast.makeText(root.getContext(), R.string.wrong_old_password, Toast.LENGTH_SHORT).show();
                                    // Only the old password is cleared here, so the user keeps the
                                    // already validated new entries and can retry.
                                    clearEditTexts(false,false);
                                }
                            });
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearEditTexts(true, true);
    }

    /**
     * The old password field is always cleared; the flags choose whether the two new-password
     * fields are cleared too.
     */
    private void clearEditTexts(boolean withChangePassword, boolean withChangePasswordAgain){
        oldPasswordET.setText("");
        if (withChangePassword) changePasswordET.setText("");
        if (withChangePasswordAgain) changePasswordAgainET.setText("");
    }
}
