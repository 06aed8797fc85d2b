/*
 * Shows a map of street-level thermal videos listed in a remote JSON index, fetches a chosen video
 * and its companion .vir thermal file into a shared cache folder, and plays them in a reusable
 * dialog. onCreate reads the index on a worker thread and only then asks for the map, so
 * onMapReady clusters the list that the read produced. A marker click goes through downloadVideo,
 * which either opens the cached file at once or enqueues both files and leaves the download
 * receiver to open the video when both have finished. Once the player is prepared, readMetadata
 * pulls location, heading and pitch arrays from the MP4 and loadVir parses the thermal frames in
 * the background; each completed seek then maps the playback position onto those arrays. Window
 * sizes are captured once and reused to switch between window and full-screen modes, and the
 * default map camera is saved per user in shared preferences.
 */
package org.dalronix.explorer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoStreetActivity extends MyActivity
        implements OnMapReadyCallback, LocationListener {

    /**
     * The index sits in the same base folder as the videos; that base comes from the
     * explorer.streetVideos system property when it is set, else from the built-in default.
     */
    private static final String STREET_VIDEOS_URL = System.getProperty("explorer.streetVideos", "http://streetview.example/videos/") + "index.json";
    /**
     * Base prefixed to each relative url in the index, so an entry whose url is a/clip.mp4 is
     * fetched from this base followed by a/clip.mp4.
     */
    static final String STREET_VIDEOS_DIR = System.getProperty("explorer.streetVideos", "http://streetview.example/videos/");

    /**
     * Values for markerType; a map cluster click sets MAP_MARKER, and when the player is prepared
     * VIEW_MARKER makes it reapply the stored view size through setVideoView.
     */
    static final byte MAP_MARKER  = 0;
    static final byte VIEW_MARKER = 1;
    byte markerType = MAP_MARKER;

    private GoogleMap map;

    /**
     * Camera start used by onMapReady; the options menu can replace it with the current camera,
     * and saveState and restoreState keep it as floats, so digits beyond float precision are lost.
     */
    private LatLng defaultLocation = new LatLng(42.3651835, -71.07414);
    private float defaultZoomLevel = 15;
    /**
     * Location read from the open video's metadata and logged when sharing; a file without these
     * keys leaves the previous video's values in place.
     */
    float latitude, longitude;

    private VideoStreetView videoView;
    private AlertDialog videoDialog;
    /**
     * Window-mode sizes captured once by setDefaultSize; zero or less means not captured yet,
     * which also stops openCachedVideo from calling setVideoView.
     */
    private int defaultViewWidth, defaultViewHeight;
    private int defaultDialogWidth, defaultDialogHeight;

    /**
     * True while the dialog is in full-screen mode; toggleVideoView flips it, and dismissing or
     * cancelling the dialog clears it.
     */
    boolean fullScreenView;

    /**
     * Request codes matched in onRequestPermissionsResult together with the location and
     * screenshot codes.
     */
    private static final int MY_PERMISSION_SHARE    = 61;
    private static final int MY_PERMISSION_DOWNLOAD = 62;

    private PopupMenu analyzePopupMenu;
    private PopupMenu morePopupMenu;

    /**
     * IDs returned by DownloadManager.enqueue for the pair of files in flight, -1 when none;
     * downloadCounter counts successful completions among the two, so it reaches 2 only when both
     * the MP4 and the .vir have arrived.
     */
    private long mp4DownloadID = -1, virDownloadID = -1;
    private int downloadCounter;
    /**
     * downloadUrlCurrent is the video the user last chose and downloadUrlInProgress the one whose
     * files are being fetched, null when nothing is; they differ when a cached video is opened
     * while a download runs.
     */
    private String downloadUrlCurrent;
    private String downloadUrlInProgress;
    private String cachedFilePath;
    /**
     * Static, so the folder path is built and created once per process and shared by later
     * instances of the activity.
     */
    private static String cachedVideoFolder;

    private ArrayList<StreetViewVideo> streetViewVideos = new ArrayList<>();
    /**
     * Runs the index read and the .vir parsing off the UI thread; shut down in onDestroy.
     */
    ScheduledExecutorService scheduler;

    private String title;
    StreetViewVideo currentStreetViewVideo;

    private MediaPlayer mediaPlayer;
    /**
     * Per-frame heading and pitch read from the MP4 metadata, null when the file has none; index n
     * of an array of length L covers playback fraction n/L onward.
     */
    double[] azimuth;
    double[] pitch;

    /**
     * Listens for every DownloadManager completion and counts only successful ones belonging to
     * the current MP4 and .vir pair; when the second arrives it opens the video if it is still the
     * one chosen and hides all progress views.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without an ID gives -1; the status query then finds no row, so it is
            // dropped before it could match an unset ID of -1.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // A download that failed is neither told as completed nor counted, and other
            // downloads' completions leave the counter alone.
            Cursor cursor = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadID));
            boolean successful = cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
            if (!successful) return;
            if (downloadID == mp4DownloadID) {
                Toast.makeText(VideoStreetActivity.this, "MP4 download completed", Toast.LENGTH_SHORT).show();
                downloadCounter++;
            }
            else if (downloadID == virDownloadID) {
                Toast.makeText(VideoStreetActivity.this, "VIR download completed", Toast.LENGTH_SHORT).show();
                downloadCounter++;
            }
            else
                return;

            // Both files are on disk. The video opens only if the user has not chosen another one
            // meanwhile; tapping a cached video during the download changes downloadUrlCurrent, so
            // that other video stays on screen.
            if (downloadCounter == 2) {
                if (downloadUrlCurrent.equals(downloadUrlInProgress))
                    openCachedVideo();

                // Both sets of progress views are hidden because downloadVideo shows whichever set
                // was visible when the download began, and the dialog may have opened or closed
                // since.
                if (videoDialog != null) {
                    videoDialog.findViewById(R.id.street_video_download_progress_bar_in_view_window).setVisibility(View.GONE);
                    videoDialog.findViewById(R.id.street_video_download_text_view_in_view_window).setVisibility(View.GONE);
                }

                findViewById(R.id.street_video_download_progress_bar).setVisibility(View.GONE);
                findViewById(R.id.street_video_download_text_view).setVisibility(View.GONE);
                // Clearing this lets the same URL be requested again and ends the wait message in
                // downloadVideo.
                downloadUrlInProgress = null;
            }
        }
    };

    /**
     * Prepares the cache folder, location updates and the download receiver, starts the index read
     * that leads to the map, and wires the place search box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache lives under the public Pictures folder in a subfolder named after the app,
        // then streetvideos; it is created here so DownloadManager has a destination.
        if (cachedVideoFolder == null) {
            cachedVideoFolder =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() +
                            File.separator + getString(R.string.app_name) + File.separator + "streetvideos";

            File folder = new File(cachedVideoFolder);
            if (!folder.exists())
                folder.mkdirs();
        }

        setContentView(R.layout.activity_street_view);

        // Passing true asks for location permission when it is missing; the answer comes back
        // through onRequestPermissionsResult, which retries with false.
        requestLocationUpdates(true);

        // Registered for the whole activity lifetime and unregistered in onDestroy.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        fullScreenView = false;

        // No download is in flight for a new instance, so both IDs are unset and the count starts
        // at zero.
        mp4DownloadID = -1;
        virDownloadID = -1;
        downloadCounter = 0;

        // One pool thread per available processor.
        scheduler = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
        // The map is requested only after the index has been read, so onMapReady clusters whatever
        // the read produced; the request hops back to the UI thread for fragment access.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                readVideoList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Obtain the MapFragment and get notified when the map is ready
                        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                        mapFragment.getMapAsync(VideoStreetActivity.this);
                    }
                });
            }
        });

        SearchView searchView = (SearchView) findViewById(R.id.street_video_search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Geocoder geocoder = new Geocoder(VideoStreetActivity.this);
                List<Address> addressList = null;

                try {
                    // Only the best match is asked for; an IOException leaves the list null and is
                    // reported the same way as no match.
                    addressList = geocoder.getFromLocationName(query, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (addressList != null && !addressList.isEmpty()) {
                    Address address = addressList.get(0);
                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    // The map comes once the video index is in.
                    if (map != null)
                        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                } else {
                    Toast.makeText(VideoStreetActivity.this, "No result found", Toast.LENGTH_SHORT).show();
                }

                // The search is logged whether or not it found a place.
                startLogGroup();
                logProperty("Name", "Street View");
                logSeparator();
                logProperty("Action", "Search");
                logSeparator();
                logProperty("Query", query);
                finishLogGroup();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does nothing; only a submitted query geocodes.
                return true;
            }
        });
    }

    /**
     * Sets up the map once it is available: enables the location layer and controls,
     * moves the camera to the default location and adds the clustered video markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setMyLocationEnabled(true);

        UiSettings uiSettings = map.getUiSettings();
        // Enable / Disable zooming controls
        uiSettings.setZoomControlsEnabled(true);
        // Enable / Disable compass
        uiSettings.setCompassEnabled(true);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, defaultZoomLevel));

        // The cluster manager takes the map's camera-idle and marker-click events so it can
        // re-cluster after zooming and pass clicks to the listeners set below.
        ClusterManager<StreetViewVideo> clusterManager = new ClusterManager<>(this, map);
        clusterManager.setRenderer(new MarkerClusterRenderer(this, map, clusterManager));
        clusterManager.addItems(streetViewVideos);
        clusterManager.cluster();
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StreetViewVideo>() {
            @Override
            public boolean onClusterItemClick(StreetViewVideo streetViewVideo) {
                // The title comes from the item's getTitle here, while setCurrentStreetViewVideo
                // uses the address.
                title = streetViewVideo.getTitle();
                currentStreetViewVideo = streetViewVideo;

                if (currentStreetViewVideo != null) {
                    // A NaN stored heading makes onPrepared start at the first frame instead of
                    // seeking to a matching heading.
                    if (videoView != null)
                        videoView.storedAzimuth = Double.NaN;
                    markerType = MAP_MARKER;
                    downloadVideo(currentStreetViewVideo.url);

                    startLogGroup();
                    logProperty("Name", "Street View");
                    logSeparator();
                    logProperty("Action", "Open");
                    logSeparator();
                    logProperty("Title", title);
                    logSeparator();
                    logProperty("Url", currentStreetViewVideo.url);
                    finishLogGroup();

                    // True consumes the click so the map skips its default marker behaviour.
                    return true;
                }

                return false;
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<StreetViewVideo>() {
            @Override
            public boolean onClusterClick(Cluster<StreetViewVideo> cluster) {
                Toast.makeText(VideoStreetActivity.this, "Double-click to zoom in the marker cluster", Toast.LENGTH_SHORT).show();
                // False lets the default cluster click handling continue after the hint.
                return false;
            }
        });
    }

    /**
     * Runs on the scheduler thread and fills streetViewVideos from the JSON array at
     * STREET_VIDEOS_URL; failures are reported by toast and leave the list empty or partly filled.
     */
    private void readVideoList() {
        // Clearing first keeps a second read from doubling the entries.
        streetViewVideos.clear();

        StringBuilder indexString = new StringBuilder();

        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(STREET_VIDEOS_URL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set; reading the body uses the connection's default.
            httpURLConnection.setConnectTimeout(30000);
            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            String str;
            // Lines are joined without separators; newlines in JSON are only whitespace between
            // tokens.
            while ((str = bufferedReader.readLine()) != null)
                indexString.append(str);
        } catch (IOException e) {
            e.printStackTrace();
            // Toasts must run on the UI thread; after this the body is empty and no markers
            // appear.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoStreetActivity.this,
                            "Failed in accessing the street view database: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty body, from a failed read or an empty response, skips parsing and leaves the
        // list empty without a parse error.
        if (indexString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(indexString.toString());
                int length = jsonArray.length();
                // Each entry needs latitude, longitude, type, address, town, state, country and
                // url; the first entry missing one throws, ends the loop and keeps only the
                // entries added before it.
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    StreetViewVideo video = new StreetViewVideo();
                    video.latitude = jsonObject.getDouble("latitude");
                    video.longitude = jsonObject.getDouble("longitude");
                    video.type = jsonObject.getString("type");
                    video.address = jsonObject.getString("address");
                    video.town = jsonObject.getString("town");
                    video.state = jsonObject.getString("state");
                    video.country = jsonObject.getString("country");
                    video.url = STREET_VIDEOS_DIR + jsonObject.getString("url");

                    try {
                        // neighbors is optional: getJSONArray throws when the key is absent, and
                        // the catch keeps the video with its neighbors left as the class
                        // initialises them.
                        JSONArray neighborArray = jsonObject.getJSONArray("neighbors");
                        if (neighborArray != null) {
                            video.neighbors = new StreetViewVideo.Neighbor[neighborArray.length()];
                            for (int j = 0; j < video.neighbors.length; j++) {
                                JSONObject neighborObject = neighborArray.getJSONObject(j);
                                video.neighbors[j] = new StreetViewVideo.Neighbor();
                                video.neighbors[j].azimuth = neighborObject.getDouble("azimuth");
                                video.neighbors[j].link = neighborObject.getString("link");
                            }
                        }
                    } catch (JSONException ignored) {}

                    streetViewVideos.add(video);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoStreetActivity.this,
                                "Index error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Selects the first indexed video whose full url equals videoLink and titles it by its
     * address; a null or unmatched link leaves both the selection and the title unchanged.
     */
    void setCurrentStreetViewVideo(String videoLink) {
        if (videoLink == null)
            return;

        for (StreetViewVideo video : streetViewVideos) {
            if (videoLink.equals(video.url)) {
                currentStreetViewVideo = video;
                title = video.address;
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.street_view_activity_menu, menu);
        Util.hackOptionMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_about:
                startActivity(new Intent(VideoStreetActivity.this, AboutActivity.class));

                startLogGroup();
                logProperty("Name", "Street View");
                logSeparator();
                logProperty("Action", "Open About");
                finishLogGroup();

                return true;

            case R.id.menu_item_back:
                finish();
                return true;

            case R.id.menu_item_streetview_my_gallery:
                startActivity(new Intent(this, MyGalleryActivity.class));

                startLogGroup();
                logProperty("Name", "Street View");
                logSeparator();
                logProperty("Action", "Open Gallery");
                finishLogGroup();

                return true;

            case R.id.menu_item_streetview_set_as_default_location:
                // Until the map is ready there is no camera, and the default stays.
                if (map == null)
                    return true;
                CameraPosition cameraPosition = map.getCameraPosition();
                // Only the in-memory default changes here; saveState writes it out and onMapReady
                // uses it next time the map is set up.
                defaultZoomLevel = cameraPosition.zoom;
                defaultLocation = cameraPosition.target;

                startLogGroup();
                logProperty("Name", "Street View");
                logSeparator();
                logProperty("Action", "Set Default Location");
                logSeparator();
                logProperty("Latitude", defaultLocation.latitude);
                logSeparator();
                logProperty("Longitude", defaultLocation.longitude);
                logSeparator();
                logProperty("Zoom Level", defaultZoomLevel);
                finishLogGroup();

                return true;

            case R.id.menu_item_streetview_settings:
                StreetViewSettings.openDialog(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The velocity tracker is released only if the video view was ever created.
        if (videoView != null && videoView.velocityTracker != null)
            videoView.velocityTracker.recycle();

        // Dismissing an open dialog before the activity goes keeps its window from leaking.
        if (videoDialog != null)
            videoDialog.dismiss();

        unregisterReceiver(onDownloadComplete);
        // shutdown lets a running index read or .vir parse finish but accepts no new tasks.
        scheduler.shutdown();
        super.onDestroy();
    }

    /**
     * Records the choice first so that, if storage permission must be asked,
     * onRequestPermissionsResult can resume with the no-argument downloadVideo.
     */
    void downloadVideo(String downloadUrl) {
        downloadUrlCurrent = downloadUrl;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            downloadVideo();
        } else {
            ActivityCompat.requestPermissions(
                    this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSION_DOWNLOAD);
        }
    }

    /**
     * Opens the video from the cache when its MP4 is there, else fetches the MP4 and its .vir
     * through DownloadManager; a repeat request for the URL already in flight only shows a wait
     * message.
     */
    private void downloadVideo() {
        if (downloadUrlCurrent == null)
            return;

        if (downloadUrlCurrent.equals(downloadUrlInProgress)) {
            Toast toast = Toast.makeText(
                    VideoStreetActivity.this, "Wait for current download to complete.\n" + downloadUrlInProgress,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // The cache name is the URL's last path segment, so a URL ending in v/clip.mp4 becomes
        // clip.mp4 in the cache folder; only the MP4's presence is checked, not the .vir's.
        cachedFilePath = cachedVideoFolder + File.separator +
                downloadUrlCurrent.substring(downloadUrlCurrent.lastIndexOf("/") + 1);
        File cachedFile = new File(cachedFilePath);

        if (cachedFile.exists()) {
            openCachedVideo();
        } else {
            // Reset before enqueuing so completions of an earlier pair no longer match or count
            // toward this one.
            mp4DownloadID = -1;
            virDownloadID = -1;
            downloadCounter = 0;
            downloadUrlInProgress = downloadUrlCurrent;
            // Both names are cut at the last .mp4, so the URL's file name must contain it;
            // clip.mp4 gives clip.vir beside it locally and the prefix plus .vir on the server.
            File virFile = new File(cachedFilePath.substring(0, cachedFilePath.lastIndexOf(".mp4")) + ".vir");
            String downloadPrefix = downloadUrlCurrent.substring(0, downloadUrlCurrent.lastIndexOf(".mp4"));

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            //noinspection ConstantConditions
            if (downloadManager != null) {
                DownloadManager.Request mp4DownloadRequest =
                        request(downloadPrefix + ".mp4", "Video", "Downloading MP4...", cachedFile);
                mp4DownloadID = downloadManager.enqueue(mp4DownloadRequest);

                DownloadManager.Request virDownloadRequest =
                        request(downloadPrefix + ".vir", "Array", "Downloading VIR...", virFile);
                virDownloadID = downloadManager.enqueue(virDownloadRequest);

                // Progress shows in the dialog when it is open, otherwise on the map screen; the
                // receiver hides both sets.
                if (videoDialog != null && videoDialog.isShowing()) {
                    videoDialog.findViewById(R.id.street_video_download_progress_bar_in_view_window).setVisibility(View.VISIBLE);
                    videoDialog.findViewById(R.id.street_video_download_text_view_in_view_window).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.street_video_download_progress_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.street_video_download_text_view).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds a request that saves to destination and shows a notification while running; it runs
     * only on unmetered, non-roaming networks and does not wait for charging.
     */
    private DownloadManager.Request request(String url, String title, String description, File destination) {
        return new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(destination))
                .setRequiresCharging(false)
                .setAllowedOverMetered(false)
                .setAllowedOverRoaming(false);
    }

    /**
     * Shows the dialog before initVideoWindow because AlertDialog.findViewById finds the inflated
     * views only after show has installed the dialog's content.
     */
    private void openCachedVideo() {
        initVideoDialog();
        if (!videoDialog.isShowing())
            videoDialog.show();
        initVideoWindow();
        // Setting the URI starts preparation; readMetadata, loadVir and the first seek follow in
        // onPrepared.
        videoView.setVideoURI(Uri.parse(cachedFilePath));

        if (!fullScreenView) {
            // The stored window size is reapplied only once setDefaultSize has captured it; on the
            // first open the size comes from readMetadata instead.
            if (defaultViewWidth > 0 && defaultViewHeight > 0)
                setVideoView();
            TextView videoTitle = (TextView) videoDialog.findViewById(R.id.street_video_title);
            videoTitle.setText(title);
            videoView.setPopupMenuAnchor(videoTitle);
        }

        // Isotherms start hidden for each video opened.
        videoView.setShowIsotherms(false);
    }

    /**
     * Builds the dialog once and reuses it for every video.
     */
    private void initVideoDialog() {
        //noinspection ConstantConditions
        if (videoDialog == null) {
            AlertDialog.Builder videoDialogBuilder =
                    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            LayoutInflater layoutInflater = getLayoutInflater();
            View dialogView = layoutInflater.inflate(R.layout.dialog_street_view_video, null);
            videoDialogBuilder.setView(dialogView);
            videoDialog = videoDialogBuilder.create();

            // Dismiss and cancel both leave full-screen state so the next open starts in window
            // mode; videoView exists by then because openCachedVideo sets it up right after show.
            videoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    fullScreenView = false;
                    videoView.resetPosition();
                }
            });

            videoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {}
            });

            videoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    fullScreenView = false;
                    videoView.resetPosition();
                }
            });

            // Centres the dialog by editing its window attributes in place.
            if (videoDialog.getWindow() != null) {
                WindowManager.LayoutParams layoutParams = videoDialog.getWindow().getAttributes();
                layoutParams.gravity = Gravity.CENTER;
            }
        }
    }

    /**
     * Wires the video view and the dialog's buttons once; later videos reuse the same view and
     * listeners.
     */
    private void initVideoWindow() {
        if (videoView == null) {
            videoView = (VideoStreetView) videoDialog.findViewById(R.id.street_video_view);

            videoView.setMediaController(new MediaController(this));
            videoView.setKeepScreenOn(true);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Read metadata fields from the video
                    readMetadata();

                    // Load the thermal data that belongs to the video
                    loadVir();

                    // Kept for moveVideoFrame, which seeks this player directly.
                    VideoStreetActivity.this.mediaPlayer = mediaPlayer;

                    // This relies on readMetadata having run just above. Without a stored heading
                    // playback starts at 1 ms; with one it starts at the frame whose recorded
                    // azimuth is nearest, e.g. 100° against azimuth [0, 90, 180, 270] picks index
                    // 1, which is 25% of the duration.
                    if (Double.isNaN(videoView.storedAzimuth)) {
                        VideoStreetActivity.this.mediaPlayer.seekTo(1, MediaPlayer.SEEK_CLOSEST);
                    } else {
                        VideoStreetActivity.this.mediaPlayer.seekTo(
                                (int) (videoView.getDuration() * getPercentageFromAzimuth(videoView.storedAzimuth)),
                                MediaPlayer.SEEK_CLOSEST);
                    }

                    // Reapplies the captured window or full-screen size for views opened this way.
                    if (markerType == VIEW_MARKER)
                        setVideoView();

                    // Each completed seek, whether the first one above or one from moveVideoFrame,
                    // updates the frame fraction, heading and pitch that the view draws.
                    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                            float pos = (float) videoView.getCurrentPosition() / (float) videoView.getDuration();
                            videoView.setCurrentFrame(pos);

                            if (azimuth != null) {
                                // The fraction is mapped onto the array and clamped at the end:
                                // pos 1.0 with 4 samples gives 4, clamped to 3. NaN tells the view
                                // there is no value.
                                int n = Math.min((int) (pos * azimuth.length), azimuth.length - 1);
                                videoView.setCurrentAzimuth(azimuth[n]);
                            } else {
                                videoView.setCurrentAzimuth(Double.NaN);
                            }

                            if (pitch != null) {
                                int n = Math.min((int)(pos * pitch.length), pitch.length - 1);
                                videoView.setCurrentPitch(pitch[n]);
                            } else {
                                videoView.setCurrentPitch(Double.NaN);
                            }

                            videoView.invalidate();
                        }
                    });
                }
            });

            View fullScreenButton = videoDialog.findViewById(R.id.street_video_fullscreen_button);
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleVideoView();

                    startLogGroup();
                    logProperty("Name", "Street View");
                    logSeparator();
                    logProperty("Action", "Enter Fullscreen");
                    finishLogGroup();
                }
            });

            final View analyzeButtonAnchor = videoDialog.findViewById(R.id.street_video_analyze_button);
            analyzeButtonAnchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createAnalyzePopupMenu(analyzeButtonAnchor);
                    // The menu is rebuilt on every click, so its check mark is synced from the
                    // view before it shows.
                    analyzePopupMenu.getMenu().findItem(R.id.menu_item_street_video_isotherms).setChecked(videoView.getShowIsotherms());
                    analyzePopupMenu.show();
                }
            });

            final View moreButtonAnchor = videoDialog.findViewById(R.id.street_video_more_button);
            moreButtonAnchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createMorePopupMenu(moreButtonAnchor);
                    morePopupMenu.getMenu().findItem(R.id.menu_item_street_video_label_background).setChecked(videoView.getLabelBackground());
                    morePopupMenu.show();
                }
            });
        }
    }

    /**
     * Nearest-sample search over the azimuth array by absolute difference, returning index divided
     * by length, a fraction from 0 up to just under 1; returns 0 when there is no array or it is
     * empty.
     */
    private float getPercentageFromAzimuth(double azimuth) {
        if (this.azimuth != null && this.azimuth.length > 0) {
            int minDiffIdx = 0;
            double minDiff = Math.abs(azimuth - this.azimuth[0]);
            for (int i = 1; i < this.azimuth.length; i++) {
                double diff = Math.abs(azimuth - this.azimuth[i]);
                if (diff < minDiff) {
                    minDiff = diff;
                    minDiffIdx = i;
                }
            }
            return (float) minDiffIdx / this.azimuth.length;
        }
        return 0;
    }

    /**
     * Seeks backward by half of dx in milliseconds, forward for negative dx, wrapping once past
     * either end; e.g. duration 10000, position 100, dx 400: 100 minus 200 is -100, wrapped to
     * 9900.
     */
    void moveVideoFrame(float dx) {
        if (mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            int currentPosition = (int) (mediaPlayer.getCurrentPosition() - dx * 0.5f);

            if (currentPosition > duration)
                currentPosition -= duration;
            else if (currentPosition < 0)
                currentPosition += duration;

            // A move longer than one duration is still out of range after a single wrap; clamping
            // keeps the seek within 0 and duration.
            if (currentPosition < 0)
                currentPosition = 0;
            else if (currentPosition > duration)
                currentPosition = duration;

            mediaPlayer.seekTo(currentPosition, MediaPlayer.SEEK_CLOSEST);
        }
    }

    /**
     * Heading and pitch are cleared first so a file without them does not inherit the previous
     * video's arrays.
     */
    private void readMetadata() {
        azimuth = null;
        pitch = null;
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        int videoWidth = 0;
        int videoHeight = 0;

        try {
            mediaMetadataRetriever.setDataSource(cachedFilePath);
            // extractMetadata returns strings; a missing value makes parseInt throw, which skips
            // all keyed metadata and the resize below.
            videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // Keyed metadata comes from jcodec's MetadataEditor; every key is optional and an
            // absent one leaves its field as it was.
            MetadataEditor metadataEditor = MetadataEditor.createFrom(new File(cachedFilePath));
            Map<String, MetaValue> metadata = metadataEditor.getKeyedMeta();
            if (metadata != null) {
                MetaValue latitudeMetaValue = metadata.get("latitude");
                if (latitudeMetaValue != null)
                    latitude = (float) latitudeMetaValue.getFloat();
                MetaValue longitudeMetaValue = metadata.get("longitude");
                if (longitudeMetaValue != null)
                    longitude = (float) longitudeMetaValue.getFloat();

                MetaValue videoTimestampMetaValue = metadata.get("timestamp");
                // A non-numeric timestamp throws here and skips all keys read after it.
                if (videoTimestampMetaValue != null)
                    videoView.videoTimestamp = Long.parseLong(videoTimestampMetaValue.getString());

                MetaValue azimuthMetaValue = metadata.get("azimuth");
                if (azimuthMetaValue != null) {
                    // The raw bytes hold big-endian doubles, ByteBuffer's default order, 8 bytes
                    // each: 32 bytes give 4 values and any trailing partial value is dropped.
                    byte[] azimuthBytes = azimuthMetaValue.getData();
                    ByteBuffer azimuthByteBuffer = ByteBuffer.wrap(azimuthBytes);
                    azimuth = new double[azimuthBytes.length / 8];
                    for (int i = 0; i < azimuth.length; i++)
                        azimuth[i] = azimuthByteBuffer.getDouble();
                }

                MetaValue pitchMetaValue = metadata.get("pitch");
                if (pitchMetaValue != null) {
                    byte[] pitchBytes = pitchMetaValue.getData();
                    ByteBuffer pitchByteBuffer = ByteBuffer.wrap(pitchBytes);
                    pitch = new double[pitchBytes.length / 8];
                    for (int i = 0; i < pitch.length; i++)
                        pitch[i] = pitchByteBuffer.getDouble();
                }

                MetaValue thermographerMetaValue = metadata.get("thermographer");
                if (thermographerMetaValue != null)
                    videoView.thermographer = thermographerMetaValue.getString();

                MetaValue titleMetaValue = metadata.get("title");
                if (titleMetaValue != null)
                    videoView.videoTitle = titleMetaValue.getString();

                MetaValue descriptionMetaValue = metadata.get("description");
                if (descriptionMetaValue != null)
                    videoView.videoDescription = descriptionMetaValue.getString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }

        // Width becomes 90% of screenWidth and height keeps the video's aspect; 640x480 on a
        // 1080-wide screen gives 972 by 729.
        if (videoWidth > 0 && videoHeight > 0) {
            int videoViewWidth = (int)(screenWidth * 0.9f);
            int videoViewHeight = (int)(videoHeight * ((float)videoViewWidth / videoWidth));
            videoView.getLayoutParams().width = videoViewWidth;
            videoView.getLayoutParams().height = videoViewHeight;
            videoView.invalidate();
        }
    }

    /**
     * Looks for the .vir beside the cached MP4 by swapping the extension and parses it on the
     * scheduler; when it is missing a toast names the expected file.
     */
    private void loadVir() {
        int dotIndex = cachedFilePath.lastIndexOf(".");
        String virFileName = cachedFilePath.substring(0, dotIndex) + ".vir";

        final File virFile = new File(virFileName);
        if (virFile.exists()) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    // Lowered priority keeps the parse from competing with playback and drawing.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // The whole file is read into one array sized by its length.
                    int len = (int) virFile.length();
                    byte[] data = new byte[len];

                    try {
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(virFile));
                        bis.read(data, 0, data.length);
                        bis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Parsed as big-endian ints: width, height, then frames of width times height
                    // values; leftover ints that do not fill a frame are ignored, so 14402 or
                    // 14403 ints at 80x60 both give 3 frames.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    IntBuffer intBuffer = byteBuffer.asIntBuffer();
                    len = intBuffer.remaining();

                    final int[] thermalArray = new int[len];
                    intBuffer.get(thermalArray);
                    if (len < 2)
                        return;
                    int width = thermalArray[0];
                    int height = thermalArray[1];
                    // Rejects a header with a non-positive size or with fewer values than one
                    // frame; the product is taken as long so a huge header cannot overflow past
                    // the check.
                    if (width <= 0 || height <= 0 || (long) width * height > len - 2)
                        return;
                    final int frameCount = (len - 2)/(width * height);
                    videoView.setThermalData(frameCount, width, height, thermalArray, false);

                    // A timestamp from the MP4 metadata wins; the .vir's modification time is used
                    // only while the view still holds -1.
                    if (videoView.videoTimestamp == -1)
                        videoView.videoTimestamp = virFile.lastModified();

                    // Redraw and toast must run on the UI thread.
                    VideoStreetActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoView.invalidate();

                            Toast toast = Toast.makeText(getApplicationContext(),
                                    frameCount + " (" + width + "x" + height + ") frames loaded.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.show();
                        }
                    });
                }
            });
        } else {
            Toast toast = Toast.makeText(VideoStreetActivity.this, "No associated thermal data: " + virFile, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, provider + " enabled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, provider + " disabled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers this activity for updates only when both fine and coarse location are granted, at
     * most every 100 ms and after moves of 1 m; otherwise it asks for both if requestPermission is
     * true.
     */
    private void requestLocationUpdates(boolean requestPermission) {
        if (isGpsSupported()) {
            boolean accessLocationFine = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean accessLocationCoarse = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (accessLocationFine && accessLocationCoarse) {
                locationManager.requestLocationUpdates(locationProvider, 100, 1, this);
            } else if (requestPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_LOCATION);
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    "Sorry, this device has no GPS sensor.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Called when the user clicks a map type radio button */
    public void onMapTypeChanged(View view) {
        // Ignored until the map exists.
        if (map == null)
            return;

        ((RadioButton) findViewById(R.id.roadmap)).setTextColor(Color.DKGRAY);
        ((RadioButton) findViewById(R.id.satellite)).setTextColor(Color.DKGRAY);
        // Both buttons were reset to grey just above, so only the chosen one ends up red.
        RadioButton radioButton = (RadioButton) view;
        if (view == findViewById(R.id.roadmap)) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            radioButton.setTextColor(Color.RED);

            startLogGroup();
            logProperty("Name", "Street View");
            logSeparator();
            logProperty("Map Type", "Road");
            finishLogGroup();
        } else if (view == findViewById(R.id.satellite)) {
            // Satellite uses the hybrid type, which overlays roads and labels on imagery.
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            radioButton.setTextColor(Color.RED);

            startLogGroup();
            logProperty("Name", "Street View");
            logSeparator();
            logProperty("Map Type", "Satellite");
            finishLogGroup();
        }
    }

    /**
     * False until the map is ready.
     */
    boolean getShowMyLocation() {
        return map != null && map.isMyLocationEnabled();
    }

    /**
     * Does nothing before the map is ready.
     */
    void setShowMyLocation(boolean showMyLocation) {
        if (map != null )
            map.setMyLocationEnabled(showMyLocation);
    }

    /**
     * The preferences file is per user: Admin uses the class name alone, anyone else has #username
     * appended. clear() drops every key first, so only the three written now remain.
     */
    @Override
    void saveState() {
        boolean isDefaultUser = myUsername.equals ("Admin");
        String preferencesName = VideoStreetActivity.class.getName();
        SharedPreferences sharedPreferences = getSharedPreferences(
                preferencesName + (isDefaultUser ? "" : "#" + myUsername), MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        preferenceEditor.clear();

        // Stored as floats, so the location keeps about seven significant digits.
        preferenceEditor.putFloat("DefaultLatitude", (float) defaultLocation.latitude);
        preferenceEditor.putFloat("DefaultLongitude", (float) defaultLocation.longitude);
        preferenceEditor.putFloat("DefaultZoomLevel", defaultZoomLevel);

        preferenceEditor.apply();
    }

    @Override
    void restoreState() {
        boolean isDefaultUser = myUsername.equals ("Admin");
        String preferencesName = VideoStreetActivity.class.getName();
        SharedPreferences sharedPreferences = getSharedPreferences(
                preferencesName + (isDefaultUser ? "" : "#" + myUsername), MODE_PRIVATE);

        // Missing keys fall back to the current default location and to a zoom of 15.
        defaultLocation = new LatLng(sharedPreferences.getFloat("DefaultLatitude", (float) defaultLocation.latitude),
                sharedPreferences.getFloat("DefaultLongitude", (float) defaultLocation.longitude));
        defaultZoomLevel = sharedPreferences.getFloat("DefaultZoomLevel", 15);
    }

    /**
     * Captures each window-mode size only while it is still unset, so it must run before the first
     * switch to full screen; later calls keep those values even though full screen has enlarged
     * the view.
     */
    private void setDefaultSize(ViewGroup.MarginLayoutParams layoutParams, Window window) {
        if (defaultViewWidth <= 0)
            defaultViewWidth = layoutParams.width;
        if (defaultViewHeight <= 0)
            defaultViewHeight = layoutParams.height;
        if (defaultDialogWidth <= 0)
            defaultDialogWidth = window.getDecorView().getWidth();
        if (defaultDialogHeight <= 0)
            defaultDialogHeight = window.getDecorView().getHeight();
    }

    /**
     * Reapplies the mode named by fullScreenView without changing it, unlike toggleVideoView.
     */
    private void setVideoView() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
        Window window = videoDialog.getWindow();
        if (window != null) {
            setDefaultSize(layoutParams, window);

            if (fullScreenView) {
                setFullScreenMode(layoutParams, window);
            } else {
                setWindowMode(layoutParams, window);
            }
        }
    }

    /**
     * Applies the opposite mode, then flips the flag; setDefaultSize runs first so the first
     * toggle records the window size before full screen replaces it.
     */
    void toggleVideoView() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
        Window window = videoDialog.getWindow();
        if (window != null) {
            setDefaultSize(layoutParams, window);

            if (fullScreenView) {
                setWindowMode(layoutParams, window);
            } else {
                setFullScreenMode(layoutParams, window);
            }

            fullScreenView = !fullScreenView;

            videoView.invalidate();  // repaint after switching mode
        }
    }

    /**
     * View width becomes twice screenWidth and height keeps the stored window aspect: a stored
     * 972x729 on a 1080-wide screen gives 2160x1620. The title and spacer are hidden.
     */
    private void setFullScreenMode(ViewGroup.MarginLayoutParams layoutParams, Window window) {
        float aspectRatio = (float) defaultViewHeight / defaultViewWidth;
        layoutParams.width = (int) (screenWidth * 2.0f);
        layoutParams.height = (int) (aspectRatio * layoutParams.width);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = layoutParams.width;
        wlp.height = layoutParams.height;
        window.setLayout(wlp.width, wlp.height);
        videoDialog.findViewById(R.id.street_video_title).setVisibility(View.GONE);
        videoDialog.findViewById(R.id.street_video_view_space).setVisibility(View.GONE);
    }

    /**
     * Restores the captured view and dialog sizes and shows the title and spacer again.
     */
    private void setWindowMode(ViewGroup.MarginLayoutParams layoutParams, Window window) {
        layoutParams.width = defaultViewWidth;
        layoutParams.height = defaultViewHeight;
        window.setLayout(defaultDialogWidth, defaultDialogHeight);
        videoDialog.findViewById(R.id.street_video_title).setVisibility(View.VISIBLE);
        videoDialog.findViewById(R.id.street_video_view_space).setVisibility(View.VISIBLE);
    }

    /**
     * Grabs the frame nearest the player position from the cached file; returns null on any
     * failure.
     */
    private Bitmap getCurrentImage() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(cachedFilePath);
            // getFrameAtTime takes microseconds, so the millisecond position is multiplied by
            // 1000.
            return mediaMetadataRetriever.getFrameAtTime(videoView.getCurrentPosition() * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }
        return null;
    }

    /**
     * Saves at once when storage writes are allowed; otherwise the screenshot is taken in
     * onRequestPermissionsResult after a grant.
     */
    public void onStreetVideoScreenshotClicked(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            saveScreenshot();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_SCREENSHOT);
        }
    }

    private void saveScreenshot() {
        // The file name embeds the current time formatted by dateStringFormat, with a .png
        // extension.
        String screenshotFileName = "smartir-" + dateStringFormat.format(new Date()) + ".png";
        Util.saveVideoViewScreenshot(this, videoView, getCurrentImage(), screenshotFileName,
                "image/png", 40);

        startLogGroup();
        logProperty("Name", "Street View");
        logSeparator();
        logProperty("Action", "Screenshot");
        logSeparator();
        logProperty("File", screenshotFileName);
        finishLogGroup();
    }

    /**
     * Edits the isotherm step and line colour of the video view's contour map; the changes apply
     * only on OK, and cancel discards them.
     */
    public void onStreetVideoSettingsClicked(View view) {
        final AlertDialog.Builder settingsDialogBuilder =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        settingsDialogBuilder.setTitle(getString(R.string.settings));
        settingsDialogBuilder.setIcon(R.drawable.ic_settings);

        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_street_video_settings, null);
        settingsDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = settingsDialogBuilder.create();

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SeekBar isothermStepSeekBar = (SeekBar) alertDialog.findViewById(R.id.street_video_isotherm_step_seekbar);
                // Progress counts tenths of a degree: 15 gives a step of 1.5 °C.
                videoView.contourMap.setStep(0.1f * isothermStepSeekBar.getProgress());

                ColorChooser isothermColorChooser = (ColorChooser) alertDialog.findViewById(R.id.street_video_isotherm_color);
                videoView.contourMap.setLineColor(isothermColorChooser.getSelectedColor());

                videoView.invalidate();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

        // Views are looked up after show because the dialog's content exists only then.
        final TextView isothermStepLabel = (TextView) alertDialog.findViewById(R.id.street_video_isotherm_step_label);

        final SeekBar isothermStepSeekBar = (SeekBar) alertDialog.findViewById(R.id.street_video_isotherm_step_seekbar);
        // Inverse of the OK mapping; the cast truncates, so a step of 1.55 shows as 15.
        isothermStepSeekBar.setProgress((int)(10 * videoView.contourMap.getStep()));

        isothermStepLabel.setText(getString(R.string.isotherm_step) + " ("
                + fractionDigit1Format.format(videoView.contourMap.getStep()) + "°C)");
        isothermStepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only user drags rewrite the label; the initial value was written just above.
                if (fromUser)
                    isothermStepLabel.setText(getString(R.string.isotherm_step) + " ("
                            + fractionDigit1Format.format(i * 0.1) + "°C)");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        ColorChooser isothermColorChooser = (ColorChooser) alertDialog.findViewById(R.id.street_video_isotherm_color);
        isothermColorChooser.setSelectedColor(videoView.contourMap.getLineColor());
    }

    /**
     * A fresh popup is built on every click and its items are inflated after the listener is set.
     */
    private void createAnalyzePopupMenu(View anchorView) {
        analyzePopupMenu = Util.createPopupMenuWithIcons(this, anchorView);
        analyzePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // PopupMenu does not toggle checkable items by itself, so the listener flips the
                // check and then applies the new state.
                item.setChecked(!item.isChecked());

                switch (item.getItemId()) {
                    case R.id.menu_item_street_video_isotherms:
                        videoView.setShowIsotherms(item.isChecked());

                        startLogGroup();
                        logProperty("Name", "Street View");
                        logSeparator();
                        logProperty("Isotherm", videoView.getShowIsotherms());
                        finishLogGroup();

                        break;
                }

                videoView.invalidate();
                return true;
            }
        });
        analyzePopupMenu.getMenuInflater().inflate(R.menu.street_video_analyze_popup_menu, analyzePopupMenu.getMenu());
    }

    /**
     * Shares the cached video with the files MyVideosActivity.getVideoAndDataFiles pairs with it;
     * from the permission result requestPermission is false, so a refusal does not prompt again.
     */
    private void shareVideo(boolean requestPermission) {
        boolean hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            Util.shareFiles(VideoStreetActivity.this,
                    MyVideosActivity.getVideoAndDataFiles(cachedFilePath));
        } else {
            if (requestPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_SHARE);
            }
        }
    }

    /**
     * Builds the More popup; the check flip runs for every item, though only the label background
     * item reads it.
     */
    private void createMorePopupMenu(View anchorView) {
        morePopupMenu = Util.createPopupMenuWithIcons(this, anchorView);
        morePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                item.setChecked(!item.isChecked());

                switch (item.getItemId()) {
                    case R.id.menu_item_street_video_details:
                        showDetailsDialog();
                        break;

                    case R.id.menu_item_street_video_label_background:
                        videoView.setLabelBackground(item.isChecked());

                        startLogGroup();
                        logProperty("Name", "Street View");
                        logSeparator();
                        logProperty("Label Background", videoView.getLabelBackground());
                        finishLogGroup();

                        break;

                    case R.id.menu_item_street_video_share:
                        // Logged even when the share is waiting for permission.
                        shareVideo(true);

                        startLogGroup();
                        logProperty("Name", "Street View");
                        logSeparator();
                        logProperty("Action", "Share");
                        logSeparator();
                        logProperty("Title", title);
                        logSeparator();
                        logProperty("Latitude", latitude);
                        logSeparator();
                        logProperty("Longitude", longitude);
                        finishLogGroup();

                        break;
                }

                videoView.invalidate();
                return true;
            }
        });
        morePopupMenu.getMenuInflater().inflate(R.menu.street_video_more_popup_menu, morePopupMenu.getMenu());
    }

    /**
     * Lists the cached file's name, last-modified date and folder as compact HTML in a dialog that
     * OK closes.
     */
    private void showDetailsDialog() {
        final AlertDialog.Builder detailsDialogBuilder =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        detailsDialogBuilder.setTitle(getString(R.string.details)).setIcon(R.drawable.ic_info);

        final LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.dialog_video_details, null);
        detailsDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = detailsDialogBuilder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        final TextView detailsTextView = (TextView) alertDialog.findViewById(R.id.video_details_text_view);

        // Details describe the file on disk rather than the index entry.
        File file = new File(cachedFilePath);
        String detailsText = "<p><b>Name</b>: " + file.getName();
        detailsText += "<p><b>Date</b>: " + dateFormat.format(new Date(file.lastModified()));
        detailsText += "<p><b>Path</b>: " + file.getParent();

        detailsTextView.setText(Html.fromHtml(detailsText, Html.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Only the first result is checked, so for the location request, which asks for fine then
     * coarse, the fine-location answer decides.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // False keeps a still-missing permission from prompting again.
                    requestLocationUpdates(false);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "No access to location", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSION_SCREENSHOT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveScreenshot();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Screenshot is not permitted", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSION_SHARE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareVideo(false);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Sharing is not permitted", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSION_DOWNLOAD:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes with the URL recorded by downloadVideo(String).
                    downloadVideo();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "No access to storage", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
