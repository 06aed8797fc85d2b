/*
 * Base class for the app's activities, holding process-wide static state: number and date formats,
 * folder paths, version, screen size, login flags, the logger and the screencast. Folder paths
 * depend on myUsername: "Admin" uses public Pictures and Documents folders, any other user a
 * subfolder of appFolder. Lifecycle callbacks write "System" records through the logging wrappers,
 * which do nothing unless canLog holds. Subclasses supply restoreState, called on every start, and
 * saveState, called on every stop. onCreate fills each static value only while it is unset, so the
 * first activity created sets it for all the rest.
 */
package org.dalronix.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class MyActivity extends Activity {

    /**
     * Request codes for permission requests; they must stay distinct so results can be told apart.
     */
    static final int MY_PERMISSION_LOCATION = 1001;
    static final int MY_PERMISSION_DOWNLOAD = 1002;
    static final int MY_PERMISSION_SCREENSHOT = 1003;

    // Number and date formats
    static final NumberFormat fractionDigit1Format = NumberFormat.getInstance();
    /**
     * Always prints exactly two decimals, e.g. 3.5 becomes "3.50" (decimal sign from the default
     * locale).
     */
    static final NumberFormat fractionDigit2Format = NumberFormat.getInstance();
    static final NumberFormat fractionDigit5Format = NumberFormat.getInstance();
    /**
     * Fourteen digits from year to second, with no separators.
     */
    static final SimpleDateFormat dateStringFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy", Locale.getDefault());

    // Folders
    private static String defaultPictureFolder;
    private static String defaultDocumentFolder;
    /**
     * Set in the first onCreate from external storage and the app name.
     */
    public static String appFolder;

    // Current logged-in user, "Admin" by default
    public static String myUsername = "Admin";
    public static String owner;

    static {
        fractionDigit1Format.setMaximumFractionDigits(1);
        fractionDigit1Format.setMinimumFractionDigits(1);
        fractionDigit2Format.setMaximumFractionDigits(2);
        fractionDigit2Format.setMinimumFractionDigits(2);
        fractionDigit5Format.setMaximumFractionDigits(5);
        fractionDigit5Format.setMinimumFractionDigits(5);
    }

    /**
     * For a user other than "Admin" this is the same folder as getDocumentFolder.
     */
    public static String getPictureFolder() {

        if (myUsername.equals("Admin"))
            return defaultPictureFolder;
        else
            return appFolder + File.separator + myUsername;
    }

    public static void makePictureFolder() {

        // Creates the folder and any missing parents; the result of mkdirs is not checked.
        File file = new File(getPictureFolder());

        if (!file.exists())
            file.mkdirs();
    }

    public static String getDocumentFolder() {

        if (myUsername.equals("Admin"))
            return defaultDocumentFolder;
        else
            return appFolder + File.separator + myUsername;
    }

    public static void makeDocumentFolder() {

        File file = new File(getDocumentFolder());

        if (!file.exists())
            file.mkdirs();
    }

    public static String getLogFolder() {

        // Admin logs go to appFolder/log; other users get appFolder/<user>/log.
        if (myUsername.equals("Admin"))
            return appFolder +  File.separator + "log";
        else
            return appFolder +  File.separator + myUsername +  File.separator + "log";
    }

    public static void makeLogFolder() {

        File file = new File(getLogFolder());

        if (!file.exists())
            file.mkdirs();
    }

    // Version
    public static String versionName;
    public static int versionCode;

    // Phone property
    public static int screenWidth, screenHeight;
    /**
     * Set by LoginWindow after a matching password.
     */
    public static boolean authenticated;
    public static boolean loggedInAsAdmin;

    // Screencast
    static Screencast screencast;

    // Logger
    static Logger logger;

    // Location
    LocationManager locationManager;
    /**
     * GPS by default; setGpsLocationProvider switches to network.
     */
    String locationProvider = LocationManager.GPS_PROVIDER;

    // Background
    static boolean loggingInBackground;
    static boolean screencastInBackground;

    void startLogGroup() {

        // Every wrapper checks canLog, so callers can log without checking themselves.
        if (canLog())
            logger.startLogLine();
    }

    void logProperty(String property, String value) {

        if (canLog())
            logger.log(property, value);
    }

    void logProperty(String property, String[] values) {

        if (canLog())
            logger.log(property, values);
    }

    void logProperty(String property, boolean value) {

        if (canLog())
            logger.log(property, value);
    }

    void logProperty(String property, int value) {

        if (canLog())
            logger.log(property, value);
    }

    void logProperty(String property, double value) {

        if (canLog())
            logger.log(property, value);
    }

    void logSeparator() {

        if (canLog())
            logger.logSeparator();
    }

    void finishLogGroup() {

        if (canLog()) {

            // Only the write to the file is posted to the UI thread; the properties were added to
            // the buffer directly.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    logger.record();
                }
            });
        }
    }

    private boolean canLog() {

        // No record is written for "Admin", while no logger exists, or while background logging is
        // off.
        return loggingInBackground && logger != null && !myUsername.equals("Admin");
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // Only the menu class with this simple name is changed; its non-public
        // setOptionalIconsVisible is called through reflection so icons show in the overflow menu.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch (NoSuchMethodException e) {
                // A missing method is only logged; any other reflection error is rethrown
                // unchecked.
                Log.e(getClass().getName(), "onMenuOpened", e);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy with no checks enabled, replacing any earlier one.
        StrictMode.setVmPolicy(builder.build());

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Filled only once per process; on lookup failure it stays null and is retried in the next
        // onCreate.
        if (versionName == null) {

            try {

                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // If the WindowManager is null the sizes stay 0, and the next onCreate tries again.
        if (screenWidth == 0 || screenHeight == 0) {

            DisplayMetrics displayMetrics = new DisplayMetrics();

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

            if (wm != null) {

                Display disp = wm.getDefaultDisplay();
                disp.getMetrics(displayMetrics);
            }

            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }

        // Each folder is computed once per process, then shared by every activity.
        if (appFolder == null)
            appFolder = Environment.getExternalStorageDirectory().getPath() + File.separator + getString(R.string.app_name);

        if (defaultPictureFolder == null)
            defaultPictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator + getString(R.string.app_name);

        if (defaultDocumentFolder == null)
            defaultDocumentFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + File.separator + getString(R.string.app_name);

        // Writes e.g. {"Name": "System", "Action": "Create " plus the subclass's simple name}.
        startLogGroup();
        logProperty("Name", "System");
        logSeparator();
        logProperty("Action", "Create " + getClass().getSimpleName());
        finishLogGroup();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restore the settings of the current activity
        restoreState();

        startLogGroup();
        logProperty("Name", "System");
        logSeparator();
        logProperty("Action", "Start " + getClass().getSimpleName());
        finishLogGroup();
    }

    @Override
    public void onResume() {

        super.onResume();

        startLogGroup();
        logProperty("Name", "System");
        logSeparator();
        logProperty("Action", "Resume " + getClass().getSimpleName());
        finishLogGroup();
    }

    @Override
    public void onPause() {

        super.onPause();

        startLogGroup();
        logProperty("Name", "System");
        logSeparator();
        logProperty("Action", "Pause " + getClass().getSimpleName());
        finishLogGroup();
    }

    @Override
    public void onStop() {

        // Logs before saving state and before calling super.onStop.
        startLogGroup();
        logProperty("Name", "System");
        logSeparator();
        logProperty("Action", "Stop " + getClass().getSimpleName());
        finishLogGroup();

        // Save the settings of the current activity
        saveState();

        super.onStop();
    }

    @Override
    public void onDestroy() {

        startLogGroup();
        logProperty("Name", "System");
        logSeparator();
        logProperty("Action", "Destroy " + getClass().getSimpleName());
        finishLogGroup();

        super.onDestroy();
    }

    public boolean isGpsSupported() {

        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public boolean isGpsLocationProvider() {

        return locationProvider.equals(LocationManager.GPS_PROVIDER);
    }

    public void setGpsLocationProvider(boolean gpsLocationProvider) {


        // False selects the network provider.
        this.locationProvider = gpsLocationProvider ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    void hideLogo() {

        if (getActionBar() != null)
            getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent, null)));
    }

    /**
     * Called on every onStart and by LoginWindow after a successful login.
     */
    abstract void restoreState();

    abstract void saveState();
}
