/*
 * Runs the main thermal-camera screen. Frames from the camera SDK's FrameProcessor arrive in
 * onFrameProcessed, which keeps the newest raw pixel values and bitmap, routes each image by its
 * type to the thermal view, a photo or video panorama maker or the palette preview, and samples
 * thermometer and thermoruler readings for the line chart. Recording uses a single-thread
 * executor: record() snapshots a frame and queues the MP4 and raw-value writes, and
 * finishRecording() queues the close-and-tag step behind them, so every queued frame is written
 * before the files are finalized. A Telelab loop on a second executor sends JPEG images,
 * downsampled raw values and screenshots through a Socket.IO socket for as long as its volatile
 * send flags stay set. Storage actions take a needPermission flag: without permission they ask for
 * it, and onRequestPermissionsResult calls them again with false, while saveState and restoreState
 * keep settings and markers in a preferences file chosen by the username.
 */
package org.dalronix.explorer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Address;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zentetor.flironesdk.Device;
import com.zentetor.flironesdk.FlirUsbDevice;
import com.zentetor.flironesdk.FrameProcessor;
import com.zentetor.flironesdk.RenderedImage;
import com.zentetor.flironesdk.SimulatedDevice;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dalronix.explorer.ui.AzimuthMeter;
import org.dalronix.explorer.ui.Compass;
import org.dalronix.explorer.ui.MovableImageButton;
import org.dalronix.explorer.ui.PitchMeter;
import org.dalronix.explorer.ui.RollMeter;
import org.dalronix.explorer.ui.SpiritLevel;
import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes inherited fields such as thermalBitmap, thermalPixels, renderedImage,
 * frameProcessor, flirOneDevice, lastKnownLocation and the orientation angle arrays; several
 * overrides below call the superclass version first and then add their own work.
 */
public class MainActivity extends ThermalCameraActivity {
    /**
     * Assigned in onStart, not in onCreate, so it is null until the activity first starts.
     */
    ThermalImageView thermalImageView;

    /**
     * Created lazily on first use (cardsWindow from the options menu or openCardView,
     * documentWindow in openDocument, loginWindow in onCreate) and then reused for the life of the
     * activity.
     */
    CardsWindow cardsWindow;
    DocumentWindow documentWindow;
    LoginWindow loginWindow;
    /**
     * The panorama makers are created on first open and kept; once one exists and reports
     * isShown(), onFrameProcessed hands its images to it instead of the main view.
     */
    PhotoPanoMaker photoPanoMaker;
    VideoPanoMaker videoPanoMaker;
    /**
     * Found and wired with touch loggers on the first call to setThumbnailCardButton.
     */
    private MovableImageButton thumbnailCardButton;

    /**
     * Reusable targets for the three RGBA image types the photo panorama maker receives; each
     * frame is copied into the existing bitmap, and a new bitmap is taken from the frame only when
     * copyToBitmap throws IllegalArgumentException.
     */
    Bitmap blendedBitmap;
    Bitmap infraredLightBitmap;
    Bitmap visibleLightBitmap;
    /**
     * Smoothed frame rate in frames per second; 0 means no estimate yet, and resetFps sets it back
     * to 0 whenever the frame stream is interrupted.
     */
    float fps;
    /**
     * Picks which panorama maker the panorama menu item opens; persisted by saveState.
     */
    boolean videoPanoMode;

    /**
     * Milliseconds between recorded frames, also used for the encoder's frame rate: 500 gives
     * round(1000 / 500) = 2 frames per second.
     */
    volatile int recordingInterval = 500;
    /**
     * Milliseconds between line-chart samples and between sensor log rounds; exportCsv also uses
     * it to label rows, so row i is stamped i × samplingInterval.
     */
    volatile int samplingInterval = 2000;
    /**
     * Persisted and restored only; nothing else in this class reads it.
     */
    int photoPanomakerPoints = 45;
    /**
     * Current colour image choice; it decides which RGBA type is requested from frameProcessor
     * alongside the radiometric one, and closePanomaker uses it to put that request back.
     */
    byte imageMode = BLENDED;

    /**
     * Start time of the current recording or screencast in epoch milliseconds; it names the
     * recorded files and goes into the MP4 metadata as "timestamp".
     */
    long recordedTimestamp;
    /**
     * One azimuth and one pitch sample in degrees per recorded frame when orientation is included,
     * appended on the recorder thread and written to the MP4 metadata as packed doubles when
     * recording finishes.
     */
    List<Double> recordedAzimuth = new ArrayList<>();
    List<Double> recordedPitch = new ArrayList<>();

    /**
     * Recording resources opened by startRecording and closed by the finish task;
     * androidSequenceEncoder being non-null is what isRecording() tests.
     */
    private String recordedMP4Path;
    private FileChannelWrapper fileChannelWrapper;
    private AndroidSequenceEncoder androidSequenceEncoder;
    private BufferedOutputStream temperatureOutputStream;
    /**
     * Holds one downsampled frame of raw values; allocated on the first recorded frame and reused
     * for every later one.
     */
    private ByteBuffer temperatureBuffer;

    /**
     * Single-thread executors created in onCreate, so queued tasks run one at a time in submission
     * order; recorderService relies on this to encode every queued frame before the finish task
     * closes the files.
     */
    private ExecutorService recorderService;
    private ExecutorService telelabService;
    /**
     * Replaced by a new socket on each connectToTelelab call.
     */
    private Socket telelabSocket;
    /**
     * Like temperatureBuffer, sized on first use for one downsampled frame and reused by the
     * streaming loop.
     */
    private ByteBuffer telelabByteBuffer;
    /**
     * Endpoint for the next Telelab connection; the options menu sets it to TELELAB1_URL or
     * TELELAB2_URL before opening the connect dialog.
     */
    private String telelabUrl = System.getProperty("explorer.telelab2", "https://telelab2.example");
    /**
     * Written on the UI thread by a posted screenshot task and read by the Telelab thread. Because
     * runOnUiThread only posts when called from another thread, each pass of the loop reads
     * whatever screenshot an earlier pass requested, and sends none while it is still null.
     */
    private volatile Bitmap screenBitmap;
    /**
     * Last colour mode chosen from the View menu other than visible light; unchecking the image
     * mode toggle returns to it.
     */
    private byte storedImageMode = BLENDED;
    /**
     * Weight of the old estimate in the running frame rate: with fps 10 and a new sample of 15,
     * fps becomes 0.9 × 10 + 0.1 × 15 = 10.5.
     */
    private float fpsSmoothing = 0.9f;
    /**
     * Epoch-millisecond timestamps where zero means unset. zeroTime is the time of the first
     * sampled frame, so chart times are milliseconds since then, and clearGraph zeroes both
     * sampling fields to restart the chart at t = 0.
     */
    private long lastFrameTime;
    private long lastSamplingTime;
    private long zeroTime;

    /**
     * Persisted setting; this class only stores and restores it.
     */
    private boolean showFpsMeter = true;

    /**
     * Downsampling step for raw values written to the .vir file and sent to Telelab: only pixels
     * whose row and column are both multiples of 4 are kept, one in 16, so a 160 × 120 frame
     * becomes 40 × 30 values.
     */
    private int multiplier = 4;
    /**
     * When true the recorder button encodes camera frames itself; when false it toggles a
     * Screencast instead. barePhotoOnly likewise chooses between saving the frame as JPEG and
     * saving a PNG capture of the thermal view.
     */
    private boolean bareVideoOnly = true;
    private boolean barePhotoOnly = false;
    /**
     * The user's automatic tuning choice from the View menu; recording and the panorama makers
     * switch tuning off and restore this value when they end.
     */
    private boolean autoTuned;

    /**
     * Built on first click and reused; their check marks are refreshed before each show.
     */
    private PopupMenu viewPopupMenu;
    private PopupMenu analyzePopupMenu;
    private PopupMenu mainPopupMenu;

    private final static int TELELAB_SEND_INTERVAL = 200;  // Delay between frames sent to Telelab, in milliseconds
    private final static int TELELAB_JPEG_QUALITY = 10;  // Increase this to get better quality
    /**
     * Both endpoints can be overridden through system properties; the second argument is the
     * fallback.
     */
    private final String TELELAB1_URL = System.getProperty("explorer.telelab1", "https://telelab1.example");
    private final String TELELAB2_URL = System.getProperty("explorer.telelab2", "https://telelab2.example");
    /**
     * Read by the streaming loop on every pass; it runs while either is true, so clearing both
     * ends it after the pass in progress.
     */
    private volatile boolean telelabSendData = false;
    private volatile boolean telelabSendScreen = false;
    /**
     * Sequence number sent as dataID; reset to 0 on each connect and incremented after every
     * emitted packet.
     */
    private volatile int telelabDataId;
    /**
     * Entered in the connect dialog, sent with every packet and persisted by saveState.
     */
    private String telelabRoomId;
    private String telelabRoomPasscode;
    /**
     * Set in onPause and onStop while connected and cleared in onStart and onResume; while it is
     * true the loop goes straight to its next pass without building, sending or sleeping.
     */
    private volatile boolean telelabPaused;
    /**
     * Stays null until READ_EXTERNAL_STORAGE is granted; the geotag getters below return null or 0
     * in that case.
     */
    private GeotagTools geotagTools;
    /**
     * Time of the last frame handed to record(); 0 makes the next eligible frame record at once.
     */
    private long lastRecordingTime;
    /**
     * Time of the last sensor log round; onSensorChanged uses it to log once per samplingInterval.
     */
    private long lastSensorLogTime;

    /**
     * Takes a Celsius value; when useFahrenheit is set it converts with Util.toFahrenheit before
     * formatting and appends the matching degree unit. formatTemperatureTwoDecimal does the same
     * with fractionDigit2Format.
     */
    public static String formatTemperatureOneDecimal(float t) {
        return useFahrenheit ? fractionDigit1Format.format(Util.toFahrenheit(t)) + "\u00baF" : fractionDigit1Format.format(t) + "\u00baC";
    }

    public static String formatTemperatureTwoDecimal(float t) {
        return useFahrenheit ? fractionDigit2Format.format(Util.toFahrenheit(t)) + "\u00baF" : fractionDigit2Format.format(t) + "\u00baC";
    }

    /**
     * Gives the superclass the view it draws into.
     */
    @Override
    AppCompatImageView getThermalImageView() {
        return thermalImageView;
    }

    /**
     * True from the moment startRecording creates the encoder until the finish task on the
     * recorder thread sets it back to null, so it stays true while finishing is still pending.
     */
    boolean isRecording() {
        return androidSequenceEncoder != null;
    }

    /**
     * With lastFrameTime at 0 the next frame skips the rate calculation, and with fps at 0 the
     * first accepted sample replaces the average outright instead of being blended with a stale
     * value.
     */
    private void resetFps() {
        fps = 0;
        lastFrameTime = 0;
    }

    /**
     * Resets the rate so the pause is not counted as one long frame interval when processing
     * resumes.
     */
    @Override
    void suspendFrameProcessing() {
        super.suspendFrameProcessing();

        resetFps();
    }

    /**
     * Returns null, not an empty list, when geotagTools has not been created.
     */
    public ArrayList<Geotag> getGeotags() {
        if (geotagTools == null) return null;

        return geotagTools.getGeotags();
    }

    /**
     * Shows or hides the connect-a-device prompt. The bottom buttons become INVISIBLE rather than
     * GONE while the prompt shows, so they keep their place and height in the layout.
     */
    private void setInitialScreenVisible(boolean visible) {
        int initialVisibility = visible ? View.VISIBLE : View.GONE;
        findViewById(R.id.connect_device_image).setVisibility(initialVisibility);
        findViewById(R.id.connect_device_text).setVisibility(initialVisibility);
        findViewById(R.id.or_text).setVisibility(initialVisibility);
        findViewById(R.id.video_store_image).setVisibility(initialVisibility);
        findViewById(R.id.video_store_text).setVisibility(initialVisibility);
        findViewById(R.id.street_view_image).setVisibility(initialVisibility);
        findViewById(R.id.street_view_text).setVisibility(initialVisibility);

        findViewById(R.id.bottom_button_container).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The view changes are posted to the UI thread; the frame rate is reset at once because frames
     * from the old connection no longer follow on.
     */
    @Override
    void updateConnectionState(final boolean deviceConnected) {
        resetFps();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceConnected) {
                    setInitialScreenVisible(false);

                    Switch simLabel = findViewById(R.id.simulation_switch);
                    // The simulation switch stays usable only when the connected device is the
                    // simulated one; a real device hides it.
                    if (simLabel != null && !(flirOneDevice instanceof SimulatedDevice)) {
                        simLabel.setEnabled(false);
                        simLabel.setVisibility(View.INVISIBLE);
                    }

                    findViewById(R.id.camera_battery_display).setVisibility(View.VISIBLE);
                } else {
                    setInitialScreenVisible(true);

                    findViewById(R.id.tuning_progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.tuning_text_view).setVisibility(View.GONE);
                    // A 1 × 1 ALPHA_8 bitmap clears the last thermal image from the view.
                    thermalImageView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
                    thermalImageView.clearColorFilter();

                    Switch simLabel = findViewById(R.id.simulation_switch);
                    if (simLabel != null) {
                        simLabel.setChecked(false);
                        simLabel.setEnabled(true);
                        simLabel.setVisibility(View.VISIBLE);
                    }

                    // With no device the battery display is hidden and its text reset to "--"
                    // until a new reading arrives.
                    findViewById(R.id.camera_battery_display).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.battery_level_text_view)).setText("--");
                }
            }
        });
    }

    /**
     * While tuning is in progress the image is darkened and the progress indicator shown; any
     * other state removes both. The state is stored first, and the UI work is posted to the UI
     * thread.
     */
    @Override
    public void onTuningStateChanged(final Device.TuningState currentTuningState) {
        Log.i("SmartIR", "Tuning state changed changed!");

        this.currentTuningState = currentTuningState;

        if (currentTuningState == Device.TuningState.InProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thermalImageView.setColorFilter(Color.DKGRAY, PorterDuff.Mode.DARKEN);
                    findViewById(R.id.tuning_progress_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.tuning_text_view).setVisibility(View.VISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thermalImageView.clearColorFilter();
                    findViewById(R.id.tuning_progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.tuning_text_view).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Updates the battery text and icon through the superclass helper.
     */
    @Override
    public void onBatteryPercentageReceived(final byte percentage) {
        setBatteryInfo(percentage, (TextView) findViewById(R.id.battery_level_text_view),
                (ImageView) findViewById(R.id.battery_indicator));
    }

    /**
     * Opens an MP4 encoder and a raw-value file for a new recording, or asks for storage
     * permission. needPermission is false when called back from onRequestPermissionsResult, so a
     * refusal does not cause a second prompt. Automatic tuning is switched off here and restored
     * by the finish task.
     */
    void startRecording(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            setAutomaticTuning(false);

            thermalImageView.showRecordedTime = true;
            recordedTimestamp = System.currentTimeMillis();
            makePictureFolder();

            // Both files share one base name under the picture folder, differing only in the .mp4
            // and .vir extension, with the start time formatted by dateStringFormat.
            String pathBase = getPictureFolder() + File.separator + "smartir-thermal-" +
                    dateStringFormat.format(new Date(recordedTimestamp));
            recordedMP4Path = pathBase + ".mp4";
            String recordedVirPath = pathBase + ".vir";

            try {
                fileChannelWrapper = NIOUtils.writableFileChannel(recordedMP4Path);
                // The raw-value file is opened in append mode, so a file already at that path
                // keeps its old bytes and gets the new header and frames after them.
                temperatureOutputStream = new BufferedOutputStream(new FileOutputStream(recordedVirPath, true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Nothing can be recorded: the start is undone and the recorder toggle turned off again.
                NIOUtils.closeQuietly(fileChannelWrapper);
                setAutomaticTuning(autoTuned);
                thermalImageView.showRecordedTime = false;
                Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();
                ((ToggleButton) findViewById(R.id.recorder_toggle_button)).setChecked(false);
                ((ToggleButton) findViewById(R.id.recorder_toggle_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam, 0, 0);
                return;
            }

            // Frames per second for the encoder, rounded: an interval of 300 ms gives 1000 / 300 =
            // 3.33, stored as 3.
            int frameRate = Math.round(1000.0f / recordingInterval);
            // Header of the .vir file: width and height after division by multiplier, as two
            // big-endian ints (ByteBuffer's default order), 8 bytes in all; for a 160 × 120 frame
            // it holds 40 and 30.
            ByteBuffer dimensionBuffer = ByteBuffer.allocate(8);
            try {
                // If this constructor throws, androidSequenceEncoder stays null, isRecording()
                // stays false and record() skips every frame.
                androidSequenceEncoder = new AndroidSequenceEncoder(fileChannelWrapper, Rational.R(frameRate, 1));

                // Store the image size to the temperature file
                dimensionBuffer.putInt(renderedImage.width() / multiplier);
                dimensionBuffer.putInt(renderedImage.height() / multiplier);
                temperatureOutputStream.write(dimensionBuffer.array());
                // Flushed so the header reaches the file before any frame data.
                temperatureOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Clear orientation
            recordedAzimuth.clear();
            // The lists are emptied before the first frame so the metadata holds only this
            // recording's angles.
            recordedPitch.clear();

            // Asks the media scanner to index both paths at the start of the recording; the
            // listener only logs the result.
            MediaScannerConnection.scanFile(this, new String[]{recordedMP4Path, recordedVirPath},
                    new String[]{"video/mp4", "application/octet-stream"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } else {
            // Without permission the answer arrives in onRequestPermissionsResult under
            // MY_PERMISSION_THERMAL_RECORDER, which calls startRecording(false) on a grant.
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_THERMAL_RECORDER);
        }
    }

    /**
     * Snapshots the current frame on the calling thread and queues its encoding on
     * recorderService. The bitmap and pixel array are copied first because the next frame
     * overwrites thermalBitmap and thermalPixels while the recorder thread is still working.
     * includeOrientation is true only from the video panorama branch of onFrameProcessed.
     */
    private void record(final boolean includeOrientation) {
        if (!isRecording()) return;

        final Bitmap bitmap = thermalBitmap.copy(thermalBitmap.getConfig(), true);
        // orientationAnglesVertical holds radians; azimuth is kept in degrees as is, pitch with
        // its sign flipped.
        final double azimuth = Math.toDegrees(orientationAnglesVertical[0]);
        final double pitch = -Math.toDegrees(orientationAnglesVertical[1]);
        final int[] data = new int[thermalPixels.length];
        System.arraycopy(thermalPixels, 0, data, 0, data.length);

        // The panorama maker gets the azimuth straight away on this thread, not when the frame is
        // written.
        if (videoPanoMaker != null)
            videoPanoMaker.addAzimuthAngle(azimuth);

        recorderService.execute(new Runnable() {
            public void run() {
                // Checked again on the recorder thread: a frame queued after the finish task finds
                // the encoder already null here and is dropped.
                if (!isRecording()) return;

                if (temperatureBuffer == null) {
                    // Four bytes per kept value and data.length / 16 kept values: a 19200-value
                    // frame needs 4 × 19200 / 4 / 4 = 4800 bytes. rewind() on later frames puts
                    // the write position back at 0.
                    temperatureBuffer = ByteBuffer.allocate(4 * data.length / multiplier / multiplier);
                } else
                    temperatureBuffer.rewind();

                // Read when the task runs, from the shared renderedImage rather than from the
                // snapshot.
                int width = renderedImage.width();
                try {
                    // Encode bitmap
                    androidSequenceEncoder.encodeImage(bitmap);
                    // Store the downsampled raw pixel values
                    for (int i = 0; i < data.length; ++i) {
                        // For i = row × width + column, a value is kept when both row and column
                        // are multiples of multiplier; with width 160, i = 644 (row 4, column 4)
                        // is kept and i = 645 (row 4, column 5) is not.
                        int row = i / width;
                        if (row % multiplier == 0 &&
                                (i - row * width) % multiplier == 0) {
                            temperatureBuffer.putInt(data[i]);
                        }
                    }
                    // The whole backing array is written, so after the 8-byte header every frame
                    // is one block of the same size.
                    temperatureOutputStream.write(temperatureBuffer.array());
                    temperatureBuffer.clear();
                    // Flushed after every frame so each completed frame reaches the file right
                    // away.
                    temperatureOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    thermalImageView.showRecordedTime = false;
                } finally {
                    // The copy belongs to this task and is recycled whether or not encoding
                    // succeeded.
                    bitmap.recycle();
                }

                // Angles are appended after the encode attempt whether it succeeded or not, one
                // pair per task.
                if (includeOrientation) {
                    recordedAzimuth.add(azimuth);
                    recordedPitch.add(pitch);
                }
            }
        });
    }

    /**
     * Queues the close-and-tag step behind any frames still waiting on recorderService and returns
     * at once; isRecording() only turns false when that task ends. The video panorama collector is
     * told to wait until then.
     */
    void finishRecording() {
        if (isRecording()) {
            if (videoPanoMaker != null) videoPanoMaker.collector.setWaitState(true);

            recorderService.execute(new Runnable() {
                public void run() {
                    try {
                        // Writes the encoder's final data into the still-open file channel, which
                        // is why the closes come after it in finally.
                        androidSequenceEncoder.finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The file channel and the temperature stream are closed even if finishing
                        // the encoder throws.
                        NIOUtils.closeQuietly(fileChannelWrapper);
                        NIOUtils.closeQuietly(temperatureOutputStream);
                    }

                    // The finished MP4 is opened again to add keyed metadata: the start time as a
                    // decimal string, the palette name, azimuth and pitch as 8 bytes per sample
                    // (three frames give 24 bytes each), and latitude and longitude as floats when
                    // a location is known.
                    if (recordedMP4Path != null) {
                        try {
                            MetadataEditor metadataEditor = MetadataEditor.createFrom(new File(recordedMP4Path));
                            Map<String, MetaValue> keyedMeta = metadataEditor.getKeyedMeta();
                            // Store timestamp
                            keyedMeta.put("timestamp", MetaValue.createString(Long.valueOf(recordedTimestamp).toString()));
                            // Store color palette
                            keyedMeta.put("palette", MetaValue.createString(selectedPalette));
                            // Store azimuth
                            if (!recordedAzimuth.isEmpty()) {
                                ByteBuffer azimuthBuffer = ByteBuffer.allocate(8 * recordedAzimuth.size());
                                for (Double azimuth : recordedAzimuth) azimuthBuffer.putDouble(azimuth);
                                keyedMeta.put("azimuth", MetaValue.createOther(MetaValue.TYPE_FLOAT_64, azimuthBuffer.array()));
                            }
                            // Store pitch
                            if (!recordedPitch.isEmpty()) {
                                ByteBuffer pitchBuffer = ByteBuffer.allocate(8 * recordedPitch.size());
                                for (Double pitch : recordedPitch) pitchBuffer.putDouble(pitch);
                                keyedMeta.put("pitch", MetaValue.createOther(MetaValue.TYPE_FLOAT_64, pitchBuffer.array()));
                            }
                            // Store GPS coordinates
                            if (lastKnownLocation != null) {
                                keyedMeta.put("latitude", MetaValue.createFloat((float) lastKnownLocation.getLatitude()));
                                keyedMeta.put("longitude", MetaValue.createFloat((float) lastKnownLocation.getLongitude()));
                            }
                            // Save metadata
                            metadataEditor.save(false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Restores the tuning setting that startRecording switched off.
                    setAutomaticTuning(autoTuned);

                    thermalImageView.showRecordedTime = false;
                    // Cleared last, after the files are closed and tagged, so a new recording
                    // cannot begin while this one is still being finalized.
                    androidSequenceEncoder = null;

                    // Continue processing the images for the video panomaker
                    if (videoPanoMaker != null) videoPanoMaker.collector.setWaitState(false);
                }
            });
        }
    }

    /**
     * shutdown() lets tasks already queued on recorderService run, so a pending finish task still
     * closes the files.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        recorderService.shutdown();

        // The send flags are cleared so that the Telelab loop ends; passing true also shuts down
        // the Telelab executor.
        telelabSendData = telelabSendScreen = false;
        disconnectFromTelelab(true);

        // The logger is closed and dropped so nothing writes to it after destruction; an active
        // screencast is stopped the same way it was started, in the background or through the
        // recorder toggle.
        if (logger != null) {
            logger.close();
            logger = null;
        }

        if (screencast != null) {
            if (screencastInBackground)
                screencast.recordInBackground(false);
            else
                screencast.toggleRecorder(false, false);
        }
    }

    /**
     * Averages the 3x3 block of raw values around ptr, with pixels in row-major order and rows the
     * frame's width long, then converts the average to Celsius. Indices outside the pixel array
     * are left out of the average.
     */
    private float getTemperature(int ptr) {
        // Example with width 160 and ptr 0: the nine indices are 0, -1, 1, -160, -161, -159, 160,
        // 159 and 161; the four negative ones are left out, so five values are averaged. Only
        // array bounds are checked, so a neighbour one column past either edge lands on the
        // adjacent row. If no index is in range, count stays 0 and the float division gives NaN.
        int width = renderedImage.width();

        int[] p = new int[9];
        p[0] = ptr;
        p[1] = ptr - 1;
        p[2] = ptr + 1;
        p[3] = ptr - width;
        p[4] = ptr - width - 1;
        p[5] = ptr - width + 1;
        p[6] = ptr + width;
        p[7] = ptr + width - 1;
        p[8] = ptr + width + 1;

        float sumTemperature = 0.0f;
        int count = 0;

        for (int i = 0; i < 9; ++i) {
            if (p[i] >= 0 && p[i] < thermalPixels.length) {
                sumTemperature += thermalPixels[p[i]];
                ++count;
            }
        }

        return toCelsius(sumTemperature / count);
    }

    /**
     * Rebuilds the chart's thermometer and thermoruler lists from the view's current ones on every
     * radiometric frame, so markers added or removed since the last frame show up, then redraws;
     * the work is posted to the UI thread.
     */
    private void updateTemperatureGraph() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thermalImageView.lineChart.removeAllThermometers();
                for (Thermometer thermometer : thermalImageView.getThermometers())
                    thermalImageView.lineChart.addThermometer(thermometer);

                thermalImageView.lineChart.removeAllThermorulers();
                for (Thermoruler thermoruler : thermalImageView.getThermorulers())
                    thermalImageView.lineChart.addThermoruler(thermoruler);

                thermalImageView.invalidate();
            }
        });
    }

    /**
     * Lays out around the space the image leaves free: with a view 1500 px high and an image 900
     * px high, 600 px remain, the gradient bar sits at y = 200, and with 150 px buttons the
     * battery display gets a top margin of (600 − 150) / 2 − 20 = 205 and the button row a bottom
     * margin of 600 / 2 − 150 = 150.
     */
    private void adjustLayoutBasedOnActualHeight() {
        int heatmapScaleBlockHeight = thermalImageView.getHeight() - thermalImageView.getActualHeight();

        thermalImageView.setGradientBarY(heatmapScaleBlockHeight / 3);

        LinearLayout tempView = findViewById(R.id.camera_battery_display);
        LinearLayout buttonView = findViewById(R.id.bottom_button_container);
        int buttonHeight = buttonView.getHeight();
        int topMargin = (heatmapScaleBlockHeight - buttonHeight) / 2;

        ViewGroup.MarginLayoutParams tempMargin = (ViewGroup.MarginLayoutParams) tempView.getLayoutParams();
        tempMargin.setMargins(0, topMargin - 20, 0, 0);
        tempView.setLayoutParams(tempMargin);

        ViewGroup.MarginLayoutParams buttonMargin = (ViewGroup.MarginLayoutParams) buttonView.getLayoutParams();
        buttonMargin.setMargins(0, 0, 0, heatmapScaleBlockHeight / 2 - buttonHeight);
        buttonView.setLayoutParams(buttonMargin);
    }

    /**
     * Handles each rendered image. Radiometric images update the raw values, frame rate, chart
     * samples and analyzers; any other image goes to the first of these that applies: a shown
     * photo panorama maker, a shown video panorama maker, the palette preview, or the main view
     * when its palette is the selected one. Every image type set requested in this class includes
     * ThermalRadiometricKelvinImage, so raw values keep flowing in every mode.
     */
    @Override
    public void onFrameProcessed(RenderedImage renderedImage) {
        // Only on the first frame: the ratio height / width, 0.75 for 160 × 120, goes to
        // setActualHeight, and the layout is then fitted around the image.
        if (this.renderedImage == null && renderedImage != null) {
            // First frame: fit the view to the image aspect ratio
            thermalImageView.setActualHeight((float) renderedImage.height() / renderedImage.width());
            adjustLayoutBasedOnActualHeight();
        }

        this.renderedImage = renderedImage;
        long now = System.currentTimeMillis();

        RenderedImage.ImageType imageType = renderedImage.imageType();
        if (imageType == RenderedImage.ImageType.ThermalRadiometricKelvinImage) {
            // Get temperature data
            thermalPixels = renderedImage.thermalPixelValues();

            // Calculate FPS
            float frameRate = 0;
            // The rate comes from the gap since the previous radiometric frame: 125 ms gives 8
            // fps, which moves an estimate of 10 to 9.8. Rates of 20 or more, including the
            // Infinity from a zero gap, are left out of the average.
            if (lastFrameTime > 0) {
                long delay = now - lastFrameTime;
                // Sometimes there is a long gap between two frames
                frameRate = 1000.0f / delay;
                if (frameRate < 20) {   // Looks good
                    if (fps < 0.001f) fps = frameRate;
                    else
                        fps = fpsSmoothing * fps + (1 - fpsSmoothing) * frameRate;
                }
            }
            lastFrameTime = now;

            // Set once per chart; clearGraph sets it back to 0.
            if (zeroTime == 0)
                zeroTime = now;

            // The first sample is stamped 0; after that a sample is taken on the first frame more
            // than samplingInterval ms after the previous one, stamped with milliseconds since
            // zeroTime. With samplingInterval 2000 and frames every 100 ms, the second sample
            // lands at about 2100.
            if (lastSamplingTime == 0) {
                // First readings
                addDataToThermometers(0);
                // Rulers are sampled on the same schedule and with the same timestamps as
                // thermometers.
                addDataToThermorulers(0);

                lastSamplingTime = now;
            } else if (now - lastSamplingTime > samplingInterval) {
                // Add data for Time Graph
                addDataToThermometers(now - zeroTime);

                addDataToThermorulers(now - zeroTime);

                lastSamplingTime = now;
            }

            // Update temperature info
            updateTemperatureGraph();

            // Uses this frame's own rate, which is 0 right after a reset; blob, histogram and
            // isotherm data are refreshed only when frames arrive slower than 20 per second.
            if (frameRate < 20) {
                if (thermalImageView.getDetectBlobs())
                    thermalImageView.setDataForBlobDetector(thermalPixels, renderedImage.width(), renderedImage.height());

                if (thermalImageView.getShowHistogram())
                    thermalImageView.setDataForHistogram(thermalPixels, renderedImage.width(), renderedImage.height());

                if (thermalImageView.getShowIsotherms())
                    thermalImageView.setDataForIsotherms(thermalPixels, renderedImage.width(), renderedImage.height());
            }

            if (showSensorMeter) updateLocation(true);
        } else if (photoPanoMaker != null && photoPanoMaker.isShown()) {
            updateLocation(true);
            photoPanoMaker.updateLocation();

            if (renderedImage.imageType() == RenderedImage.ImageType.BlendedMSXRGBA8888Image) {
                if (blendedBitmap == null)
                    blendedBitmap = renderedImage.getBitmap();
                else {
                    try {
                        renderedImage.copyToBitmap(blendedBitmap);
                    } catch (IllegalArgumentException e) {
                        blendedBitmap = renderedImage.getBitmap();
                    }
                }
                photoPanoMaker.setBlendedImage(blendedBitmap);
            } else if (renderedImage.imageType() == RenderedImage.ImageType.ThermalRGBA8888Image) {
                if (infraredLightBitmap == null)
                    infraredLightBitmap = renderedImage.getBitmap();
                else {
                    try {
                        renderedImage.copyToBitmap(infraredLightBitmap);
                    } catch (IllegalArgumentException e) {
                        infraredLightBitmap = renderedImage.getBitmap();
                    }
                }
                photoPanoMaker.setInfraredImage(infraredLightBitmap);
            } else if (renderedImage.imageType() == RenderedImage.ImageType.VisibleAlignedRGBA8888Image) {
                if (visibleLightBitmap == null)
                    visibleLightBitmap = renderedImage.getBitmap();
                else {
                    try {
                        renderedImage.copyToBitmap(visibleLightBitmap);
                    } catch (IllegalArgumentException e) {
                        visibleLightBitmap = renderedImage.getBitmap();
                    }
                }
                photoPanoMaker.setVisibleImage(visibleLightBitmap);
            }

            photoPanoMaker.refreshView();
        } else if (videoPanoMaker != null && videoPanoMaker.isShown()) {
            updateLocation(true);

            // Same copy-or-replace pattern as the panorama bitmaps, applied to the shared
            // thermalBitmap that record() and the Telelab loop copy from.
            if (thermalBitmap == null)
                thermalBitmap = renderedImage.getBitmap();
            else {
                try {
                    renderedImage.copyToBitmap(thermalBitmap);
                } catch (IllegalArgumentException e) {
                    thermalBitmap = renderedImage.getBitmap();
                }
            }
            videoPanoMaker.setImageBitmap(thermalBitmap);

            // Nothing is recorded until a radiometric frame has supplied thermalPixels, since
            // record() copies them.
            if (thermalPixels != null) {
                if (lastRecordingTime == 0) {
                    record(true);

                    lastRecordingTime = now;
                } else {
                    // The interval is multiplied by 1 minus the frame period in seconds: at 10 fps
                    // the factor is 1 − 0.1 = 0.9 and the threshold 500 × 0.9 = 450 ms. With fps 0
                    // the full interval applies, and below 1 fps the factor is negative, so every
                    // frame is recorded.
                    double fractionPart = 1;

                    if (fps > 0) {
                        double period = 1.0 / fps;
                        fractionPart = 1.0 - period;
                    }

                    if (now - lastRecordingTime >= recordingInterval * fractionPart) {
                        record(true);

                        lastRecordingTime = now;
                    }
                }
            }
        } else if (previewingPalettes) {
            if (useImageInPaletteGrid) {
                int idx = paletteNames.indexOf(renderedImage.palette().name());
                updateGridView(idx, renderedImage.getBitmap());
            }
        } else if (selectedPalette.equals(renderedImage.palette().name())) {
            // thermalBitmap is reused across frames; record() and the Telelab loop take copies of
            // it rather than holding it.
            if (thermalBitmap == null)
                thermalBitmap = renderedImage.getBitmap();
            else {
                try {
                    renderedImage.copyToBitmap(thermalBitmap);
                } catch (IllegalArgumentException e) {
                    thermalBitmap = renderedImage.getBitmap();
                }
            }

            updateThermalImageView();

            // Same recording schedule as the video panorama branch, but without orientation
            // samples.
            if (thermalPixels != null) {
                if (lastRecordingTime == 0) {
                    record(false);

                    lastRecordingTime = now;
                } else {
                    double fractionPart = 1;

                    if (fps > 0) {
                        double period = 1.0 / fps;
                        fractionPart = 1.0 - period;
                    }

                    if (now - lastRecordingTime >= recordingInterval * fractionPart) {
                        record(false);

                        lastRecordingTime = now;
                    }
                }
            }
        }
    }

    /**
     * Recomputes the heatmap scale from the current raw values unless the span is locked, then
     * shows the bitmap in the document thumbnail when that is shown, or in the main view
     * otherwise; with no device nothing is drawn.
     */
    private void updateThermalImageView() {
        if (thermalImageView.getShowHeatmapScale() && !getLockSpan() && thermalPixels != null) {
            float[] bounds = getTemperatureBounds();
            thermalImageView.setMinimumTemperature(bounds[0]);
            thermalImageView.setMaximumTemperature(bounds[1]);
            thermalImageView.setGradientPaint();
        }

        if (flirOneDevice == null) return;

        if (documentWindow != null && documentWindow.isThumbnailShown())
            documentWindow.updateThumbnail(thermalBitmap);
        else
            thermalImageView.setImageBitmap(thermalBitmap);
    }

    /**
     * Scans raw values for the lowest and highest and converts just those two with toCelsius,
     * returning {min, max}. On an empty array the start values Float.MAX_VALUE and
     * -Float.MAX_VALUE are converted as they are.
     */
    float[] getTemperatureBounds() {
        float minTemperature = Float.MAX_VALUE;
        float maxTemperature = -Float.MAX_VALUE;
        for (int t : thermalPixels) {
            if (t > maxTemperature)
                maxTemperature = t;
            if (t < minTemperature)
                minTemperature = t;
        }

        return new float[]{toCelsius(minTemperature), toCelsius(maxTemperature)};
    }

    /**
     * Maps the thermometer's view position to a pixel index and stores a fresh reading under the
     * time key of its newest sample. Example: image 160 × 120, view 1080 wide, image 810 high at
     * offset 100, thermometer at (540, 500): x = 160 × 540 / 1080 = 80, y = 120 × 400 / 810 = 59,
     * index = 80 + 59 × 160 = 9520.
     */
    void updateThermometer(Thermometer thermometer) {
        if (renderedImage == null || thermometer.size() <= 0) return;

        int width = renderedImage.width();
        int height = renderedImage.height();
        int heightOffset = thermalImageView.getVerticalOffset();
        int x = (int) ((float) width * thermometer.getX() / thermalImageView.getWidth());
        int y = (int) ((float) height * (thermometer.getY() - heightOffset) / thermalImageView.getActualHeight());
        int index = x + y * width;

        // size() is checked above, so size() − 1 is a valid index.
        long latestTime = thermometer.getKey(thermometer.size() - 1);
        thermometer.store(latestTime, getTemperature(index));
    }

    /**
     * Appends one reading per thermometer at time t, with the same view-to-pixel mapping as
     * updateThermometer.
     */
    private void addDataToThermometers(long t) {
        int width = renderedImage.width();
        int height = renderedImage.height();
        int heightOffset = thermalImageView.getVerticalOffset();

        for (Thermometer thermometer : thermalImageView.getThermometers()) {
            int x = (int) ((float) width * thermometer.getX() / thermalImageView.getWidth());
            int y = (int) ((float) height * (thermometer.getY() - heightOffset) / thermalImageView.getActualHeight());
            int index = x + y * width;

            thermometer.append(t, getTemperature(index));
        }
    }

    /**
     * For each measure point of the ruler, maps its view position to a pixel and appends a reading
     * stamped with the point's newest time key, when the ruler has samples and that key is not
     * negative.
     */
    void updateThermoruler(Thermoruler thermoruler) {
        if (renderedImage == null) return;

        int width = renderedImage.width();
        int height = renderedImage.height();
        int touchX = thermalImageView.getWidth();
        int touchY = thermalImageView.getActualHeight();
        int heightOffset = thermalImageView.getVerticalOffset();

        for (int i = 0; i < thermoruler.measurePoints(); ++i) {
            float x0 = thermoruler.getX(i);
            float y0 = thermoruler.getY(i) - heightOffset;

            // Points within 5 px of the left or top edge, or 10 px of the right or bottom edge of
            // the image area, are skipped: in a view 1080 wide, x must lie in [5, 1070).
            if (x0 < 5 || x0 >= touchX - 10 || y0 < 5 || y0 >= touchY - 10) continue;

            // Rulers with no samples yet are passed over here; their first reading comes from
            // addDataToThermorulers, which appends without this check.
            if (thermoruler.size() > 0) {
                x0 = width * x0 / touchX;
                y0 = height * y0 / touchY;
                int idx = (int) x0 + (int) y0 * width;

                long latestTime = thermoruler.getKey(i, thermoruler.size() - 1);
                if (latestTime >= 0)
                    thermoruler.append(i, latestTime, getTemperature(idx));
            }
        }
    }

    /**
     * Appends a reading at time t for every measure point of every ruler, with the same edge
     * filter and mapping as updateThermoruler.
     */
    private void addDataToThermorulers(long t) {
        int width = renderedImage.width();
        int height = renderedImage.height();
        int touchX = thermalImageView.getWidth();
        int touchY = thermalImageView.getActualHeight();
        int heightOffset = thermalImageView.getVerticalOffset();

        for (Thermoruler thermoruler : thermalImageView.getThermorulers()) {
            for (int i = 0; i < thermoruler.measurePoints(); ++i) {
                float x0 = thermoruler.getX(i);
                float y0 = thermoruler.getY(i) - heightOffset;

                // Ignore ruler points near the edges
                if (x0 < 5 || x0 >= touchX - 10 || y0 < 5 || y0 >= touchY - 10) continue;

                // Scales to pixel coordinates before truncating: x0 = 540 in a 1080-wide view over
                // a 160-wide image gives 80.
                x0 = width * x0 / touchX;
                y0 = height * y0 / touchY;
                int idx = (int) x0 + (int) y0 * width;

                thermoruler.append(i, t, getTemperature(idx));
            }
        }
    }

    /**
     * Switching simulation on or off starts a new frame stream, so the rate estimate is reset
     * first.
     */
    @Override
    void connectSimulation(boolean connected) {
        resetFps();

        super.connectSimulation(connected);
    }

    /**
     * Wires the graph and view buttons. Each popup menu is built on its first click, then its
     * check marks are brought in line with the current state before every show, because the same
     * settings also change through restoreState and the image mode toggle.
     */
    private void setupButtons() {
        findViewById(R.id.graph_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analyzePopupMenu == null) {
                    createGraphButtonPopupMenu(v);
                }

                // Only the item matching the chart's current type is checked; an unknown type
                // leaves the marks as they were.
                byte lineChartType = thermalImageView.lineChart.getType();
                switch (lineChartType) {
                    case LineChart.NONE:
                        analyzePopupMenu.getMenu().findItem(R.id.menu_item_no_graph).setChecked(true);
                        break;
                    case LineChart.TEMPERATURE_VS_TIME:
                        analyzePopupMenu.getMenu().findItem(R.id.menu_item_temperature_vs_time).setChecked(true);
                        break;
                    case LineChart.TEMPERATURE_VS_X:
                        analyzePopupMenu.getMenu().findItem(R.id.menu_item_temperature_vs_x).setChecked(true);
                        break;
                    case LineChart.TEMPERATURE_VS_Y:
                        analyzePopupMenu.getMenu().findItem(R.id.menu_item_temperature_vs_y).setChecked(true);
                        break;
                    case LineChart.TEMPERATURE_VS_R:
                        analyzePopupMenu.getMenu().findItem(R.id.menu_item_temperature_vs_r).setChecked(true);
                        break;
                }

                // Isotherm and histogram marks mirror the view's own flags.
                analyzePopupMenu.getMenu().findItem(R.id.menu_item_isotherms).setChecked(thermalImageView.getShowIsotherms());
                analyzePopupMenu.getMenu().findItem(R.id.menu_item_histogram).setChecked(thermalImageView.getShowHistogram());

                analyzePopupMenu.show();

                // Each user action is written as one log group of name and value pairs joined by
                // logSeparator.
                startLogGroup();
                logProperty("Name", "Main");
                logSeparator();
                logProperty("Action", "Open Analyze Menu");
                finishLogGroup();
            }
        });

        findViewById(R.id.view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPopupMenu == null) {
                    createViewButtonPopupMenu(v);
                }

                // Each mark is read back from where the setting lives, so changes made elsewhere
                // show up here.
                viewPopupMenu.getMenu().findItem(R.id.menu_item_heatmap_scale).setChecked(thermalImageView.getShowHeatmapScale());
                viewPopupMenu.getMenu().findItem(R.id.menu_item_lock_heatmap).setChecked(getLockSpan());
                viewPopupMenu.getMenu().findItem(R.id.menu_item_automatic_tuning).setChecked(isAutomaticTuning());
                viewPopupMenu.getMenu().findItem(R.id.menu_item_show_geotags).setChecked(thermalImageView.getShowGeotags());
                viewPopupMenu.getMenu().findItem(R.id.menu_item_label_background).setChecked(thermalImageView.getLabelBackground());

                // One image mode item is marked, matching imageMode.
                switch (imageMode) {
                    case BLENDED:
                        viewPopupMenu.getMenu().findItem(R.id.menu_item_mixed).setChecked(true);
                        break;
                    case INFRARED_LIGHT:
                        viewPopupMenu.getMenu().findItem(R.id.menu_item_infrared).setChecked(true);
                        break;
                    case VISIBLE_LIGHT:
                        viewPopupMenu.getMenu().findItem(R.id.menu_item_visible).setChecked(true);
                        break;
                }

                viewPopupMenu.show();

                startLogGroup();
                logProperty("Name", "Main");
                logSeparator();
                logProperty("Action", "Open View Menu");
                finishLogGroup();
            }
        });
    }

    /**
     * Builds the View popup. Its listener flips the clicked item's check mark first, so the cases
     * below read isChecked() as the new value.
     */
    private void createViewButtonPopupMenu(View v) {
        viewPopupMenu = Util.createPopupMenuWithIcons(this, v);

        MenuInflater inflater = viewPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.view_button_popup_menu, viewPopupMenu.getMenu());

        viewPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setChecked(!item.isChecked());

                switch (item.getItemId()) {
                    // Turning tuning on also tunes immediately; autoTuned is the value recording
                    // and the panorama makers restore.
                    case R.id.menu_item_automatic_tuning:
                        autoTuned = item.isChecked();
                        setAutomaticTuning(autoTuned);
                        if (autoTuned) tune();

                        break;
                    case R.id.menu_item_geotag:
                        // saveGeotag asks for storage permission and confirmation itself.
                        saveGeotag(true);

                        break;
                    case R.id.menu_item_heatmap_scale:
                        thermalImageView.setShowHeatmapScale(item.isChecked());

                        startLogGroup();
                        logProperty("Name", "View");
                        logSeparator();
                        logProperty("Heatmap Scale", thermalImageView.getShowHeatmapScale());
                        finishLogGroup();

                        break;
                    // Infrared and mixed are remembered in storedImageMode so the image mode
                    // toggle can return to them. The toggle button shows the chosen mode's icon
                    // and is checked only for visible light.
                    case R.id.menu_item_infrared:
                        imageMode = INFRARED_LIGHT;
                        storedImageMode = imageMode;

                        // Without a frame processor the mode and button still change but no image
                        // type is requested.
                        if (frameProcessor != null) {
                            frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Gui", "Menu");
                            logSeparator();
                            logProperty("Type", "Infrared Image");
                            finishLogGroup();
                        }

                        ToggleButton imageButton = findViewById(R.id.image_mode_toggle_button);
                        imageButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_infrared_light, null), null, null);
                        imageButton.setChecked(false);

                        break;
                    case R.id.menu_item_label_background:
                        thermalImageView.setLabelBackground(item.isChecked());

                        startLogGroup();
                        logProperty("Name", "View");
                        logSeparator();
                        logProperty("Label Background", thermalImageView.getLabelBackground());
                        finishLogGroup();

                        break;
                    case R.id.menu_item_lock_heatmap:
                        setLockSpan(item.isChecked());

                        startLogGroup();
                        logProperty("Name", "View");
                        logSeparator();
                        logProperty("Lock Heatmap", getLockSpan());
                        finishLogGroup();

                        break;
                    case R.id.menu_item_mixed:
                        imageMode = BLENDED;
                        storedImageMode = imageMode;

                        if (frameProcessor != null) {
                            frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Gui", "Menu");
                            logSeparator();
                            logProperty("Type", "Mixed Image");
                            finishLogGroup();
                        }

                        imageButton = findViewById(R.id.image_mode_toggle_button);
                        imageButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_blended, null), null, null);
                        imageButton.setChecked(false);

                        break;
                    case R.id.menu_item_palette:
                        openPaletteDialog();

                        startLogGroup();
                        logProperty("Name", "View");
                        logSeparator();
                        logProperty("Action", "Open Palette");
                        finishLogGroup();

                        break;
                    case R.id.menu_item_show_geotags:
                        thermalImageView.setShowGeotags(item.isChecked());

                        break;
                    // Visible light leaves storedImageMode as it was.
                    case R.id.menu_item_visible:
                        imageMode = VISIBLE_LIGHT;

                        if (frameProcessor != null) {
                            frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.VisibleAlignedRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Gui", "Menu");
                            logSeparator();
                            logProperty("Type", "Visible Image");
                            finishLogGroup();
                        }

                        imageButton = findViewById(R.id.image_mode_toggle_button);
                        imageButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_visible_light, null), null, null);
                        imageButton.setChecked(true);

                        break;
                }
                // Returning true marks the click handled.
                return true;
            }
        });
    }

    /**
     * Builds the Analyze popup; as in the View menu, the clicked item's check mark is flipped
     * before the action runs, including for plain actions such as Save and Fit window.
     */
    private void createGraphButtonPopupMenu(View v) {
        analyzePopupMenu = Util.createPopupMenuWithIcons(this, v);

        MenuInflater inflater = analyzePopupMenu.getMenuInflater();
        inflater.inflate(R.menu.graph_button_popup_menu, analyzePopupMenu.getMenu());

        analyzePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setChecked(!item.isChecked());

                switch (item.getItemId()) {
                    // clearGraph asks for confirmation before anything is removed.
                    case R.id.menu_item_clear_graph:
                        clearGraph();

                        break;
                    case R.id.menu_item_fit_window:
                        thermalImageView.lineChart.fitWindow();

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Action", "Fit Window");
                        finishLogGroup();

                        break;
                    case R.id.menu_item_histogram:
                        thermalImageView.setShowHistogram(item.isChecked());

                        startLogGroup();
                        logProperty("Name", "View");
                        logSeparator();
                        logProperty("Histogram", thermalImageView.getShowHistogram());
                        finishLogGroup();

                        break;
                    case R.id.menu_item_isotherms:
                        thermalImageView.setShowIsotherms(item.isChecked());

                        startLogGroup();
                        logProperty("Name", "View");
                        logSeparator();
                        logProperty("Isotherm", thermalImageView.getShowIsotherms());
                        finishLogGroup();

                        break;
                    case R.id.menu_item_no_graph:
                        thermalImageView.lineChart.setType(LineChart.NONE);

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Type", "None");
                        finishLogGroup();

                        break;
                    // Saving from this menu logs a Save entry here, and captureGraphScreen logs
                    // another with the file name.
                    case R.id.menu_item_save_graph:
                        captureGraphScreen(true);

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Action", "Save");
                        finishLogGroup();

                        break;
                    case R.id.menu_item_share_graph:
                        shareGraphScreen(true);

                        break;
                    case R.id.menu_item_temperature_vs_r:
                        thermalImageView.lineChart.setType(LineChart.TEMPERATURE_VS_R);

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Type", "T(r)");
                        finishLogGroup();

                        break;
                    case R.id.menu_item_temperature_vs_time:
                        thermalImageView.lineChart.setType(LineChart.TEMPERATURE_VS_TIME);

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Type", "T(t)");
                        finishLogGroup();

                        break;
                    case R.id.menu_item_temperature_vs_x:
                        thermalImageView.lineChart.setType(LineChart.TEMPERATURE_VS_X);

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Type", "T(x)");
                        finishLogGroup();

                        break;
                    case R.id.menu_item_temperature_vs_y:
                        thermalImageView.lineChart.setType(LineChart.TEMPERATURE_VS_Y);

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Type", "T(y)");
                        finishLogGroup();

                        break;
                }
                return true;
            }
        });
    }

    /**
     * Anchored to the battery indicator. The listener is attached once; the menu content is
     * cleared and re-inflated on every call, because which items appear depends on the chart type
     * at that moment.
     */
    void showMainPopupMenu() {
        if (mainPopupMenu == null) {
            mainPopupMenu = new PopupMenu(this, findViewById(R.id.battery_indicator));

            mainPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_item_add_thermometer:
                            thermalImageView.addThermometer();

                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Action", "Add Thermometer");
                            logSeparator();
                            logProperty("x", thermalImageView.touchX);
                            logSeparator();
                            logProperty("y", thermalImageView.touchY);
                            finishLogGroup();

                            break;
                        case R.id.menu_item_add_thermoruler:
                            thermalImageView.addThermoruler();

                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Action", "Add Thermoruler");
                            logSeparator();
                            logProperty("x1", thermalImageView.touchX - 200);
                            logSeparator();
                            logProperty("y1", thermalImageView.touchY);
                            logSeparator();
                            logProperty("x2", thermalImageView.touchX + 200);
                            logSeparator();
                            logProperty("y2", thermalImageView.touchY);
                            finishLogGroup();

                            break;
                        case R.id.menu_item_clear_my_geotags:
                            clearMyGeotags(true);
                            break;
                        case R.id.menu_item_clear_thermometers:
                            clearThermometers();
                            break;
                        case R.id.menu_item_clear_thermorulers:
                            clearThermorulers();
                            break;
                        case R.id.menu_item_graph_export_csv:
                            exportCsv(true);
                            break;
                        case R.id.menu_item_graph_settings:
                            GraphSettings.openDialog(MainActivity.this);
                            break;
                        case R.id.menu_item_save_data_as_array:
                            saveThermalDataAsArray(true);
                            break;
                        case R.id.menu_item_save_data_as_jpeg:
                            saveThermalDataAsJpeg(true);
                            break;
                        case R.id.menu_item_save_graph_as_image:
                            captureGraphScreen(true);
                            break;
                        case R.id.menu_item_view_settings:
                            ViewSettings.openDialog(MainActivity.this);
                            break;
                        case R.id.menu_item_time_window:
                            openTimeWindowDialog();
                            break;
                        case R.id.menu_item_vision_settings:
                            VisionSettings.openDialog(MainActivity.this);
                            break;
                    }
                    return true;
                }
            });
        } else {
            mainPopupMenu.getMenu().clear();
        }

        // With a chart, the graph menu is shown, plus the time window and CSV export entries for a
        // temperature-versus-time chart only; without a chart, the thermal view menu.
        if (thermalImageView.lineChart.getType() != LineChart.NONE) {
            // Graph is showing
            mainPopupMenu.getMenuInflater().inflate(R.menu.graph_menu, mainPopupMenu.getMenu());

            if (thermalImageView.lineChart.getType() == LineChart.TEMPERATURE_VS_TIME) {
                // Only enable setting time window for time graph
                mainPopupMenu.getMenuInflater().inflate(R.menu.graph_menu_time_window, mainPopupMenu.getMenu());

                // Only enable CSV export for time graph
                mainPopupMenu.getMenuInflater().inflate(R.menu.menu_item_graph_export_csv, mainPopupMenu.getMenu());
            }
        } else {
            // There is no graph
            mainPopupMenu.getMenuInflater().inflate(R.menu.thermal_view_menu, mainPopupMenu.getMenu());
        }

        mainPopupMenu.show();

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Open Main Popup Menu");
        finishLogGroup();
    }

    /**
     * Handles the image mode toggle: checked switches to visible light, unchecked goes back to the
     * mode kept in storedImageMode. Without a frame processor only the button's own checked state
     * changes.
     */
    public void onImageModeSwitchClicked(View view) {
        if (frameProcessor != null) {
            ToggleButton imageButton = (ToggleButton) view;
            if (imageButton.isChecked()) {
                imageMode = VISIBLE_LIGHT;

                imageButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_visible_light, null), null, null);

                frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.VisibleAlignedRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                startLogGroup();
                logProperty("Name", "View");
                logSeparator();
                logProperty("Gui", "Button");
                logSeparator();
                logProperty("Type", "Visible Image");
                finishLogGroup();
            } else {
                // storedImageMode is set only to BLENDED or INFRARED_LIGHT, so anything but
                // BLENDED means infrared here.
                imageMode = storedImageMode;
                if (imageMode == BLENDED) {
                    imageButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_blended, null), null, null);

                    frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                    startLogGroup();
                    logProperty("Name", "View");
                    logSeparator();
                    logProperty("Gui", "Button");
                    logSeparator();
                    logProperty("Type", "Mixed Image");
                    finishLogGroup();
                } else {
                    imageButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_infrared_light, null), null, null);

                    frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                    startLogGroup();
                    logProperty("Name", "View");
                    logSeparator();
                    logProperty("Gui", "Button");
                    logSeparator();
                    logProperty("Type", "Infrared Image");
                    finishLogGroup();
                }
            }
        }
    }

    /**
     * False when no screencast has been created.
     */
    public boolean isScreencasting() {
        return screencast == null ? false : screencast.isRecording();
    }

    /**
     * Only the screencast request code is handled, and only when a screencast exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Screencast.REQUEST_CODE) {
            if (screencast != null) screencast.onActivityResult(resultCode, data);
        }
    }

    /**
     * Starts or stops recording from the toggle. Without a device or a rendered frame the toggle
     * is reset and nothing starts; otherwise bareVideoOnly picks between encoding frames here and
     * toggling a Screencast.
     */
    public void onRecorderClicked(View v) {
        ToggleButton recorderButton = (ToggleButton) v;

        if (flirOneDevice == null || renderedImage == null) {
            Toast.makeText(getApplicationContext(), R.string.no_image, Toast.LENGTH_SHORT).show();
            recorderButton.setChecked(false);
            recorderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam, 0, 0);
            return;
        }

        boolean isChecked = recorderButton.isChecked();
        if (bareVideoOnly) {
            if (isChecked) {
                // Turning the toggle on while isRecording() is still true means the previous
                // recording is still being finished on the recorder thread.
                if (isRecording()) {
                    Toast.makeText(getApplicationContext(), R.string.wait_for_completion, Toast.LENGTH_SHORT).show();
                    // Undo the toggle
                    recorderButton.setChecked(false);
                } else {
                    // The icon changes before startRecording, which may still fail or ask for
                    // permission; both of those paths reset the toggle themselves.
                    recorderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam_on, 0, 0);
                    startRecording(true);

                    startLogGroup();
                    logProperty("Name", "Recorder");
                    logSeparator();
                    logProperty("Action", "Start");
                    finishLogGroup();
                }
            } else {
                // Unchecking queues the finish task; the files are closed later on the recorder
                // thread.
                recorderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam, 0, 0);
                finishRecording();

                startLogGroup();
                logProperty("Name", "Recorder");
                logSeparator();
                logProperty("Action", "Stop");
                finishLogGroup();
            }
        } else {
            // The screencast is created on first use; recordedTimestamp is set here too, as in
            // startRecording, and the timer flag follows the toggle directly.
            if (screencast == null) screencast = new Screencast(this);
            screencast.toggleRecorder(isChecked, true);
            thermalImageView.showRecordedTime = isChecked;
            if (isChecked) {
                recordedTimestamp = System.currentTimeMillis();
                recorderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam_on, 0, 0);

                startLogGroup();
                logProperty("Name", "Screencast");
                logSeparator();
                logProperty("Action", "Start");
                finishLogGroup();
            } else {
                recorderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam, 0, 0);

                startLogGroup();
                logProperty("Name", "Screencast");
                logSeparator();
                logProperty("Action", "Stop");
                finishLogGroup();
            }
        }
    }

    /**
     * barePhotoOnly picks between saving the frame itself as JPEG and saving a PNG capture of the
     * thermal view.
     */
    public void onPhotoClicked(View view) {
        if (barePhotoOnly) {
            saveThermalDataAsJpeg(true);
        } else {
            captureThermalImageView(true);
        }
    }

    public void onShareClicked(View v) {
        shareThermalImageView(true);
    }

    /**
     * Sets up the activity in order: admin flags from the class-named preferences file, both
     * executors before anything can record or stream, the layout, a frame processor asking for
     * blended and radiometric images, sensor and audio services, buttons, geotags, palettes and
     * widget loggers. The login window opens unless the user is already authenticated or logged in
     * as admin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);

        loggedInAsAdmin = pref.getBoolean("LoggedInAsAdmin", false);
        loggingInBackground = pref.getBoolean("LoggingInBackground", false);

        recorderService = Executors.newSingleThreadExecutor();
        telelabService = Executors.newSingleThreadExecutor();

        setContentView(R.layout.activity_main);

        //Create thermal frame processor
        EnumSet<RenderedImage.ImageType> imageTypes = EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage);
        // The processor reports back to this activity; its first image types match imageMode's
        // starting value BLENDED.
        frameProcessor = new FrameProcessor(this, this, imageTypes);
        frameProcessor.setVividIrEnabled(true);

        // Create sensor manager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Create audio manager
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Setup
        setupButtons();

        // geotagTools is created here only when READ_EXTERNAL_STORAGE is already granted;
        // otherwise permission is requested and the result handler creates it.
        if (geotagTools == null) createGeotagTools(true);

        // Load color palettes
        Palettes.load(this);

        // Set movable image loggers
        setupMovableImageLoggers();

        // Show version
        setTitle(getTitle() + " v" + versionName);

        hideLogo();

        if (loginWindow == null) loginWindow = new LoginWindow(this);
        if (!authenticated && !loggedInAsAdmin) loginWindow.open();
    }

    /**
     * Resets the frame rate, finds the thermal view and shows the connect prompt when the
     * supported device classes include FlirUsbDevice, all before super.onStart() runs.
     */
    @Override
    protected void onStart() {
        resetFps();

        thermalImageView = findViewById(R.id.image_view);

        if (Device.getSupportedDeviceClasses(this).contains(FlirUsbDevice.class))
            setInitialScreenVisible(true);

        // A stream paused by onStop resumes when the activity starts again.
        telelabPaused = false;

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        resetFps();

        // Only a connected socket is unpaused.
        if (telelabSocket != null && telelabSocket.connected())
            telelabPaused = false;
    }

    /**
     * Leaving the screen stops a recording: the toggle is reset, the finish task is queued, and a
     * connected Telelab stream is paused until onStart or onResume.
     */
    @Override
    public void onStop() {
        runOnUiThread(new Runnable() {
            public void run() {
                ToggleButton recorderButton = findViewById(R.id.recorder_toggle_button);
                recorderButton.setChecked(false);
                recorderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam, 0, 0);
            }
        });

        finishRecording();

        if (telelabSocket != null && telelabSocket.connected()) {
            telelabPaused = true;
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (telelabSocket != null && telelabSocket.connected()) {
            telelabPaused = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Needs READ_EXTERNAL_STORAGE; the answer to the request returns as MY_PERMISSION_LOAD_GEOTAGS
     * and calls this again with needPermission false.
     */
    private void createGeotagTools(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            geotagTools = new GeotagTools(this);
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_LOAD_GEOTAGS);
        }
    }

    /**
     * Opens a seek bar dialog for the chart's time window in seconds. Frame processing is
     * suspended when the dialog shows and resumed from both the dismiss and cancel listeners; only
     * OK writes the value to the chart.
     */
    private void openTimeWindowDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(getString(R.string.time_window))
                .setIcon(R.drawable.ic_settings)
                .setView(getLayoutInflater().inflate(R.layout.dialog_time_window, null));

        final AlertDialog alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SeekBar timeWindowSeekBar = alertDialog.findViewById(R.id.time_window_seekbar);
                thermalImageView.lineChart.setTimeWindow(timeWindowSeekBar.getProgress());
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                resumeFrameProcessing();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                resumeFrameProcessing();
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                suspendFrameProcessing();
            }
        });

        alertDialog.show();

        // The dialog's views can be looked up only after show() has installed its content.
        final TextView timeWindowLabel = alertDialog.findViewById(R.id.time_window_label);
        final SeekBar timeWindowSeekBar = alertDialog.findViewById(R.id.time_window_seekbar);

        // The seek bar starts at the chart's current window.
        timeWindowSeekBar.setProgress(thermalImageView.lineChart.getTimeWindow());
        timeWindowLabel.setText(getString(R.string.time_window) + " (" + timeWindowSeekBar.getProgress() + "s)");

        timeWindowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only user drags update the label and the log; the initial setProgress does not.
                if (fromUser) {
                    timeWindowLabel.setText(getString(R.string.time_window) + " (" + progressValue + "s)");

                    startLogGroup();
                    logProperty("Name", "Graph");
                    logSeparator();
                    logProperty("Time Window", progressValue);
                    finishLogGroup();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Saves the current frame through the SDK's save call as a JPEG named with the current time,
     * on a background thread, then posts a log entry, a brief squash animation and a toast to the
     * UI thread.
     */
    private void saveThermalDataAsJpeg(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Checked before the thread starts so a missing frame gives an immediate toast.
            if (flirOneDevice == null || renderedImage == null) {
                Toast.makeText(this.getApplicationContext(), "No device or image", Toast.LENGTH_SHORT).show();
                return;
            }

            new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    makePictureFolder();

                    final String fileName = "smartir-" + dateStringFormat.format(new Date()) + ".jpg";
                    final String jpegPath = getPictureFolder() + File.separator + fileName;

                    try {
                        // Any exception is only printed; the log entry and toast still follow.
                        renderedImage.getFrame().save(new File(jpegPath), frameProcessor);

                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{jpegPath},
                                new String[]{"image/jpeg"},
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Action", "Save Image");
                            logSeparator();
                            logProperty("File", fileName);
                            finishLogGroup();

                            //Show animation
                            thermalImageView.animate().setDuration(50).scaleY(0f).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.jpeg_saved_text) + ": " + fileName, Toast.LENGTH_SHORT).show();
                                    thermalImageView.animate().setDuration(50).scaleY(1f);
                                }
                            });
                        }
                    });
                }
            }).start();
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_SAVE_THERMAL_DATA_AS_JPEG);
        }
    }

    /**
     * Writes the raw values with the image width through Util.saveData on the calling thread; with
     * no raw values or frame it returns without a message.
     */
    private void saveThermalDataAsArray(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            if (thermalPixels == null || renderedImage == null) return;

            final String fileName = "smartir-data-array-" + dateStringFormat.format(new Date()) + ".tir";
            Util.saveData(this, thermalPixels, renderedImage.width(), fileName);

        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_SAVE_THERMAL_DATA_AS_ARRAY);
        }
    }

    /**
     * Captures the view with the tag drawn at x 20 and y topMargin + 40, then crops to the image
     * band. topMargin treats the image as centred vertically: with a view 1500 high and an image
     * 900 high it is 300, and rows 300 to 1199 are kept.
     */
    private Bitmap createThermalBitMap(String tag) {
        int topMargin = (thermalImageView.getHeight() - thermalImageView.getActualHeight()) / 2;
        Bitmap bitmap = Util.getBitmapFromView(thermalImageView, tag, 20, topMargin + 40);
        return Bitmap.createBitmap(bitmap, 0, topMargin, bitmap.getWidth(), thermalImageView.getActualHeight());
    }

    private void captureThermalImageView(boolean needPermission) {
        // Frame processing is suspended so that the captured view does not change. It resumes at
        // the end of the flash animation, or immediately when permission or the image is missing.
        suspendFrameProcessing();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            if (flirOneDevice == null || renderedImage == null) {
                Toast.makeText(this.getApplicationContext(), "No device or image", Toast.LENGTH_SHORT).show();
                resumeFrameProcessing();
                return;
            }

            // Passes null instead of a tag when the sensor meter is shown.
            final Bitmap bitmap = createThermalBitMap(showSensorMeter ? null : getTag(true));

            // Writing runs at background priority; logging, the toast and the animation are posted
            // back to the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    makePictureFolder();

                    final String fileName = "smartir-" + dateStringFormat.format(new Date()) + ".png";
                    final String pngPath = getPictureFolder() + File.separator + fileName;

                    try {
                        OutputStream os = new FileOutputStream(new File(pngPath));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.close();

                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{pngPath},
                                new String[]{"image/png"},
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLogGroup();
                            logProperty("Name", "Main");
                            logSeparator();
                            logProperty("Action", "Screenshot");
                            logSeparator();
                            logProperty("File", fileName);
                            finishLogGroup();

                            Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.jpeg_saved_text) + ": " + fileName, Toast.LENGTH_SHORT).show();

                            //Show animation
                            thermalImageView.animate().setDuration(50).scaleY(0f).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    thermalImageView.animate().setDuration(50).scaleY(1f);

                                    resumeFrameProcessing();
                                }
                            });
                        }
                    });
                }
            }).start();

            // Plays right after the save thread is started, without waiting for the file.
            playShutterSound();
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_SAVE_THERMAL_IMAGE_VIEW);

            resumeFrameProcessing();
        }
    }

    /**
     * Crops the view the same way as createThermalBitMap, inserts a new image entry into
     * MediaStore, writes the PNG there on a background thread and opens the share chooser for its
     * URI. Frame processing resumes at the end of this method, without waiting for the background
     * write.
     */
    private void shareThermalImageView(boolean needPermission) {
        suspendFrameProcessing();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Sharing only needs a thermal bitmap, not a connected device.
            if (thermalBitmap == null) {
                Toast.makeText(this.getApplicationContext(), R.string.no_image_to_share, Toast.LENGTH_SHORT).show();
                resumeFrameProcessing();
                return;
            }

            int topMargin = (thermalImageView.getHeight() - thermalImageView.getActualHeight()) / 2;
            Bitmap bitmap = Util.getBitmapFromView(thermalImageView, showSensorMeter ? null : getTag(true), 20, topMargin + 40);
            final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, topMargin, bitmap.getWidth(), thermalImageView.getActualHeight());

            new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    // TITLE and MIME_TYPE are the only columns set on the new entry.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "Infrared Explorer Image");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    final Uri uri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    // A failed insert ends the thread with no toast and no chooser.
                    if (uri == null) return;

                    OutputStream stream = null;
                    try {
                        stream = getContentResolver().openOutputStream(uri);

                        croppedBitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The chooser is started from the background thread once the image is written.
                    startActivity(Intent.createChooser(shareIntent, "Send Image"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Action", "Share Image");
                            logSeparator();
                            logProperty("Uri", uri.toString());
                            finishLogGroup();
                        }
                    });
                }
            }).start();
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_SHARE_THERMAL_IMAGE_VIEW);
        }

        resumeFrameProcessing();
    }

    /**
     * Draws the chart alone into a black bitmap the size of the image area, with the tag text near
     * the top right, and saves it through Util.saveBitmap. The text starts 320 px left of the
     * chart's right margin, and each line moves down by its text height plus 10 px.
     */
    private void captureGraphScreen(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            Bitmap bitmap = Bitmap.createBitmap(thermalImageView.getWidth(), thermalImageView.getActualHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

            Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            infoPaint.setColor(Color.WHITE);
            infoPaint.setTextSize(30);

            String fullTag = getTag(false);
            int startX = thermalImageView.getWidth() - thermalImageView.lineChart.getMarginRight() - 320;
            int startY = 60;
            // With includeLocation false getTag returns the date and time alone, so this loop
            // draws a single line.
            for (String tag : fullTag.split("\n")) {
                canvas.drawText(tag, startX, startY, infoPaint);
                startY += infoPaint.descent() - infoPaint.ascent() + 10;
            }

            thermalImageView.lineChart.draw(canvas);

            String fileName = "smartir-line-chart-" + dateStringFormat.format(new Date()) + ".png";
            Util.saveBitmap(this, thermalImageView, bitmap, fileName, "image/png", 40);

            startLogGroup();
            logProperty("Name", "Graph");
            logSeparator();
            logProperty("Action", "Save");
            logSeparator();
            logProperty("File", fileName);
            finishLogGroup();
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_SAVE_TIME_GRAPH);
        }
    }

    /**
     * Builds the same picture as captureGraphScreen and hands it to Util.shareBitmap instead of
     * saving it.
     */
    private void shareGraphScreen(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            Bitmap bitmap = Bitmap.createBitmap(thermalImageView.getWidth(), thermalImageView.getActualHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

            Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            infoPaint.setColor(Color.WHITE);
            infoPaint.setTextSize(30);

            String fullTag = getTag(false);
            int startX = thermalImageView.getWidth() - thermalImageView.lineChart.getMarginRight() - 320;
            int startY = 60;
            for (String tag : fullTag.split("\n")) {
                canvas.drawText(tag, startX, startY, infoPaint);
                startY += infoPaint.descent() - infoPaint.ascent() + 10;
            }

            thermalImageView.lineChart.draw(canvas);

            Util.shareBitmap(this, bitmap, "Line Chart", "image/png", 40);

            startLogGroup();
            logProperty("Name", "Graph");
            logSeparator();
            logProperty("Action", "Share");
            finishLogGroup();
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_SHARE_TIME_GRAPH);
        }
    }

    /**
     * Asks before clearing; each thermometer is taken off the chart before the view's list is
     * emptied, since that loop reads the list.
     */
    private void clearThermometers() {
        if (thermalImageView.getThermometers().isEmpty()) {
            Toast.makeText(getApplication(), "No thermometer.", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getString(R.string.clear_thermometers))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.clear_thermometers_confirmation_question))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            for (Thermometer thermometer : thermalImageView.getThermometers())
                                thermalImageView.lineChart.removeThermometer(thermometer);

                            thermalImageView.clearThermometers();

                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Action", "Clear Thermometers");
                            finishLogGroup();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * Same as clearThermometers, for thermorulers.
     */
    private void clearThermorulers() {
        if (thermalImageView.getThermorulers().isEmpty()) {
            Toast.makeText(getApplication(), "No thermoruler.", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getString(R.string.clear_thermorulers))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.clear_thermorulers_confirmation_question))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            for (Thermoruler thermoruler : thermalImageView.getThermorulers())
                                thermalImageView.lineChart.removeThermoruler(thermoruler);

                            thermalImageView.clearThermorulers();

                            startLogGroup();
                            logProperty("Name", "View");
                            logSeparator();
                            logProperty("Action", "Clear Thermorulers");
                            finishLogGroup();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * After confirmation, zeroing lastSamplingTime and zeroTime makes the next radiometric frame
     * take a fresh first sample at t = 0.
     */
    private void clearGraph() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.clear_graph))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.clear_graph_confirmation_question))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        thermalImageView.clearGraph();
                        lastSamplingTime = 0;
                        zeroTime = 0;

                        startLogGroup();
                        logProperty("Name", "Graph");
                        logSeparator();
                        logProperty("Action", "Clear Data");
                        finishLogGroup();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Puts the simulation switch in the action view, visible only with no device or a simulated
     * one. Each call resets the switch to off and calls connectSimulation(false); toggling it
     * later connects or disconnects the simulation and shows a centred toast.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);

        Util.hackOptionMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_item_simulation);
        item.setActionView(R.layout.simulation_toggle);
        item.setVisible(flirOneDevice == null || flirOneDevice instanceof SimulatedDevice);
        final Switch simLabel = item.getActionView().findViewById(R.id.simulation_switch);
        simLabel.setChecked(false);
        connectSimulation(false);
        simLabel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Toast toast = Toast.makeText(getApplication(), isChecked ? "Simulation connected" : "Simulation disconnected", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                connectSimulation(simLabel.isChecked());
            }
        });

        return true;
    }

    /**
     * Titles are wrapped in a white font tag through Html.fromHtml; the logout title carries the
     * username, and for users other than Admin the gallery and video titles put the username
     * before the resource text.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_item_logout);
        item.setTitle(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.logout) + " " + myUsername + "</font>", Html.FROM_HTML_MODE_COMPACT));

        if (myUsername.equals("Admin")) {
            item = menu.findItem(R.id.menu_item_my_gallery);
            item.setTitle(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.my_gallery) + "</font>", Html.FROM_HTML_MODE_COMPACT));

            item = menu.findItem(R.id.menu_item_my_videos);
            item.setTitle(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.my_videos) + "</font>", Html.FROM_HTML_MODE_COMPACT));
        } else {
            item = menu.findItem(R.id.menu_item_my_gallery);
            item.setTitle(Html.fromHtml("<font color='#ffffff'>" + myUsername + " " + getResources().getString(R.string.gallery) + "</font>", Html.FROM_HTML_MODE_COMPACT));

            item = menu.findItem(R.id.menu_item_my_videos);
            item.setTitle(Html.fromHtml("<font color='#ffffff'>" + myUsername + " " + getResources().getString(R.string.videos) + "</font>", Html.FROM_HTML_MODE_COMPACT));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes option items; anything not listed goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_about:
                askAbout();
                break;
            case R.id.menu_item_cards:
                if (cardsWindow == null) cardsWindow = new CardsWindow(MainActivity.this);
                cardsWindow.open();
                break;
            // Telelab needs an image because the streaming loop copies thermalBitmap, and a second
            // connection is refused while either send flag is set.
            case R.id.menu_item_connect_to_telelab1:
                if (thermalBitmap == null) {
                    Toast.makeText(getApplication(), "Cannot start without image.", Toast.LENGTH_LONG).show();
                } else if (!telelabSendData && !telelabSendScreen) {
                    // The chosen endpoint stays in telelabUrl, which ensureToDisconnectTelelab
                    // also uses.
                    telelabUrl = TELELAB1_URL;
                    openDialogToConnectTelelab();
                } else {
                    Toast.makeText(getApplication(), "You are already connected.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_item_connect_to_telelab2:
                if (thermalBitmap == null) {
                    Toast.makeText(getApplication(), "Cannot start without image.", Toast.LENGTH_LONG).show();
                } else if (!telelabSendData && !telelabSendScreen) {
                    telelabUrl = TELELAB2_URL;
                    openDialogToConnectTelelab();
                } else {
                    Toast.makeText(getApplication(), "You are already connected.", Toast.LENGTH_LONG).show();
                }
                break;
            // After confirmation the server is told to end the stream and both flags are cleared,
            // which ends the streaming loop after its current pass; telelabService stays alive for
            // the next connection.
            case R.id.menu_item_disconnect_from_telelab:
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(R.string.telelab)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.disconnect_from_telelab_question))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // May create a socket only to tell the server the stream ended.
                                ensureToDisconnectTelelab();

                                telelabSendData = false;
                                telelabSendScreen = false;
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

                break;
            case R.id.menu_item_flashlight:
                toggleFlashlight();
                break;
            case R.id.menu_item_help:
                lookforHelp();
                break;
            case R.id.menu_item_logout:
                logout();
                break;
            case R.id.menu_item_my_gallery:
                gotoMyGallery();
                break;
            case R.id.menu_item_my_videos:
                gotoMyVideos();
                break;
            // A running recording is finished and its toggle reset before either panorama maker
            // opens.
            case R.id.menu_item_panorama_maker:
                if (isRecording()) {
                    // Stop recording
                    finishRecording();
                    ToggleButton recorderButton = findViewById(R.id.recorder_toggle_button);
                    recorderButton.setChecked(false);
                    recorderButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam, 0, 0);
                }

                if (videoPanoMode)
                    openVideoPanoMaker();
                else
                    openPanoMaker();
                break;
            case R.id.menu_item_settings:
                SystemSettings.openDialog(MainActivity.this);
                break;
            case R.id.menu_item_street_view:
                gotoStreetView();
                break;
            case R.id.menu_item_tools:
                Tools.openDialog(MainActivity.this);
                break;
            case R.id.menu_item_tune:
                tune();
                break;
            case R.id.menu_item_video_store:
                gotoVideoStore();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The three dialog buttons choose what is streamed: the positive one image and raw data, the
     * negative one screenshots, the neutral one both. Each stores the room fields before
     * connecting; the fields are prefilled after show() with the last used values.
     */
    private void openDialogToConnectTelelab() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(getString(R.string.telelab))
                .setIcon(R.drawable.ic_telelab)
                .setView(getLayoutInflater().inflate(R.layout.dialog_telelab_connect, null));

        final AlertDialog alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.telelab_data), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                telelabRoomId = ((EditText) alertDialog.findViewById(R.id.room_id_edit_text)).getText().toString();
                telelabRoomPasscode = ((EditText) alertDialog.findViewById(R.id.room_passcode_edit_text)).getText().toString();

                telelabSendData = true;
                telelabSendScreen = false;

                connectToTelelab();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.telelab_screen), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                telelabRoomId = ((EditText) alertDialog.findViewById(R.id.room_id_edit_text)).getText().toString();
                telelabRoomPasscode = ((EditText) alertDialog.findViewById(R.id.room_passcode_edit_text)).getText().toString();

                telelabSendData = false;
                telelabSendScreen = true;

                connectToTelelab();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.telelab_combined), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                telelabRoomId = ((EditText) alertDialog.findViewById(R.id.room_id_edit_text)).getText().toString();
                telelabRoomPasscode = ((EditText) alertDialog.findViewById(R.id.room_passcode_edit_text)).getText().toString();

                telelabSendData = true;
                telelabSendScreen = true;

                connectToTelelab();
            }
        });

        alertDialog.show();

        ((EditText) alertDialog.findViewById(R.id.room_id_edit_text)).setText(telelabRoomId);
        ((EditText) alertDialog.findViewById(R.id.room_passcode_edit_text)).setText(telelabRoomPasscode);
    }

    /**
     * Saves a geotag after confirmation and storage permission, with latitude and longitude 0 when
     * no location is known.
     */
    private void saveGeotag(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getString(R.string.geotag))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.geotag_confirmation_question))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            float latitude = 0, longitude = 0;
                            if (lastKnownLocation != null) {
                                latitude = (float) lastKnownLocation.getLatitude();
                                longitude = (float) lastKnownLocation.getLongitude();
                            }

                            // The three vertical orientation angles are passed in radians, without
                            // the degree conversion used for recording.
                            Geotag geotag = new Geotag(System.currentTimeMillis(), latitude, longitude, orientationAnglesVertical[0], orientationAnglesVertical[1], orientationAnglesVertical[2]);
                            geotagTools.saveGeotag(geotag);

                            startLogGroup();
                            logProperty("Name", "Geotag");
                            logSeparator();
                            logProperty("Action", "Save");
                            logSeparator();
                            logProperty("Latitude", latitude);
                            logSeparator();
                            logProperty("Longitude", longitude);
                            logSeparator();
                            logProperty("Angle1", orientationAnglesVertical[0]);
                            logSeparator();
                            logProperty("Angle2", orientationAnglesVertical[1]);
                            logSeparator();
                            logProperty("Angle3", orientationAnglesVertical[2]);
                            finishLogGroup();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_SAVE_GEOTAG);
        }
    }

    /**
     * 0 while geotagTools does not exist.
     */
    int getSystemTagCount() {
        return geotagTools == null ? 0 : geotagTools.getSystemTagCount();
    }

    /**
     * User tags are all geotags minus the system ones: 12 in all with 10 system gives 2.
     */
    int getUserTagCount() {
        return geotagTools == null ? 0 : geotagTools.getGeotags().size() - geotagTools.getSystemTagCount();
    }

    /**
     * With no user tags a toast says so and nothing is asked; otherwise storage permission is
     * checked before the confirmation dialog.
     */
    private void clearMyGeotags(boolean needPermission) {
        if (getUserTagCount() == 0) {
            Toast.makeText(getApplication(), "You have no local geotags.", Toast.LENGTH_SHORT).show();
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(getString(R.string.geotag))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.clear_my_geotags_confirmation_question))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                geotagTools.clearGeotags();

                                startLogGroup();
                                logProperty("Name", "Geotag");
                                logSeparator();
                                logProperty("Action", "Clear Tags");
                                finishLogGroup();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else {
                if (needPermission)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_CLEAR_GEOTAGS);
            }
        }
    }

    /**
     * Turns tuning off, creates the video panorama maker once, empties the angle lists and opens
     * it; onFrameProcessed then routes thermal images to it while it is shown.
     */
    void openVideoPanoMaker() {
        setAutomaticTuning(false);

        if (videoPanoMaker == null) videoPanoMaker = new VideoPanoMaker(this);

        // Clear orientation angles
        recordedAzimuth.clear();
        recordedPitch.clear();

        videoPanoMaker.open();

        startLogGroup();
        logProperty("Name", "Panomaker");
        logSeparator();
        logProperty("Mode", "Video");
        logSeparator();
        logProperty("Action", "Open");
        finishLogGroup();
    }

    /**
     * Restores the user's tuning choice.
     */
    void closeVideoPanomaker() {
        setAutomaticTuning(autoTuned);
    }

    /**
     * Requests all four image types so the photo panorama branch of onFrameProcessed can fill its
     * blended, infrared and visible bitmaps.
     */
    void openPanoMaker() {
        setAutomaticTuning(false);

        if (frameProcessor != null)
            frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.ThermalRadiometricKelvinImage, RenderedImage.ImageType.BlendedMSXRGBA8888Image, RenderedImage.ImageType.ThermalRGBA8888Image, RenderedImage.ImageType.VisibleAlignedRGBA8888Image));

        if (photoPanoMaker == null) photoPanoMaker = new PhotoPanoMaker(this);

        photoPanoMaker.open();

        startLogGroup();
        logProperty("Name", "Panomaker");
        logSeparator();
        logProperty("Mode", "Photo");
        logSeparator();
        logProperty("Action", "Open");
        finishLogGroup();
    }

    /**
     * Puts the requested image types back to what imageMode needs, then restores the tuning
     * choice.
     */
    void closePanomaker() {
        if (frameProcessor != null) {
            switch (imageMode) {
                case BLENDED:
                    frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                    break;
                case INFRARED_LIGHT:
                    frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                    break;
                case VISIBLE_LIGHT:
                    frameProcessor.setImageTypes(EnumSet.of(RenderedImage.ImageType.VisibleAlignedRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));

                    break;
            }
        }

        setAutomaticTuning(autoTuned);

        startLogGroup();
        logProperty("Name", "Panomaker");
        logSeparator();
        logProperty("Mode", "Photo");
        logSeparator();
        logProperty("Action", "Close");
        finishLogGroup();
    }

    public void askAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Open About");
        finishLogGroup();
    }

    /**
     * saveState runs while myUsername still names the departing user, so the settings go to that
     * user's file; only then does the name revert to Admin. Frame processing is suspended before
     * the login window opens, and logging and background screencast stop.
     */
    public void logout() {
        loggedInAsAdmin = false;
        saveState();
        myUsername = "Admin";
        authenticated = false;

        suspendFrameProcessing();
        loginWindow.open();

        if (logger != null) {
            logger.close();
            logger = null;
        }

        if (screencast != null && screencastInBackground)
            screencast.recordInBackground(false);
    }

    public void lookforHelp() {
        openDocument("file:///android_asset/html/help/index.html");

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Open Help");
        finishLogGroup();
    }

    /**
     * Sends endStream carrying the room id before disconnecting, when connected. shutdownService
     * true shuts telelabService down whether or not a socket was connected.
     */
    private void disconnectFromTelelab(boolean shutdownService) {
        if (telelabSocket != null && telelabSocket.connected()) {
            JSONObject args = new JSONObject();

            try {
                args.put("roomID", telelabRoomId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            telelabSocket.emit("endStream", args);
            telelabSocket.disconnect();
            telelabSocket.close();

            if (shutdownService) telelabService.shutdown();
        } else {
            if (shutdownService) telelabService.shutdown();
        }
    }

    /**
     * Makes sure a socket exists and has been asked to connect, then, once it is connected, sends
     * endStream through disconnectFromTelelab() without shutting down telelabService. A malformed
     * URL returns without sending anything.
     */
    private void ensureToDisconnectTelelab() {
        if (telelabSocket == null) {
            try {
                telelabSocket = IO.socket(telelabUrl);
                telelabSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return;
            }
        } else if (!telelabSocket.connected())
            telelabSocket.connect();

        // If the connection is still being made, endStream is sent from the one-time connect
        // listener instead.
        if (telelabSocket.connected()) disconnectFromTelelab(false);
        else telelabSocket.once(Socket.EVENT_CONNECT, new Emitter.Listener() {
            public void call(Object... args) {
                disconnectFromTelelab(false);
            }
        });
    }

    /**
     * Creates a new socket for telelabUrl and starts the streaming loop on telelabService. A
     * malformed URL returns before the loop is queued. The loop emits whether or not the socket
     * has finished connecting.
     */
    private void connectToTelelab() {
        try {
            telelabSocket = IO.socket(telelabUrl);
            telelabSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Each connection numbers its packets from 0.
        telelabDataId = 0;
        telelabService.execute(new Runnable() {
            public void run() {
                // Each pass builds {frames: [frame], dataID, roomID, roomPasscode}, where frame
                // carries "image" and "data" when data is sent and "screen" when the screen is
                // sent, then sleeps 200 ms, so at most about five packets go out per second.
                while (telelabSendData || telelabSendScreen) {
                    if (telelabPaused) continue;

                    JSONObject obj = new JSONObject();
                    JSONArray frames = new JSONArray();
                    JSONObject frame = new JSONObject();
                    frames.put(frame);

                    if (telelabSendData) {
                        // Send compressed bitmap
                        Bitmap bitmap = thermalBitmap.copy(thermalBitmap.getConfig(), true);
                        // The copied thermal bitmap is compressed at TELELAB_JPEG_QUALITY,
                        // Base64-encoded with DEFAULT flags, which insert line breaks, and then
                        // recycled.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Change TELELAB_JPEG_QUALITY to get better image quality but larger file size
                        bitmap.compress(Bitmap.CompressFormat.JPEG, TELELAB_JPEG_QUALITY, stream);
                        String data = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                        bitmap.recycle();
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            frame.put("image", data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (telelabByteBuffer == null) {
                            // Sized like the recorder's buffer: 4 bytes for each of
                            // thermalPixels.length / 16 kept values.
                            telelabByteBuffer = ByteBuffer.allocate(4 * thermalPixels.length / multiplier / multiplier);
                        } else
                            telelabByteBuffer.rewind();

                        // Same row and column filter as record(), applied to the shared
                        // thermalPixels as they stand during this pass.
                        int width = renderedImage.width();

                        // Downsample thermal pixels
                        for (int i = 0; i < thermalPixels.length; ++i) {
                            int row = i / width;
                            if (row % multiplier == 0 &&
                                    (i - row * width) % multiplier == 0) {
                                telelabByteBuffer.putInt(thermalPixels[i]);
                            }
                        }

                        // Attach the compressed data to the frame
                        try {
                            frame.put("data", Util.compress(telelabByteBuffer.array()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        telelabByteBuffer.clear();
                    }

                    if (telelabSendScreen) {
                        // Send compressed screen
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the UI thread; this pass goes on without waiting, so
                                // the screenshot read below is one taken after an earlier pass.
                                screenBitmap = Util.screenshot(getWindow().getDecorView().getRootView());
                            }
                        });

                        if (screenBitmap != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Change TELELAB_JPEG_QUALITY to get better image quality but larger file size
                            screenBitmap.compress(Bitmap.CompressFormat.JPEG, TELELAB_JPEG_QUALITY, stream);
                            String screen = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                frame.put("screen", screen);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A JSONException from these puts is only printed; the packet is emitted with
                    // whatever keys were added.
                    try {
                        obj.put("frames", frames);
                        obj.put("dataID", telelabDataId);
                        obj.put("roomID", telelabRoomId);
                        obj.put("roomPasscode", telelabRoomPasscode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    telelabSocket.emit("stream", obj);

                    ++telelabDataId;

                    // Sleeps only on passes that emit; an interruption is ignored and the loop
                    // goes on.
                    try {
                        Thread.sleep(TELELAB_SEND_INTERVAL);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }

    public void gotoMyGallery() {
        Intent intent = new Intent(this, MyGalleryActivity.class);
        startActivity(intent);

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Open Gallery");
        finishLogGroup();
    }

    public void gotoMyVideos() {
        Intent intent = new Intent(this, MyVideosActivity.class);
        startActivity(intent);

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Open Videos");
        finishLogGroup();
    }

    private void gotoStreetView() {
        Intent intent = new Intent(this, VideoStreetActivity.class);
        startActivity(intent);

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Open Street View");
        finishLogGroup();
    }

    public void onStreetViewClicked(View view) {
        gotoStreetView();
    }

    private void gotoVideoStore() {
        Intent intent = new Intent(this, VideoStoreActivity.class);
        startActivity(intent);

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Open Video Store");
        finishLogGroup();
    }

    public void onVideoStoreClicked(View view) {
        gotoVideoStore();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code matches the call that asked: 1 logger, 2 capture, 3 share, 4 save
        // graph, 5 share graph, 6 data array, 7 JPEG, 8 geotag, 9 clear geotags, 10 geotag tools,
        // 11 recording, 12 export CSV, 13 panorama export, 14 panorama stitch, 98 screencast,
        // 1001 location. On a grant, the action is re-run with needPermission false, so it never
        // asks a second time.
        switch (requestCode) {
            case MY_PERMISSION_LOGGER:
                // Branches that check the result look at grantResults[0] only, after making sure
                // the array is not empty; an empty array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    createLogger(false);
                else
                    Toast.makeText(this.getApplicationContext(), "Logger is not permitted", Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_SAVE_THERMAL_IMAGE_VIEW:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    captureThermalImageView(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_SHARE_THERMAL_IMAGE_VIEW:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    shareThermalImageView(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_SAVE_TIME_GRAPH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    captureGraphScreen(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_SHARE_TIME_GRAPH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    shareGraphScreen(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_SAVE_THERMAL_DATA_AS_ARRAY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveThermalDataAsArray(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_SAVE_THERMAL_DATA_AS_JPEG:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveThermalDataAsJpeg(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_SAVE_GEOTAG:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveGeotag(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_CLEAR_GEOTAGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    clearMyGeotags(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_LOAD_GEOTAGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    createGeotagTools(false);
                else
                    Toast.makeText(this.getApplicationContext(), "Access to geotags is not permitted", Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_THERMAL_RECORDER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRecording(false);
                else {
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();
                    // Nothing records, so the recorder toggle is turned off again.
                    ((ToggleButton) findViewById(R.id.recorder_toggle_button)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.recorder_toggle_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_videocam, 0, 0);
                }

                break;
            case MY_PERMISSION_EXPORT_CSV:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    exportCsv(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            case MY_PERMISSION_EXPORT_PANO_IMAGES:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    photoPanoMaker.exportAllImages(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            // Re-runs the panorama maker's stitch action held in stitchAsking after a grant.
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    photoPanoMaker.stitchAsking.run();
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_storage, Toast.LENGTH_SHORT).show();

                break;
            // Called regardless of the result: createScreencast checks both permissions itself
            // and, with needPermission false, does nothing further if either is still missing.
            case Screencast.MY_PERMISSIONS_REQUEST_RECORDING_IN_BACKGROUND:
                createScreencast(false);

                break;
            // Starts the screencast recording without looking at the result.
            case Screencast.MY_PERMISSIONS_REQUEST_RECORDING:
                if (screencast != null) screencast.toggleRecorder(true, false);

                break;
            case MY_PERMISSION_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    updateLocation(false);
                else
                    Toast.makeText(this.getApplicationContext(), R.string.no_access_to_location, Toast.LENGTH_SHORT).show();

                break;
        }
    }

    @Override
    void saveState() {
        // Admin is recognised by the exact username "Admin".
        boolean isAdmin = myUsername.equals("Admin");

        // Each user has a separate preferences file. Admin uses the class name alone; other users
        // get the class name plus "#" and the username, e.g.
        // "org.dalronix.explorer.MainActivity#guest".
        SharedPreferences.Editor pref = getSharedPreferences(MainActivity.class.getName() +
                        (isAdmin ? "" : "#" + myUsername),
                Context.MODE_PRIVATE).edit();
        // Cleared first so keys from thermometers or thermorulers that no longer exist do not
        // survive: with none left, ThermometerCount is absent and restoreState reads 0.
        pref.clear();

        pref.putString("TelelabRoomId", telelabRoomId);
        pref.putString("TelelabRoomPasscode", telelabRoomPasscode);
        pref.putBoolean("LoggedInAsAdmin", loggedInAsAdmin);

        // Owner, background logging and background screencast are written only to Admin's file;
        // restoreState always reads ScreencastInBackground from that file.
        if (isAdmin) {
            pref.putString("Owner", owner);
            pref.putBoolean("LoggingInBackground", loggingInBackground);
            pref.putBoolean("ScreencastInBackground", getScreencastInBackground());
        }

        pref.putBoolean("BarePhotoOnly", barePhotoOnly);
        // Stored for Admin only.
        if (myUsername.equals("Admin"))
            pref.putBoolean("BareVideoOnly", bareVideoOnly);

        pref.putBoolean("UseFahrenheit", useFahrenheit);
        pref.putBoolean("ShowFpsMeter", showFpsMeter);
        pref.putBoolean("ShowSensorMeter", showSensorMeter);
        pref.putBoolean("VideoPanoMode", videoPanoMode);
        pref.putInt("PanomakerPoints", photoPanomakerPoints);
        // The panorama export folder is a static field of PhotoPanoMaker, shared by every
        // instance.
        pref.putString("PanomakerLastExportFolder", PhotoPanoMaker.exportedImagesFolderName);

        pref.putBoolean("ShowCompass", getShowCompass());
        // Widget positions are stored as translation offsets from their layout positions.
        Compass compass = findViewById(R.id.compass);
        pref.putFloat("CompassX", compass.getTranslationX());
        pref.putFloat("CompassY", compass.getTranslationY());

        pref.putBoolean("ShowSpiritLevel", getShowSpiritLevel());
        SpiritLevel spiritLevel = findViewById(R.id.spirit_level);
        pref.putFloat("SpiritLevelX", spiritLevel.getTranslationX());
        pref.putFloat("SpiritLevelY", spiritLevel.getTranslationY());

        pref.putBoolean("ShowAzimuthMeter", getShowAzimuthMeter());
        AzimuthMeter azimuthMeter = findViewById(R.id.azimuth_meter);
        pref.putFloat("AzimuthMeterX", azimuthMeter.getTranslationX());
        pref.putFloat("AzimuthMeterY", azimuthMeter.getTranslationY());

        pref.putBoolean("ShowPitchMeter", getShowPitchMeter());
        PitchMeter pitchMeter = findViewById(R.id.pitch_meter);
        pref.putFloat("PitchMeterX", pitchMeter.getTranslationX());
        pref.putFloat("PitchMeterY", pitchMeter.getTranslationY());

        pref.putBoolean("ShowRollMeter", getShowRollMeter());
        RollMeter rollMeter = findViewById(R.id.roll_meter);
        pref.putFloat("RollMeterX", rollMeter.getTranslationX());
        pref.putFloat("RollMeterY", rollMeter.getTranslationY());

        pref.putString("SelectedPalette", selectedPalette);
        pref.putBoolean("BlobDetector", thermalImageView.getDetectBlobs());
        pref.putBoolean("InnermostBlob", thermalImageView.isInnermostBlob());
        pref.putFloat("BlobStep", thermalImageView.getBlobStep());
        pref.putBoolean("BlobAutofit", thermalImageView.getBlobAutofit());
        pref.putFloat("BlobLowerBound", thermalImageView.getBlobLowerBound());
        pref.putFloat("BlobUpperBound", thermalImageView.getBlobUpperBound());
        pref.putBoolean("Isotherms", thermalImageView.getShowIsotherms());
        pref.putFloat("IsothermResolution", thermalImageView.getIsothermResolution());
        pref.putBoolean("Histogram", thermalImageView.getShowHistogram());
        pref.putBoolean("ShowGeotags", thermalImageView.getShowGeotags());
        pref.putBoolean("ShowLabelBackground", thermalImageView.getLabelBackground());
        pref.putBoolean("ShowHeatmapScale", thermalImageView.getShowHeatmapScale());

        pref.putInt("SamplingInterval", samplingInterval);
        pref.putInt("LineChartType", thermalImageView.lineChart.getType());
        pref.putInt("LineWidth", thermalImageView.lineChart.getLineWidth());
        pref.putInt("LineColor", thermalImageView.lineChart.getLineColor());
        pref.putInt("SymbolRadius", thermalImageView.lineChart.getSymbolRadius());
        pref.putInt("TimeWindow", thermalImageView.lineChart.getTimeWindow());
        pref.putFloat("MinimumY", thermalImageView.lineChart.getMinimumY());
        pref.putFloat("MaximumY", thermalImageView.lineChart.getMaximumY());

        // Each thermometer is stored under indexed keys such as Thermometer0.x, Thermometer0.y and
        // Thermometer0.color, with the count in ThermometerCount.
        ArrayList<Thermometer> thermometers = thermalImageView.getThermometers();
        if (!thermometers.isEmpty()) {
            pref.putInt("ThermometerCount", thermometers.size());

            for (int i = 0; i < thermometers.size(); ++i) {
                Thermometer currentThermometer = thermometers.get(i);
                pref.putInt("Thermometer" + i + ".x", currentThermometer.getX());
                pref.putInt("Thermometer" + i + ".y", currentThermometer.getY());

                pref.putInt("Thermometer" + i + ".color", thermalImageView.lineChart.getLineColor(currentThermometer));
                pref.putInt("Thermometer" + i + ".width", thermalImageView.lineChart.getLineWidth(currentThermometer));
                pref.putInt("Thermometer" + i + ".symbol", thermalImageView.lineChart.getSymbol(currentThermometer));
            }
        }
        ArrayList<Thermoruler> thermorulers = thermalImageView.getThermorulers();
        if (!thermorulers.isEmpty()) {
            pref.putInt("ThermorulerCount", thermorulers.size());

            for (int i = 0; i < thermorulers.size(); ++i) {
                Thermoruler currentThermoruler = thermorulers.get(i);
                // Rulers store both end points; restoreState rebuilds each ruler from them.
                pref.putInt("Thermoruler" + i + ".x1", currentThermoruler.getX1());
                pref.putInt("Thermoruler" + i + ".y1", currentThermoruler.getY1());
                pref.putInt("Thermoruler" + i + ".x2", currentThermoruler.getX2());
                pref.putInt("Thermoruler" + i + ".y2", currentThermoruler.getY2());

                pref.putInt("Thermoruler" + i + ".color", thermalImageView.lineChart.getLineColor(currentThermoruler));
                pref.putInt("Thermoruler" + i + ".width", thermalImageView.lineChart.getLineWidth(currentThermoruler));
                pref.putInt("Thermoruler" + i + ".symbol", thermalImageView.lineChart.getSymbol(currentThermoruler));
            }
        }

        // Emissivity is stored only when a frame processor exists, and restored only then.
        if (frameProcessor != null)
            pref.putFloat("Emissivity", frameProcessor.getEmissivity());

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        pref.apply();
    }

    /**
     * Reads settings back for the current user, with the defaults below for missing keys.
     * Visibility and view settings are applied straight to the views, so the layout and
     * thermalImageView must already be in place.
     */
    @Override
    void restoreState() {
        // The background screencast flag is read from Admin's file before switching to the user's
        // own.
        SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(),
                Context.MODE_PRIVATE);
        setScreencastInBackground(pref.getBoolean("ScreencastInBackground", false));

        boolean isAdmin = myUsername.equals("Admin");
        pref = getSharedPreferences(MainActivity.class.getName() +
                        (isAdmin ? "" : "#" + myUsername),
                Context.MODE_PRIVATE);

        if (isAdmin)
            owner = pref.getString("Owner", null);

        telelabRoomId = pref.getString("TelelabRoomId", null);
        telelabRoomPasscode = pref.getString("TelelabRoomPasscode", null);

        setBarePhotoOnly(pref.getBoolean("BarePhotoOnly", false));
        // BareVideoOnly falls back to true, so users other than Admin always get frame recording.
        setBareVideoOnly(pref.getBoolean("BareVideoOnly", true));

        useFahrenheit = pref.getBoolean("UseFahrenheit", false);
        showFpsMeter = pref.getBoolean("ShowFpsMeter", true);
        showSensorMeter = pref.getBoolean("ShowSensorMeter", false);
        videoPanoMode = pref.getBoolean("VideoPanoMode", false);
        photoPanomakerPoints = pref.getInt("PanomakerPoints", 45);
        PhotoPanoMaker.exportedImagesFolderName = pref.getString("PanomakerLastExportFolder", null);

        setShowCompass(pref.getBoolean("ShowCompass", false));
        // Positions are restored as translation offsets, 0 meaning the layout position.
        Compass compass = findViewById(R.id.compass);
        compass.setTranslationX(pref.getFloat("CompassX", 0));
        compass.setTranslationY(pref.getFloat("CompassY", 0));

        setShowSpiritLevel(pref.getBoolean("ShowSpiritLevel", false));
        SpiritLevel spiritLevel = findViewById(R.id.spirit_level);
        spiritLevel.setTranslationX(pref.getFloat("SpiritLevelX", 0));
        spiritLevel.setTranslationY(pref.getFloat("SpiritLevelY", 0));

        setShowAzimuthMeter(pref.getBoolean("ShowAzimuthMeter", false));
        AzimuthMeter azimuthMeter = findViewById(R.id.azimuth_meter);
        azimuthMeter.setTranslationX(pref.getFloat("AzimuthMeterX", 0));
        azimuthMeter.setTranslationY(pref.getFloat("AzimuthMeterY", 0));

        setShowPitchMeter(pref.getBoolean("ShowPitchMeter", false));
        PitchMeter pitchMeter = findViewById(R.id.pitch_meter);
        pitchMeter.setTranslationX(pref.getFloat("PitchMeterX", 0));
        pitchMeter.setTranslationY(pref.getFloat("PitchMeterY", 0));

        setShowRollMeter(pref.getBoolean("ShowRollMeter", false));
        RollMeter rollMeter = findViewById(R.id.roll_meter);
        rollMeter.setTranslationX(pref.getFloat("RollMeterX", 0));
        rollMeter.setTranslationY(pref.getFloat("RollMeterY", 0));

        // Defaults to the first palette in paletteNames.
        selectedPalette = pref.getString("SelectedPalette", paletteNames.get(0));
        thermalImageView.setDetectBlobs(pref.getBoolean("BlobDetector", false));
        thermalImageView.setInnermostBlob(pref.getBoolean("InnermostBlob", false));
        thermalImageView.setBlobStep(pref.getFloat("BlobStep", 1));
        thermalImageView.setBlobAutofit(pref.getBoolean("BlobAutofit", true));
        thermalImageView.setBlobLowerBound(pref.getFloat("BlobLowerBound", 0));
        thermalImageView.setBlobUpperBound(pref.getFloat("BlobUpperBound", 50));
        thermalImageView.setShowIsotherms(pref.getBoolean("Isotherms", false));
        thermalImageView.setIsothermResolution(pref.getFloat("IsothermResolution", 1));
        thermalImageView.setShowHistogram(pref.getBoolean("Histogram", false));
        thermalImageView.setShowGeotags(pref.getBoolean("ShowGeotags", true));
        thermalImageView.setLabelBackground(pref.getBoolean("ShowLabelBackground", true));
        thermalImageView.setShowHeatmapScale(pref.getBoolean("ShowHeatmapScale", true));

        // Defaults: sampling every 2000 ms, line width 4, white lines, symbol radius 8, a 50 s
        // time window and a y range of 0 to 50.
        samplingInterval = pref.getInt("SamplingInterval", 2000);
        // The chart type is stored as an int and narrowed back to byte.
        thermalImageView.lineChart.setType((byte) pref.getInt("LineChartType", 0));
        thermalImageView.lineChart.setLineWidth(pref.getInt("LineWidth", 4));
        thermalImageView.lineChart.setLineColor(pref.getInt("LineColor", Color.WHITE));
        thermalImageView.lineChart.setSymbolRadius(pref.getInt("SymbolRadius", 8));
        thermalImageView.lineChart.setTimeWindow(pref.getInt("TimeWindow", 50));
        thermalImageView.lineChart.setMinimumY(pref.getFloat("MinimumY", 0));
        thermalImageView.lineChart.setMaximumY(pref.getFloat("MaximumY", 50));

        // Init thermometers
        thermalImageView.clearThermometers();
        // The view's lists are emptied first so restored markers replace existing ones instead of
        // adding to them. Missing coordinates default to the view's centre, or 200 px either side
        // of it for ruler ends.
        final int thermometerCount = pref.getInt("ThermometerCount", 0);
        if (thermometerCount > 0) {
            for (int i = 0; i < thermometerCount; ++i) {
                int x = pref.getInt("Thermometer" + i + ".x", thermalImageView.getWidth() / 2);
                int y = pref.getInt("Thermometer" + i + ".y", thermalImageView.getHeight() / 2);
                Thermometer thermometer = new Thermometer(x, y);
                thermalImageView.addThermometer(thermometer);

                // Per-marker style falls back to the chart-wide line colour and width, and the
                // symbol to the marker's position in the list.
                thermalImageView.lineChart.setLineColor(thermometer, pref.getInt("Thermometer" + i + ".color",
                        thermalImageView.lineChart.getLineColor()));
                thermalImageView.lineChart.setLineWidth(thermometer, pref.getInt("Thermometer" + i + ".width",
                        thermalImageView.lineChart.getLineWidth()));
                thermalImageView.lineChart.setSymbol(thermometer, pref.getInt("Thermometer" + i + ".symbol",
                        thermalImageView.getThermometers().indexOf(thermometer)));
            }
        }

        // Init thermorulers
        thermalImageView.clearThermorulers();
        final int thermorulerCount = pref.getInt("ThermorulerCount", 0);
        if (thermorulerCount > 0) {
            for (int i = 0; i < thermorulerCount; ++i) {
                int x1 = pref.getInt("Thermoruler" + i + ".x1", thermalImageView.getWidth() / 2 - 200);
                int y1 = pref.getInt("Thermoruler" + i + ".y1", thermalImageView.getHeight() / 2);
                int x2 = pref.getInt("Thermoruler" + i + ".x2", thermalImageView.getWidth() / 2 + 200);
                int y2 = pref.getInt("Thermoruler" + i + ".y2", thermalImageView.getHeight() / 2);
                Thermoruler thermoruler = new Thermoruler(x1, y1, x2, y2);
                thermalImageView.addThermoruler(thermoruler);

                thermalImageView.lineChart.setLineColor(thermoruler, pref.getInt("Thermoruler" + i + ".color",
                        thermalImageView.lineChart.getLineColor()));
                thermalImageView.lineChart.setLineWidth(thermoruler, pref.getInt("Thermoruler" + i + ".width",
                        thermalImageView.lineChart.getLineWidth()));
                thermalImageView.lineChart.setSymbol(thermoruler, pref.getInt("Thermoruler" + i + ".symbol",
                        thermalImageView.getThermorulers().indexOf(thermoruler)));
            }
        }

        // Emissivity defaults to 0.95 when not stored.
        if (frameProcessor != null)
            frameProcessor.setEmissivity(pref.getFloat("Emissivity", 0.95f));
    }

    /**
     * After the superclass handles the reading and the orientation angles are refreshed, a
     * connected device gets one log round per samplingInterval: location when known, horizontal
     * orientation in degrees, and thermometer readings. The first call only starts the timer.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);

        updateOrientationAngles();

        if (isDeviceConnected()) {
            long now = System.currentTimeMillis();
            if (lastSensorLogTime == 0)
                lastSensorLogTime = now;
            else if (now - lastSensorLogTime > samplingInterval) {
                if (lastKnownLocation != null) {
                    startLogGroup();
                    logProperty("Name", "Sensor");
                    logSeparator();
                    logProperty("Type", "Location");
                    logSeparator();
                    logProperty("Latitude", fractionDigit5Format.format(lastKnownLocation.getLatitude()));
                    logSeparator();
                    logProperty("Longitude", fractionDigit5Format.format(lastKnownLocation.getLongitude()));
                    logSeparator();
                    logProperty("Altitude", fractionDigit2Format.format(lastKnownLocation.getAltitude()));
                    finishLogGroup();
                }

                startLogGroup();
                logProperty("Name", "Sensor");
                logSeparator();
                logProperty("Type", "Orientation");
                logSeparator();
                logProperty("Alpha", fractionDigit2Format.format(Math.toDegrees(orientationAnglesHorizontal[0])));
                logSeparator();
                logProperty("Beta", fractionDigit2Format.format(Math.toDegrees(orientationAnglesHorizontal[1])));
                logSeparator();
                logProperty("Gamma", fractionDigit2Format.format(Math.toDegrees(orientationAnglesHorizontal[2])));
                finishLogGroup();

                List<Thermometer> list = thermalImageView.getThermometers();
                // Temperatures are logged only once the first thermometer has more than one
                // sample; keys are numbered from 1 (x1, y1, T1), and a NaN reading is left out.
                if (!list.isEmpty() && list.get(0).size() > 1) {
                    startLogGroup();
                    logProperty("Name", "Sensor");
                    logSeparator();
                    logProperty("Type", "Temperature");
                    logSeparator();
                    for (Thermometer thermometer : list) {
                        int index = list.indexOf(thermometer) + 1;
                        logProperty("x" + index, thermometer.getX());
                        logSeparator();
                        logProperty("y" + index, thermometer.getY());
                        logSeparator();
                        if (!Float.isNaN(thermometer.getCurrentReading())) {
                            logProperty("T" + index, thermometer.getCurrentReading());
                            logSeparator();
                        }
                    }
                    finishLogGroup();
                }

                lastSensorLogTime = now;
            }
        }
    }

    /**
     * Horizontal angles drive the compass and spirit level, vertical angles the azimuth, pitch and
     * roll meters, each converted from radians and updated only when visible. The view work is
     * posted to the UI thread, while the panorama makers are updated on the calling thread.
     */
    @Override
    void updateOrientationAngles() {
        super.updateOrientationAngles();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Compass compass = findViewById(R.id.compass);
                if (compass.getVisibility() == View.VISIBLE)
                    compass.setAngle((float) Math.toDegrees(-orientationAnglesHorizontal[0]));

                SpiritLevel spiritLevel = findViewById(R.id.spirit_level);
                if (spiritLevel.getVisibility() == View.VISIBLE)
                    spiritLevel.setAngles((float) Math.toDegrees(-orientationAnglesHorizontal[1]),
                            (float) Math.toDegrees(-orientationAnglesHorizontal[2]));

                AzimuthMeter azimuthMeter = findViewById(R.id.azimuth_meter);
                if (azimuthMeter.getVisibility() == View.VISIBLE)
                    azimuthMeter.setAngle((float) Math.toDegrees(orientationAnglesVertical[0]));

                PitchMeter pitchMeter = findViewById(R.id.pitch_meter);
                if (pitchMeter.getVisibility() == View.VISIBLE)
                    pitchMeter.setAngle(-(float) Math.toDegrees(orientationAnglesVertical[1]));

                RollMeter rollMeter = findViewById(R.id.roll_meter);
                if (rollMeter.getVisibility() == View.VISIBLE)
                    rollMeter.setAngle((float) Math.toDegrees(orientationAnglesVertical[2]));

                // The sensor text is rebuilt after the widgets are updated.
                updateSensorInfo();
            }
        });

        if (photoPanoMaker != null) photoPanoMaker.updateOrientationAngles();
        if (videoPanoMaker != null) videoPanoMaker.updateOrientationAngles();
    }

    /**
     * Appends the three horizontal orientation angles in degrees to the superclass's sensor text.
     */
    @Override
    void updateSensorInfo() {
        super.updateSensorInfo();

        sensorInfo += "\nOrientation: "
                + fractionDigit1Format.format(Math.toDegrees(orientationAnglesHorizontal[0])) + "\u00b0, "
                + fractionDigit1Format.format(Math.toDegrees(orientationAnglesHorizontal[1])) + "\u00b0, "
                + fractionDigit1Format.format(Math.toDegrees(orientationAnglesHorizontal[2])) + "\u00b0";
    }

    /**
     * Date and time on a 12-hour clock with an AM/PM marker; with includeLocation it adds a line
     * with locality, admin area and country code from getAddress(), or the coordinates with two
     * decimals when there is no address but a location is known.
     */
    String getTag(boolean includeLocation) {
        String tag = new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date());

        if (includeLocation) {
            updateLocation(true);

            Address address = getAddress();
            if (address != null)
                tag += "\n" + address.getLocality() + ", " + address.getAdminArea() + ", " + address.getCountryCode();
            else if (lastKnownLocation != null) {
                tag += "\nCoordinates: " + fractionDigit2Format.format(lastKnownLocation.getLatitude())
                        + "\u00b0, " + fractionDigit2Format.format(lastKnownLocation.getLongitude()) + "\u00b0";
            }
        }

        return tag;
    }

    public void onThumbnailCardButtonClicked(View view) {
        documentWindow.open();
    }

    /**
     * The first call finds the button and attaches its touch loggers. A bitmap shows it as a
     * framed, raised thumbnail; null resets its background and icon and hides it.
     */
    void setThumbnailCardButton(Bitmap bitmap) {
        if (thumbnailCardButton == null) {
            thumbnailCardButton = findViewById(R.id.thumbnail_card_button);
            thumbnailCardButton.setDownAction(new Runnable() {
                @Override
                public void run() {
                    startLogGroup();
                    logProperty("Name", "Card Thumbnail");
                    logSeparator();
                    logProperty("Action", "Touch Down");
                    logSeparator();
                    logProperty("x", thumbnailCardButton.getX());
                    logSeparator();
                    logProperty("y", thumbnailCardButton.getY());
                    finishLogGroup();
                }
            });
            thumbnailCardButton.setUpAction(new Runnable() {
                @Override
                public void run() {
                    startLogGroup();
                    logProperty("Name", "Card Thumbnail");
                    logSeparator();
                    logProperty("Action", "Touch Up");
                    logSeparator();
                    logProperty("x", thumbnailCardButton.getX());
                    logSeparator();
                    logProperty("y", thumbnailCardButton.getY());
                    finishLogGroup();
                }
            });
        }

        if (bitmap != null) {
            thumbnailCardButton.setImageBitmap(bitmap);
            thumbnailCardButton.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
            thumbnailCardButton.setElevation(10);
            thumbnailCardButton.setVisibility(View.VISIBLE);
        } else {
            thumbnailCardButton.setBackgroundResource(R.drawable.round_button);
            thumbnailCardButton.setImageIcon(Icon.createWithResource(this, R.drawable.ic_arrow_back));
            thumbnailCardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to the thermal view by closing the cards window and the document window, when they
     * exist.
     */
    public void openThermalView(View view) {
        if (cardsWindow != null) cardsWindow.close();
        closeDocument();

        startLogGroup();
        logProperty("Name", "Main");
        logSeparator();
        logProperty("Action", "Close Card");
        finishLogGroup();
    }

    /**
     * Creates the cards window on first use, as the options menu does.
     */
    public void openCardView(View v) {
        if (cardsWindow == null) cardsWindow = new CardsWindow(MainActivity.this);

        cardsWindow.open();
    }

    /**
     * The document window is created on first use and reused for later documents.
     */
    void openDocument(String path) {
        if (documentWindow == null) documentWindow = new DocumentWindow(this);

        documentWindow.open(path);
    }

    /**
     * Does nothing when no document window exists.
     */
    void closeDocument() {
        if (documentWindow != null) documentWindow.close();
    }

    public boolean getShowFpsMeter() {
        return showFpsMeter;
    }

    public void setShowFpsMeter(boolean showFpsMeter) {
        this.showFpsMeter = showFpsMeter;
    }

    /**
     * The show flags for the five sensor widgets live only in the views' visibility, so saveState
     * reads them from there.
     */
    public boolean getShowCompass() {
        return findViewById(R.id.compass).getVisibility() == View.VISIBLE;
    }

    public void setShowCompass(boolean showCompass) {
        findViewById(R.id.compass).setVisibility(showCompass ? View.VISIBLE : View.GONE);
    }

    public boolean getShowSpiritLevel() {
        return findViewById(R.id.spirit_level).getVisibility() == View.VISIBLE;
    }

    public void setShowSpiritLevel(boolean showSpiritLevel) {
        findViewById(R.id.spirit_level).setVisibility(showSpiritLevel ? View.VISIBLE : View.GONE);
    }

    public boolean getShowAzimuthMeter() {
        return findViewById(R.id.azimuth_meter).getVisibility() == View.VISIBLE;
    }

    public void setShowAzimuthMeter(boolean showAzimuthMeter) {
        findViewById(R.id.azimuth_meter).setVisibility(showAzimuthMeter ? View.VISIBLE : View.GONE);
    }

    public boolean getShowPitchMeter() {
        return findViewById(R.id.pitch_meter).getVisibility() == View.VISIBLE;
    }

    public void setShowPitchMeter(boolean showPitchMeter) {
        findViewById(R.id.pitch_meter).setVisibility(showPitchMeter ? View.VISIBLE : View.GONE);
    }

    public boolean getShowRollMeter() {
        return findViewById(R.id.roll_meter).getVisibility() == View.VISIBLE;
    }

    public void setShowRollMeter(boolean showRollMeter) {
        findViewById(R.id.roll_meter).setVisibility(showRollMeter ? View.VISIBLE : View.GONE);
    }

    boolean getBarePhotoOnly() {
        return this.barePhotoOnly;
    }

    void setBarePhotoOnly(boolean barePhotoOnly) {
        this.barePhotoOnly = barePhotoOnly;
    }

    boolean getBareVideoOnly() {
        return this.bareVideoOnly;
    }

    void setBareVideoOnly(boolean bareVideoOnly) {
        this.bareVideoOnly = bareVideoOnly;
    }

    /**
     * Gives each of the five movable sensor widgets loggers for touch down and touch up that
     * record its position at that moment.
     */
    void setupMovableImageLoggers() {
        final Compass compass = findViewById(R.id.compass);
        compass.setDownAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Compass");
                logSeparator();
                logProperty("Action", "Touch Down");
                logSeparator();
                logProperty("x", compass.getX());
                logSeparator();
                logProperty("y", compass.getY());
                finishLogGroup();
            }
        });
        compass.setUpAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Compass");
                logSeparator();
                logProperty("Action", "Touch Up");
                logSeparator();
                logProperty("x", compass.getX());
                logSeparator();
                logProperty("y", compass.getY());
                finishLogGroup();
            }
        });

        final SpiritLevel spiritLevel = findViewById(R.id.spirit_level);
        spiritLevel.setDownAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Spirit Level");
                logSeparator();
                logProperty("Action", "Touch Down");
                logSeparator();
                logProperty("x", spiritLevel.getX());
                logSeparator();
                logProperty("y", spiritLevel.getY());
                finishLogGroup();
            }
        });
        spiritLevel.setUpAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Spirit Level");
                logSeparator();
                logProperty("Action", "Touch Up");
                logSeparator();
                logProperty("x", spiritLevel.getX());
                logSeparator();
                logProperty("y", spiritLevel.getY());
                finishLogGroup();
            }
        });

        final AzimuthMeter azimuthMeter = findViewById(R.id.azimuth_meter);
        azimuthMeter.setDownAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Azimuth Meter");
                logSeparator();
                logProperty("Action", "Touch Down");
                logSeparator();
                logProperty("x", azimuthMeter.getX());
                logSeparator();
                logProperty("y", azimuthMeter.getY());
                finishLogGroup();
            }
        });
        azimuthMeter.setUpAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Azimuth Meter");
                logSeparator();
                logProperty("Action", "Touch Up");
                logSeparator();
                logProperty("x", azimuthMeter.getX());
                logSeparator();
                logProperty("y", azimuthMeter.getY());
                finishLogGroup();
            }
        });

        final PitchMeter pitchMeter = findViewById(R.id.pitch_meter);
        pitchMeter.setDownAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Pitch Meter");
                logSeparator();
                logProperty("Action", "Touch Down");
                logSeparator();
                logProperty("x", pitchMeter.getX());
                logSeparator();
                logProperty("y", pitchMeter.getY());
                finishLogGroup();
            }
        });
        pitchMeter.setUpAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Pitch Meter");
                logSeparator();
                logProperty("Action", "Touch Up");
                logSeparator();
                logProperty("x", pitchMeter.getX());
                logSeparator();
                logProperty("y", pitchMeter.getY());
                finishLogGroup();
            }
        });

        final RollMeter rollMeter = findViewById(R.id.roll_meter);
        rollMeter.setDownAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Roll Meter");
                logSeparator();
                logProperty("Action", "Touch Down");
                logSeparator();
                logProperty("x", rollMeter.getX());
                logSeparator();
                logProperty("y", rollMeter.getY());
                finishLogGroup();
            }
        });
        rollMeter.setUpAction(new Runnable() {
            @Override
            public void run() {
                startLogGroup();
                logProperty("Name", "Roll Meter");
                logSeparator();
                logProperty("Action", "Touch Up");
                logSeparator();
                logProperty("x", rollMeter.getX());
                logSeparator();
                logProperty("y", rollMeter.getY());
                finishLogGroup();
            }
        });
    }

    /**
     * Permission wrapper for the CSV export; a grant re-enters through MY_PERMISSION_EXPORT_CSV.
     */
    private void exportCsv(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            exportCsv();
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_EXPORT_CSV);
        }
    }

    /**
     * Writes every thermometer's series as CSV rows on a background thread, aligned to the right:
     * a series shorter than the longest begins in a later row. With samplingInterval 2000 and
     * series of 3 and 1 values, the rows hold times 0, 2 and 4 s, and the shorter series appears
     * only in the last row, after the longer one's value.
     */
    private void exportCsv() {
        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Align data to the right
                int maxCount = 0;
                for (Thermometer thermometer : thermalImageView.getThermometers()) {
                    if (maxCount < thermometer.size()) maxCount = thermometer.size();
                }

                // With no thermometers, or only empty ones, a toast says there is no data and no
                // file is made.
                if (maxCount == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                makeDocumentFolder();

                final String fileName = "smartir-time-graph-" + dateStringFormat.format(new Date()) + ".csv";
                final String csvPath = getDocumentFolder() + File.separator + fileName;
                File data = new File(csvPath);

                // Prepare column data
                String[] column = new String[maxCount];
                // Each row starts empty and is built as the time followed by one value per
                // thermometer that has data in it.
                Arrays.fill(column, "");

                try {
                    // createNewFile leaves an existing file as it is; FileWriter then overwrites
                    // its contents.
                    data.createNewFile();

                    FileWriter csv = new FileWriter(data);

                    // Rows are filled from the last backwards but appended first to last, so the
                    // file is in time order. Time comes from the row index and the current
                    // samplingInterval, not from stored keys.
                    for (int i = maxCount - 1; i >= 0; --i) {
                        int time = i * samplingInterval;

                        column[i] = fractionDigit1Format.format(time * 0.001f);
                        for (Thermometer thermometer : thermalImageView.getThermometers()) {
                            // numberOfEmptyRows is how far the series is shifted down; earlier
                            // rows get no cell for it at all, not an empty one.
                            int numberOfEmptyRows = maxCount - thermometer.size();
                            if (i >= numberOfEmptyRows)
                                column[i] += ", " + fractionDigit2Format.format(thermometer.getValue(i - numberOfEmptyRows));
                        }
                        column[i] += "\n";
                    }

                    // Append to csv file
                    for (int i = 0; i < maxCount; ++i) {
                        csv.append(column[i]);
                    }

                    csv.flush();
                    csv.close();

                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{csvPath},
                            new String[]{"text/csv"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });

                    startLogGroup();
                    logProperty("Name", "Graph");
                    logSeparator();
                    logProperty("Action", "Export CSV");
                    logSeparator();
                    logProperty("File", csvPath);
                    finishLogGroup();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Data exported to " + fileName, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the logger when storage permission is held; the answer to a request returns as
     * MY_PERMISSION_LOGGER.
     */
    void createLogger(boolean needPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            logger = new Logger(MainActivity.this);
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_LOGGER);
        }
    }

    /**
     * Background screencasting needs both storage and audio permission; when both are held a
     * screencast is created if needed and background recording starts unless one is already
     * running.
     */
    void createScreencast(boolean needPermission) {
        boolean hasStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        boolean hasAudioPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;

        if (hasStoragePermission && hasAudioPermission) {
            if (screencast == null)
                screencast = new Screencast(MainActivity.this);
            if (!screencast.isRecording()) screencast.recordInBackground(true);
        } else {
            if (needPermission)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                        Screencast.MY_PERMISSIONS_REQUEST_RECORDING_IN_BACKGROUND);
        }
    }

    boolean getScreencastInBackground() {
        return screencastInBackground;
    }

    void setScreencastInBackground(boolean set) {
        screencastInBackground = set;
    }
}
