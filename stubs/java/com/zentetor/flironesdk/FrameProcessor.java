// Stand-in for the camera SDK's FrameProcessor (com.zentetor.flironesdk), written from its callers
// (MainActivity, ThermalCameraActivity): only the members they use.
package com.zentetor.flironesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Renders the requested image types of each frame and hands each image to the delegate on the main
 * thread.
 */
public class FrameProcessor {
    public enum QueuingOption {
        /** Images of earlier frames not yet handed to the delegate are dropped. */
        CLEAR_QUEUED
    }

    public interface Delegate {
        void onFrameProcessed(RenderedImage renderedImage);
    }

    /** Temperature of the surroundings whose radiation a surface reflects, in kelvin */
    private static final double REFLECTED_TEMPERATURE = 293.15;
    /** How strongly the visible image's edges show in the blended image */
    private static final float MSX_STRENGTH = 1.5f;

    private final Delegate delegate;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    volatile EnumSet<RenderedImage.ImageType> imageTypes;
    private volatile RenderedImage.Palette palette = RenderedImage.Palette.values()[0];
    private volatile boolean paletteLocked;
    private volatile float emissivity = 0.95f;
    /** Thermal values that the palette's ends stand for, in centi-kelvin */
    private int spanLow;
    private int spanHigh;

    /** 256 colours of each palette, from cold to hot */
    private final Map<RenderedImage.Palette, int[]> paletteColors = new EnumMap<>(RenderedImage.Palette.class);

    public FrameProcessor(Context context, Delegate delegate, EnumSet<RenderedImage.ImageType> imageTypes) {
        this.delegate = delegate;
        this.imageTypes = EnumSet.copyOf(imageTypes);
        for (RenderedImage.Palette palette : RenderedImage.Palette.values()) {
            paletteColors.put(palette, readPalette(context, palette));
        }
    }

    /**
     * Reads the app's palette file: one colour a line as Y, Cr, Cb (full range, chroma centred at
     * 128), from cold to hot. The colours are spread evenly over 256 levels, as a gradient through
     * them is.
     */
    private static int[] readPalette(Context context, RenderedImage.Palette palette) {
        List<Integer> ramp = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("palettes/" + palette.name().toLowerCase() + ".pal")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = line.split(",");
                if (values.length != 3) {
                    continue;
                }
                int y = Integer.parseInt(values[0].trim());
                int cr = Integer.parseInt(values[1].trim());
                int cb = Integer.parseInt(values[2].trim());
                int r = Math.max(0, Math.min(255, (int) (y + 1.402 * (cr - 128))));
                int g = Math.max(0, Math.min(255, (int) (y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128))));
                int b = Math.max(0, Math.min(255, (int) (y + 1.772 * (cb - 128))));
                ramp.add(0xFF000000 | r << 16 | g << 8 | b);
            }
        } catch (IOException e) {
            throw new IllegalStateException("No palette file for " + palette, e);
        }
        int[] colors = new int[256];
        for (int i = 0; i < 256; i++) {
            float position = i * (ramp.size() - 1) / 255f;
            int k = Math.min((int) position, ramp.size() - 2);
            float t = position - k;
            int a = ramp.get(k);
            int b = ramp.get(k + 1);
            int r = Math.round((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
            int g = Math.round((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
            int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
            colors[i] = 0xFF000000 | r << 16 | g << 8 | bl;
        }
        return colors;
    }

    public void setImageTypes(EnumSet<RenderedImage.ImageType> imageTypes) {
        this.imageTypes = EnumSet.copyOf(imageTypes);
    }

    public void setImagePalette(RenderedImage.Palette palette) {
        this.palette = palette;
    }

    /** While locked, the palette spans the range of the last frame rendered before locking. */
    public void setPaletteLocked(boolean paletteLocked) {
        this.paletteLocked = paletteLocked;
    }

    /**
     * Accepted and left without effect: here each colour stays tied to one temperature, as the
     * app's heat-map scale shows it.
     */
    public void setVividIrEnabled(boolean vividIrEnabled) {
    }

    public float getEmissivity() {
        return emissivity;
    }

    public void setEmissivity(float emissivity) {
        this.emissivity = emissivity;
    }

    /** Renders the frame's images here and hands them to the delegate on the main thread. */
    public void processFrame(Frame frame, QueuingOption queuingOption) {
        if (queuingOption == QueuingOption.CLEAR_QUEUED) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        for (final RenderedImage image : render(frame, imageTypes)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onFrameProcessed(image);
                }
            });
        }
    }

    List<RenderedImage> render(Frame frame, EnumSet<RenderedImage.ImageType> types) {
        RenderedImage.Palette palette = this.palette;
        int width = Frame.WIDTH;
        int height = Frame.HEIGHT;
        int[] kelvin = correctForEmissivity(frame.radiometricValues());
        int[] thermalColors = null;
        int[] visibleColors = null;
        List<RenderedImage> images = new ArrayList<>();
        for (RenderedImage.ImageType type : types) {
            int[] colors = null;
            if (type == RenderedImage.ImageType.ThermalRGBA8888Image || type == RenderedImage.ImageType.BlendedMSXRGBA8888Image) {
                if (thermalColors == null) {
                    thermalColors = colorize(kelvin, palette);
                }
                colors = thermalColors;
            }
            if (type == RenderedImage.ImageType.VisibleAlignedRGBA8888Image || type == RenderedImage.ImageType.BlendedMSXRGBA8888Image) {
                if (visibleColors == null) {
                    Bitmap visible = BitmapFactory.decodeByteArray(frame.visibleBytes, 0, frame.visibleBytes.length);
                    Bitmap aligned = Bitmap.createScaledBitmap(visible, width, height, true);
                    visibleColors = new int[width * height];
                    aligned.getPixels(visibleColors, 0, width, 0, 0, width, height);
                }
                colors = type == RenderedImage.ImageType.VisibleAlignedRGBA8888Image ? visibleColors : addEdges(thermalColors, visibleColors, width, height);
            }
            images.add(new RenderedImage(type, palette, width, height, kelvin, colors, frame));
        }
        return images;
    }

    /**
     * The sensor sees a surface's own radiation plus what it reflects of its surroundings. With
     * emissivity e, by Stefan-Boltzmann: T_seen^4 = e * T^4 + (1 - e) * T_reflected^4.
     */
    private int[] correctForEmissivity(int[] seen) {
        double e = Math.max(emissivity, 0.01f);
        double reflected = (1 - e) * Math.pow(REFLECTED_TEMPERATURE, 4);
        int[] kelvin = new int[seen.length];
        for (int i = 0; i < seen.length; i++) {
            double t = seen[i] / 100.0;
            kelvin[i] = (int) Math.round(100 * Math.pow(Math.max(0, (t * t * t * t - reflected) / e), 0.25));
        }
        return kelvin;
    }

    private int[] colorize(int[] kelvin, RenderedImage.Palette palette) {
        synchronized (this) {
            if (!paletteLocked || spanHigh <= spanLow) {
                spanLow = Integer.MAX_VALUE;
                spanHigh = Integer.MIN_VALUE;
                for (int k : kelvin) {
                    spanLow = Math.min(spanLow, k);
                    spanHigh = Math.max(spanHigh, k);
                }
            }
        }
        int low = spanLow;
        int range = Math.max(1, spanHigh - low);
        int[] ramp = paletteColors.get(palette);
        int[] colors = new int[kelvin.length];
        for (int i = 0; i < kelvin.length; i++) {
            colors[i] = ramp[Math.min(255, Math.max(0, (int) ((kelvin[i] - low) * 255L / range)))];
        }
        return colors;
    }

    /** Adds to each colour the visible brightness less its 3x3 average there: the edges. */
    private static int[] addEdges(int[] thermal, int[] visible, int width, int height) {
        int[] luma = new int[visible.length];
        for (int i = 0; i < visible.length; i++) {
            int c = visible[i];
            luma[i] = ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
        }
        int[] blended = new int[thermal.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                int n = 0;
                for (int v = Math.max(0, y - 1); v <= Math.min(height - 1, y + 1); v++) {
                    for (int u = Math.max(0, x - 1); u <= Math.min(width - 1, x + 1); u++) {
                        sum += luma[v * width + u];
                        n++;
                    }
                }
                int i = y * width + x;
                int edge = Math.round(MSX_STRENGTH * (luma[i] - (float) sum / n));
                int c = thermal[i];
                int r = Math.min(255, Math.max(0, (c >> 16 & 0xFF) + edge));
                int g = Math.min(255, Math.max(0, (c >> 8 & 0xFF) + edge));
                int b = Math.min(255, Math.max(0, (c & 0xFF) + edge));
                blended[i] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return blended;
    }
}
