/*
 * Writes a session log as one JSON file: the constructor opens a file named after the current time
 * in the user's log folder and writes the header up to the opening of the "Activities" array.
 * Callers build each record in the shared data buffer: startLogLine first, then log calls with
 * logSeparator between properties, then record appends it with a timestamp. close ends the array
 * and object so the file is complete JSON. If the file cannot be opened, record and close write
 * nothing.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class Logger {

    /**
     * Used for each record's timestamp, to the second.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // File and logger
    private PrintWriter writer;

    private String data;

    /**
     * Lets record put ",\n" before every record except the first, so the array has no leading
     * comma.
     */
    private boolean firstRecord = true;

    Logger(Context context) {

        MyActivity.makeLogFolder();

        // Name has no spaces or colons, one file per second of start time.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Calendar.getInstance().getTime());
        File file = new File(MyActivity.getLogFolder(), dateStr + ".json");

        try {
            writer = new PrintWriter(file);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Without a file nothing is written, and record() does nothing.
            return;
        }

        writer.write("{\n");

        String version = null;

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup failed, version is null and is written as the text null inside
        // quotes.
        writer.write("\"Version\": \"" + version + "\",");
        writer.write("\"Activities\": [\n");

        // Asks the media scanner to index the new file; the callback only logs the path and URI.
        MediaScannerConnection.scanFile(context, new String[]{ file.getAbsolutePath()}, new String[]{"text/plain"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    void close() {

        if (writer != null) {
            // Closes the "Activities" array and the top-level object opened in the constructor.
            writer.write("]\n}");
            writer.close();
        }
    }

    void startLogLine() {

        // Must run before the log calls of a record, since they only append to this buffer.
        data = "";
    }

    void log(String property, String value) {

        // Appends with no separator; callers add logSeparator between properties.
        data += "\"" + property + "\": \"" + value + "\"";
    }

    void log(String property, String[] values) {

        // A null or empty array appends nothing, so the property is absent from the record.
        if (values != null && values.length > 0) {

            data += "\"" + property + "\": [";

            for (String value: values) {
                data += "\"" + value + "\", ";
            }
            // Drops the ", " after the last element, e.g. {"a","b"} gives "a", "b" inside the
            // brackets.
            data = data.substring(0, data.length() - 2);
            data += "]";
        }
    }

    void log(String property, boolean value) {

        // Booleans and numbers are written unquoted, as JSON literals.
        data += "\"" + property + "\": " + value;
    }

    void log(String property, int value) {

        data += "\"" + property + "\": " + value;
    }

    void log(String property, double value) {

        data += "\"" + property + "\": " + value;
    }

    void logSeparator() {

        data += ", ";
    }

    void record() {

        if (writer == null)
            return;

        String dateStr = TIME_FORMAT.format(Calendar.getInstance().getTime());

        if (firstRecord)
            firstRecord = false;
        else
            writer.write(",\n");

        // A trailing separator left by the caller is removed so the object does not end with a
        // comma.
        if (data.endsWith(", "))
            data = data.substring(0, data.length() - 2);

        writer.write("{\"Timestamp\": \"" + dateStr + "\", " + data + "}");
        // Each record reaches the file now rather than only at close.
        writer.flush();
    }
}
