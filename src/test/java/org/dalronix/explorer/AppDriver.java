package org.dalronix.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;

/** Drives the app as a user does: started from the launcher, logged in, the simulated camera switched on. */
class AppDriver {

    /** Starts MainActivity from the launcher intent, on a phone with USB host support and the permissions granted. */
    static ActivityController<MainActivity> start() {
        // The app keeps its session in statics, which outlive one test in Robolectric's class loader.
        MyActivity.authenticated = false;
        MyActivity.loggedInAsAdmin = false;
        MyActivity.myUsername = "Admin";
        // The native graphics runtime sets up its JNI class table on first use; doing that here, on the main thread,
        // keeps the app's decoding and saving threads from racing to do it (Robolectric aborts on that race).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle(0);
        return controller;
    }

    /** Chooses the account in the login dialog, types the password and presses Login. */
    static void login(int account, String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.account_spinner)).setSelection(account);
        idle(0);
        ((EditText) dialog.findViewById(R.id.password_field)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
        idle(0);
    }

    /** Flips the simulation switch in the action bar, then lets the given time of frames arrive. */
    static void simulate(MainActivity activity, boolean on, long millis) {
        Switch simulation = activity.findViewById(R.id.simulation_switch);
        simulation.setChecked(on);
        idle(millis);
    }

    /** Runs the main looper for the given time: frames arrive about every 115 ms. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
