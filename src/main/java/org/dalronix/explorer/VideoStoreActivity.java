/*
 * Downloads a JSON index of thermal videos on a background thread, then on the UI thread lists
 * them in a RecyclerView, filtered by subject and sorted by date. Tapping a row and confirming
 * stores its page URL in downloadURL. Once storage write permission is held or granted, three
 * DownloadManager requests are enqueued that share that URL's prefix. A broadcast receiver
 * registered in onCreate matches completion broadcasts against the three stored ids and reports
 * when all three have succeeded. The sort dialog updates ascend and subjectType and rebuilds the
 * list through createView.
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoStoreActivity extends MyActivity {
    /**
     * Index location: the store directory, which the explorer.videoStore system property can
     * override, with index.json appended.
     */
    private static final String VIDEO_STORE_URL = System.getProperty("explorer.videoStore", "https://videos.example/store/") + "index.json";
    /**
     * Base prepended to each entry's relative url. It reads the same property and default as
     * VIDEO_STORE_URL, so the index and the videos resolve against one directory.
     */
    private static final String VIDEO_STORE_DIR = System.getProperty("explorer.videoStore", "https://videos.example/store/");

    private int sortType;
    /**
     * Date order used by createView: true sorts oldest first, and the default false sorts newest
     * first.
     */
    private boolean ascend;
    /**
     * Subject filter: 0 is all, 1 physics, 2 chemistry, 3 biology. openSortDialog sets it and
     * createView reads it.
     */
    private int subjectType;

    /**
     * Filled by readVideoInfo on the worker thread before createView first runs. With no subject
     * filter, createView sorts this list in place and hands it to the adapter.
     */
    private ArrayList<ThermalVideo> videoInfo = new ArrayList<>();

    /**
     * DownloadManager ids of the current batch, with -1 meaning none enqueued. They are reset
     * before each batch, so completions from an earlier batch no longer match.
     */
    private long mp4DownloadID = -1;
    private long virDownloadID = -1;
    private long wrkDownloadID = -1;
    /**
     * Count of successful completions seen from the current batch; reaching 3 means the MP4, VIR
     * and WRK files have all arrived.
     */
    private int downloadCounter;
    /**
     * Page URL of the tapped video. It is kept across the permission request so that download()
     * can still use it when called from onRequestPermissionsResult.
     */
    private String downloadURL;

    /**
     * Runs off the UI thread because it does network I/O, so failures are shown by posting a toast
     * through runOnUiThread. Lines are joined without separators, which JSON parsing tolerates.
     */
    private void readVideoInfo() {
        StringBuilder json = new StringBuilder();
        BufferedReader reader = null;

        try {
            URL url = new URL(VIDEO_STORE_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 30000 ms limit for establishing the connection.
            connection.setConnectTimeout(30000); // 30 Sec
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        } catch (final IOException exception) {
            exception.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoStoreActivity.this,"Failed in accessing the video store database: "
                            + exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        // The body must be a JSON array of objects with subject, duration, url and date. A missing
        // required key or malformed text leaves the loop at that entry, and the entries already
        // added are kept.
        try {
            JSONArray video = new JSONArray(json.toString());

            int count = video.length();
            for (int i = 0; i < count; ++i) {
                JSONObject object = video.getJSONObject(i);
                ThermalVideo thermalVideo = new ThermalVideo();
                thermalVideo.subject = object.getString("subject");
                thermalVideo.duration = object.getDouble("duration");
                // Entry urls are relative; for example, "a.html" becomes the store directory
                // followed by "a.html".
                thermalVideo.url = VIDEO_STORE_DIR + object.getString("url");
                thermalVideo.date = object.getString("date");

                try {
                    thermalVideo.location = object.getString("location");
                } catch (JSONException exception) {
                    // location is optional
                }

                videoInfo.add(thermalVideo);
            }
        } catch (final JSONException exception) {
            exception.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoStoreActivity.this, "Video info error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Request code MY_PERMISSION_DOWNLOAD must match onRequestPermissionsResult, which calls download() once
     * permission is granted. With askForPermission false and no permission, nothing happens.
     */
    private void download(boolean askForPermission) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            download();
        } else {
            if (askForPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_DOWNLOAD);
            }
        }
    }

    private void download() {
        // Guards the permission-granted path, which can be reached without a tapped video.
        if (downloadURL == null) return;

        // Reset before enqueuing so that the receiver counts only this batch.
        mp4DownloadID = -1;
        virDownloadID = -1;
        wrkDownloadID = -1;
        downloadCounter = 0;

        makePictureFolder();

        String folder = getPictureFolder();
        // Timestamped base name shared by the three files, so they are saved as a set in the
        // picture folder.
        String fileName = "smartir-thermal-" + dateStringFormat.format(new Date());
        String filePath =  folder + File.separator + fileName;

        File diskFilePathMP4 = new File(filePath + ".mp4");
        File diskFilePathVIR = new File(filePath + ".vir");
        File diskFilePathWRK = new File(filePath + ".wrk");

        // downloadURL must contain ".html", and everything before its last occurrence becomes the
        // prefix. For example, ".../clip.html" gives ".../clip", then ".../clip.mp4",
        // ".../clip.vir" and ".../clip.wrk". Without ".html", lastIndexOf returns -1 and substring
        // throws.
        String downloadPrefix = downloadURL.substring(0, downloadURL.lastIndexOf(".html"));

        String URIPathMP4 = downloadPrefix + ".mp4";
        String URIPathVIR = downloadPrefix + ".vir";
        String URIPathWRK = downloadPrefix + ".wrk";

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // The three transfers run independently, so they can complete in any order; the receiver
        // matches each by id.
        mp4DownloadID = downloadManager.enqueue(request(URIPathMP4, "Video", "Downloading MP4...", diskFilePathMP4));
        virDownloadID = downloadManager.enqueue(request(URIPathVIR, "Array", "Downloading VIR...", diskFilePathVIR));
        wrkDownloadID = downloadManager.enqueue(request(URIPathWRK, "State", "Downloading WRK...", diskFilePathWRK));
    }

    /**
     * Builds one request that shows a notification while it runs and writes to the given file. It
     * may run without charging, but only on unmetered, non-roaming networks.
     */
    private DownloadManager.Request request(String uriPath, String title, String description, File diskFilePath) {
        return new DownloadManager.Request(Uri.parse(uriPath))
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(diskFilePath))
                .setRequiresCharging(false)
                .setAllowedOverMetered(false)
                .setAllowedOverRoaming(false);
    }

    /**
     * ACTION_DOWNLOAD_COMPLETE is delivered for other downloads too. Only ids from the current
     * batch advance the counter and reach the final message.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // Id of the finished download; the status query below decides whether it counts.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // A download that failed is neither told as downloaded nor counted.
            Cursor cursor = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadID));
            // The status is looked up by id because the completion broadcast is sent for failed
            // downloads as well as successful ones.
            boolean successful = cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
            if (!successful) return;
            if (downloadID == mp4DownloadID) {
                Toast.makeText(VideoStoreActivity.this, "MP4 downloaded", Toast.LENGTH_SHORT).show();
                downloadCounter++;
            } else if (downloadID == virDownloadID) {
                Toast.makeText(VideoStoreActivity.this, "VIR downloaded", Toast.LENGTH_SHORT).show();
                downloadCounter++;
            } else if (downloadID == wrkDownloadID) {
                Toast.makeText(VideoStoreActivity.this, "WRK downloaded", Toast.LENGTH_SHORT).show();
                downloadCounter++;
            } else {
                return;
            }

            // True on the third successful file of the batch, whichever of the three arrives last.
            if (downloadCounter == 3) {
                Toast.makeText(VideoStoreActivity.this, getString(R.string.video_downloaded_to_my_videos), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Rebuilds the list each time it is called, after loading and after the sort dialog, so the
     * filter and order reflect the current subjectType and ascend.
     */
    private void createView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.video_store_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ArrayList<ThermalVideo> videoList = null;

        // With no filter, the sort below reorders videoInfo itself. Otherwise a new list is built
        // and videoInfo keeps its order.
        if (subjectType == 0) {
            videoList = videoInfo;
        } else {
            videoList = new ArrayList<>();
            for (ThermalVideo thermalVideo : videoInfo) {
                // A subjectType outside 1 to 3 matches no case, which leaves the list empty.
                switch (subjectType) {
                    case 1: { // Physics
                        if ("physics".equals(thermalVideo.subject)) {
                            videoList.add(thermalVideo);
                        }
                    }
                    break;
                    case 2: { // Chemistry
                        if ("chemistry".equals(thermalVideo.subject)) {
                            videoList.add(thermalVideo);
                        }
                    }
                    break;
                    case 3: { // Biology
                        if ("biology".equals(thermalVideo.subject)) {
                            videoList.add(thermalVideo);
                        }
                    }
                    break;
                }
            }
        }

        Collections.sort(videoList, new Comparator<ThermalVideo>() {
            public int compare(ThermalVideo a, ThermalVideo b)  {
                // Dates are month/day/year strings such as "03/15/2017". Parsing them to Date
                // orders by real time rather than by text.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

                Date dateA;
                Date dateB;

                try {
                    dateA = sdf.parse(a.date);
                    dateB = sdf.parse(b.date);
                } catch (ParseException exception) {
                    exception.printStackTrace();
                    // An unparsable date makes the pair compare equal, so such entries have no
                    // defined place in the order.
                    return 0;
                }

                if (ascend) {
                    return dateA.compareTo(dateB);
                } else {
                    return dateB.compareTo(dateA);
                }
            }
        });

        // Declared final so the dialog callback can read the tapped item from the same list that
        // is displayed.
        final VideoStoreRecyclerViewAdapter adapter = new VideoStoreRecyclerViewAdapter(this, videoList);
        adapter.setTapListener(new ItemSingleTapListener() {
            @Override
            public void onItemSingleTapped(View view, final int position) {
                new AlertDialog.Builder(VideoStoreActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(getString(R.string.download_video))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getString(R.string.download_video_confirmation_question))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // position indexes the filtered, sorted list held by the adapter,
                                // not videoInfo.
                                downloadURL = adapter.getItem(position).url;
                                // Asks for permission when it is missing; the download then
                                // continues from onRequestPermissionsResult.
                                download(true);

                                startLogGroup();
                                logProperty("Name", "Video Store");
                                logSeparator();
                                logProperty("Action", "Download");
                                logSeparator();
                                logProperty("Url", downloadURL);
                                finishLogGroup();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_store);

        // Registered before any download can be queued and unregistered in onDestroy, so
        // completions are handled only while this activity exists.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mp4DownloadID = -1;
        virDownloadID = -1;
        wrkDownloadID = -1;
        downloadCounter = 0;
        downloadURL = null;

        // The index fetch is network I/O and must stay off the UI thread. createView is posted
        // back because it touches views, and it runs only after readVideoInfo returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readVideoInfo();
                runOnUiThread(new Runnable() {
                    public void run() {
                        createView();
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onDownloadComplete);
    }

    @Override
    public void finish() {
        // Asks the caller to refresh when an MP4 and a VIR download were enqueued during this
        // activity's life, whether or not they finished.
        if (virDownloadID != -1 && mp4DownloadID != -1) {
            Intent result = new Intent();
            result.putExtra("refresh", true);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_store_activity_menu, menu);
        Util.hackOptionMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_back:
                finish();
                return true;

            case R.id.menu_item_my_videos: {
                Intent intent = new Intent(this, MyVideosActivity.class);
                // Asks the opened screen to reload its contents.
                intent.putExtra("refresh", true);
                startActivity(intent);

                startLogGroup();
                logProperty("Name", "Video Store");
                logSeparator();
                logProperty("Action", "Open Videos");
                finishLogGroup();
            }
            return true;

            case R.id.menu_item_about: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);

                startLogGroup();
                logProperty("Name", "Video Store");
                logSeparator();
                logProperty("Action", "Open About");
                finishLogGroup();
            }
            return true;

            case R.id.menu_item_sort: {
                openSortDialog();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_DOWNLOAD: {
                // An empty grantResults means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download();
                } else {
                    Toast.makeText(this.getApplicationContext(), "Writing to drive is not permitted", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The radio buttons are looked up only after show(), when the custom view is attached. The
     * current ascend and subjectType are written into them so the dialog opens on the active
     * choice.
     */
    private void openSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(getString(R.string.arrange_video_store)).setIcon(R.drawable.ic_sort).setView(
                getLayoutInflater().inflate(R.layout.dialog_sort_video_store, null));

        final AlertDialog alertDialog = builder.create();

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                RadioButton radioButton;

                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_ascend);
                ascend = radioButton.isChecked();

                // Starts from all subjects, and a checked subject button overrides it; if none of
                // the three is checked, the value stays 0.
                subjectType = 0; // all subjects

                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_physics);
                if (radioButton.isChecked()) {
                    subjectType = 1;
                }

                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_chemistry);
                if (radioButton.isChecked()) {
                    subjectType = 2;
                }

                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_biology);
                if (radioButton.isChecked()) {
                    subjectType = 3;
                }

                startLogGroup();
                logProperty("Name", "Video Store");
                logSeparator();
                logProperty("Action", "Sort");
                logSeparator();
                logProperty("Subject", subjectType);
                logSeparator();
                logProperty("Ascend", ascend);
                finishLogGroup();

                // Applies the new choice by rebuilding the list.
                createView();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        alertDialog.show();

        RadioButton radioButton = (RadioButton) alertDialog.findViewById(R.id.button_ascend);
        radioButton.setChecked(ascend);

        // Any value outside 1 to 3, including 0, selects the all-subjects button.
        switch (subjectType) {
            default: {
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_all_subjects);
            }
            break;

            case 1: {
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_physics);
            }
            break;

            case 2: {
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_chemistry);
            }
            break;

            case 3: {
                radioButton = (RadioButton) alertDialog.findViewById(R.id.button_biology);
            }
            break;
        }

        radioButton.setChecked(true);
    }

    /**
     * Nothing is saved or restored; each onCreate loads the list from the network again.
     */
    @Override
    void saveState() {

    }

    @Override
    void restoreState() {

    }
}
