/*
 * Checks Util's helpers and Geotag's JSON: temperature conversion, the binary .tir file that
 * saveData writes, the Base64 text that compress returns, and the keys of a geotag. The saveData
 * test points MyActivity's static username and app folder at a temporary directory and restores
 * both in finally. Those fields are static and shared with other tests in the JVM.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.Inflater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The conversions and files that the main screen's exports rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void toFahrenheit() {
        // The 1e-4 tolerance absorbs floating-point rounding: 37 × 9 / 5 + 32 = 98.6 is not exact
        // in binary. -40 is where both scales meet.
        assertEquals(32, Util.toFahrenheit(0), 1e-4);
        assertEquals(212, Util.toFahrenheit(100), 1e-4);
        assertEquals(-40, Util.toFahrenheit(-40), 1e-4);
        assertEquals(98.6, Util.toFahrenheit(37), 1e-4);
    }

    @Test
    public void saveDataWritesATirFileInThePictureFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String savedUser = MyActivity.myUsername, savedAppFolder = MyActivity.appFolder;
        MyActivity.appFolder = Files.createTempDirectory("explorer").toString();
        MyActivity.myUsername = "u1";
        try {
            int[] pixels = {29315, 29316, -1, 0, 30000, 123456};
            // Six values with 3 per row; saveData must report success.
            assertTrue(Util.saveData(context, pixels, 3, "frame.tir"));

            File file = new File(MyActivity.getPictureFolder(), "frame.tir");
            // 8 header bytes plus 4 bytes per int: 8 + 4 × 6 = 32.
            assertEquals(8 + 4 * pixels.length, file.length());
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // Big-endian ints as DataInputStream reads them: 3 as passed, then 2, which matches 6
            // values over 3 per row. The values follow unchanged, negative and large ones
            // included.
            assertEquals(3, in.readInt());
            assertEquals(2, in.readInt());
            for (int pixel : pixels)
                assertEquals(pixel, in.readInt());
            in.close();
        } finally {
            MyActivity.myUsername = savedUser;
            MyActivity.appFolder = savedAppFolder;
        }
    }

    @Test
    public void compressGivesBase64OfDeflatedBytes() throws Exception {
        // 4800 bytes repeating 0 to 6, a pattern deflate must shrink.
        byte[] data = new byte[4800];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 7);
        byte[] deflated = Base64.decode(Util.compress(data), Base64.DEFAULT);
        assertTrue(deflated.length < data.length);

        // An Inflater built with no arguments expects a zlib header and checksum, so compress must
        // produce zlib-wrapped deflate, not raw deflate or gzip.
        Inflater inflater = new Inflater();
        inflater.setInput(deflated);
        byte[] inflated = new byte[data.length];
        // Exactly 4800 bytes come out and finished() is true, so the stream ends where the data
        // ends.
        assertEquals(data.length, inflater.inflate(inflated));
        assertTrue(inflater.finished());
        assertArrayEquals(data, inflated);
    }

    @Test
    public void geotagJsonHasTheKeysGeotagToolsReads() throws Exception {
        // The values are exact binary fractions, so they survive float storage and compare within
        // 1e-6. The timestamp exceeds the int range, so it is read back with getLong.
        Geotag geotag = new Geotag(1700000000000L, 45.5f, -73.25f, 1.5f, -0.25f, 0.125f);
        geotag.setIcon(2);
        geotag.setMessage("Chimney");
        JSONObject obj = new JSONObject(geotag.toJson());
        assertEquals(1700000000000L, obj.getLong("timestamp"));
        assertEquals(45.5, obj.getDouble("latitude"), 1e-6);
        assertEquals(-73.25, obj.getDouble("longitude"), 1e-6);
        assertEquals(1.5, obj.getDouble("azimuth"), 1e-6);
        assertEquals(-0.25, obj.getDouble("pitch"), 1e-6);
        assertEquals(0.125, obj.getDouble("roll"), 1e-6);
        assertEquals(2, obj.getInt("icon"));
        assertEquals("Chimney", obj.getString("message"));
    }
}
