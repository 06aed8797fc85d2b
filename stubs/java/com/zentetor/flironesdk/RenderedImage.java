// Stand-in for the camera SDK's RenderedImage (com.zentetor.flironesdk), written from its callers
// (MainActivity, ThermalCameraActivity): only the members they use.
package com.zentetor.flironesdk;

import android.graphics.Bitmap;

/**
 * One image rendered from a frame by a FrameProcessor. Every image of a frame carries the frame's
 * thermal values; the colour types also carry their pixels.
 */
public class RenderedImage {
    public enum ImageType {
        /** No colours: the thermal values only, one centi-kelvin value per pixel. */
        ThermalRadiometricKelvinImage,
        /** The thermal values coloured by the palette. */
        ThermalRGBA8888Image,
        /** The visible image at the thermal image's size. */
        VisibleAlignedRGBA8888Image,
        /** The palette image with the visible image's edges added. */
        BlendedMSXRGBA8888Image
    }

    /** Colour ramps, from cold to hot, through evenly spaced colours. */
    public enum Palette {
        Iron(0xFF000000, 0xFF20008C, 0xFF9100A6, 0xFFD7303A, 0xFFF98A0C, 0xFFFFD630, 0xFFFFFFFF),
        Gray(0xFF000000, 0xFFFFFFFF),
        Rainbow(0xFF000080, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000),
        Contrast(0xFF000000, 0xFF5A00A0, 0xFF0000FF, 0xFF00C8C8, 0xFF00C800, 0xFFFFFF00, 0xFFFF8000, 0xFFFF0000, 0xFFFF00FF, 0xFFFFFFFF),
        Arctic(0xFF000020, 0xFF002080, 0xFF0060E0, 0xFF60C0FF, 0xFFE0F0FF, 0xFFFFC040, 0xFFFF8000),
        Lava(0xFF000000, 0xFF101060, 0xFF207080, 0xFFA02020, 0xFFE06000, 0xFFFFC000, 0xFFFFFFFF),
        Wheel(0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000),
        /** Gray, with the coldest part blue */
        Coldest(0xFF0000FF, 0xFF00BFFF, 0xFF404040, 0xFF808080, 0xFFBFBFBF, 0xFFFFFFFF),
        /** Gray, with the hottest part red to yellow */
        Hottest(0xFF000000, 0xFF404040, 0xFF808080, 0xFFBFBFBF, 0xFFFF0000, 0xFFFFFF00);

        /** 256 colours, from cold to hot */
        final int[] colors = new int[256];

        Palette(int... ramp) {
            for (int i = 0; i < 256; i++) {
                float position = i * (ramp.length - 1) / 255f;
                int k = Math.min((int) position, ramp.length - 2);
                float t = position - k;
                int a = ramp[k];
                int b = ramp[k + 1];
                int r = Math.round((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
                int g = Math.round((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
                int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
                colors[i] = 0xFF000000 | r << 16 | g << 8 | bl;
            }
        }
    }

    private final ImageType imageType;
    private final Palette palette;
    private final int width;
    private final int height;
    private final int[] thermalPixelValues;
    /** ARGB, row by row; null for ThermalRadiometricKelvinImage */
    private final int[] colors;
    private final Frame frame;

    RenderedImage(ImageType imageType, Palette palette, int width, int height, int[] thermalPixelValues, int[] colors, Frame frame) {
        this.imageType = imageType;
        this.palette = palette;
        this.width = width;
        this.height = height;
        this.thermalPixelValues = thermalPixelValues;
        this.colors = colors;
        this.frame = frame;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public ImageType imageType() {
        return imageType;
    }

    public Palette palette() {
        return palette;
    }

    /** One centi-kelvin value per pixel, row by row. */
    public int[] thermalPixelValues() {
        return thermalPixelValues;
    }

    public Frame getFrame() {
        return frame;
    }

    /** A new mutable bitmap of the image. */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * @throws IllegalArgumentException when the bitmap is not mutable or not of the image's size
     */
    public void copyToBitmap(Bitmap bitmap) {
        if (!bitmap.isMutable() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " does not fit image " + width + "x" + height);
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
    }
}
