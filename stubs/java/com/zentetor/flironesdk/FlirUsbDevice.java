// Stand-in for the camera SDK's FlirUsbDevice (com.zentetor.flironesdk), written from its callers
// (SimulatedDevice, MainActivity, Device.startDiscovery): only the members they use.
package com.zentetor.flironesdk;

import android.os.Handler;
import android.os.Looper;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.nio.ByteBuffer;

/**
 * A camera on USB, driven through a UsbCommunicator. Commands go to the camera as configuration
 * data: CONFIG_PERFORM_TUNING, and CONFIG_AUTOMATIC_TUNING followed by 1 or 0.
 */
public class FlirUsbDevice extends Device {
    static final byte CONFIG_PERFORM_TUNING = 1;
    static final byte CONFIG_AUTOMATIC_TUNING = 2;

    /** The device that is open, if any. */
    static volatile FlirUsbDevice cachedDevice;

    UsbCommunicator usbCommunicator;
    private boolean connected;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Tells the delegate, on the main thread, when the camera comes and goes. */
    final UsbCommunicator.Delegate usbDelegate = new UsbCommunicator.Delegate() {
        @Override
        public void onDataReceived(byte[] data, UsbCommunicator.ProtocolType interfaceProtocol) {
        }

        @Override
        public void onDataReceived(ByteBuffer data, int size, UsbCommunicator.ProtocolType protocol) {
        }

        @Override
        public void onCommunicationAvailabilityChange(final boolean dataAvailable) {
            synchronized (FlirUsbDevice.this) {
                if (connected == dataAvailable) {
                    return;
                }
                connected = dataAvailable;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (dataAvailable) {
                        delegate.onDeviceConnected(FlirUsbDevice.this);
                    } else {
                        delegate.onDeviceDisconnected(FlirUsbDevice.this);
                    }
                }
            });
        }
    };

    FlirUsbDevice() {
    }

    void initNativeBridge(Device.Delegate delegate) {
        this.delegate = delegate;
    }

    /** The device talks through this communicator from now on, and is the open device. */
    void setUsbCommunicator(UsbCommunicator usbCommunicator) {
        this.usbCommunicator = usbCommunicator;
        cachedDevice = this;
    }

    @Override
    public void performTuning() {
        usbCommunicator.sendConfigData(new byte[]{CONFIG_PERFORM_TUNING});
    }

    @Override
    public void setAutomaticTuning(boolean automaticTuning) {
        usbCommunicator.sendConfigData(new byte[]{CONFIG_AUTOMATIC_TUNING, (byte) (automaticTuning ? 1 : 0)});
    }

    @Override
    public void close() {
        if (cachedDevice == this) {
            cachedDevice = null;
        }
        streamDelegate = null;
        usbCommunicator.close();
    }
}
