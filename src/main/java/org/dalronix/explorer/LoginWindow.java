/*
 * Shows a login dialog that cannot be cancelled, with a spinner of account names and a password
 * field. The account names and stored password hashes are two index-aligned arrays loaded once
 * from resources into static fields, and the last selection is also static, so it carries over to
 * later windows. A matching password sets MyActivity's login flags and user name, closes the
 * dialog, restores the activity's state, sets the title and, for users other than "Admin", may
 * start the background logger and screencast before logging the login. A wrong password only shows
 * a toast and leaves the dialog open.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class LoginWindow {

    private MainActivity activity;
    /**
     * Set only by the spinner's selection listener, and read after a successful login.
     */
    private static String userName;
    /**
     * Indexes both usernames and passwords; index 0 is treated as the admin account.
     */
    private static int selectedId;
    static String[] usernames;
    /**
     * Each entry is "salt:hash", checked by matches.
     */
    private static String[] passwords;

    /**
     * Built once by initDialog and reused on every later open.
     */
    private AlertDialog dialog;

    LoginWindow(MainActivity activity) {

        this.activity = activity;

        // Static, so the resources are read only by the first instance in the process.
        if (usernames == null)
            usernames = activity.getResources().getStringArray(R.array.username_arrays);

        if (passwords == null)
            passwords = activity.getResources().getStringArray(R.array.password_arrays);
    }

    void close() {

        if (dialog != null)
            dialog.dismiss();

        // Runs even if no dialog was ever shown.
        activity.resumeFrameProcessing();
    }

    void open() {

        if (dialog == null)
            initDialog();

        dialog.show();

        // Views are looked up after show(), once the dialog's content has been installed.
        TextView textView = dialog.findViewById(R.id.login_version_view);
        String version = activity.getResources().getString(R.string.version) + " " + MyActivity.versionName;
        textView.setText(version);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item, usernames);

        final Spinner spinner = dialog.findViewById(R.id.account_spinner);
        spinner.setAdapter(adapter);

        // Restores the last index chosen; userName changes only through the listener below.
        spinner.setSelection(selectedId);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {

                // Child 0 is the spinner's displayed item view, restyled after each selection.
                TextView itemText = (TextView) parent.getChildAt(0);
                itemText.setTextColor(Color.GRAY);
                itemText.setTextSize(16);

                selectedId = position;
                userName = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final EditText passwordText = dialog.findViewById(R.id.password_field);

        Button loginButton = dialog.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String password = passwordText.getText().toString();

                // Checks the typed password against the hash at the same index as the selected
                // name.
                if (matches(passwords[selectedId], password)) {

                    MyActivity.authenticated = true;
                    // The first account grants admin rights.
                    MyActivity.loggedInAsAdmin = selectedId == 0;

                    // Set the user name
                    MyActivity.myUsername = userName;

                    // Dismisses the dialog and resumes frame processing before the activity
                    // reloads its settings for the new user.
                    close();

                    activity.restoreState();

                    // Ensure color palette is applied
                    activity.ensureSelectedPalette();

                    // Update action bar text
                    if (userName.equals("Admin"))
                        activity.setTitle(activity.getResources().getString(R.string.app_name) + " v" + MyActivity.versionName);
                    else {
                        activity.setTitle(userName);

                        // Create a logger if the activity is set to record in the background
                        if (ThermalCameraActivity.loggingInBackground && ThermalCameraActivity.logger == null)
                            activity.createLogger(true);

                        // Start screencast if the activity is set to record in the background
                        if (ThermalCameraActivity.screencastInBackground)
                            activity.createScreencast(true);
                    }

                    // Builds a record such as {"Name": "Login", "User": ...}; it is written only
                    // if MyActivity.canLog allows it.
                    activity.startLogGroup();
                    activity.logProperty("Name", "Login");
                    activity.logSeparator();
                    activity.logProperty("User", userName);
                    activity.finishLogGroup();
                }
                else
                    Toast.makeText(activity, "Password incorrect for " + userName, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A stored password is "salt:hash", both Base64, the hash PBKDF2 with HMAC-SHA256 of the typed
     * password, so no password is kept in clear.
     */
    private static boolean matches(String stored, String password) {
        try {
            // parts[0] is the salt and parts[1] the expected hash.
            String[] parts = stored.split(":");
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            // Iteration count and key length must be the same as those used to make the stored
            // hashes, or no password matches.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // True only when every byte of the derived hash equals the stored one.
            return MessageDigest.isEqual(hash, Base64.decode(parts[1], Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // An unavailable algorithm or invalid key spec counts as a failed login.
            return false;
        }
    }

    private void initDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_login, null);

        dialogBuilder.setView(view);

        dialog = dialogBuilder.create();

        // Back and outside touches do not dismiss it; in this class only close() does, after a
        // matching password.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });

        dialog.setCanceledOnTouchOutside(false);

        // The window can be null, so its layout is set only when present: full width, height
        // fitted to content, centered.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }
}
