/*
 * Runs the app under Robolectric against two local Node servers, one per Telelab setting, and
 * checks what each server writes to disk as the app connects, streams, pauses and disconnects.
 * startServers launches both processes once for the class and points explorer.telelab1 and
 * explorer.telelab2 at them. Each test logs in, feeds frames through AppDriver, and drives the
 * connect and disconnect dialogs through the menu. It then polls the room folders with await, pass
 * and dataId while the main looper keeps running. The tests share the two folders, so each test
 * uses its own room names. Two tests then start a fresh activity to check what carries over from
 * the previous one.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Telelab: streaming to a remote lab room, against two stand-in servers (stubs/server/server.js), one for each
 * Telelab address (the settings explorer.telelab1 and explorer.telelab2). Each server writes a room's latest frame
 * into its own folder: <dir>/<roomID>/image.jpg, screen.jpg, data.json, and "ended" once the room is closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class TelelabTest {
    /**
     * Node processes for Telelab 1 and 2. They live for the whole class and are destroyed in
     * stopServers.
     */
    private static Process lab1, lab2;
    /**
     * Temporary folders handed to the servers as TELELAB_DIR. Rooms sent to Telelab 1 land under
     * dir1, and rooms sent to Telelab 2 land under dir2.
     */
    private static File dir1, dir2;

    @BeforeClass
    public static void startServers() throws Exception {
        dir1 = Files.createTempDirectory("telelab1").toFile();
        dir2 = Files.createTempDirectory("telelab2").toFile();
        // Each call returns only once its server answers, so both settings are set before any test
        // runs.
        lab1 = startServer(dir1, "explorer.telelab1");
        lab2 = startServer(dir2, "explorer.telelab2");
    }

    @AfterClass
    public static void stopServers() {
        lab1.destroy();
        lab2.destroy();
        // Clearing the settings leaves no address in the JVM's system properties that points at
        // the destroyed servers.
        System.clearProperty("explorer.telelab1");
        System.clearProperty("explorer.telelab2");
    }

    private static Process startServer(File dir, String setting) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // Node process can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server's output and errors go into its folder as server.log, next to the rooms it
        // writes.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js")
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log"));
        builder.environment().put("PORT", String.valueOf(port));
        builder.environment().put("TELELAB_DIR", dir.getPath());
        Process process = builder.start();
        String url = "http://localhost:" + port;
        // Polls the root until the server accepts a connection. Any HTTP status, even an error,
        // ends the loop, because getResponseCode returns a status for any answer and throws
        // IOException when the connection fails. The 101st failed attempt rethrows, after 100
        // waits of 100 ms, about 10 s.
        for (int i = 0; ; ++i) {
            try {
                ((HttpURLConnection) new URL(url + "/").openConnection()).getResponseCode();
                break;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        // The setting is published only after the server answers, so the app is not given an
        // address that refuses connections.
        System.setProperty(setting, url);
        return process;
    }

    /** Idles the main looper (frames, screenshots) until the file exists, for at most 10 s. */
    private static boolean await(File file) throws InterruptedException {
        // Each round runs 100 ms of looper time, so the app can take and send frames, then sleeps
        // 50 ms of real time so the server can write. The final exists check also counts a file
        // that appears after the last round.
        for (int i = 0; i < 100 && !file.exists(); ++i) {
            AppDriver.idle(100);
            Thread.sleep(50);
        }
        return file.exists();
    }

    /** Idles the main looper for the given real time. */
    private static void pass(long millis) throws InterruptedException {
        // Rounds up to whole 100 ms steps: pass(500) runs 5 rounds and pass(150) runs 2.
        for (long t = 0; t < millis; t += 100) {
            AppDriver.idle(100);
            Thread.sleep(100);
        }
    }

    /** The dataID of the room's latest data.json (read again if caught half written). */
    private static int dataId(File room) throws Exception {
        // A parse error is retried up to 5 times, 20 ms apart, and the sixth rethrows. A missing
        // file throws an IOException at once and is not retried, so callers first await data.json.
        for (int i = 0; ; ++i) {
            try {
                return new JSONObject(new String(Files.readAllBytes(new File(room, "data.json").toPath()))).getInt("dataID");
            } catch (org.json.JSONException e) {
                if (i == 5) throw e;
                Thread.sleep(20);
            }
        }
    }

    private static MainActivity startStreaming(ActivityController<MainActivity> controller) {
        // The Admin flag saved at the last stop skips the login at the next start.
        if (!MyActivity.loggedInAsAdmin) AppDriver.login(0, "admin");
        // Frames must be fed before connecting. Without them the connect item only shows the
        // no-image toast, as refusesWithoutImageAndWhileConnected checks.
        MainActivity activity = controller.get();
        AppDriver.simulate(activity, true, 1000);
        return activity;
    }

    /** Opens the connect dialog of the menu item, types the room (if given) and presses the button. */
    private static AlertDialog connect(MainActivity activity, int menuItem, String room, String passcode, int button) {
        // With room null the fields keep what the dialog opened with, so a test can read the
        // remembered room and passcode. In these tests the positive button sends image and
        // temperatures, the negative button the screen only, and the neutral button all three.
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (room != null) {
            ((EditText) dialog.findViewById(R.id.room_id_edit_text)).setText(room);
            ((EditText) dialog.findViewById(R.id.room_passcode_edit_text)).setText(passcode);
        }
        // The dialog is returned after the click so callers can read its fields or compare it with
        // the latest dialog.
        dialog.getButton(button).performClick();
        AppDriver.idle(0);
        return dialog;
    }

    /** The disconnect menu item and the answer to its question. */
    private static void disconnect(MainActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_disconnect_from_telelab);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the question text first makes a click on an unexpected dialog fail here rather
        // than later.
        assertEquals(activity.getString(R.string.disconnect_from_telelab_question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling lets the answer take effect before the caller starts polling the room folder.
        AppDriver.idle(0);
    }

    @Test
    public void telelab1DataOnlySendsImageAndTemperatures() throws Exception {
        MainActivity activity = startStreaming(AppDriver.start());
        // The positive button on Telelab 1 sends image and temperature data but no screen.
        connect(activity, R.id.menu_item_connect_to_telelab1, "room-data", "pass-data", AlertDialog.BUTTON_POSITIVE);

        File room = new File(dir1, "room-data");
        assertTrue(await(new File(room, "data.json")));
        assertTrue(await(new File(room, "image.jpg")));
        byte[] jpeg = Files.readAllBytes(new File(room, "image.jpg").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds an encoded JPEG rather
        // than raw frame bytes.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(room, "data.json").toPath())));
        // One raw value (hundredths of a kelvin) of each 4x4 block of the 160x120 frame.
        assertEquals(40 * 30, data.getJSONArray("values").length());
        // Index 600 in the 40-wide grid is row 15, column 0 (600 / 40 = 15, remainder 0), a block
        // in the middle row.
        int value = data.getJSONArray("values").getInt(600);
        // 25000 to 40000 hundredths of a kelvin is 250 K to 400 K, about -23 °C to 127 °C.
        assertTrue(value > 25000 && value < 40000);
        assertFalse(new File(room, "screen.jpg").exists());
        // Nothing for this room under dir2, so only the chosen address received it.
        assertFalse(new File(dir2, "room-data").exists());

        disconnect(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(await(new File(room, "ended")));
    }

    @Test
    public void telelab2ScreenOnlyThenBothForTheRememberedRoom() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.start();
        MainActivity activity = startStreaming(controller);
        // The negative button sends the screen only.
        connect(activity, R.id.menu_item_connect_to_telelab2, "room-screen", "pass-screen", AlertDialog.BUTTON_NEGATIVE);
        File room = new File(dir2, "room-screen");
        assertTrue(await(new File(room, "screen.jpg")));
        // Half a second after the first screen gives any image or data time to arrive before
        // asserting that none did.
        pass(500);
        assertFalse(new File(room, "image.jpg").exists() || new File(room, "data.json").exists());
        disconnect(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(await(new File(room, "ended")));
        // Ends this activity, so the next start must find the room and passcode from the last run.
        controller.pause().stop().destroy();

        // The next start offers the room and passcode of last time; "both" sends image, data and screen.
        activity = startStreaming(AppDriver.start());
        // Emptying the room folder, ended included, means the following awaits see only files from
        // the new session.
        for (File f : room.listFiles()) f.delete();
        // No room is typed, so the fields keep their prefilled values, and the neutral button
        // picks image, data and screen.
        AlertDialog dialog = connect(activity, R.id.menu_item_connect_to_telelab2, null, null, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("room-screen", ((EditText) dialog.findViewById(R.id.room_id_edit_text)).getText().toString());
        assertEquals("pass-screen", ((EditText) dialog.findViewById(R.id.room_passcode_edit_text)).getText().toString());
        assertTrue(await(new File(room, "image.jpg")));
        assertTrue(await(new File(room, "data.json")));
        assertTrue(await(new File(room, "screen.jpg")));
        disconnect(activity, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void refusesWithoutImageAndWhileConnected() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.start();
        // Logged in but no frames fed yet, so there is no image to send.
        AppDriver.login(0, "admin");
        MainActivity activity = controller.get();
        // Kept to show that the refused menu click opens no new dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.menu_item_connect_to_telelab1);
        assertEquals("Cannot start without image.", ShadowToast.getTextOfLatestToast());
        assertSame(login, ShadowDialog.getLatestDialog());

        AppDriver.simulate(activity, true, 1000);
        // first is the connect dialog. After the Telelab 2 click it must still be the latest
        // dialog, so no second connect dialog opened.
        Dialog first = connect(activity, R.id.menu_item_connect_to_telelab1, "room-busy", "pass", AlertDialog.BUTTON_POSITIVE);
        assertTrue(await(new File(dir1, "room-busy/data.json")));
        shadowOf(activity).clickMenuItem(R.id.menu_item_connect_to_telelab2);
        assertEquals("You are already connected.", ShadowToast.getTextOfLatestToast());
        assertSame(first, ShadowDialog.getLatestDialog());

        // Leaving the app while sending ends the room and the sending loop.
        ExecutorService sender = ReflectionHelpers.getField(activity, "telelabService");
        controller.pause().stop().destroy();
        assertTrue(await(new File(dir1, "room-busy/ended")));
        assertTrue(sender.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void pauseHoldsTheStreamAndResumeGoesOn() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.start();
        MainActivity activity = startStreaming(controller);
        connect(activity, R.id.menu_item_connect_to_telelab1, "room-pause", "pass", AlertDialog.BUTTON_POSITIVE);
        File room = new File(dir1, "room-pause");
        assertTrue(await(new File(room, "data.json")));

        // Frames sent before the pause may still be on their way: wait until none arrives for 700 ms.
        controller.pause();
        // Reads dataID, waits 700 ms, and repeats while the value changed, for at most 10 rounds
        // (about 7 s). Reading 41 then 42 goes round again; reading 42 then 42 stops with paused =
        // 42.
        int paused, i = 0;
        do {
            paused = dataId(room);
            pass(700);
        } while (paused != dataId(room) && ++i < 10);
        // One more second with the same dataID shows that sending is held, not just slow.
        pass(1000);
        assertEquals(paused, dataId(room));

        controller.resume();
        // Waits up to 50 × 200 ms = 10 s for a newer frame. dataID is expected to grow, so the
        // check is for greater than paused, not merely different.
        for (i = 0; i < 50 && dataId(room) == paused; ++i) pass(200);
        assertTrue(dataId(room) > paused);
        disconnect(activity, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void disconnectAsksThenEndsTheRoom() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.start();
        MainActivity activity = startStreaming(controller);
        connect(activity, R.id.menu_item_connect_to_telelab1, "room-end", "pass", AlertDialog.BUTTON_POSITIVE);
        File room = new File(dir1, "room-end");
        assertTrue(await(new File(room, "data.json")));

        // "No" keeps streaming.
        disconnect(activity, AlertDialog.BUTTON_NEGATIVE);
        // Read after answering No. Waiting up to 10 s for a different dataID shows that frames
        // still flow.
        int before = dataId(room);
        for (int i = 0; i < 50 && dataId(room) == before; ++i) pass(200);
        assertNotEquals(before, dataId(room));
        // No ended file, so No leaves the room open.
        assertFalse(new File(room, "ended").exists());

        disconnect(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(await(new File(room, "ended")));
        controller.pause().stop().destroy();

        // After a restart, with no socket yet, disconnecting still ends the remembered room (on Telelab 2, the
        // address the app starts with).
        activity = startStreaming(AppDriver.start());
        disconnect(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(await(new File(dir2, "room-end/ended")));
    }
}
