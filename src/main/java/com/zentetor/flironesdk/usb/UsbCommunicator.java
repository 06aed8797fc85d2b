package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.Closeable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Implements the low-level routines to communicate with the FLIR ONE device
 */
public class UsbCommunicator implements Closeable {

    private static final String LOG_TAG = "UsbCommunicator";
    // Vendor and Product IDs defined for our devices
    static final int SUPPORTED_VENDOR_ID = 0x09cb;
    static final int SUPPORTED_PRODUCT_ID = 0x1996;

    // Endpoints for communication to/from the device
    static final int CONFIG_READ_ENDPOINT_ID    = 0x01;
    static final int CONFIG_WRITE_ENDPOINT_ID   = 0x02;
    static final int FILEIO_READ_ENDPOINT_ID    = 0x03;
    static final int FILEIO_WRITE_ENDPOINT_ID   = 0x04;
    static final int FRAME_READ_ENDPOINT_ID     = 0x05;

    // Used to set whether we want to receive Frame/FileIO data
    private static final int SET_INTERFACE = 0x0B;
    // Control transfer timeout
    private static final int CTRL_TRANSFER_TIMEOUT = 200;

    // Endpoint references, once initialized
    private UsbEndpoint configWriteEndpoint;
    private UsbEndpoint fileioWriteEndpoint = null;

    /**
     * Provide a reference to the UsbDevice (queried during detection)
     */
    private UsbDevice mDevice;

    /**
     * We create a single device connection for the device and leave it
     * open for the duration of the application.  We claim the necessary
     * interfaces and use them appropriately throughout.
     */
    private volatile UsbDeviceConnection connection;

    /**
     * Reusable "Requests" for USB communication
     */
    final UsbRequest frameReadRequest = new UsbRequest();
    final UsbRequest fileioReadRequest = new UsbRequest();
    final UsbRequest configReadRequest = new UsbRequest();

    /**
     * Delegate for communication callbacks
     */
    private Delegate mDelegate;

    /**
     * Various states of our device
     */
    volatile boolean connected = false;
    /**
     * Written by toggleCommunication on the caller's thread and read by the poll thread, hence
     * volatile.
     */
    volatile boolean expectFrameData = false;
    volatile boolean expectFileData = false;

    /**
     * Buffer sizes for read endpoints
     */
    final int CONFIG_BUFFER_SIZE    = 4 * 1024;                 // 4 KB Buffer
    /**
     * 640 * 512 * 2 = 655,360 bytes, the largest frame one request can receive.
     */
    final int FRAME_BUFFER_SIZE     = 640 * 512 * 2 ;           // 640x512 at 16BPP
    final int FILE_BUFFER_SIZE      = 256 * 1024;               // 256 KB Buffer

    /**
     * Allocate our read buffers once.  These need to be DIRECT byte buffers for the USB requests.
     * Do not attempt to access these buffers directly, only process them in the synchronized block
     * within pollEndpoints()
     */
    final ByteBuffer configBuffer = ByteBuffer.allocateDirect(CONFIG_BUFFER_SIZE);
    final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(FRAME_BUFFER_SIZE);
    final ByteBuffer fileBuffer = ByteBuffer.allocateDirect(FILE_BUFFER_SIZE);

    /**
     * Our polling thread, continuously looping to receive asynchronous messages from the device
     * on the USB thread
     */
    private Thread pollThread;

    /**
     * Set only by the simulated constructor. When true, config data goes to native code and
     * interface toggling does nothing.
     */
    private boolean IS_SIMULATED;

    /**
     * When calling the native communication routines, use this enum
     */
    public enum ProtocolType {
        CONFIGURATION((byte) 1),
        FILEIO((byte) 2),
        FRAME((byte) 4);

        private final byte value;

        ProtocolType(byte v) {
            value = v;
        }

        byte getValue() {
            return value;
        }
    }

    /**
     * Delegate protocol for communication with the various components
     */
    public interface Delegate {

        void onDataReceived(byte[] data, ProtocolType interfaceProtocol);

        void onDataReceived(ByteBuffer data, int size, ProtocolType protocol);

        void onCommunicationAvailabilityChange(boolean dataAvailable);
    }

    /**
     * Convenience method to test if a device is valid (vs calling validateDevice)
     */
    public static boolean deviceIsValid(UsbDevice device) {
        try {
            UsbCommunicator.validateDevice(device);
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Invalid device: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Validate the USB device to ensure that the pass-in VID/PID are recognized,
     * and validate that we can support communications to the required endpoints
     */
    public static void validateDevice(final UsbDevice device) throws Exception {
        // Validate that the vendor and product ID are valid for the device
        int vid = device.getVendorId();
        if (vid != SUPPORTED_VENDOR_ID) {
            throw new Exception("Unsupported USB Vendor ID of " + Integer.toHexString(vid));
        }

        int pid = device.getProductId();
        if (pid != SUPPORTED_PRODUCT_ID) {
            throw new Exception("Unsupported USB Product ID of " + Integer.toHexString(pid));
        }

        // Validate that the required number of endpoints is present
        int numInterfaces = device.getInterfaceCount();
        // Collection of interfaces we expect on each
        Map<Integer, Boolean> inputs = new HashMap<>();
        // Keyed by endpoint number, with direction choosing the map. Endpoints found on any
        // interface are put as true, so extra endpoints never fail the check. Only a required
        // number left at false throws.
        Map<Integer, Boolean> outputs = new HashMap<>();
        // Populate the list of inputs and outputs we need to have matched
        inputs.put(FILEIO_READ_ENDPOINT_ID, false);
        inputs.put(CONFIG_READ_ENDPOINT_ID, false);
        inputs.put(FRAME_READ_ENDPOINT_ID, false);
        outputs.put(CONFIG_WRITE_ENDPOINT_ID, false);
        outputs.put(FILEIO_WRITE_ENDPOINT_ID, false);
        for (int i = 0; i < numInterfaces; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            int numEndpoints = usbInterface.getEndpointCount();
            for (int j = 0; j < numEndpoints; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // Read if the Endpoint is "IN" (i.e. bulk in to the Android, or bulk out from camera)
                // and write if the endpoint is "OUT" (bulk out from Android, or bulk in to camera)
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inputs.put(endpoint.getEndpointNumber(), true);
                } else {
                    outputs.put(endpoint.getEndpointNumber(), true);
                }
            }
        }

        // Check that we found matches for all expected inputs and outputs
        // If not, throw an exception
        HashSet<Map.Entry<Integer, Boolean>> entries = new HashSet<>();
        entries.addAll(inputs.entrySet());
        entries.addAll(outputs.entrySet());
        for (Map.Entry<Integer, Boolean> entry : entries) {
            if (!entry.getValue()) {
                throw new Exception("Unable to communicate with USB device, endpoint " + entry.getKey().toString() + " not found");
            }
        }
    }

    /**
     * Perform the core communication loop for devices
     */
    private void pollEndpoints() {
        // Clear out our read buffers prior to beginning communication
        ((Buffer) configBuffer).clear();
        ((Buffer) frameBuffer).clear();
        ((Buffer) fileBuffer).clear();

        // requestWait blocks until any queued request completes. The returned object tells which
        // endpoint delivered data.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fire-up the async request queue
                Log.d("configReadRequest", "Starting configReadRequest poll loop...");
                // Queue up USB Requests
                configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);

                // Once we are in this loop, we want to keep processing until we are "disconnected"
                while (connected) {
                    // Wait to receive notification of response data.
                    final UsbRequest request = connection.requestWait();
                    // Disable Response Processing if we have disconnected from the device,
                    // so that nothing is processed while pause() cleans up.
                    synchronized (configReadRequest) {
                        // Re-check the connected flag now that we are inside the synchronized block
                        if (!connected) {
                            break;
                        }

                        byte[] data;

                        // Check if we received a response on the correct expecting endpoint
                        if (request == frameReadRequest) {
                            // position() is the byte count the request wrote. flip makes bytes
                            // 0..size readable for the delegate.
                            int bufferSize = frameBuffer.position();
                            ((Buffer) frameBuffer).flip();
                            // Frame data is passed on only while frames are enabled. Otherwise it
                            // is dropped, but the request is still requeued.
                            if (bufferSize > 0 && expectFrameData) {
                                // The delegate gets the reused direct buffer itself. It must
                                // finish reading before returning, because the buffer is cleared
                                // and refilled right after.
                                mDelegate.onDataReceived(frameBuffer, bufferSize, ProtocolType.FRAME);
                            }

                            // Prepare the buffer for receiving the next frame's data
                            // NB: Frame data is handed over without copying, the buffer is reused
                            ((Buffer) frameBuffer).clear();
                            // NB: Ensure we re-submit the read request *after* we have retrieved and cleared
                            //     all of the data from this latest receipt.
                            frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                        } else if (request == configReadRequest) {
                            // Number of bytes received in this request
                            int bufferSize = configBuffer.position();
                            // Copy only the received bytes into a local byte array
                            data = new byte[bufferSize];
                            ((Buffer) configBuffer).flip();
                            // Copied because the buffer is reused at once. Config data is
                            // delivered whenever it is non-empty, with no expect flag.
                            configBuffer.get(data);
                            // Process the handler using the byte array
                            if (bufferSize > 0) {
                                mDelegate.onDataReceived(data, ProtocolType.CONFIGURATION);
                            }

                            // Prepare the buffer for receiving the next config response
                            ((Buffer) configBuffer).clear();
                            configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                        } else if (request == fileioReadRequest) {
                            // Number of bytes received in this request
                            int bufferSize = fileBuffer.position();
                            // Copy only the received bytes into a local byte array
                            data = new byte[bufferSize];
                            ((Buffer) fileBuffer).flip();
                            // Unlike frames, file data is delivered whenever it is non-empty,
                            // regardless of expectFileData.
                            fileBuffer.get(data);
                            // Process the handler using the byte array
                            if (bufferSize > 0) {
                                mDelegate.onDataReceived(data, ProtocolType.FILEIO);
                            }

                            // Prepare the buffer for receiving the next file sending response
                            ((Buffer) fileBuffer).clear();
                            fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                        }
                    }
                    // End Synchronize block
                }
            }
        });

        pollThread.start();
    }

    /**
     * Send arbitrary data amounts on the correct USB endpoint
     */
    private void sendData(UsbEndpoint endpoint, final byte[] data, int dataLength) {
        Log.d(LOG_TAG, "Sending " + dataLength + " bytes on EP" + endpoint.getEndpointNumber());
        int offset;
        int result = 0;

        // Cycle through the "bulkTransfer" writing command until all data has been consumed.
        synchronized (connection) {
            // Start our total amount of packet segments sent so far as 0
            offset = 0;

            while (offset < dataLength) {
                // A short write advances offset by the count sent, and the rest is sent on the
                // next pass, with a 500 ms timeout per call. A failed transfer gives up the rest.
                result = connection.bulkTransfer(endpoint, data, offset, dataLength - offset, 500);
                if (result > 0) {
                    Log.d(LOG_TAG, "Bulk transfer sent " + result + " bytes on Endpoint " + endpoint.getEndpointNumber());
                    offset += result;
                } else {
                    Log.w(LOG_TAG, "Bulk Transfer Failed on Endpoint " + endpoint.getEndpointNumber());
                    break;
                }
            }
        }
    }

    /**
     * Send arbitrary data to the device, using the specified protocol
     */
    public void sendDataToDevice(byte[] dataToSend, ProtocolType protocol) {
        // In simulated mode only CONFIGURATION data is forwarded (to native code). Other protocols
        // return without sending.
        if (IS_SIMULATED) {
            switch (protocol) {
                case CONFIGURATION:
                    sendConfigDataToSimulatedDevice(dataToSend);
                    break;
            }
            return;
        }

        UsbEndpoint endpoint;
        switch (protocol) {
            case CONFIGURATION:
                endpoint = configWriteEndpoint;
                break;
            case FILEIO:
                endpoint = fileioWriteEndpoint;
                break;
            default:
                Log.w(LOG_TAG, "Attempted to send data on unsupported protocol!");
                return;
        }
        sendData(endpoint, dataToSend, dataToSend.length);
    }

    /**
     * Wrapper to sending arbitrary data to the device, using the Config protocol
     */
    public void sendConfigData(byte[] dataToSend) {
        this.sendDataToDevice(dataToSend, ProtocolType.CONFIGURATION);
    }

    /**
     * Wrapper to sending arbitrary data to the device, using the FileIO protocol
     */
    public void sendFileioData(byte[] dataToSend) {
        this.sendDataToDevice(dataToSend, ProtocolType.FILEIO);
    }

    /**
     * Completely close out the UsbDevice Connection
     */
    public void close() {
        // Order matters. pause stops streams and cancels requests so requestWait returns. join
        // waits for the poll loop to exit. Only then is the connection closed, so the loop never
        // uses a closed connection. A paused or never connected instance still closes its
        // connection and releases its interfaces.
        if (connection != null) {
            pause();

            try {
                //Wait until our poll thread dies before continuing.
                if (pollThread != null)
                    pollThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Cleared even if the join was interrupted, and the connection is still closed
                // after.
                pollThread = null;
            }

            connection.close();
            mDelegate.onCommunicationAvailabilityChange(false);
            Log.d(LOG_TAG, "Connection closed.");
        }
    }

    /**
     * Simply disconnect readers, do not close out the USBDeviceConnection
     */
    public void pause() {
        // If we were connected and the user intentionally pauses/closes communications,
        // immediately send the delegate an FALSE to "communication availability", and mark
        // the communications as "disconnected"
        if (connected) {
            // Clean up anything we had running/connected
            synchronized (configReadRequest) {
                // Streams are stopped before connected is cleared and requests are cancelled, all
                // under the poll loop's lock.
                stopFrames();
                stopCommunication(ProtocolType.FILEIO);
                connected = false;

                configReadRequest.cancel();
                ((Buffer) configBuffer).clear();
                fileioReadRequest.cancel();
                ((Buffer) fileBuffer).clear();
                frameReadRequest.cancel();
                ((Buffer) frameBuffer).clear();
            }

            // Unlike close(), this checks for a null delegate before notifying it.
            if (mDelegate != null) {
                mDelegate.onCommunicationAvailabilityChange(false);
            }
        }
    }

    private void startFrames() {
        startCommunication(ProtocolType.FRAME);
    }

    private void stopFrames() {
        stopCommunication(ProtocolType.FRAME);
    }

    private void startCommunication(ProtocolType protocol) {
        toggleCommunication(protocol, true);
    }

    private void stopCommunication(ProtocolType protocol) {
        toggleCommunication(protocol, false);
    }

    /**
     * Toggle the "alternateSetting" on/off for an interface
     */
    private void toggleCommunication(ProtocolType protocol, boolean enable) {
        // Nothing is sent in simulated mode, and the expect flags are left unchanged.
        if (IS_SIMULATED) {
            return;
        }

        int alternateSetting, interfaceNum;
        switch (protocol) {
            case CONFIGURATION:
                Log.w(LOG_TAG, "Configuration Protocol cannot be started or stopped.");
                return;
            case FILEIO:
                expectFileData = enable;
                // Alternate setting 1 starts the stream and 0 stops it. File I/O uses interface 1
                // and frames use interface 2.
                alternateSetting = enable ? 1 : 0;
                interfaceNum = 1;
                break;
            case FRAME:
                expectFrameData = enable;
                alternateSetting = enable ? 1 : 0;
                interfaceNum = 2;
                break;
            default:
                return;
        }

        // Toggle "SET_INTERFACE" to either enable or disable rendering
        synchronized (connection) {
            // USB SET_INTERFACE: request type 0x01 is a standard request to an interface, with
            // value = alternate setting and index = interface number, no data, and a 200 ms
            // timeout.
            int result = connection.controlTransfer(0x01, SET_INTERFACE, alternateSetting, interfaceNum, null, 0, CTRL_TRANSFER_TIMEOUT);
            Log.d(LOG_TAG, "Result from control transfer: " + result);
        }
    }

    /**
     * Route sending a Config-based message to the device to native code
     */
    native void sendConfigDataToSimulatedDevice(byte[] dataToDevice);

    /**
     * Simulated constructor: no USB connection, endpoints or initialized requests. Config sends go
     * to native code.
     */
    public UsbCommunicator(UsbCommunicator.Delegate delegate) {
        Log.i(LOG_TAG, "Simulated device constructor");
        mDelegate = delegate;
        IS_SIMULATED = true;
    }

    /**
     * Prepare the class with the necessary state and references to various USB entities
     * associated with communication to the attached camera
     * This will claim the interfaces
     * @param mDelegate: Where to send callback messages to
     */
    public UsbCommunicator(UsbDevice usbDevice, UsbDeviceConnection deviceConnection, Delegate mDelegate)
            throws Exception {
        // Do a check that we are using a compatible device prior to continuing setup
        UsbCommunicator.validateDevice(usbDevice);

        // Save our Delegate functions
        this.mDelegate = mDelegate;
        this.connection = deviceConnection;
        this.mDevice = usbDevice;

        // Claim all of the interfaces for iteration, and lookup the endpoint for transactions
        int numInterfaces = usbDevice.getInterfaceCount();
        UsbInterface iFace;
        UsbEndpoint ep;
        for (int idx = 0; idx < numInterfaces; idx++) {
            iFace = usbDevice.getInterface(idx);
            // force=false, so interfaces held by a kernel driver are not taken. On failure the
            // delegate is told communication is unavailable before the exception.
            if (!this.connection.claimInterface(iFace, false)) {
                Log.e(LOG_TAG, "Unable to claim interface " + iFace.getId() + ", close connection and try again.");
                mDelegate.onCommunicationAvailabilityChange(false);
                throw new Exception("Unable to claim USB interface");
            }

            // Iterate the endpoints after claiming
            for (int i = 0, n = iFace.getEndpointCount(); i < n; i++) {
                ep = iFace.getEndpoint(i);
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    // Each read request is bound to its endpoint here and must be initialized
                    // before pollEndpoints queues it.
                    switch (ep.getEndpointNumber()) {
                        case FILEIO_READ_ENDPOINT_ID:
                            fileioReadRequest.initialize(connection, ep);
                            break;
                        case CONFIG_READ_ENDPOINT_ID:
                            configReadRequest.initialize(connection, ep);
                            break;
                        case FRAME_READ_ENDPOINT_ID:
                            frameReadRequest.initialize(connection, ep);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_IN Endpoint on device!");
                            break;
                    }
                    // Mark our desired Write endpoints so we can keep reference to them
                } else {
                    switch (ep.getEndpointNumber()) {
                        case CONFIG_WRITE_ENDPOINT_ID:
                            configWriteEndpoint = ep;
                            break;
                        case FILEIO_WRITE_ENDPOINT_ID:
                            fileioWriteEndpoint = ep;
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_OUT Endpoint on device!");
                            break;
                    }
                }
            }
        }

        // Stop any frame/fileio data that might still be running on the device
        if (fileioWriteEndpoint != null) {
            // Streams left running on the device are stopped, so data after connect comes only
            // from streams this instance starts.
            stopCommunication(ProtocolType.FRAME);
            stopCommunication(ProtocolType.FILEIO);
        } else {
            mDelegate.onCommunicationAvailabilityChange(false);
        }
    }

    /**
     * connected is set before pollEndpoints so the poll loop runs. Only file I/O is started here,
     * so frames stay disabled and frame data is dropped. Repeated calls while connected do
     * nothing.
     */
    public void connect() {
        if (!connected) {
            connected = true;
            mDelegate.onCommunicationAvailabilityChange(true);
            startCommunication(ProtocolType.FILEIO);
            pollEndpoints();
        }
    }
}
