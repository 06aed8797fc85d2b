/*
 * Drives the street-view screen under Robolectric and checks what the user sees and what the
 * activity holds. Each test first logs in through the main activity. It then opens
 * VideoStreetActivity from the main menu and waits until the map has markers. For video tests it
 * taps a marker, completes the downloads through VideoStoreTest.downloads and gives the
 * VideoView's media player the real duration and frame size read from the downloaded MP4, so the
 * activity's prepared listener runs on true numbers. The helpers share state through the instance
 * fields: openStreetView sets map and street, prepare sets videoDialog, view and player, and the
 * touch helpers need all of them. So a test calls openStreetView, then play or prepare, before any
 * gesture.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.jcodec.api.android.AndroidFrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The street view (VideoStreetActivity, VideoStreetView) against the stand-in server, which this class starts. The
 * test plays the parts of the system that Robolectric leaves out: the download manager (VideoStoreTest.downloads),
 * the media player behind the VideoView (prepare, settle) and the geocoding service (PlaceSearch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi", shadows = StreetViewTest.PlaceSearch.class)
public class StreetViewTest {

    /**
     * Marker titles, matched exactly by marker() against getTitle;
     * playsWithItsMetadataTitleAndThermalData expects the same text in the dialog's title view.
     */
    static final String WEST = "West end of the sample street", MIDDLE = "Middle of the sample street", EAST = "East end of the sample street";

    /**
     * The server lives for the whole class; theIndexErrorIsToldWhenTheServerIsDown stops it and
     * restarts it in its own finally, so later tests and stopServer find it running.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        VideoStoreTest.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        VideoStoreTest.stopServer();
    }

    /** The geocoding service: knows one place. */
    @Implements(Geocoder.class)
    public static class PlaceSearch {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            if (!name.equals("Boston Common"))
                return Collections.emptyList();
            // The locale only labels the address; the coordinates are what placeSearchMovesTheMap
            // checks against the camera target.
            Address address = new Address(java.util.Locale.US);
            address.setLatitude(42.355);
            address.setLongitude(-71.0656);
            return Collections.singletonList(address);
        }
    }

    /**
     * JUnit builds a new instance for each test, so these start null apart from what logIn sets.
     */
    MainActivity main;
    ActivityController<VideoStreetActivity> controller;
    VideoStreetActivity street;
    GoogleMap map;
    /**
     * The dialog that was latest when prepare ran; after a neighbour is opened from inside the
     * view, prepare reads it again.
     */
    AlertDialog videoDialog;
    VideoStreetView view;
    /**
     * Created by prepare and handed to the view's prepared listener, so seeks the activity makes
     * on it are recorded by ShadowMediaPlayer as pending; settle copies them to the view.
     */
    MediaPlayer player;

    @Before
    public void logIn() throws Exception {
        // Declared on the package manager before any activity starts; myLocationSetting expects
        // the map's my-location layer to be on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // The cache folder is kept in a static, which would name an earlier test's storage.
        Field folder = VideoStreetActivity.class.getDeclaredField("cachedVideoFolder");
        // Private field, so access is forced; null is passed as the target because the field is
        // static.
        folder.setAccessible(true);
        folder.set(null, null);
        // main is the activity whose menu openStreetView clicks and whose started intents it
        // reads.
        main = AppDriver.start().get();
        AppDriver.login(0, "admin");
    }

    /** Opens the street view from the main screen's menu and waits for the map's markers. */
    void openStreetView() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_item_street_view);
        // getNextStartedActivity takes the intent the menu click started, and setup runs create,
        // start, resume and visible.
        controller = Robolectric.buildActivity(VideoStreetActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        street = controller.get();
        // Cleared first so the await waits for this activity's map, not one left from an earlier
        // openStreetView in the same test.
        map = null;
        ((MapFragment) street.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Markers, not only the map, are awaited because the index arrives from the server on
        // another thread.
        VideoStoreTest.await(() -> map != null && !map.getMarkers().isEmpty());
    }

    /** The user zooms in on the street, where each video has its own marker. */
    void zoomIn() {
        // Zoom 19 splits the markers; at the opening zoom one of them is a cluster with no icon
        // bitmap, as aClusterClickTellsToZoomInAndCentresIt relies on.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.36518, -71.07414), 19));
    }

    /**
     * Linear search returning the first marker with that title, or null when none has it.
     */
    Marker marker(String title) {
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        return null;
    }

    /** Taps the video's marker, lets the download manager fetch it and the media player prepare it. */
    void play(String address) throws Exception {
        // Zooming first makes the address's own marker exist; the click opens the dialog and
        // starts the downloads, which must finish before prepare reads the file path.
        zoomIn();
        map.clickMarker(marker(address));
        VideoStoreTest.downloads(street);
        prepare();
    }

    /** The media player behind the video view: prepares its video (as it is in the file) and calls the view's listener. */
    void prepare() throws Exception {
        // The marker click, or a tap on a neighbour, shows this dialog, so it is the latest one.
        videoDialog = ShadowAlertDialog.getLatestAlertDialog();
        view = videoDialog.findViewById(R.id.street_video_view);
        // The URI string set on the VideoView is a file path, so jcodec can open it directly and
        // read the video track's metadata.
        String path = shadowOf(view).getVideoURIString();
        DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path))).getVideoTrack().getMeta();
        // jcodec gives seconds, the player wants milliseconds: 12.3456 s rounds to 12346 ms.
        int duration = (int) Math.round(meta.getTotalDuration() * 1000);
        // Width and height are registered under the path so the activity's MediaMetadataRetriever
        // gets the MP4's real frame size.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + meta.getVideoCodecMeta().getSize().getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + meta.getVideoCodecMeta().getSize().getHeight());
        // Preparation delay 0, so prepare below finishes synchronously with the file's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The VideoView shadow reports this duration; dragTurnsTheView divides the position by it.
        shadowOf(view).setDuration(duration);
        // Cleared so the await below waits for the new video's .vir and is not met at once by the
        // previous video's frame count.
        view.thermalData = null;
        view.frameCount = 0;
        // Calls the listener the activity registered on the view, with a player that is already
        // prepared.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        settle();
        // The .vir is read on another thread; frameCount is set once its frames are in.
        VideoStoreTest.await(() -> view.frameCount > 0);
        AppDriver.idle(100);
    }

    /** Finishes the player's pending seek; the video view then shows that position. */
    void settle() {
        // A negative pending seek means the activity asked for none, and the view's position is
        // then left alone.
        int seek = shadowOf(player).getPendingSeek();
        if (seek >= 0)
            view.seekTo(seek);
        AppDriver.idle(0);
    }

    /**
     * currentAzimuth is private; tests compare it with entries of street.azimuth, one per frame.
     */
    double azimuth() throws Exception {
        Field field = VideoStreetView.class.getDeclaredField("currentAzimuth");
        field.setAccessible(true);
        return field.getDouble(view);
    }

    /**
     * All events of one gesture share the down time, while the event time is now; meta state 0.
     */
    void touch(int action, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger goes down, moves and comes up, the screen drawn before it comes up. */
    void drag(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        // The idle between down and move is 100, well under the long-press timeout, so the gesture
        // stays a drag and no menu opens.
        touch(MotionEvent.ACTION_DOWN, x0, y0, down);
        AppDriver.idle(100);
        touch(MotionEvent.ACTION_MOVE, x1, y1, down);
        // Drawing while the finger is still down runs the view's drawing code mid-gesture under
        // native graphics; the bitmap is not kept.
        screen();
        touch(MotionEvent.ACTION_UP, x1, y1, down);
        // The drag may have turned the view, so the seek it caused is applied before the test
        // reads positions.
        settle();
    }

    /**
     * A tap is a drag of zero length and so also ends with settle.
     */
    void tap(float x, float y) {
        drag(x, y, x, y);
    }

    /** Presses long at a point and picks an item of the menu that pops up. */
    void longPress(float x, float y, int item) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // Waiting 100 past the long-press timeout lets the long press fire before the finger comes
        // up, so the popup exists for pick.
        AppDriver.idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(MotionEvent.ACTION_UP, x, y, down);
        pick(item);
    }

    static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is called directly with the item found by its id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppDriver.idle(0);
    }

    Bitmap screen() {
        // ARGB_8888 at the view's size; with GraphicsMode NATIVE the canvas renders real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    Button button(String text) {
        // The bar is the more button's parent. Every child is cast to Button, so a child of
        // another kind would throw; null is returned when no text matches.
        ViewGroup bar = (ViewGroup) videoDialog.findViewById(R.id.street_video_more_button).getParent();
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((Button) bar.getChildAt(i)).getText().toString().equals(text))
                return (Button) bar.getChildAt(i);
        return null;
    }

    @Test
    public void loadsTheIndexIntoMarkersWithTheirAddresses() throws Exception {
        openStreetView();
        zoomIn();
        // After zoomIn all three videos are separate markers, and the west one carries a
        // 48-px-wide icon.
        assertEquals(3, map.getMarkers().size());
        Marker west = marker(WEST);
        assertEquals(42.36518, west.getPosition().latitude, 1e-9);
        assertEquals(-71.07514, west.getPosition().longitude, 1e-9);
        assertEquals(48, west.getIconBitmap().getWidth());
        assertNotNull(marker(MIDDLE));
        assertNotNull(marker(EAST));
    }

    @Test
    public void theIndexErrorIsToldWhenTheServerIsDown() throws Exception {
        // With the server down, the index request fails when the activity starts.
        VideoStoreTest.stopServer();
        try {
            shadowOf(main).clickMenuItem(R.id.menu_item_street_view);
            street = Robolectric.buildActivity(VideoStreetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            // Awaited because the toast comes from the index load on another thread.
            VideoStoreTest.await(() -> ShadowToast.showedToast("Failed in accessing the street view database: Connection refused"));
        } finally {
            VideoStoreTest.startServer();
        }
    }

    @Test
    public void aClusterClickTellsToZoomInAndCentresIt() throws Exception {
        openStreetView();
        Marker cluster = null;
        // Clusters are the markers drawn without an icon bitmap; if there are several, the last
        // one found is used.
        for (Marker marker : map.getMarkers())
            if (marker.getIconBitmap() == null)
                cluster = marker;
        assertNotNull(cluster);
        // The click is not consumed; it shows the hint toast and moves the camera onto the
        // cluster.
        assertFalse(map.clickMarker(cluster));
        assertEquals("Double-click to zoom in the marker cluster", ShadowToast.getTextOfLatestToast());
        assertEquals(cluster.getPosition().longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void opensAVideoFromItsMarkerDownloadedFirstThenCached() throws Exception {
        openStreetView();
        zoomIn();
        map.clickMarker(marker(WEST));
        // The progress bar shows at once, before any download completes.
        assertEquals(View.VISIBLE, street.findViewById(R.id.street_video_download_progress_bar).getVisibility());
        // The MP4 is requested before the VIR, each at the explorer.streetVideos property with the
        // file name appended.
        List<DownloadManager.Request> requests = VideoStoreTest.downloads(street);
        String dir = System.getProperty("explorer.streetVideos");
        assertEquals(dir + "isv-sample-west.mp4", shadowOf(requests.get(0)).getUri().toString());
        assertEquals(dir + "isv-sample-west.vir", shadowOf(requests.get(1)).getUri().toString());
        assertTrue(ShadowToast.showedToast("MP4 download completed"));
        assertTrue(ShadowToast.showedToast("VIR download completed"));
        assertEquals(View.GONE, street.findViewById(R.id.street_video_download_progress_bar).getVisibility());
        prepare();
        // The player got the cached copy, which sits in a folder named streetvideos and has
        // exactly as many bytes as the server's file.
        File cached = new File(shadowOf(view).getVideoURIString());
        assertEquals("streetvideos", cached.getParentFile().getName());
        assertEquals(new File("stubs/server/data/videos/isv-sample-west.mp4").length(), cached.length());

        // A second click on the same marker finds both files cached: the dialog is shown again and
        // nothing is downloaded.
        videoDialog.dismiss();
        map.clickMarker(marker(WEST));
        assertTrue(videoDialog.isShowing());
        assertEquals(0, VideoStoreTest.downloads(street).size());
    }

    @Test
    public void playsWithItsMetadataTitleAndThermalData() throws Exception {
        openStreetView();
        play(WEST);
        assertEquals(WEST, ((TextView) videoDialog.findViewById(R.id.street_video_title)).getText().toString());
        // Location comes from the video's metadata to within 1e-5 degrees.
        assertEquals(42.36518, street.latitude, 1e-5);
        assertEquals(-71.07514, street.longitude, 1e-5);
        // One azimuth per thermal frame, and the view starts facing the first frame's azimuth.
        assertEquals(view.frameCount, street.azimuth.length);
        assertEquals(2.0, street.pitch[0], 1e-5);
        assertEquals(street.azimuth[0], azimuth(), 1e-9);
        // The float product is truncated: 822 × 0.9 = 739.8 gives 739.
        assertEquals((int) (MyActivity.screenWidth * 0.9f), view.getLayoutParams().width);
        assertTrue(ShadowToast.showedToast(view.frameCount + " (40x30) frames loaded."));
        assertTrue(view.videoTimestamp > 0);
    }

    @Test
    public void dragTurnsTheView() throws Exception {
        openStreetView();
        play(WEST);
        int before = player.getCurrentPosition();
        // A quick swipe to the left turns right: the video runs on.
        drag(600, 200, 400, 200);
        assertTrue(player.getCurrentPosition() > before);
        // Frame index is the played fraction times the frame count, clamped to the last frame:
        // 3000 ms of 10000 with 40 frames gives 12; a position equal to the duration gives 40,
        // clamped to 39.
        int n = Math.min((int) ((float) view.getCurrentPosition() / view.getDuration() * street.azimuth.length), street.azimuth.length - 1);
        assertEquals(street.azimuth[n], azimuth(), 1e-9);
        assertTrue(azimuth() != street.azimuth[0]);
    }

    @Test
    public void aNeighbourOpensFacingTheSameWay() throws Exception {
        openStreetView();
        play(MIDDLE);
        // Turn until the east neighbour (90°) is in the field of view (43°).
        for (int i = 0; i < 10 && Math.abs(90 - azimuth()) > 15; i++)
            drag(400, 200, 350, 200);
        double facing = azimuth();
        // Azimuth offset to screen x: (90 − facing) / 43 is the fraction of the field of view,
        // measured from the centre, so facing 80° puts the east end at 0.5 + 10/43 ≈ 0.733 of the
        // width.
        float x = (float) ((90 - facing) / 43 + 0.5) * view.getWidth();
        tap(x, 0.6f * view.getHeight());
        // Opening from inside the view uses the progress bar in the video window and downloads
        // both files of the east video.
        assertEquals(View.VISIBLE, videoDialog.findViewById(R.id.street_video_download_progress_bar_in_view_window).getVisibility());
        assertEquals(2, VideoStoreTest.downloads(street).size());
        prepare();
        assertEquals(EAST, ((TextView) videoDialog.findViewById(R.id.street_video_title)).getText().toString());
        assertTrue(shadowOf(view).getVideoURIString().endsWith("isv-sample-east.mp4"));
        // The first frame wins ties; the new video is expected to open at the frame whose azimuth
        // is nearest the old facing.
        double nearest = street.azimuth[0];
        for (double a : street.azimuth)
            if (Math.abs(a - facing) < Math.abs(nearest - facing))
                nearest = a;
        assertEquals(nearest, azimuth(), 1e-9);
    }

    @Test
    public void aVideoBeingDownloadedFromANeighbourIsNotDownloadedAgain() throws Exception {
        openStreetView();
        play(MIDDLE);
        for (int i = 0; i < 10 && Math.abs(90 - azimuth()) > 15; i++)
            drag(400, 200, 350, 200);
        float x = (float) ((90 - azimuth()) / 43 + 0.5) * view.getWidth();
        tap(x, 0.6f * view.getHeight());
        // The east video downloads; its marker on the map is tapped too.
        videoDialog.dismiss();
        map.clickMarker(marker(EAST));
        // The marker click only toasts; the two pending downloads are the only ones, with no
        // second pair.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wait for current download to complete."));
        assertEquals(2, VideoStoreTest.downloads(street).size());
    }

    @Test
    public void thermometersAreAddedMovedDeletedAndCleared() throws Exception {
        openStreetView();
        play(WEST);
        // Centre of the width and a third of the height, clear of the top-right trash can used
        // below.
        int x = view.getWidth() / 2, y = view.getHeight() / 3;
        longPress(x, y, R.id.menu_item_street_video_add_thermometer);
        assertEquals(1, view.thermometers.size());
        Thermometer thermometer = view.thermometers.get(0);
        // A thermometer keeps one reading per frame, each between 0 and 100 exclusive.
        assertEquals(view.frameCount, thermometer.size());
        assertTrue(thermometer.getValue(0) > 0 && thermometer.getValue(0) < 100);

        // Grabbing the thermometer where it stands moves it by the drag: 100 right and 50 down.
        drag(x, y, x + 100, y + 50);
        assertEquals(x + 100, thermometer.getX());
        assertEquals(y + 50, thermometer.getY());
        // Dropped on the trash can at the top right.
        drag(x + 100, y + 50, view.getWidth() - 96, 116);
        assertTrue(view.thermometers.isEmpty());

        // Clearing with no thermometers only toasts; with two, it asks first and acts on the
        // positive button.
        longPress(x, y, R.id.menu_item_street_video_clear_thermometers);
        assertEquals("No thermometer.", ShadowToast.getTextOfLatestToast());
        longPress(x, y, R.id.menu_item_street_video_add_thermometer);
        longPress(x - 200, y, R.id.menu_item_street_video_add_thermometer);
        assertEquals(2, view.thermometers.size());
        longPress(x, 20, R.id.menu_item_street_video_clear_thermometers);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertTrue(view.thermometers.isEmpty());
    }

    @Test
    public void aThermometerDraggedPastTheEdgeReadsTheEdgeAlsoInTheNextVideo() throws Exception {
        openStreetView();
        play(WEST);
        int x = view.getWidth() / 2, h = view.getHeight();
        // Placed 5 px above the bottom edge.
        longPress(x, h - 5, R.id.menu_item_street_video_add_thermometer);
        Thermometer thermometer = view.thermometers.get(0);
        // Grabbed 90 px above its point and pulled to the bottom edge: the point lies below the view.
        drag(x, h - 95, x, h);
        // Readings stay one per frame after the drag past the edge, and again after another video
        // with its own frame count is played.
        assertEquals(view.frameCount, thermometer.size());
        videoDialog.dismiss();
        play(MIDDLE);
        assertEquals(view.frameCount, thermometer.size());
    }

    @Test
    public void isothermsAndTheirSettings() throws Exception {
        openStreetView();
        play(WEST);
        // The analyze button opens a popup, and pick chooses isotherms from it.
        videoDialog.findViewById(R.id.street_video_analyze_button).performClick();
        pick(R.id.menu_item_street_video_isotherms);
        assertTrue(view.getShowIsotherms());

        button(street.getString(R.string.settings)).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar step = settings.findViewById(R.id.street_video_isotherm_step_seekbar);
        // The seek bar starts at 20, and 35 becomes a step of 3.5, one tenth of the progress.
        assertEquals(20, step.getProgress());
        step.setProgress(35);
        ((ColorChooser) settings.findViewById(R.id.street_video_isotherm_color)).setSelectedColor(Color.GREEN);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertEquals(3.5f, view.contourMap.getStep(), 1e-6);
        assertEquals(Color.GREEN, view.contourMap.getLineColor());
    }

    @Test
    public void screenshotWritesTheFrameWithItsOverlay() throws Exception {
        openStreetView();
        play(WEST);
        String path = shadowOf(view).getVideoURIString();
        // The frame is grabbed from the MP4 by jcodec at the position in seconds and registered
        // under microseconds, as MediaMetadataRetriever frame times are.
        ShadowMediaMetadataRetriever.addFrame(path, view.getCurrentPosition() * 1000L,
                AndroidFrameGrab.getFrame(new File(path), view.getCurrentPosition() / 1000.0));
        button("Shot").performClick();
        // Saving runs on another thread, so the toast with the generated name is awaited.
        VideoStoreTest.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("JPEG saved: smartir-"));
        String name = ShadowToast.getTextOfLatestToast().substring("JPEG saved: ".length());
        Bitmap shot = BitmapFactory.decodeFile(MyActivity.getPictureFolder() + File.separator + name);
        assertEquals(view.getWidth(), shot.getWidth());
        // A pixel a quarter of the way down is not black, so the saved image holds the frame and
        // its overlay, at the view's width.
        assertTrue(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 4) != Color.BLACK);
    }

    @Test
    public void detailsShowTheCachedFile() throws Exception {
        openStreetView();
        play(WEST);
        videoDialog.findViewById(R.id.street_video_more_button).performClick();
        pick(R.id.menu_item_street_video_details);
        String details = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.video_details_text_view)).getText().toString();
        // The details name the cached file and the streetvideos folder; the text is the assertion
        // message on failure.
        assertTrue(details, details.contains("Name: isv-sample-west.mp4") && details.contains("streetvideos"));
    }

    @Test
    public void labelBackgroundToggles() throws Exception {
        openStreetView();
        play(WEST);
        boolean background = view.getLabelBackground();
        videoDialog.findViewById(R.id.street_video_more_button).performClick();
        pick(R.id.menu_item_street_video_label_background);
        // One menu pick flips the label background, whichever way it started.
        assertEquals(!background, view.getLabelBackground());
    }

    @Test
    public void shareSendsTheVideoAndItsData() throws Exception {
        openStreetView();
        play(WEST);
        videoDialog.findViewById(R.id.street_video_more_button).performClick();
        pick(R.id.menu_item_street_video_share);
        // The started intent is a chooser; the share intent itself sits in its EXTRA_INTENT.
        Intent share = shadowOf(street).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Both the video and its thermal data are shared, the MP4 first.
        assertTrue(files.get(0).getPath().endsWith("isv-sample-west.mp4") && files.get(1).getPath().endsWith("isv-sample-west.vir"));
    }

    @Test
    public void fullscreenOnAndOff() throws Exception {
        openStreetView();
        play(WEST);
        videoDialog.findViewById(R.id.street_video_fullscreen_button).performClick();
        assertTrue(street.fullScreenView);
        // Full screen widens the view to twice the screen width and hides the title.
        assertEquals(MyActivity.screenWidth * 2, view.getLayoutParams().width);
        assertEquals(View.GONE, videoDialog.findViewById(R.id.street_video_title).getVisibility());
        AppDriver.idle(0);
        // A drag first: the view stays in place, so the exit icon too.
        drag(400, 300, 300, 400);
        // Tapping 70 px from the right edge and 60 px down leaves full screen and shows the title
        // again.
        tap(MyActivity.screenWidth - 70, 60);
        assertFalse(street.fullScreenView);
        assertEquals(View.VISIBLE, videoDialog.findViewById(R.id.street_video_title).getVisibility());
    }

    @Test
    public void mapType() throws Exception {
        openStreetView();
        RadioButton satellite = street.findViewById(R.id.satellite);
        satellite.performClick();
        // Satellite shows the hybrid map type and marks the chosen button red.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(Color.RED, satellite.getCurrentTextColor());
        street.findViewById(R.id.roadmap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void placeSearchMovesTheMap() throws Exception {
        openStreetView();
        SearchView search = street.findViewById(R.id.street_video_search_view);
        // Submitting runs the geocoder shadow, which knows this name, and the map centres on its
        // longitude.
        search.setQuery("Boston Common", true);
        assertEquals(-71.0656, map.getCameraPosition().target.longitude, 1e-9);
        search.setQuery("Nowhere", true);
        assertEquals("No result found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchAndSetAsDefaultLocationWhileTheIndexLoadsLeaveTheMapToOpen() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_item_street_view);
        // Only create runs here, so the search and the menu item below act while the index is
        // still loading.
        controller = Robolectric.buildActivity(VideoStreetActivity.class, shadowOf(main).getNextStartedActivity()).create();
        street = controller.get();
        // The index is read on another thread; the map is asked for once it is in.
        ((SearchView) street.findViewById(R.id.street_video_search_view)).setQuery("Boston Common", true);
        shadowOf(street).clickMenuItem(R.id.menu_item_streetview_set_as_default_location);
        // The rest of the lifecycle runs only after both actions, before the map is taken.
        controller.start().postCreate(null).resume().visible();
        ((MapFragment) street.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        VideoStoreTest.await(() -> map != null && !map.getMarkers().isEmpty());
        // The camera ends at the index's longitude, not at the searched place.
        assertEquals(-71.07414, map.getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void myLocationSetting() throws Exception {
        openStreetView();
        // My-location is on at first and the settings switch shows it checked.
        assertTrue(map.isMyLocationEnabled());
        shadowOf(street).clickMenuItem(R.id.menu_item_streetview_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        Switch myLocation = settings.findViewById(R.id.my_location_switch);
        assertTrue(myLocation.isChecked());
        myLocation.setChecked(false);
        // The setting takes effect only when the dialog's positive button is pressed.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void setAsDefaultLocationIsWhereTheMapOpensNextTime() throws Exception {
        openStreetView();
        LatLng common = new LatLng(42.355, -71.0656);
        // Zoom 17 and the looked-up point become the default.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(common, 17));
        shadowOf(street).clickMenuItem(R.id.menu_item_streetview_set_as_default_location);
        // The first activity is destroyed before the menu is used again, so the second one reads
        // the saved default.
        controller.pause().stop().destroy();
        openStreetView();
        assertEquals(17, map.getCameraPosition().zoom, 1e-6);
        assertEquals(common.latitude, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(common.longitude, map.getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void opensMyGallery() throws Exception {
        openStreetView();
        shadowOf(street).clickMenuItem(R.id.menu_item_streetview_my_gallery);
        Intent gallery = shadowOf(street).getNextStartedActivity();
        assertEquals(MyGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery activity must start up from the intent without failing.
        Robolectric.buildActivity(MyGalleryActivity.class, gallery).setup();
    }

    @Test
    public void opensAboutAndGoesBack() throws Exception {
        openStreetView();
        shadowOf(street).clickMenuItem(R.id.menu_item_about);
        Intent about = shadowOf(street).getNextStartedActivity();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen shows its version text.
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        shadowOf(street).clickMenuItem(R.id.menu_item_back);
        // Back finishes the street view.
        assertTrue(street.isFinishing());
    }
}
