// Stand-in for the native simulator behind SimulatedDevice's native methods (the camera SDK's JNI
// library, which these machines lack): a Robolectric shadow, registered in robolectric.properties.
package com.zentetor.flironesdk;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulated camera. Once started it connects the device, then on the main looper sends its
 * frames in turn, one every FRAME_INTERVAL milliseconds, to the device's stream delegate while one
 * is set, and reports the battery to the power update delegate. It answers the configuration data
 * that the device sends (see FlirUsbDevice) through ShadowUsbCommunicator.
 */
@Implements(SimulatedDevice.class)
public class ShadowSimulatedDevice {
    /** About 8.7 frames a second, like the camera */
    static final long FRAME_INTERVAL = 115;
    /** How long the shutter stays closed for a tuning */
    static final long TUNING_TIME = 1000;

    /** The simulator that is running, which configuration data goes to */
    static ShadowSimulatedDevice runningSimulator;

    @RealObject
    SimulatedDevice device;

    private final List<byte[][]> frames = new ArrayList<>();
    private int nextFrame;
    private volatile boolean running;
    private float batteryChargePercentage;
    private boolean chargeCableConnected;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ShadowSimulatedDevice() {
    }

    private final Runnable sendFrame = new Runnable() {
        @Override
        public void run() {
            Device.StreamDelegate streamDelegate = device.streamDelegate;
            if (streamDelegate != null && !frames.isEmpty()) {
                byte[][] frame = frames.get(nextFrame);
                nextFrame = (nextFrame + 1) % frames.size();
                streamDelegate.onFrameReceived(new Frame(frame[0], frame[1]));
            }
            handler.postDelayed(this, FRAME_INTERVAL);
        }
    };

    private final Runnable finishTuning = new Runnable() {
        @Override
        public void run() {
            device.delegate.onTuningStateChanged(Device.TuningState.Tuned);
        }
    };

    @Implementation
    protected void clearSimulatedFrames() {
        frames.clear();
        nextFrame = 0;
    }

    @Implementation
    protected void addSimulatedFrame(byte[] radiometricFrameBytes, byte[] visFrameBytes) {
        frames.add(new byte[][]{radiometricFrameBytes, visFrameBytes});
    }

    @Implementation
    protected void startSimulator() {
        running = true;
        runningSimulator = this;
        device.usbDelegate.onCommunicationAvailabilityChange(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportChargeCableState();
                reportBatteryChargePercentage();
            }
        });
        handler.postDelayed(sendFrame, FRAME_INTERVAL);
    }

    @Implementation
    protected void stopSimulator() {
        running = false;
        if (runningSimulator == this) {
            runningSimulator = null;
        }
        handler.removeCallbacks(sendFrame);
        handler.removeCallbacks(finishTuning);
        device.usbDelegate.onCommunicationAvailabilityChange(false);
    }

    @Implementation
    protected void setBatteryChargePercentage(float percent) {
        batteryChargePercentage = percent;
        if (running) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportBatteryChargePercentage();
                }
            });
        }
    }

    @Implementation
    protected void setNativeChargeCableState(boolean isConnected) {
        chargeCableConnected = isConnected;
        if (running) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportChargeCableState();
                }
            });
        }
    }

    private void reportBatteryChargePercentage() {
        Device.PowerUpdateDelegate powerUpdateDelegate = device.powerUpdateDelegate;
        if (running && powerUpdateDelegate != null) {
            powerUpdateDelegate.onBatteryPercentageReceived((byte) batteryChargePercentage);
        }
    }

    private void reportChargeCableState() {
        Device.PowerUpdateDelegate powerUpdateDelegate = device.powerUpdateDelegate;
        if (running && powerUpdateDelegate != null) {
            powerUpdateDelegate.onBatteryChargingStateReceived(chargeCableConnected ? Device.BatteryChargingState.Charging : Device.BatteryChargingState.Discharging);
        }
    }

    /** Configuration data sent to the device: a tuning, or automatic tuning on or off. */
    void receiveConfigData(byte[] data) {
        if (data.length >= 1 && data[0] == FlirUsbDevice.CONFIG_PERFORM_TUNING) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    device.delegate.onTuningStateChanged(Device.TuningState.InProgress);
                }
            });
            handler.removeCallbacks(finishTuning);
            handler.postDelayed(finishTuning, TUNING_TIME);
        } else if (data.length >= 2 && data[0] == FlirUsbDevice.CONFIG_AUTOMATIC_TUNING) {
            final boolean automatic = data[1] != 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    device.delegate.onAutomaticTuningChanged(automatic);
                }
            });
        }
    }

    @Resetter
    public static void reset() {
        runningSimulator = null;
    }
}
