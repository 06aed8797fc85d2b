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

    /** The palettes; a FrameProcessor colours with the app's palette file of each (assets/palettes/<name>.pal). */
    public enum Palette {
        Iron, Gray, Rainbow, Contrast, Arctic, Lava, Wheel, Coldest, Hottest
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
