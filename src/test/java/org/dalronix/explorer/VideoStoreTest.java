/*
 * Drives VideoStoreActivity under Robolectric against a local Node server that serves the store
 * index, its HTML pages, the MP4 files and their companion files. startServer runs once per class
 * and sets explorer.videoStore and explorer.streetVideos to the same port. Each test starts from a
 * logged-in main screen, and most open the store through the menu and wait with await for the list
 * to fill. downloads() plays the download manager's part: it fetches each request with get and
 * sends the completion broadcasts. Tests then check the saved files, the toasts and the result
 * returned to My Videos.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The video store (VideoStoreActivity) against the stand-in server (stubs/server), which this class starts.
 * Robolectric's DownloadManager only keeps the requests; downloads() does what Android's does with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class VideoStoreTest {

    /**
     * Static so that indexErrorsAreToldWhenTheServerIsDown can stop it and start it again between
     * tests.
     */
    static Process server;

    /**
     * Starts stubs/server/server.js and points the store and street-video settings at it. The port of an earlier
     * start in this JVM is used again, since the app reads the settings once per class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        String store = System.getProperty("explorer.videoStore");
        int port;
        if (store != null) {
            port = URI.create(store).getPort();
        } else {
            // Binding port 0 picks a free port, released at once so the Node process can take it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        // Both settings share the port: the store is served under /store/ and street videos under
        // /videos/.
        System.setProperty("explorer.videoStore", "http://127.0.0.1:" + port + "/store/");
        System.setProperty("explorer.streetVideos", "http://127.0.0.1:" + port + "/videos/");
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-in-server.log")));
        builder.environment().put("PORT", String.valueOf(port));
        builder.environment().put("TELELAB_DIR", "target/telelab-out");
        server = builder.start();
        // Up to 100 checks of index.json. A refused connection waits 100 ms, while a non-200
        // answer tries again at once.
        for (int i = 0; i < 100; i++) {
            try {
                if (((HttpURLConnection) new URL(System.getProperty("explorer.videoStore") + "index.json").openConnection()).getResponseCode() == 200)
                    return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Reached when no check got a 200.
        throw new AssertionError("the stand-in server does not answer");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // waitFor lets the process exit before a restart binds the same port again.
        server.waitFor();
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 gives null, which downloads() turns into STATUS_FAILED.
        if (connection.getResponseCode() != 200)
            return null;
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Runs the main looper until the worker threads have posted their result (or 10 s). */
    static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Sleeps first so worker threads can finish, then runs the tasks they posted. 200 rounds
        // of 50 ms give about 10 s, and the final assertion fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppDriver.idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * What Android's download manager does with the requests enqueued since the last call: fetches each URL into
     * its destination file and broadcasts ACTION_DOWNLOAD_COMPLETE with its id (also when the fetch fails).
     * @return the requests handled, in order
     */
    static List<DownloadManager.Request> downloads(Context context) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        List<DownloadManager.Request> requests = new ArrayList<>();
        // Scans ids 0 to 999. A request still at status 0 has not been handled by an earlier call,
        // because each handled request gets a status set below.
        for (long id = 0; id < 1000; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null || shadowOf(request).getStatus() != 0)
                continue;
            byte[] data = get(shadowOf(request).getUri().toString());
            // On a failed fetch nothing is written, but the broadcast is still sent after
            // STATUS_FAILED is set.
            if (data != null)
                Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), data);
            shadowOf(request).setStatus(data != null ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            requests.add(request);
        }
        // Lets the store's receivers handle the broadcasts before the caller checks files and
        // toasts.
        AppDriver.idle(0);
        return requests;
    }

    /**
     * A fresh main screen for each test, created by logIn.
     */
    MainActivity main;

    @Before
    public void logIn() {
        main = AppDriver.start().get();
        AppDriver.login(0, "admin");
    }

    /** Opens the store from the main screen's menu and waits for its list. */
    VideoStoreActivity openStore() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_item_video_store);
        // The intent started by the menu click builds the store, as Android would start it.
        VideoStoreActivity store = Robolectric.buildActivity(VideoStoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = store.findViewById(R.id.video_store_recycler_view);
        // The adapter is set only after the index has been fetched and the result posted to the
        // main thread.
        await(() -> list.getAdapter() != null);
        // Extra looper time lays out the rows, so pages() finds a view holder at each position.
        AppDriver.idle(100);
        return store;
    }

    static List<String> pages(VideoStoreActivity store) {
        RecyclerView list = store.findViewById(R.id.video_store_recycler_view);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            pages.add(shadowOf((WebView) list.findViewHolderForAdapterPosition(i).itemView).getLastLoadedUrl());
        return pages;
    }

    static void sort(VideoStoreActivity store, boolean ascend, int subject) {
        // Sets order and subject directly on the radio buttons and applies them with the positive
        // button. subject is a radio button id such as R.id.button_chemistry.
        shadowOf(store).clickMenuItem(R.id.menu_item_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.button_ascend)).setChecked(ascend);
        ((RadioButton) dialog.findViewById(subject)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    /** Taps the row's page and answers Yes to the download question. */
    static void tapAndConfirm(VideoStoreActivity store, int row) {
        RecyclerView list = store.findViewById(R.id.video_store_recycler_view);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (50, 50) within the row, stamped with the current uptime, acts as
        // the tap.
        list.findViewHolderForAdapterPosition(row).itemView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the question text makes sure Yes is not pressed on some other dialog.
        assertEquals(store.getString(R.string.download_video_confirmation_question), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the store enqueue its download requests, which downloads() then handles.
        AppDriver.idle(0);
    }

    @Test
    public void loadsTheIndexAndListsItsPagesNewestFirst() throws Exception {
        String dir = System.getProperty("explorer.videoStore");
        List<String> pages = pages(openStore());
        // warm-hand, cooling-cup, heat-pack is the newest-first order of the served index.
        assertEquals(List.of(dir + "warm-hand.html", dir + "cooling-cup.html", dir + "heat-pack.html"), pages);
        for (String page : pages)
            assertTrue(new String(get(page)).contains("Tap to download"));
    }

    @Test
    public void indexErrorsAreToldWhenTheServerIsDown() throws Exception {
        // With the server stopped, connections are refused. finally restarts it on the port kept
        // in the setting, so later tests find it.
        stopServer();
        try {
            VideoStoreActivity store = openStore();
            // One toast reports the refused connection and the other the parse of the empty
            // answer. The adapter is still set with no rows, so openStore's wait ends.
            assertTrue(ShadowToast.showedToast("Failed in accessing the video store database: Connection refused"));
            assertTrue(ShadowToast.showedToast("Video info error: End of input at character 0 of "));
            assertEquals(0, ((RecyclerView) store.findViewById(R.id.video_store_recycler_view)).getAdapter().getItemCount());
        } finally {
            startServer();
        }
    }

    @Test
    public void sortsByDateAndFiltersBySubject() throws Exception {
        VideoStoreActivity store = openStore();
        String dir = System.getProperty("explorer.videoStore");
        sort(store, true, R.id.button_all_subjects);
        // Ascending over all subjects reverses the newest-first list.
        assertEquals(List.of(dir + "heat-pack.html", dir + "cooling-cup.html", dir + "warm-hand.html"), pages(store));
        sort(store, false, R.id.button_chemistry);
        // Descending with Chemistry leaves only heat-pack.
        assertEquals(List.of(dir + "heat-pack.html"), pages(store));
        // The dialog shows the choice made before.
        shadowOf(store).clickMenuItem(R.id.menu_item_sort);
        assertTrue(((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_chemistry)).isChecked());
        assertFalse(((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ascend)).isChecked());
    }

    /** After Ascending, a tap on Descending puts the newest first again. */
    @Test
    public void descendingIsChosenAgainAfterAscending() throws Exception {
        VideoStoreActivity store = openStore();
        List<String> newestFirst = pages(store);
        for (boolean ascend : new boolean[]{true, false}) {
            shadowOf(store).clickMenuItem(R.id.menu_item_sort);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The order buttons share a RadioGroup: child 0 is ascending and child 1 is
            // descending, as the assertions below rely on.
            RadioGroup order = (RadioGroup) dialog.findViewById(R.id.button_ascend).getParent();
            // performClick acts as a user tap, so exactly one of the two buttons must end up
            // checked.
            order.getChildAt(ascend ? 0 : 1).performClick();
            assertEquals(ascend, ((RadioButton) order.getChildAt(0)).isChecked());
            assertEquals(!ascend, ((RadioButton) order.getChildAt(1)).isChecked());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.idle(100);
        }
        // After ascending and then descending, the list equals the first one.
        assertEquals(newestFirst, pages(store));
    }

    /** Each video's duration in the store's index is that of the MP4 served beside it. */
    @Test
    public void theIndexTellsEachVideosDuration() throws Exception {
        VideoStoreActivity store = openStore();
        // Read by reflection from the private field. Each ThermalVideo carries its page url and
        // the duration given in the index.
        List<ThermalVideo> videos = ReflectionHelpers.getField(store, "videoInfo");
        assertEquals(3, videos.size());
        for (ThermalVideo video : videos) {
            File mp4 = File.createTempFile("store", ".mp4");
            // The MP4 sits beside the page under the same name, with .mp4 in place of .html.
            Files.write(mp4.toPath(), get(video.url.replace(".html", ".mp4")));
            double duration = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta().getTotalDuration();
            // The url is the failure message, so a mismatch names the video; durations must agree
            // within 0.05.
            assertEquals(video.url, duration, video.duration, 0.05);
        }
    }

    @Test
    public void downloadsTheVideoItsDataAndWorkIntoThePictureFolder() throws Exception {
        VideoStoreActivity store = openStore();
        tapAndConfirm(store, 1); // cooling-cup, the second newest
        List<DownloadManager.Request> requests = downloads(store);
        // One confirmed tap asks for three files, in this order: MP4, VIR, WRK.
        assertEquals(3, requests.size());
        String dir = System.getProperty("explorer.videoStore");
        String[] extensions = {".mp4", ".vir", ".wrk"};
        for (int i = 0; i < 3; i++) {
            assertEquals(dir + "cooling-cup" + extensions[i], shadowOf(requests.get(i)).getUri().toString());
            File file = new File(shadowOf(requests.get(i)).getDestination().getPath());
            assertEquals(MyActivity.getPictureFolder(), file.getParent());
            // Saved names are smartir-thermal- plus 14 digits and the file's extension, not the
            // store's file name.
            assertTrue(file.getName().matches("smartir-thermal-\\d{14}\\" + extensions[i]));
            // The bytes must equal the server's copy in stubs/server/data/store.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/store/cooling-cup" + extensions[i]).toPath()),
                    Files.readAllBytes(file.toPath()));
        }
        assertTrue(ShadowToast.showedToast("MP4 downloaded"));
        assertTrue(ShadowToast.showedToast("VIR downloaded"));
        assertTrue(ShadowToast.showedToast("WRK downloaded"));
        // After the three per-file toasts, the last toast says the video is in My Videos.
        assertEquals(store.getString(R.string.video_downloaded_to_my_videos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromTheStoreRefreshesMyVideos() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_item_my_videos);
        MyVideosActivity videos = Robolectric.buildActivity(MyVideosActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = videos.findViewById(R.id.videos_recycler_view);
        // Gives My Videos time to load before counting; no adapter yet counts as 0.
        Thread.sleep(300);
        AppDriver.idle(100);
        int before = grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();

        shadowOf(videos).clickMenuItem(R.id.menu_item_video_store);
        // The store is started for a result, so its result can be handed back with receiveResult.
        Intent intent = shadowOf(videos).getNextStartedActivityForResult().intent;
        VideoStoreActivity store = Robolectric.buildActivity(VideoStoreActivity.class, intent).setup().get();
        await(() -> ((RecyclerView) store.findViewById(R.id.video_store_recycler_view)).getAdapter() != null);
        AppDriver.idle(100);
        // Downloads warm-hand, the newest, to add one video.
        tapAndConfirm(store, 0);
        downloads(store);
        shadowOf(store).clickMenuItem(R.id.menu_item_back);
        assertTrue(store.isFinishing());
        // A download made in the store returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        shadowOf(videos).receiveResult(intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // My Videos must show exactly one more entry once it receives the result.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == before + 1);
    }

    @Test
    public void opensMyVideos() throws Exception {
        VideoStoreActivity store = openStore();
        shadowOf(store).clickMenuItem(R.id.menu_item_my_videos);
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(MyVideosActivity.class.getName(), intent.getComponent().getClassName());
        // The store asks My Videos to refresh.
        assertTrue(intent.getBooleanExtra("refresh", false));
        // setup() shows that My Videos starts from this intent without error.
        Robolectric.buildActivity(MyVideosActivity.class, intent).setup();
    }

    @Test
    public void opensAbout() throws Exception {
        VideoStoreActivity store = openStore();
        shadowOf(store).clickMenuItem(R.id.menu_item_about);
        Intent intent = shadowOf(store).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void backWithoutADownloadAsksNoRefreshAndOtherDownloadsDoNotCount() throws Exception {
        VideoStoreActivity store = openStore();
        int toasts = ShadowToast.shownToastCount();
        // A download the store did not ask for completes.
        store.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 77L));
        AppDriver.idle(0);
        assertEquals(toasts, ShadowToast.shownToastCount());
        shadowOf(store).clickMenuItem(R.id.menu_item_back);
        // With no download made, back returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
    }
}
