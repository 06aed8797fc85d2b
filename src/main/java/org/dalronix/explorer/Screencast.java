/*
 * Records the screen plus microphone audio to an MP4 file through MediaProjection and
 * MediaRecorder. toggleRecorder, after a permission check, and recordInBackground both call
 * initRecorder to pick a path and prepare the recorder, then recordScreen. Without a projection,
 * recordScreen opens the system screen-capture consent screen under REQUEST_CODE and returns; the
 * owning activity must pass that result to onActivityResult, which creates the projection and
 * virtual display and starts recording. stopRecording tears down recorder, display and projection,
 * and because it always clears the projection, every new recording asks for consent again.
 */
package org.dalronix.explorer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Class for screen recording with audio.
 */
class Screencast {
    private static final String TAG = "Screencast";
    /**
     * REQUEST_CODE tags the consent-screen result, and MY_PERMISSIONS_REQUEST_RECORDING tags the
     * permission request made by toggleRecorder.
     */
    static final int REQUEST_CODE = 11, MY_PERMISSIONS_REQUEST_RECORDING_IN_BACKGROUND = 98,
            MY_PERMISSIONS_REQUEST_RECORDING = 99;

    /**
     * Read once in the constructor, these set both the video size and the virtual display size, so
     * later display changes are not picked up.
     */
    private int screenDensity, screenWidth, screenHeight;
    private Activity activity;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaProjection.Callback mediaProjectionCallback;
    private MediaRecorder mediaRecorder;
    private String filePath;

    /**
     * Constructs the class to command screencast recording
     *
     * @param activity Main activity that is recording
     */
    Screencast(Activity activity) {
        this.activity = activity;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenDensity = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        projectionManager = activity.getSystemService(MediaProjectionManager.class);
    }

    /**
     * Toggles normal interactive recording
     *
     * @param enable          Whether to enable or disable recording. False simply stops recording if
     *                        it is already running.
     * @param checkPermission Whether to check permissions
     */
    void toggleRecorder(boolean enable, boolean checkPermission) {
        if (enable) {
            boolean storageAccepted = ActivityCompat.checkSelfPermission(this.activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean audioAccepted = ActivityCompat.checkSelfPermission(this.activity,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    ? false
                    : true;
            // The recorder writes a file and records the microphone, so both permissions are
            // needed; if either is missing and checkPermission is false, the call does nothing.
            if (storageAccepted && audioAccepted) {                // We have permission to access storage and audio
                initRecorder(false);
                recordScreen();
            } else if (checkPermission) {
                // We don't have the needed permissions
                ActivityCompat.requestPermissions(this.activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORDING);
            }
        } else {
            stopRecording();
        }
    }

    /**
     * Toggles background logging recording
     *
     * @param enable Whether to enable or disable recording
     */
    void recordInBackground(boolean enable) {
        if (enable) {
            // No permission check is made here, so this path relies on the permissions having been
            // granted already.
            initRecorder(true);
            recordScreen();
        } else {
            stopRecording();
        }
    }

    /**
     * True from a successful initRecorder until stopRecording, including while waiting for the
     * consent result.
     */
    boolean isRecording() {
        return mediaRecorder != null;
    }

    private void recordScreen() {
        // A null recorder means prepare failed in initRecorder, so nothing starts and no consent
        // is requested.
        if (mediaRecorder == null) return;
        if (this.mediaProjection == null) {
            this.activity.startActivityForResult(this.projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            return;
        }
        // The display is created before start so the recorder's input surface already receives
        // frames.
        virtualDisplay = createVirtualDisplay();
        mediaRecorder.start();
        Log.v(TAG, "Recording started");
    }


    private void stopRecording() {
        Log.v(TAG, "Recording stopped");
        if (mediaRecorder != null) {
            try {
                // stop throws when no frames were recorded, for example right after starting; the
                // catch lets release still run in the finally block.
                mediaRecorder.stop();
                mediaRecorder.reset();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                mediaRecorder.release();
            }
            // Clearing the field makes isRecording false; the media scan below runs even if stop
            // failed.
            mediaRecorder = null;
            // Notify the media scanner of the finished video file
            MediaScannerConnection.scanFile(activity,
                    new String[]{filePath},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            // The callback is removed before stop so that stopping does not re-enter stopRecording
            // through onStop.
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Must only follow recordScreen's consent request, since it starts mediaRecorder without
     * checking it and so needs a prepared recorder.
     */
    void onActivityResult(int resultCode, Intent data) {
        this.mediaProjectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // When the system ends the projection, recording is torn down the same way as a
                // manual stop.
                stopRecording();
            }
        };
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        // A null handler makes the callback run on the calling thread's looper.
        mediaProjection.registerCallback(mediaProjectionCallback, null);
        virtualDisplay = createVirtualDisplay();
        mediaRecorder.start();
        Log.v(TAG, "Recording started");
    }

    private void initRecorder(boolean isAutomatic) {
        // Set the file path
        if (isAutomatic) {
            MyActivity.makeLogFolder();
            filePath = MyActivity.getLogFolder() + File.separator + MyActivity.dateStringFormat.format(new Date()) + ".mp4";
        } else {
            MyActivity.makePictureFolder();
            filePath = MyActivity.getPictureFolder() + File.separator + "smartir-" + MyActivity.dateStringFormat.format(new Date()) + ".mp4";
        }

        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs sources before the output format, and the format before the file,
        // size and encoders; reordering these calls throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(filePath);
        mediaRecorder.setVideoSize(screenWidth, screenHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // AMR-NB works at 8 kHz; the video is the full screen size at 512 * 1000 = 512,000 bits
        // per second and 30 frames per second.
        mediaRecorder.setAudioSamplingRate(8000);
        mediaRecorder.setVideoEncodingBitRate(512 * 1000);
        mediaRecorder.setVideoFrameRate(30);
        try {
            // prepare must succeed before getSurface gives a usable surface, which
            // createVirtualDisplay relies on.
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            // An unprepared recorder cannot record, so there is none.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Needs a live mediaProjection and a prepared recorder; the display mirrors the screen at its
     * pixel size and density straight into the recorder's input surface.
     */
    private VirtualDisplay createVirtualDisplay() {
        return mediaProjection.createVirtualDisplay(TAG,
                screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                mediaRecorder.getSurface(), null, null);
    }
}
