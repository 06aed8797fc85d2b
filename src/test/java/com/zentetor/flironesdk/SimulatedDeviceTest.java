package com.zentetor.flironesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import org.dalronix.explorer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Drives SimulatedDevice as ThermalCameraActivity does: connect, stream frames into a FrameProcessor,
 * read the rendered images.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatedDeviceTest {
    final List<RenderedImage> images = new ArrayList<>();
    final List<Object> events = new ArrayList<>();
    Device connected;

    @Test
    public void streamsRenderedFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final FrameProcessor frameProcessor = new FrameProcessor(context, new FrameProcessor.Delegate() {
            @Override
            public void onFrameProcessed(RenderedImage renderedImage) {
                images.add(renderedImage);
            }
        }, EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));
        final Device.StreamDelegate streamDelegate = new Device.StreamDelegate() {
            @Override
            public void onFrameReceived(Frame frame) {
                frameProcessor.processFrame(frame, FrameProcessor.QueuingOption.CLEAR_QUEUED);
            }
        };
        final Device.PowerUpdateDelegate powerUpdateDelegate = new Device.PowerUpdateDelegate() {
            @Override
            public void onBatteryChargingStateReceived(Device.BatteryChargingState batteryChargingState) {
                events.add(batteryChargingState);
            }

            @Override
            public void onBatteryPercentageReceived(byte percentage) {
                events.add(percentage);
            }
        };
        Device.Delegate delegate = new Device.Delegate() {
            @Override
            public void onDeviceConnected(Device device) {
                connected = device;
                device.setPowerUpdateDelegate(powerUpdateDelegate);
                device.startFrameStream(streamDelegate);
            }

            @Override
            public void onDeviceDisconnected(Device device) {
                connected = null;
            }

            @Override
            public void onTuningStateChanged(Device.TuningState tuningState) {
                events.add(tuningState);
            }

            @Override
            public void onAutomaticTuningChanged(boolean automatic) {
                events.add(automatic);
            }
        };

        SimulatedDevice device = new SimulatedDevice(delegate, context, context.getResources().openRawResource(R.raw.sampleframes), 10.0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(device, connected);
        assertTrue(events.contains((byte) 10));
        assertEquals(16, images.size());   // 8 frames at 115 ms, two images each

        RenderedImage kelvin = images.get(14);
        RenderedImage blended = images.get(15);
        assertEquals(RenderedImage.ImageType.ThermalRadiometricKelvinImage, kelvin.imageType());
        assertEquals(RenderedImage.ImageType.BlendedMSXRGBA8888Image, blended.imageType());
        int[] values = kelvin.thermalPixelValues();
        assertEquals(160 * 120, values.length);
        float wall = values[10 * 160 + 10] / 100f - 273.15f;
        float mug = values[70 * 160 + 72] / 100f - 273.15f;
        assertTrue("wall " + wall, wall > 19 && wall < 24);
        assertTrue("mug " + mug, mug > 45 && mug < 70);

        Bitmap bitmap = blended.getBitmap();
        assertEquals(160, bitmap.getWidth());
        assertNotEquals(bitmap.getPixel(10, 10), bitmap.getPixel(72, 70));
        blended.copyToBitmap(bitmap);

        device.performTuning();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Device.TuningState.InProgress, events.get(events.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Device.TuningState.Tuned, events.get(events.size() - 1));

        device.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, connected);
        images.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, images.size());
    }
}
