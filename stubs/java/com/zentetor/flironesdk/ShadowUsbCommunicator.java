// Stand-in for the native part of UsbCommunicator (sendConfigDataToSimulatedDevice, in the camera
// SDK's JNI library, which these machines lack): a Robolectric shadow, registered in
// robolectric.properties.
package com.zentetor.flironesdk;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hands configuration data sent to a simulated device to the simulator that is running.
 */
@Implements(UsbCommunicator.class)
public class ShadowUsbCommunicator {
    public ShadowUsbCommunicator() {
    }

    @Implementation
    protected void sendConfigDataToSimulatedDevice(byte[] dataToDevice) {
        ShadowSimulatedDevice simulator = ShadowSimulatedDevice.runningSimulator;
        if (simulator != null) {
            simulator.receiveConfigData(dataToDevice);
        }
    }
}
