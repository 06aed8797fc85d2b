// Stand-in for the camera SDK's Device (com.zentetor.flironesdk), written from its callers
// (ThermalCameraActivity, MainActivity, SimulatedDevice): only the members they use.
package com.zentetor.flironesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A thermal camera. Its callbacks (Delegate, StreamDelegate, PowerUpdateDelegate) come on the main
 * thread.
 */
public abstract class Device {
    public enum TuningState {
        Unknown,
        InProgress,
        Tuned
    }

    public enum BatteryChargingState {
        Charging,
        Discharging
    }

    public interface Delegate {
        void onDeviceConnected(Device device);

        void onDeviceDisconnected(Device device);

        void onTuningStateChanged(TuningState tuningState);

        void onAutomaticTuningChanged(boolean automatic);
    }

    public interface StreamDelegate {
        void onFrameReceived(Frame frame);
    }

    public interface PowerUpdateDelegate {
        void onBatteryChargingStateReceived(BatteryChargingState batteryChargingState);

        void onBatteryPercentageReceived(byte percentage);
    }

    Delegate delegate;
    /** Frames go here while it is set. */
    volatile StreamDelegate streamDelegate;
    volatile PowerUpdateDelegate powerUpdateDelegate;

    private static boolean discoveryRunning;

    /**
     * Looks through the attached USB devices for a camera and connects the first one found, unless a
     * camera is already open. The delegate hears of it through onDeviceConnected.
     *
     * @throws IllegalStateException when discovery is already running
     * @throws SecurityException when the app has no permission to open the camera
     */
    public static synchronized void startDiscovery(Context context, Delegate delegate) {
        if (discoveryRunning) {
            throw new IllegalStateException("Discovery is already running");
        }
        discoveryRunning = true;
        if (FlirUsbDevice.cachedDevice != null) {
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (!UsbCommunicator.deviceIsValid(usbDevice)) {
                continue;
            }
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                continue;
            }
            FlirUsbDevice device = new FlirUsbDevice();
            device.delegate = delegate;
            try {
                device.setUsbCommunicator(new UsbCommunicator(usbDevice, connection, device.usbDelegate));
            } catch (Exception e) {
                Log.e("Device", "Cannot connect " + usbDevice.getDeviceName() + ": " + e.getMessage());
                connection.close();
                continue;
            }
            device.usbCommunicator.connect();
            return;
        }
    }

    public static synchronized void stopDiscovery() {
        discoveryRunning = false;
    }

    /**
     * The device classes this phone can take: FlirUsbDevice when it can be a USB host.
     */
    public static List<Class<? extends Device>> getSupportedDeviceClasses(Context context) {
        List<Class<? extends Device>> classes = new ArrayList<>();
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            classes.add(FlirUsbDevice.class);
        }
        return classes;
    }

    public void setPowerUpdateDelegate(PowerUpdateDelegate powerUpdateDelegate) {
        this.powerUpdateDelegate = powerUpdateDelegate;
    }

    public void startFrameStream(StreamDelegate streamDelegate) {
        this.streamDelegate = streamDelegate;
    }

    public void stopFrameStream() {
        streamDelegate = null;
    }

    /** Closes the shutter to even out the sensor; the delegate hears InProgress, then Tuned. */
    public abstract void performTuning();

    public abstract void setAutomaticTuning(boolean automaticTuning);

    public abstract void close();
}
