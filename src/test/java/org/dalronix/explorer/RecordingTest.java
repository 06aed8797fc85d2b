/*
 * Robolectric tests that drive MainActivity through AppDriver and check what the recorder button
 * produces. The thermal test records against the real clock, then reads the resulting .mp4 and
 * .vir files back and compares frame counts, metadata and duration. The refusal test walks through
 * a missing image, denied storage, a blocked picture folder and a restart while the previous
 * finish task is still pending. The screencast tests answer the app's capture request with a
 * Projection stub and inspect the MediaRecorder held by the static MyActivity.screencast. That
 * static is shared across tests, so the screencast tests reset it to null before starting.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** Issue 7: thermal video recording and the screencast, from the recorder button of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class RecordingTest {

    /** Starts the app, logs in as Admin and streams the simulated camera for a second. */
    static MainActivity startStreaming() {
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");
        AppDriver.simulate(activity, true, 1000);
        return activity;
    }

    /** Lets frames arrive in step with the real clock, which the app's classes read (they are not instrumented). */
    static void idleInRealTime(long millis) throws InterruptedException {
        // Each step sleeps 100 ms of wall time and advances the looper by 100 ms, so both clocks
        // move together. For example, 3000 ms takes 30 steps, and a value that isn't a multiple of
        // 100 rounds up: 250 takes 3 steps.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            AppDriver.idle(100);
        }
    }

    /** Waits for the recorder thread's finish task. */
    static void waitForFinish(MainActivity activity) throws InterruptedException {
        // Polls up to 200 times at 50 ms, which allows about 10 s before the assertion fails.
        for (int i = 0; i < 200 && activity.isRecording(); i++) Thread.sleep(50);
        assertFalse(activity.isRecording());
    }

    /**
     * Picks the file with the given suffix that was modified last; because of >=, a tie goes to
     * the file listed later. Returns null when nothing matches.
     */
    static File newest(String suffix) {
        File newest = null;
        File[] files = new File(MyActivity.getPictureFolder()).listFiles();
        // listFiles gives null when the path is not a directory, for example while a plain file
        // stands in its place.
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(suffix) && (newest == null || f.lastModified() >= newest.lastModified())) newest = f;
        return newest;
    }

    @Test
    public void recordsAThermalVideoWithItsTemperaturesAndMetadata() throws Exception {
        MainActivity activity = startStreaming();
        ToggleButton recorder = activity.findViewById(R.id.recorder_toggle_button);
        ThermalImageView view = activity.findViewById(R.id.image_view);

        recorder.performClick();
        assertTrue(recorder.isChecked());
        assertTrue(activity.isRecording());
        assertTrue(view.showRecordedTime);
        // Wall time is measured here because the recorder paces its frames by the real clock, not
        // the looper's.
        long started = System.currentTimeMillis();
        idleInRealTime(3000);
        long elapsed = System.currentTimeMillis() - started;
        recorder.performClick();
        assertFalse(recorder.isChecked());
        waitForFinish(activity);
        assertFalse(view.showRecordedTime);

        File mp4 = newest(".mp4");
        assertNotNull(mp4);
        assertTrue(mp4.getName().matches("smartir-thermal-\\d+\\.mp4"));
        File vir = new File(mp4.getPath().replace(".mp4", ".vir"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(vir.getPath()));
        int frames;
        try (DataInputStream in = new DataInputStream(new FileInputStream(vir))) {
            // The .vir file starts with two ints, 40 and 30, followed by 4 * 40 * 30 = 4800 bytes
            // for each frame.
            assertEquals(40, in.readInt());
            assertEquals(30, in.readInt());
            // For example, 6 frames make a file of 8 + 6 * 4800 = 28808 bytes, and the assertion
            // below requires an exact fit with no partial frame.
            frames = (int) ((vir.length() - 8) / (4 * 40 * 30));
            assertEquals(vir.length(), 8 + frames * 4 * 40 * 30);
            // The first value is a temperature in hundredths of a kelvin, so the bounds 27315 and
            // 37315 mean between 0 and 100 degrees Celsius.
            int kelvin100 = in.readInt();
            assertTrue(kelvin100 > 27315 && kelvin100 < 37315);
        }
        // About one frame per 500 ms recording interval (shortened by one frame period).
        assertTrue("frames " + frames + " in " + elapsed + " ms", frames >= elapsed / 1000 && frames <= elapsed / 400 + 1);

        // Read back as My Videos reads it: the keyed metadata with jcodec, the pictures with a decoder.
        Map<String, MetaValue> meta = MetadataEditor.createFrom(mp4).getKeyedMeta();
        // The timestamp and palette the activity used must come back unchanged from the mp4's
        // keyed metadata.
        assertEquals(String.valueOf(activity.recordedTimestamp), meta.get("timestamp").getString());
        assertEquals(activity.selectedPalette, meta.get("palette").getString());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        int decoded = 0;
        Picture picture;
        // Every decoded picture must be 160x120, four times the 40x30 temperature grid on each
        // side, and the decoded count must equal the frames in the .vir file.
        while ((picture = grab.getNativeFrame()) != null) {
            assertEquals(160, picture.getCroppedWidth());
            assertEquals(120, picture.getCroppedHeight());
            decoded++;
        }
        assertEquals(frames, decoded);
        // Encoded at round(1000 / 500) = 2 frames per second.
        double seconds = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta().getTotalDuration();
        // At 2 frames per second, 6 frames should last 3.0 s.
        assertEquals(frames / 2.0, seconds, 0.01);
    }

    @Test
    public void recorderRefusesWithoutAnImageOrStoragePermissionOrWhileFinishing() throws Exception {
        // No simulate call comes before the first click, so there is no image yet and the recorder
        // must refuse and stay unchecked.
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");
        ToggleButton recorder = activity.findViewById(R.id.recorder_toggle_button);
        recorder.performClick();
        assertEquals(activity.getString(R.string.no_image), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isChecked());

        AppDriver.simulate(activity, true, 1000);
        // With storage denied, the click only requests the permission and does not start
        // recording.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recorder.performClick();
        assertFalse(activity.isRecording());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial answered with request code 11 must show the storage toast and leave the toggle
        // off.
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_access_to_storage), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isRecording());
        assertFalse("the toggle shows no recording", recorder.isChecked());

        // Files that cannot be opened (a file stands where the picture folder should be): nothing records.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The real picture folder is moved aside and an empty file is created under its name, so
        // the output files can't be opened; it is restored below.
        File folder = new File(MyActivity.getPictureFolder()), kept = new File(folder.getPath() + ".kept");
        folder.renameTo(kept);
        assertTrue(folder.createNewFile());
        recorder.performClick();
        assertFalse(activity.isRecording());
        assertFalse(recorder.isChecked());
        assertEquals(activity.getString(R.string.no_access_to_storage), ShadowToast.getTextOfLatestToast());
        assertTrue(folder.delete());
        kept.renameTo(folder);

        // A new start waits until the finish task of the last recording has run on the recorder thread.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recorder.performClick();
        assertTrue(activity.isRecording());
        idleInRealTime(600);
        // A task that waits on the latch occupies the recorder service, so the finish task queued
        // by the stop stays pending until countDown.
        CountDownLatch busy = new CountDownLatch(1);
        ((ExecutorService) ReflectionHelpers.getField(activity, "recorderService")).execute(() -> {
            try { busy.await(); } catch (InterruptedException e) { }
        });
        // The first click stops the recording; the second tries to start again while the finish
        // task is still pending, which must be refused with the wait toast.
        recorder.performClick();
        recorder.performClick();
        assertEquals(activity.getString(R.string.wait_for_completion), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isChecked());
        // Releasing the latch lets the pending finish task run, so waitForFinish can see the
        // recording end.
        busy.countDown();
        waitForFinish(activity);
    }

    /** The system's side of a screen capture: it only notes whether the capture was started and stopped. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * The tests read these flags to check that consent started the capture and that stopping
         * ended it.
         */
        boolean started, stopped;
        public void start(IMediaProjectionCallback callback) { started = true; }
        public void stop() { stopped = true; }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        /**
         * Returns the flags unchanged, so the virtual display keeps whatever the app asks for.
         */
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        public void setTaskId(int id) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }

    /** The user grants the screen capture that the app asked for with request code 11. */
    static Projection consent(MainActivity activity) {
        // Takes the pending activity-for-result request the app made for capture consent; it must
        // carry request code 11.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, request.requestCode);
        Projection projection = new Projection();
        Bundle extras = new Bundle();
        // The binder goes in under EXTRA_MEDIA_PROJECTION, the extra MediaProjectionManager reads
        // from a consent result.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        return projection;
    }

    static ShadowMediaRecorder screenRecorder() {
        // Reads the private mediaRecorder of the static screencast by reflection and returns null
        // when none has been set.
        MediaRecorder recorder = ReflectionHelpers.getField(MyActivity.screencast, "mediaRecorder");
        return recorder == null ? null : shadowOf(recorder);
    }

    @Test
    public void screencastsWithConsentWhenBareVideoIsOff() throws Exception {
        // The screencast is static, so one left over from an earlier test would break the state
        // checks below.
        MyActivity.screencast = null;
        MainActivity activity = startStreaming();
        // Turning full bare video off in the settings makes the recorder button start a screencast
        // instead of a thermal recording.
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.full_bare_video_switch)).setChecked(false);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);

        ToggleButton recorder = activity.findViewById(R.id.recorder_toggle_button);
        recorder.performClick();
        // The screencast is already flagged as running before consent arrives, and no thermal
        // recording starts alongside it.
        assertTrue(activity.isScreencasting());
        assertFalse(activity.isRecording());
        Projection projection = consent(activity);
        assertTrue(projection.started);
        ShadowMediaRecorder screen = screenRecorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, screen.getState());
        // AMR narrowband takes 8 kHz.
        assertEquals(8000, screen.getAudioSamplingRate());
        assertTrue(new File(screen.getOutputPath()).getName().matches("smartir-\\d+\\.mp4"));
        // The output file must sit directly in the picture folder.
        assertEquals(MyActivity.getPictureFolder(), new File(screen.getOutputPath()).getParent());
        assertTrue(((ThermalImageView) activity.findViewById(R.id.image_view)).showRecordedTime);

        recorder.performClick();
        assertFalse(activity.isScreencasting());
        // Stopping must release the recorder and stop the projection it used.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, screen.getState());
        assertTrue(projection.stopped);
        assertFalse(((ThermalImageView) activity.findViewById(R.id.image_view)).showRecordedTime);
    }

    /** Logs out from the options menu. Robolectric's Spinner calls its listener at once on setSelection, before the
     *  reopened login dialog lays out its rows (a phone calls it after layout); the login listener is set anew. */
    static void logout(MainActivity activity) {
        // The login dialog is a private field of loginWindow and is reached by reflection.
        AlertDialog login = ReflectionHelpers.getField(activity.loginWindow, "dialog");
        ((Spinner) login.findViewById(R.id.account_spinner)).setOnItemSelectedListener(null);
        shadowOf(activity).clickMenuItem(R.id.menu_item_logout);
        AppDriver.idle(0);
    }

    @Test
    public void screencastsInTheBackgroundForAUserUntilLogout() throws Exception {
        MyActivity.screencast = null;
        MainActivity activity = startStreaming();
        // Turns on automatic screencasting; the test then logs out so that no capture runs before
        // the next user logs in.
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.auto_screencast_switch)).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        logout(activity);
        assertFalse(activity.isScreencasting());

        // Logging in as account 1 starts the automatic screencast, which again waits for consent.
        AppDriver.login(1, "alice");
        assertTrue(activity.isScreencasting());
        Projection projection = consent(activity);
        ShadowMediaRecorder screen = screenRecorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, screen.getState());
        // For a logged-in user the output goes to that user's log folder, whose path ends in
        // Alice/log rather than the picture folder.
        assertEquals(MyActivity.getLogFolder(), new File(screen.getOutputPath()).getParent());
        assertTrue(MyActivity.getLogFolder().endsWith("Alice" + File.separator + "log"));

        logout(activity);
        // Logging out must end the screencast and stop its projection.
        assertFalse(activity.isScreencasting());
        assertTrue(projection.stopped);
    }
}
