/*
 * Builds a static map from palette name to an array of opaque packed ARGB colors, read from the
 * asset files palettes/<name>.pal. load reads a fixed list of names in turn, read parses each
 * file's rows, and toColor turns each row into one color. A palette is in the map only after load
 * has run, and a name whose file fails to open gets no entry.
 */
package org.dalronix.explorer;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/** Loads palette files for use with colormap rendering of thermal data
 */
class Palettes {
    // Dictionary of palettes with string keys and int array values
    static HashMap<String,int[]> map = new HashMap<>();

    /** Loads palettes
     * @param activity
     */
    static void load(Activity activity) {
      read(activity,"iron");
      read(activity,"gray");
      read(activity,"rainbow");
      read(activity,"contrast");
      read(activity,"arctic");
      read(activity,"lava");
      read(activity,"wheel");
      read(activity,"coldest");
      read(activity,"hottest");
    }

    /** Reads palette files
     * @param activity
     * @param name
     */
    private static void read(Activity activity, String name) {
      // Rows are collected in file order, so a palette's color index is the position of its row
      // among the accepted rows.
      ArrayList<Integer> palette = new ArrayList<>();
      BufferedReader br = null;
      try {
        br = new BufferedReader(new InputStreamReader(activity.getAssets().open("palettes/" + name + ".pal")));
        String line;
        while ((line = br.readLine()) != null) {
          String[] values = line.split(",");
          // Rows not split into exactly three fields, such as blank lines, are skipped and add no
          // color.
          if (values.length != 3)
            continue;
          int y = Integer.parseInt(values[0].trim());
          int cr = Integer.parseInt(values[1].trim());
          int cb = Integer.parseInt(values[2].trim());
          // Each row holds luma, Cr, Cb in that order, while toColor takes Cb before Cr, hence the
          // swapped arguments.
          palette.add(toColor(y, cb, cr));
        }
        map.put(name, Util.listToArray(palette));
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (br != null) {
          try {
            br.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * Convert YCbCr color to Color
     */
    private static int toColor(int y, int cb, int cr) {
      // Full-range YCbCr with chroma centered on 128: y=128, cb=128, cr=128 gives r=g=b=128, or
      // 0xFF808080. Each channel is truncated and clamped to 0..255, so y=255 with cr=255 gives
      // r=433 before clamping to 255.
      double r = y + 1.402 * (cr - 128);
      double g = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128);
      double b = y + 1.772 * (cb - 128);
      return 0xFF000000 | (Math.max(0, Math.min(255, (int) r)) << 16) |
              (Math.max(0, Math.min(255, (int) g)) << 8) |
              Math.max(0, Math.min(255, (int) b));
    }
}
