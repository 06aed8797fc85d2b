/*
 * Holds the metadata of one panorama capture and converts it to and from JSON: time, location, and
 * per-image orientation and temperature ranges. setPoints sizes the five per-image arrays
 * together, and toJson writes every field. fromJson reads a file back but restores only the
 * timestamp, the location and the three orientation arrays, leaving the temperature arrays as they
 * were.
 */
package org.dalronix.explorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PanoImagesInfo {
    long timestamp;
    double latitude, longitude;
    double[] azimuths, pitches, rolls;
    float[] lowestTemperatures;
    float[] highestTemperatures;

    PanoImagesInfo(int count) {
        setPoints(count);
    }

    void setPoints(int count) {
        // Reallocation is decided by the azimuths length alone. setPoints(8) on an 8-point
        // instance keeps every existing value, while setPoints(12) replaces all five arrays with
        // zero-filled ones.
        if (azimuths == null || count != azimuths.length) {
            azimuths = new double[count];
            pitches = new double[count];
            rolls = new double[count];
            lowestTemperatures = new float[count];
            highestTemperatures = new float[count];
        }
    }

    String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("timestamp", timestamp);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);

            JSONArray array = new JSONArray();
            // Float temperatures are widened to double by JSONArray.put, so 0.1f is written as
            // 0.10000000149011612.
            for (float d : lowestTemperatures)
                array.put(d);
            obj.put("lowestTemperatures", array);

            array = new JSONArray();
            for (float d : highestTemperatures)
                array.put(d);
            obj.put("highestTemperatures", array);

            array = new JSONArray();
            for (double d : azimuths)
                array.put(d);
            obj.put("azimuths", array);

            array = new JSONArray();
            for (double d : pitches)
                array.put(d);
            obj.put("pitches", array);

            array = new JSONArray();
            for (double d : rolls)
                array.put(d);
            obj.put("rolls", array);

        } catch (JSONException e) {
            // If any put throws, the keys added before it remain, so the returned string can hold
            // only some of the fields.
            e.printStackTrace();
        }
        return obj.toString();
    }

    void fromJson(File file) {
        String input = null;
        BufferedReader reader = null;
        try {
            // Load the string
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are joined without separators, which keeps the JSON meaning because line
            // breaks between tokens are only whitespace.
            while ((line = reader.readLine()) != null)
                sb.append(line);
            input = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // input stays null when the file cannot be read, and then no field is changed.
        if (input != null) {
            try {
                JSONObject obj = new JSONObject(input);
                // Fields are assigned as they are read, so a JSONException partway through leaves
                // earlier fields updated and later ones untouched.
                timestamp = obj.getLong("timestamp");
                latitude = obj.getDouble("latitude");
                longitude = obj.getDouble("longitude");
                JSONArray array = obj.getJSONArray("azimuths");
                if (array != null) {
                    // Lengths come from the file, so after loading the orientation arrays can
                    // differ in length from each other and from the temperature arrays.
                    azimuths = new double[array.length()];
                    for (int i = 0; i < azimuths.length; i++)
                        azimuths[i] = array.getDouble(i);
                }
                array = obj.getJSONArray("pitches");
                if (array != null) {
                    pitches = new double[array.length()];
                    for (int i = 0; i < pitches.length; i++)
                        pitches[i] = array.getDouble(i);
                }
                array = obj.getJSONArray("rolls");
                if (array != null) {
                    rolls = new double[array.length()];
                    for (int i = 0; i < rolls.length; i++)
                        rolls[i] = array.getDouble(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
