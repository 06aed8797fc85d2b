// Stand-in for the camera SDK's Frame (com.zentetor.flironesdk), written from its callers
// (ThermalCameraActivity, MainActivity): only the members they use.
package com.zentetor.flironesdk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

/**
 * One frame from the camera: the radiometric bytes (WIDTH x HEIGHT little-endian unsigned 16-bit
 * values, centi-kelvin, row by row from the top) and the visible image's bytes (a JPEG of the same
 * scene).
 */
public class Frame {
    static final int WIDTH = 160;
    static final int HEIGHT = 120;

    final byte[] radiometricBytes;
    final byte[] visibleBytes;

    Frame(byte[] radiometricBytes, byte[] visibleBytes) {
        this.radiometricBytes = radiometricBytes;
        this.visibleBytes = visibleBytes;
    }

    /** The centi-kelvin value of each pixel as the sensor saw it. */
    int[] radiometricValues() {
        int[] values = new int[WIDTH * HEIGHT];
        for (int i = 0; i < values.length; i++) {
            values[i] = (radiometricBytes[2 * i] & 0xFF) | (radiometricBytes[2 * i + 1] & 0xFF) << 8;
        }
        return values;
    }

    /**
     * Writes the frame as a JPEG image rendered by the processor: its first colour image type, with its
     * palette.
     */
    public void save(File file, FrameProcessor frameProcessor) throws IOException {
        RenderedImage.ImageType imageType = RenderedImage.ImageType.ThermalRGBA8888Image;
        for (RenderedImage.ImageType type : frameProcessor.imageTypes) {
            if (type != RenderedImage.ImageType.ThermalRadiometricKelvinImage) {
                imageType = type;
                break;
            }
        }
        Bitmap bitmap = frameProcessor.render(this, EnumSet.of(imageType)).get(0).getBitmap();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
    }
}
