package com.application.simeon.tap4fun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.application.simeon.tap4fun.activities.SignUpActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do in the user's and the host's place. The stand-ins keep their accounts and tree
 * for the whole run, so each test makes its own names.
 */
public class Host {
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** A name no other test uses, e.g. "user7". */
    public static String unique(String prefix) {
        return prefix + COUNT.incrementAndGet() + Long.toString(System.nanoTime() % 100000, 36);
    }

    public static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what was posted to the main thread, such as the stand-ins' callbacks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The value at a path of the database, as the app reads it. */
    public static Object read(String path) {
        Object[] value = {"not read"};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    /** Applies the code of the last verification mail, as the user does from the mail. */
    public static void verifyLastMail() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        for (int i = logs.size() - 1; i >= 0; i--) {
            String message = logs.get(i).msg;
            if (message.contains("code: ")) {
                FirebaseAuth.getInstance().applyActionCode(message.substring(message.indexOf("code: ") + 6));
                return;
            }
        }
        throw new AssertionError("No verification mail");
    }

    /**
     * Signs up through SignUpActivity, verifies the address and signs in: a user with the record
     * that sign-up writes.
     */
    public static FirebaseUser signedInUser(String name) {
        String email = name + "@example.com";
        SignUpActivity signUp = start(SignUpActivity.class);
        type(signUp, R.id.et_username, name);
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_password, "secret1");
        type(signUp, R.id.et_password_again, "secret1");
        click(signUp, R.id.submit_btn);
        verifyLastMail();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        idle();
        nextStarted();
        return FirebaseAuth.getInstance().getCurrentUser();
    }
}
