/*
 * Connects to a thermal camera, real or simulated, and feeds its frames to a frame processor,
 * while also tracking the phone's orientation, location and flashlight for the screens built on
 * top of it. Discovery starts in onResume. onDeviceConnected stores the device and starts its
 * frame stream, and onFrameReceived passes each frame to frameProcessor unless tuning is in
 * progress or processing is suspended. onSensorChanged only copies raw sensor values into arrays;
 * updateOrientationAngles must be called separately to turn them into a smoothed direction vector.
 * The palette dialog runs a background thread that steps frameProcessor through every palette,
 * waiting on previewMakerLock between steps until updateGridView, onStop or a dismissal wakes it.
 * Subclasses supply the thermal image view and the connection-state UI, and must create
 * frameProcessor and sensorManager before onStart and onResume, which use them without null
 * checks.
 */
package org.dalronix.explorer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.flironesdk.Device;
import com.zentetor.flironesdk.Frame;
import com.zentetor.flironesdk.FrameProcessor;
import com.zentetor.flironesdk.RenderedImage;
import com.zentetor.flironesdk.SimulatedDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dalronix.explorer.math.Vector3f;

public abstract class ThermalCameraActivity extends MyActivity implements Device.Delegate, FrameProcessor.Delegate, Device.StreamDelegate, Device.PowerUpdateDelegate, SensorEventListener, LocationListener
{
    static final byte BLENDED = 0;
    static final byte INFRARED_LIGHT = 1;
    static final byte VISIBLE_LIGHT = 2;

    /**
     * Request codes passed along with permission requests; each value is distinct so the
     * permission result can be matched back to the action that asked for it.
     */
    static final int MY_PERMISSION_LOGGER = 1;
    static final int MY_PERMISSION_SAVE_THERMAL_IMAGE_VIEW = 2;
    static final int MY_PERMISSION_SHARE_THERMAL_IMAGE_VIEW = 3;
    static final int MY_PERMISSION_SAVE_TIME_GRAPH = 4;
    static final int MY_PERMISSION_SHARE_TIME_GRAPH = 5;
    static final int MY_PERMISSION_SAVE_THERMAL_DATA_AS_ARRAY = 6;
    static final int MY_PERMISSION_SAVE_THERMAL_DATA_AS_JPEG = 7;
    static final int MY_PERMISSION_SAVE_GEOTAG = 8;
    static final int MY_PERMISSION_CLEAR_GEOTAGS = 9;
    static final int MY_PERMISSION_LOAD_GEOTAGS = 10;
    static final int MY_PERMISSION_THERMAL_RECORDER = 11;
    static final int MY_PERMISSION_EXPORT_CSV = 12;
    static final int MY_PERMISSION_EXPORT_PANO_IMAGES = 13;

    /**
     * Static, so the unit choice is shared by every instance of every subclass.
     */
    static boolean useFahrenheit;

    /**
     * Reads a float dimension resource; resolveRefs is true, so a value that points to another
     * resource is followed to the actual number.
     */
    public float getHfov()
    {
        TypedValue typedValue = new TypedValue();
        Resources res = getResources();
        res.getValue(R.dimen.thermal_camera_hfov, typedValue, true);
        return typedValue.getFloat();
    }

    public float getVfov()
    {
        TypedValue typedValue = new TypedValue();
        Resources res = getResources();
        res.getValue(R.dimen.thermal_camera_vfov, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * Focal length in pixels of the thermal image view, from the pinhole relation f = (width / 2)
     * / tan(hfov / 2).
     */
    public float getFocalLengthFromHfov()
    {
        // returns NaN unless called after renderedImage is available
        if (renderedImage == null) return Float.NaN;

        TypedValue typedValue = new TypedValue();
        Resources res = getResources();
        res.getValue(R.dimen.thermal_camera_hfov, typedValue, true);

        float hfov = typedValue.getFloat();

        // The width comes from the image view, not from renderedImage, which is only tested for
        // null. Example: view width 1080 and hfov 50 gives 540 / tan(25°) = 540 / 0.4663 ≈ 1158
        // pixels.
        return (float) (0.5 * getThermalImageView().getWidth() / Math.tan(Math.toRadians(0.5 * hfov)));
    }

    abstract AppCompatImageView getThermalImageView() ;

    static final float KELVIN_AT_ZERO_CELSIUS = 273.15f;

    /**
     * Convert raw data to Celsius
     * @param radiometricData : the raw data from radiometric image
     * @return Celsius
     */
    static float toCelsius(float radiometricData)
    {
        // Treats the raw value as hundredths of a kelvin. Example: 29815 becomes 298.15 K, and
        // 298.15 - 273.15 = 25.0 °C.
        return .01f * radiometricData - KELVIN_AT_ZERO_CELSIUS;
    }

    /**
     * The thermal image data
     */
    Bitmap thermalBitmap;

    android.media.AudioManager audio;
    private android.media.MediaActionSound sound;

    public void playShutterSound()
    {
        // No sound unless the ringer is in normal mode, so silent and vibrate modes stay quiet; a
        // null AudioManager also means no sound.
        if (audio != null && audio.getRingerMode() == android.media.AudioManager.RINGER_MODE_NORMAL)
        {
            // One player serves every capture, so no native sound resources pile up.
            if (sound == null)
                sound = new android.media.MediaActionSound();
            sound.play(android.media.MediaActionSound.SHUTTER_CLICK);
        }
    }

    volatile Location lastKnownLocation;

    public Location getCurrentLocation()
    {
        return lastKnownLocation;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Both fine and coarse location must be granted; if either is missing the update is
        // ignored.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // The location passed in is not used; the provider's last known fix is read instead, and
        // it may be null.
        lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
        updateSensorInfo();
    }

    /**
     * Reverse-geocodes the last known location into at most one address. It returns null when
     * there is no location, no match, or an IOException. Geocoder.getFromLocation blocks while it
     * does the lookup.
     */
    Address getAddress()
    {
        Address a = null;
        if (lastKnownLocation != null)
        {

            Geocoder geo = new Geocoder(this, Locale.getDefault());
            try
            {
                List<Address> list = geo.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
                if (!list.isEmpty())
                {
                    a = list.get(0);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return a;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // Toasts on the calling context; the provider name is shown as given.
        Toast.makeText(this, provider + " enabled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Toast.makeText(this, provider + " disabled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Volatile, so a change made by the UI is seen by whichever thread delivers frames to
     * onFrameReceived.
     */
    volatile boolean frameProcessingSuspended;

    void suspendFrameProcessing()
    {
        frameProcessingSuspended = true;
    }

    void resumeFrameProcessing()
    {
        frameProcessingSuspended = false;
    }

    /**
     * Device that is currently connected
     */
    Device flirOneDevice;
    /**
     * Taken around every close-and-clear of flirOneDevice (disconnect, onStop and ending a
     * simulation), so two of them cannot close the same device.
     */
    final Object flirOneDeviceLock = new Object();

    boolean isDeviceConnected()
    {
        return flirOneDevice != null;
    }

    abstract void updateConnectionState(boolean isConnected);

    /**
     * Called when the FLIR One device is connected.
     *
     * @param flirOneDevice
     */
    @Override
    public void onDeviceConnected(Device flirOneDevice)
    {
        // A null device is ignored, which leaves the connection state unchanged.
        if (flirOneDevice != null)
        {
            Log.i(getClass().getSimpleName(), "Device is connected!");

            this.flirOneDevice = flirOneDevice;
            flirOneDevice.setPowerUpdateDelegate(this);    // report battery state changes

            // Frames now arrive in onFrameReceived, because this activity is passed as the stream
            // delegate.
            flirOneDevice.startFrameStream(this);

            updateConnectionState(true);
        }
    }

    /**
     * Called when FLIR One device is disconnected.
     *
     * @param device
     */
    @Override
    public void onDeviceDisconnected(Device device)
    {
        Log.i(getClass().getSimpleName(), "Device disconnected!");

        synchronized (flirOneDeviceLock)
        {
            // Closing and then clearing the field makes isDeviceConnected return false and keeps
            // onPause and onResume from touching a closed device.
            if (flirOneDevice != null)
            {
                flirOneDevice.close();
                flirOneDevice = null;
            }
        }

        updateConnectionState(false);
    }

    /**
     * Filled once when the class loads, in enum order. The same names are turned back into
     * palettes with RenderedImage.Palette.valueOf, so each entry must stay an exact enum name.
     */
    static final List<String> paletteNames = new ArrayList<>();

    static
    {
        for (RenderedImage.Palette c : RenderedImage.Palette.values())
            paletteNames.add(c.toString());
    }

    /**
     * Defaults to the first palette in enum order.
     */
    String selectedPalette = paletteNames.get(0);

    volatile RenderedImage renderedImage;

    FrameProcessor frameProcessor;

    SensorManager sensorManager;

    /**
     * Raw thermal pixel values of the last rendered image
     */
    int[] thermalPixels;

    volatile boolean previewingPalettes;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only tunes if a device is already set; otherwise tune does nothing.
        tune();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ensureSelectedPalette();
    }

    void ensureSelectedPalette()
    {
        // frameProcessor is dereferenced without a check, so it must exist by the time onStart
        // runs. valueOf throws if selectedPalette is not an enum name.
        frameProcessor.setImagePalette(RenderedImage.Palette.valueOf(selectedPalette));
    }

    /**
     * Pause the connection
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Only the stream is stopped; the device stays open so onResume can restart streaming.
        if (flirOneDevice != null)
            flirOneDevice.stopFrameStream();

        // Listening stops here and onResume registers the listeners again, so no readings arrive
        // while paused.
        sensorManager.unregisterListener(this);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The dialog is dismissed on the UI thread; its dismiss listener clears
                // previewingPalettes and wakes the preview thread.
                if (paletteGridViewDialog != null)
                    paletteGridViewDialog.dismiss();
            }
        });
    }

    /**
     * Resume the connection
     */
    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Start the discovery process if we are disconnected
            Device.startDiscovery(this, this);
        }
        catch (IllegalStateException e)
        {
            // it's okay if we've already started discovery
        }
        catch (SecurityException e)
        {
            // On a SecurityException the user is told to plug in the camera and pick this app, and
            // the activity finishes.
            Toast.makeText(this, "Insert thermal camera and select " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
            finish();
        }

        // Restarts the stream that onPause stopped, if a device is still held.
        if (flirOneDevice != null)
            flirOneDevice.startFrameStream(this);

        // Either the fused rotation vector or the accelerometer and magnetometer pair is
        // registered, matching the branch updateOrientationAngles takes. If a sensor is missing,
        // nothing is registered and its reading array keeps its old values, which are zeros at
        // first.
        if (useRotationVectorSensor)
        {
            Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (s != null)
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME, SensorManager.SENSOR_DELAY_UI);
        }
        else
        {
            Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (s != null)
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);

            s = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (s != null)
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }

    }

    @Override
    public void onStop()
    {
        // disconnect when we are not in focus
        Log.e(getClass().getSimpleName(), "onStop, stopping discovery!");

        // Discovery stops and the device is closed, so the next onResume starts discovery from
        // scratch.
        Device.stopDiscovery();
        synchronized (flirOneDeviceLock)
        {
            if (flirOneDevice != null)
            {
                flirOneDevice.close();
                flirOneDevice = null;
            }
        }

        // The assignment inside the argument records the state and turns the torch off in one
        // step.
        setFlashlight(flashlightOn = false);

        // wake the palette preview thread
        synchronized (previewMakerLock)
        {
            // Without this notify, the preview thread could stay blocked in wait() after the
            // activity stops.
            previewMakerLock.notify();
        }

        super.onStop();
    }

    /**
     * true creates a simulated device if none is held; false closes the held device only if it is
     * simulated, so a real camera is left alone.
     */
    void connectSimulation(boolean connect)
    {
        if (connect)
        {
            if (flirOneDevice == null)
            {
                try
                {
                    // Plays sample frames from a raw resource. this is passed twice, as the
                    // connection delegate and as the stream delegate.
                    flirOneDevice = new SimulatedDevice(this, this, getResources().openRawResource(R.raw.sampleframes), 10.0f);
                    flirOneDevice.setPowerUpdateDelegate(this);
                }
                catch (Exception e)
                {
                    // If construction fails, the field is reset to null, so isDeviceConnected
                    // reports no device.
                    flirOneDevice = null;
                    Log.w(getClass().getSimpleName(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        else
        {
            synchronized (flirOneDeviceLock)
            {
                if (flirOneDevice instanceof SimulatedDevice)
                {
                    flirOneDevice.close();
                    flirOneDevice = null;
                }
            }
        }
    }

    /**
     * Updated by onTuningStateChanged; onFrameReceived drops frames while it is InProgress.
     */
    Device.TuningState currentTuningState = Device.TuningState.Unknown;

    /**
     * Triggers a tuning.
     */
    public void tune()
    {
        if (flirOneDevice != null)
        {
            flirOneDevice.performTuning();
        }
    }

    @Override
    public void onTuningStateChanged(Device.TuningState tuningState)
    {
        Log.i(getClass().getSimpleName(), "Tuning state changed to " + tuningState);
        currentTuningState = tuningState;

    }

    /**
     * When lockSpan is true, the palette range is locked and automatic tuning is disabled
     */
    private boolean lockSpan;


    boolean getLockSpan()
    {
        return lockSpan;
    }

    /**
     * Locking the span locks the palette range and turns off automatic tuning on the device.
     * Unlocking turns automatic tuning back on whatever automaticTuning holds, and that field is
     * not updated here.
     */
    void setLockSpan(boolean value)
    {
        lockSpan = value;
        if (frameProcessor != null)
            frameProcessor.setPaletteLocked(value);

        if (flirOneDevice != null)
            flirOneDevice.setAutomaticTuning(!value);
    }

    /**
     * Whether the device tunes automatically.
     */
    private boolean automaticTuning = true;

    boolean isAutomaticTuning()
    {
        return automaticTuning;
    }

    /**
     * The flag is kept even without a device, but it is only applied to the device when this
     * setter is called.
     */
    void setAutomaticTuning(boolean value)
    {
        automaticTuning = value;
        if (flirOneDevice != null)
            flirOneDevice.setAutomaticTuning(automaticTuning);
    }

    @Override
    public void onAutomaticTuningChanged(boolean automatic)
    {
        Log.i(getClass().getSimpleName(), "Will device tune automatically? " + automatic);
    }

    @Override
    public void onBatteryChargingStateReceived(Device.BatteryChargingState batteryChargingState)
    {
        Log.i(getClass().getSimpleName(), "Battery charging state is " + batteryChargingState);
    }

    @Override
    public void onFrameReceived(Frame frame)
    {
        Log.v(getClass().getSimpleName(), "Frame received!");

        // Frames are dropped, not queued, while tuning runs or processing is suspended.
        if (currentTuningState != Device.TuningState.InProgress)
            if (!frameProcessingSuspended)
                frameProcessor.processFrame(frame, FrameProcessor.QueuingOption.CLEAR_QUEUED);
    }

    public Vector3f getCurrentOrientationVertical()
    {
        return currentOrientationVertical;
    }

    Vector3f currentOrientationVertical;

    /**
     * Whether the phone's flashlight is on.
     */
    boolean flashlightOn;

    /**
     * Toggles the phone's flashlight.
     */
    public void toggleFlashlight()
    {
        // XOR with true flips the flag. The new state is then applied and written to the log as a
        // group.
        flashlightOn ^= true;
        setFlashlight(flashlightOn);
        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Flashlight", flashlightOn);
        finishLogGroup();
    }

    void setFlashlight(boolean status)
    {
        // Uses the first camera id the system lists. An empty list throws
        // ArrayIndexOutOfBoundsException, and that is caught and printed like any other exception,
        // so the toggle fails quietly.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {

            android.hardware.camera2.CameraManager camManager = (android.hardware.camera2.CameraManager) getSystemService(android.content.Context.CAMERA_SERVICE);
            String cameraId = null;

            try
            {
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, status);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "No flash light", Toast.LENGTH_SHORT).show();
        }
    }

    String sensorInfo;

    String getSensorInfo()
    {
        return sensorInfo;
    }

    void updateSensorInfo()
    {
        // Starts with the current time on a 12-hour clock with an AM/PM marker, then adds
        // latitude, longitude and altitude lines only when a location is known.
        sensorInfo = new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date());
        if (lastKnownLocation != null)
        {
            sensorInfo += "\nCoordinates: " + fractionDigit5Format.format(lastKnownLocation.getLatitude()) + "°, ";
            sensorInfo += fractionDigit5Format.format(lastKnownLocation.getLongitude()) + "°, ";
            sensorInfo += fractionDigit2Format.format(lastKnownLocation.getAltitude()) + "m";
        }
    }

    /**
     * Each array holds one sensor's latest values: three for accelerometer and magnetometer, and
     * the first four components of the rotation vector.
     */
    final float[] accelerometerReading = new float[3];
    final float[] magnetometerReading = new float[3];
    final float[] rotationVectorReading = new float[4];

    /**
     * Row-major 3x3 matrices stored as 9 floats, the form SensorManager expects.
     */
    final float[] rotationMatrix = new float[9];
    final float[] rotationMatrixRemapped = new float[9];

    /**
     * Azimuth, pitch and roll in radians, in the order SensorManager.getOrientation writes them.
     */
    final float[] orientationAnglesHorizontal = new float[3];
    final float[] orientationAnglesVertical = new float[3];


    /**
     * Picks which sensors onResume registers and which input updateOrientationAngles reads; change
     * it only while paused so the two stay in step.
     */
    boolean useRotationVectorSensor = true;

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Only stores the values; no orientation is computed on sensor events.
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometerReading,
                        0, accelerometerReading.length);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetometerReading,
                        0, magnetometerReading.length);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                System.arraycopy(event.values, 0, rotationVectorReading,
                        0, rotationVectorReading.length);

        }
    }

    /**
     * Turns the stored readings into a direction vector in currentOrientationVertical.
     * SensorManager.getRotationMatrix returns false and leaves the matrix unchanged in cases such
     * as free fall, and that result is not checked here.
     */
    void updateOrientationAngles()
    {
        // Update rotation matrix, which is needed to update orientation angles.
        if (useRotationVectorSensor)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorReading);
        else
            SensorManager.getRotationMatrix(rotationMatrix, null,
                    accelerometerReading, magnetometerReading);

        // "rotationMatrix" now has up-to-date information.
        SensorManager.getOrientation(rotationMatrix, orientationAnglesHorizontal);

        // Remapping X to X and Y to Z measures angles for a phone held upright, so pitch is taken
        // against the horizon rather than against a phone lying flat.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrixRemapped);
        SensorManager.getOrientation(rotationMatrixRemapped, orientationAnglesVertical);

        // "orientationAnglesVertical" now has up-to-date information; smooth it with the previous direction.
        if (currentOrientationVertical != null)
        {
            float x = currentOrientationVertical.x;
            float y = currentOrientationVertical.y;
            float z = currentOrientationVertical.z;

            // The angles are passed in reverse of getOrientation's order: roll, pitch, then
            // azimuth.
            currentOrientationVertical = Geotag.getDirection(orientationAnglesVertical[2], orientationAnglesVertical[1], orientationAnglesVertical[0]);
            // Averages the new direction equally with the previous one, so an older reading's
            // weight halves on each update. Example: previous (1,0,0) and new (0,1,0) give
            // (0.5,0.5,0), which normalizes to about (0.707,0.707,0).
            currentOrientationVertical = new Vector3f(0.5f * x + 0.5f * currentOrientationVertical.x, 0.5f * y + 0.5f * currentOrientationVertical.y, 0.5f * z + 0.5f * currentOrientationVertical.z);
            currentOrientationVertical = currentOrientationVertical.normalize();
        }
        else
            currentOrientationVertical = Geotag.getDirection(orientationAnglesVertical[2], orientationAnglesVertical[1], orientationAnglesVertical[0]);
    }

    // Fired when accuracy changes
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * Asks for updates at least 100 ms and 1 m apart, but only when both location permissions are
     * held. Without them it asks the user only if requestPermission is true; the result arrives
     * with MY_PERMISSION_LOCATION.
     */
    void updateLocation(boolean requestPermission)
    {
        boolean hasGPS = isGpsSupported();
        if (hasGPS)
        {
            boolean fineLocationPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocationPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (fineLocationPermission && coarseLocationPermission)
                locationManager.requestLocationUpdates(locationProvider, 100, 1, this);
            else if (requestPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_LOCATION);
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Sorry, this device has no GPS sensor.", Toast.LENGTH_SHORT).show();
        }

    }

    volatile boolean useImageInPaletteGrid = true;

    /**
     * Swaps the grid adapter for thumbnails or plain names; the thumbnails here are square, a
     * third of the image view's width on each side.
     */
    void setUseImageInPaletteGrid(boolean value)
    {
        useImageInPaletteGrid = value;

        if (paletteGridView != null)
            if (useImageInPaletteGrid)
            {
                final int width = Math.round(getThermalImageView().getWidth() / 3.0f) ;
                paletteGridView.setAdapter(new ImageAdapter(this, paletteNames, width, width ));
            }
            else
                paletteGridView.setAdapter(new ArrayAdapter<>(this, R.layout.palette_list, paletteNames));
    }

    /**
     * Shared by the preview thread, which holds it except while in wait(), and by every place that
     * notifies it to advance or end that thread.
     */
    final Object previewMakerLock = new Object();

    GridView paletteGridView;
    AlertDialog paletteGridViewDialog;

    void updateGridView(final int imageIndex, final Bitmap thumbnail)
    {
        // Nothing is posted unless the grid exists and is visible.
        if (paletteGridView != null && paletteGridView.getVisibility() == View.VISIBLE)
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // getChildAt indexes the child views currently attached to the grid, which
                    // start at the first visible item, not adapter positions.
                    View v = paletteGridView.getChildAt(imageIndex);
                    if (v instanceof ImageView)
                    {

                        ((ImageView) v).setImageBitmap(thumbnail);
                        v.invalidate();
                    }
                    // Lets the preview thread advance to the next palette. Nothing here runs while
                    // the grid is hidden.
                    synchronized (previewMakerLock)
                    {
                        previewMakerLock.notify();
                    }
                }
            });
    }

    void setBatteryInfo(final byte percentage, final TextView batteryLevelText, final ImageView batteryLevelImage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each icon covers the percentages above its threshold. Example: 85 is not above
                // 90 but is above 80, so it gets ic_battery_90; 10 and below get ic_battery_alert.
                int icon = percentage > 90 ? R.drawable.ic_battery_100 :
                        percentage > 80 ? R.drawable.ic_battery_90 :
                                percentage > 60 ? R.drawable.ic_battery_80 :
                                        percentage > 50 ? R.drawable.ic_battery_60 :
                                                percentage > 30 ? R.drawable.ic_battery_50 :
                                                        percentage > 20 ? R.drawable.ic_battery_30 :
                                                                percentage > 10 ? R.drawable.ic_battery_20 : R.drawable.ic_battery_alert;

                batteryLevelImage.setImageResource(icon);
                batteryLevelText.setText(percentage + "%");
            }
        });
    }

    void openPaletteDialog()
    {
        // The grid and its dialog are built once and reused by later calls.
        if (paletteGridView == null)
        {
            paletteGridView = new GridView(this);
            paletteGridView.setClickable(false);
            paletteGridView.setVerticalSpacing(4);
            paletteGridView.setHorizontalSpacing(4);
            paletteGridView.setPadding(0, 0, 0, 0);
            paletteGridView.setNumColumns(3);

            if (useImageInPaletteGrid)
            {
                // Each thumbnail is a third of the image view width less 40 pixels, and its height
                // keeps the image's aspect ratio.
                final int width = Math.round(getThermalImageView().getWidth() / 3.0f) - 40;

                float thumbnailHeight;
                float thumbnailWidth;

                if (renderedImage == null)
                {
                    // Without an image a 48 by 64 frame is assumed. Example: view width 1080 gives
                    // 360 - 40 = 320, so 320 * 64 / 48 ≈ 426.7, truncated to 426.
                    thumbnailHeight = 64 * width;
                    thumbnailWidth = 48;

                }
                else
                {
                    thumbnailHeight = width * renderedImage.height();
                    thumbnailWidth = renderedImage.width();
                }

                // Computed in float and truncated once, so the ratio is not lost to integer
                // division.
                final int height = (int) (thumbnailHeight / thumbnailWidth);
                paletteGridView.setAdapter(new ImageAdapter(this, paletteNames, width, height));
            }
            else
                paletteGridView.setAdapter(new ArrayAdapter<>(this, R.layout.palette_list, paletteNames));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(paletteGridView);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    paletteGridView.setVisibility(View.GONE);
                }
            });

            paletteGridViewDialog = builder.create();
            paletteGridViewDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    if (useImageInPaletteGrid)
                    {
                        // Set before the thread starts, so its loop runs at once; each dismissal,
                        // cancel or item click clears it.
                        previewingPalettes = true;
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // this thread loops through the palettes one by one as long as the paletteDialog is visible
                                synchronized (previewMakerLock)
                                {
                                    // The thread applies one palette to the processor, then waits.
                                    // Each wake-up moves it to the next palette, wrapping at the
                                    // end. Example: with 10 palettes the index goes 8, 9, 0. The
                                    // loop checks previewingPalettes only after a wake-up.
                                    int paletteIndex = 0;
                                    while (previewingPalettes)
                                    {
                                        if (frameProcessor != null)
                                        {

                                            frameProcessor.setImagePalette(RenderedImage.Palette.valueOf(paletteNames.get(paletteIndex)));
                                            paletteIndex = (paletteIndex + 1) % paletteNames.size();
                                        }

                                        try
                                        {
                                            // Woken by updateGridView after a thumbnail is drawn,
                                            // by onStop, and by the dismiss listener.
                                            previewMakerLock.wait();    // wait until the next preview is shown
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                }
            });

            paletteGridViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // The flag must be cleared before the notify, so the woken thread leaves its
                    // loop instead of setting another palette.
                    previewingPalettes = false;
                    // Wakes the preview thread, which then ends, so a later open starts the only one.
                    synchronized (previewMakerLock)
                    {
                        previewMakerLock.notify();
                    }
                    paletteGridView.setVisibility(View.GONE);
                    if (frameProcessor != null)
                        frameProcessor.setImagePalette(RenderedImage.Palette.valueOf(selectedPalette));
                }
            });
            paletteGridViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Dialog.cancel also dismisses the dialog, so the dismiss listener runs too
                    // and wakes the preview thread.
                    previewingPalettes = false;
                    paletteGridView.setVisibility(View.GONE);
                    if (frameProcessor != null)
                        frameProcessor.setImagePalette(RenderedImage.Palette.valueOf(selectedPalette));
                }
            });

            paletteGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // The preview is stopped before the new choice is stored and applied, then
                    // confirmed with a toast and a log group.
                    previewingPalettes = false;
                    paletteGridView.setVisibility(View.GONE);
                    paletteGridViewDialog.dismiss();

                    // The position doubles as an index into paletteNames, matching the order both
                    // adapters were given.
                    selectedPalette = paletteNames.get(position);
                    if (frameProcessor != null)
                    {
                        frameProcessor.setImagePalette(RenderedImage.Palette.valueOf(selectedPalette));
                        Toast.makeText(ThermalCameraActivity.this, selectedPalette, Toast.LENGTH_SHORT).show();
                        startLogGroup();
                        logProperty("Name", "View");
                        logSeparator();
                        logProperty("Palette", selectedPalette);
                        finishLogGroup();
                    }
                }
            });
        }

        if (paletteGridViewDialog != null)
        {
            // The grid is made visible before the dialog shows, because updateGridView only
            // updates a visible grid.
            paletteGridView.setVisibility(View.VISIBLE);
            paletteGridViewDialog.show();
        }
    }

    /**
     * Returns 0.95 when no processor exists, and setEmissivity then does nothing, so a value set
     * before the processor exists is lost.
     */
    public float getEmissivity()
    {
        if (frameProcessor != null)
            return frameProcessor.getEmissivity();
        else
            return .95f;
    }

    public void setEmissivity(float value)
    {
        if (frameProcessor != null)
            frameProcessor.setEmissivity(value);
    }

    public boolean getShowSensorMeter()
    {
        return showSensorMeter;
    }

    public void setShowSensorMeter(boolean value)
    {
        showSensorMeter = value;
    }

    boolean showSensorMeter;

    /**
     * Builds an opaque grayscale bitmap from the rendered image and stores the raw values in
     * thermalPixels along the way. Pixel i is read from thermalPixels[2 * i], so the array must
     * hold at least two ints per pixel.
     */
    private Bitmap createBitmap()
    {
        int width = renderedImage.width();
        int height = renderedImage.height();
        int length = width * height;
        byte[] colors = new byte[4 * length];

        thermalPixels = renderedImage.thermalPixelValues();
        int j = 0;
        for (int i = 0; i < length; ++i)
        {
            // Maps 0 to 100 °C onto 0 to 255, with the raw value again in hundredths of a kelvin,
            // and clamps values outside that range. Example: 29815 gives 2500 * 255 / 10000 =
            // 63.75, stored as 63. Values above 127 become negative bytes but keep the right bit
            // pattern.
            byte c = (byte)Math.min(255,Math.max(0,(thermalPixels[2*i]-27315.0f)*255.0/10000.0));
            colors[j] = c;
            ++j;
            colors[j] = c;
            ++j;
            colors[j] = c;
            ++j;
            // Alpha goes last in each group of four bytes, after three equal colour bytes, so
            // every pixel is fully opaque.
            colors[j] = (byte) 0xFF;
            ++j;
        }

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer bb = ByteBuffer.wrap(colors);
        b.copyPixelsFromBuffer(bb);

        return b;
    }

    /**
     * Upper bound of the temperature range
     */
    public static float getMaximumTemperature()
    {
        // Fixed values that do not depend on the connected device or on the unit setting.
        return 200.0f;
    }

    /**
     * Lower bound of the temperature range
     */
    public static float getMinimumTemperature()
    {
        return -50.0f;
    }
}
