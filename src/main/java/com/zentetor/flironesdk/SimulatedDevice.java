/*
 * Simulates a camera by loading paired radiometric and visible frames from a zip archive into
 * native code, then starting a native simulator fed by a UsbCommunicator built in simulated mode.
 * A single-thread scheduled executor drives a battery model once per interval: it charges or
 * discharges the stored percentage, passes whole-percent changes to native code, and closes the
 * device once charge falls below 1%. The battery methods, close and setChargeCableState are
 * synchronized on the instance, so the timer thread and outside callers see consistent cable and
 * charge state.
 */
package com.zentetor.flironesdk;

import android.content.Context;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SimulatedDevice extends FlirUsbDevice {
    /** how often, in milliseconds, will battery state updates be delivered to the UI */
    private static long BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /** time to charge battery from 0% to 100%, in milliseconds */
    private static long FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS = 5 * 1000;
    /** time to discharge battery from 100% to 0%, in  milliseconds */
    private static long FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS = 10 * 1000;
    private ScheduledThreadPoolExecutor periodicEventExecutor;
    private boolean chargeCableIsConnected = true;
    /**
     * Kept between 0 and 100 by each timer tick, but the constructor stores the initial value
     * without clamping it.
     */
    private float storedBatteryChargePercentage;
    public SimulatedDevice(Device.Delegate delegate, Context appContext, InputStream frameSetArchiveStream, float initialBatteryChargePercentage) throws Exception {
        Log.i("Device", "Simulated device constructor");
        this.delegate = delegate;
        usbCommunicator = new UsbCommunicator(usbDelegate);
        initNativeBridge(delegate);
        setUsbCommunicator(this.usbCommunicator);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(frameSetArchiveStream));
        try {
            clearSimulatedFrames();

            ZipEntry zipEntry;
            byte[] radiometricFrameBytes = null;
            byte[] imageFrameBytes       = null;
            boolean observedRadiometricFrameBytes = false;
            boolean observedImageFrameBytes = false;

            // Entries pair up in archive order: a name containing "vis" fills the image slot and
            // any other name fills the radiometric slot. A frame is added once both slots are
            // filled. A second entry of the same kind before its partner overwrites the first, and
            // a trailing unpaired entry is dropped.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                int numBytesRead;
                // read returns -1 at the end of the current entry, not at the end of the archive,
                // so each entry is buffered separately.
                while ((numBytesRead = zipInputStream.read(byteBuffer)) != -1) {
                    bos.write(byteBuffer, 0, numBytesRead);
                }

                if (zipEntry.getName().contains("vis")) {
                    imageFrameBytes = bos.toByteArray();
                    observedImageFrameBytes = true;
                } else {
                    radiometricFrameBytes = bos.toByteArray();
                    observedRadiometricFrameBytes = true;
                }

                if (observedRadiometricFrameBytes && observedImageFrameBytes) {
                    addSimulatedFrame(radiometricFrameBytes, imageFrameBytes);
                    observedRadiometricFrameBytes = false;
                    observedImageFrameBytes = false;
                }
            }
        } finally {
            zipInputStream.close();
        }
        storedBatteryChargePercentage = initialBatteryChargePercentage;
        // Native code gets the cable state and charge before the simulator starts.
        setChargeCableState(chargeCableIsConnected);
        setBatteryChargePercentage(storedBatteryChargePercentage);
        startSimulator();
        periodicEventExecutor = new ScheduledThreadPoolExecutor(1);
        final SimulatedDevice capturedThis = this;
        periodicEventExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                capturedThis.batteryChargeTimerFired();
            }
        }, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    private synchronized void batteryChargeTimerFired() {
        final float previousBatteryChargePercent = storedBatteryChargePercentage;
        float batteryChargePercent = storedBatteryChargePercentage;
        if (chargeCableIsConnected) {
            // With the defaults, charging adds 1000*100/5000 = 20 points per tick and discharging
            // removes 1000*100/10000 = 10 points.
            final float percentChargeForThisTimer = (BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS * 100f / FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS);
            batteryChargePercent += percentChargeForThisTimer;
        } else {
            final float percentLostForThisTimer = (BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS * 100f / FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS);
            batteryChargePercent -= percentLostForThisTimer;
        }
        if (batteryChargePercent > 100f) {
            batteryChargePercent = 100f;
        } else if (batteryChargePercent < 0f) {
            batteryChargePercent = 0f;
        }
        storedBatteryChargePercentage = batteryChargePercent;
        // Below 1% the device closes instead of reporting. Otherwise native code is told only when
        // the integer part changes: 45.0 to 35.0 is reported, but a clamped 100 that stays at 100
        // is not.
        if (batteryChargePercent < 1f) {
            close();
        } else if ((int) batteryChargePercent != (int) previousBatteryChargePercent) {
            setBatteryChargePercentage(batteryChargePercent);
        }
    }

    /**
     * Does nothing unless this instance is FlirUsbDevice.cachedDevice. The battery timer is
     * stopped before the simulator is stopped.
     */
    public synchronized void close() {
        if(FlirUsbDevice.cachedDevice == this) {
            periodicEventExecutor.shutdownNow();
            stopSimulator();
            super.close();
        }
    }

    /**
     * Also steers the battery model, because the next timer tick reads chargeCableIsConnected to
     * choose between charging and discharging.
     */
    public synchronized void setChargeCableState(boolean connected) {
        chargeCableIsConnected = connected;
        setNativeChargeCableState(connected);
    }

    private native void startSimulator();
    private native void stopSimulator();
    private native void setBatteryChargePercentage(float percent);
    private native void setNativeChargeCableState(boolean isConnected);
    private native void clearSimulatedFrames();
    private native void addSimulatedFrame(byte[] radiometricFrameBytes,byte[] visFrameBytes);
}
