/*
 * Public entry point of the mesh library. It validates caller input and forwards configuration,
 * connection, scanning and data requests to the shared PacketRouter, McpCodec, MaspCodec and Lock
 * singletons. reinitialize() registers one IncomingHandler with both codecs and gives Lock the
 * client's Handler. IncomingHandler relays codec messages to that client handler, translating some
 * message codes and clearing the association flag when an association ends. setHandler should
 * therefore come before operations that report results asynchronously, although connect and
 * requestData call reinitialize themselves. Static helpers turn a UUID into a hash and decode
 * 24-character short codes into a 31-bit hash plus 64 extra bits.
 */
package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.calterex.csrmesh2.ScanResultHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The MeshManager Class is the main entry point to the library.
 * <p/>
 * <p class="note"><b>Note:</b> There is no default constructor available.
 * Always use the Android context constructor to initialise your MeshManager instance.</p>
 */
public final class MeshManager {
    /**
     * onScanRecord accepts an advertising element only when these two bytes follow its type byte.
     */
    private static final byte[] SCAN_MARKER = {(byte) 0xF1, (byte) 0xFE};
    /**
     * Maps each of the 32 short-code characters to its 5-bit value; filled once in the static
     * block.
     */
    private static final HashMap<Character, Long> CHAR_VALUES = new HashMap<>();

    /**
     * Held weakly so the manager does not keep the Context alive; reinitialize passes get(), which
     * is null once the Context has been collected.
     */
    private WeakReference<Context> contextRef;
    private Handler clientHandler;
    /**
     * Mirrors the last value returned by Lock.setScanning, so setScanning can skip a redundant
     * disable.
     */
    private boolean scanning = false;
    /**
     * Gates message 101 in IncomingHandler; set by setNotifications and
     * setNotificationsAndScanning.
     */
    private boolean notificationsEnabled;
    private HashSet<Integer> knownDeviceIds = new HashSet<>();
    /**
     * Atomic so that only one of two concurrent startAssociation calls can set it; IncomingHandler
     * clears it on messages 103, 223 and 102.
     */
    private AtomicBoolean associationInProgress = new AtomicBoolean(false);

    /**
     * One instance, registered with both codecs by every reinitialize() call.
     */
    private final IncomingHandler messageHandler = new IncomingHandler(this);

    // Forwards messages from the internal state machines to the client handler.
    private static class IncomingHandler extends Handler {
        /**
         * A weak reference keeps this handler from holding the manager alive through queued
         * messages.
         */
        private final WeakReference<MeshManager> manager;

        public IncomingHandler(MeshManager manager){
            this.manager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            Bundle dataRef;
            MeshManager outer = this.manager.get();
            // Once the manager has been collected, incoming messages are dropped.
            if (outer == null) {
                return;
            }

            switch (inputMessage.what) {
                // Message 103 reaches the client as 201 with EXPECTEDMESSAGE 102, carrying over
                // only the hash and request id; it also ends the association.
                case 103:
                    // Fire message up to the client
                    outer.associationInProgress.set(false);
                    dataRef = new Bundle();
                    dataRef.putInt("EXPECTEDMESSAGE", 102);
                    dataRef.putInt("UUIDHASH31", inputMessage.getData().getInt("UUIDHASH31"));
                    dataRef.putInt("MESHREQUESTID", inputMessage.getData().getInt("MESHREQUESTID"));
                    outer.dispatch(outer.clientHandler, 201, dataRef);
                    break;

                // Message 223 is passed on as 224 carrying only the request id, and it also ends
                // the association.
                case 223:
                    outer.associationInProgress.set(false);
                    dataRef = new Bundle();
                    dataRef.putInt("MESHREQUESTID", inputMessage.getData().getInt("MESHREQUESTID"));
                    outer.dispatch(outer.clientHandler, 224, dataRef);
                    break;

                // Message 102 ends the association and is forwarded with its data unchanged.
                case 102:
                    outer.associationInProgress.set(false);
                    outer.dispatch(outer.clientHandler, inputMessage.what, inputMessage.getData());
                    break;

                // Message 101 reaches the client only while notifications are enabled; otherwise
                // it is dropped.
                case 101:
                    if ((outer != null) && (outer.notificationsEnabled)) {
                        outer.dispatch(outer.clientHandler, inputMessage.what, inputMessage.getData());
                    }
                    break;

                // All other codes, including 201 and 224 from the state machines, pass through
                // unchanged.
                default:
                    outer.dispatch(outer.clientHandler, inputMessage.what, inputMessage.getData());
            }
        }
    }

    static {
        // Initialise CharValues collection.
        CHAR_VALUES.put('B', 0L);
        // Values run 0 to 31 in insertion order, and the upper- and lower-case forms of a letter
        // get different values, so lookups are case-sensitive; any character not listed makes
        // parseShortCode reject the code.
        CHAR_VALUES.put('b', 1L);
        CHAR_VALUES.put('C', 2L);
        CHAR_VALUES.put('D', 3L);
        CHAR_VALUES.put('d', 4L);
        CHAR_VALUES.put('F', 5L);
        CHAR_VALUES.put('f', 6L);
        CHAR_VALUES.put('G', 7L);
        CHAR_VALUES.put('g', 8L);
        CHAR_VALUES.put('H', 9L);
        CHAR_VALUES.put('h', 10L);
        CHAR_VALUES.put('K', 11L);
        CHAR_VALUES.put('L', 12L);
        CHAR_VALUES.put('M', 13L);
        CHAR_VALUES.put('m', 14L);
        CHAR_VALUES.put('N', 15L);
        CHAR_VALUES.put('n', 16L);
        CHAR_VALUES.put('P', 17L);
        CHAR_VALUES.put('p', 18L);
        CHAR_VALUES.put('R', 19L);
        CHAR_VALUES.put('r', 20L);
        CHAR_VALUES.put('T', 21L);
        CHAR_VALUES.put('t', 22L);
        CHAR_VALUES.put('U', 23L);
        CHAR_VALUES.put('V', 24L);
        CHAR_VALUES.put('W', 25L);
        CHAR_VALUES.put('X', 26L);
        CHAR_VALUES.put('4', 27L);
        CHAR_VALUES.put('5', 28L);
        CHAR_VALUES.put('6', 29L);
        CHAR_VALUES.put('8', 30L);
        CHAR_VALUES.put('9', 31L);
    }

    /**
     * Creates a mesh manager that holds a weak reference to the given Android Context.
     *
     * @param context the Android Context instance for this mesh manager. Cannot be null.
     */
    public MeshManager(Context context) {
        // Fails fast on null, because reinitialize later hands this context to Lock.
        Objects.requireNonNull(context, "Context cannot be null.");
        contextRef = new WeakReference<>(context);
    }

    /**
     * The uuidHash function object is a helper function used to calculate a 31-bit hash from a 128-bit UUID.
     *
     * @param uuid UUID to hash. Cannot be null.
     * @return A 31-bit hash of the uuid. **/
    public static int uuidHash(UUID uuid) {

        // Null is rejected with IllegalArgumentException rather than left to fail inside the byte
        // writes.
        if (uuid == null) {
            throw new IllegalArgumentException("UUID cannot be null.");
        }
        // Write the UUID big endian, then reverse the bytes.
        byte[] uuidBytes = new byte[16];
        ByteUtils.writeLong(uuid.getMostSignificantBits(), uuidBytes, 0, 8, false);
        ByteUtils.writeLong(uuid.getLeastSignificantBits(), uuidBytes, 8, 8, false);
        // Reversing all 16 bytes puts the UUID's last byte at index 0 before hashing.
        ByteUtils.reverseBytes(uuidBytes);

        // The cast keeps only the low 32 bits of the long that hashToLong returns.
        return (int) MeshSecurity.hashToLong(uuidBytes, false, true);
    }

    // Set the 'enabled' state of a device.
    private void setDeviceEnabled(int uuidHash, boolean state) {
        // MaspCodec is asked only when McpCodec.setEnabled returns false.
        if (!McpCodec.getInstance().setEnabled(uuidHash, state)) {
            MaspCodec.getInstance().setEnabled(uuidHash, state);
        }
    }

    // Dispatch the given message type and data to the handler, if there is one.
    private void dispatch(Handler handler, int msgType, Bundle data) {
        // With no client handler set, the message is silently dropped.
        if (handler != null) {
            Message msg = Message.obtain(handler, msgType);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * Retrieves the uuid hash from a short code.
     * <p/>
     * A short code is 24 characters long; every fifth character is a separator and is ignored.
     * Each remaining character encodes 5 bits using the alphabet
     * 'B b C D d F f G g H h K L M m N n P p R r T t U V W X 4 5 6 8 9', numbered from 0 to 31.
     * The sum of the numerical values of these characters must be a multiple of thirty-two.
     *
     * @param shortCode valid short code string
     * @return returns the 31-bit uuid hash encoded in the short code
     */
    public static int decodeShortCodeId(String shortCode) {
        // The mask keeps the int result non-negative; hashBits never exceeds 31 bits anyway.
        return (int)(parseShortCode(shortCode).hashBits & 0x7FFFFFFF);
    }

    /**
     * Gets the extra bits that follow the uuid hash in a short code string.
     * See {@link #decodeShortCodeId(String)} for the short code format.
     *
     * @param shortCode valid short code string
     * @return returns the extra bits represented by the short code.
     */
    public static long decodeShortCodeBits(String shortCode) {
        return parseShortCode(shortCode).extraBits;
    }

    private static ShortCode parseShortCode(String shortCode) {
        // Only the length is checked here; separator characters may be anything, because the loop
        // skips them.
        if ((shortCode == null) || (shortCode.length() != 24)) {
            throw new IllegalArgumentException("Short code is not valid.");
        }

        ShortCode result = new ShortCode();
        // 24 characters minus the separators at indexes 4, 9, 14 and 19 leave exactly 20 values.
        long[] values = new long[20];

        int idx = 0;
        long checksumSum = 0;

        // Every fifth character is a separator and is skipped.
        for (int i = 0;  i < shortCode.length(); i++) {
            // (i + 1) % 5 is zero for i = 4, 9, 14 and 19, the separator positions.
            if (((i + 1) % 5) != 0) {
                Long value = CHAR_VALUES.get(shortCode.charAt(i));
                if (value == null) {
                    throw new IllegalArgumentException("Short code is not valid.");
                }
                // All 20 values, including the last, count toward the checksum.
                checksumSum +=  value;
                values[idx++] = value;
            }
        }

        // The sum of the 20 values must be a multiple of 32. For example, nineteen 'B' (0) and one
        // '9' (31) sum to 31 and are rejected.
        if ((checksumSum % 32) != 0) {
            throw new IllegalArgumentException("Short code is not valid - checksum check failed.");
        }

        // The hash is a 31 bit value.
        result.hashBits = ((values[0] & 0x1F) << 26)  |
                                ((values[1] & 0x1F) << 21) |
                                ((values[2] & 0x1F) << 16) |
                                ((values[3] & 0x1F) << 11) |
                                ((values[4] & 0x1F) << 6)  |
                                ((values[5] & 0x1F) << 1)  |
                                ((values[6] & 0x10) >> 4);

        // hashBits above takes values 0-5 whole as bits 30 down to 1, plus the top bit of value 6
        // as bit 0, 31 bits in all. extraBits takes the low 4 bits of value 6 as bits 63-60 and
        // values 7-18 as twelve 5-bit groups filling bits 59-0. The values are longs, so the shift
        // by 60 works, and the result can be negative.
        result.extraBits = ((values[6] & 0x0F) << 60)  |
                         ((values[7] & 0x1F) << 55)  |
                         ((values[8] & 0x1F) << 50)  |
                         ((values[9] & 0x1F) << 45)  |
                         ((values[10] & 0x1F) << 40) |
                         ((values[11] & 0x1F) << 35) |
                         ((values[12] & 0x1F) << 30) |
                         ((values[13] & 0x1F) << 25) |
                         ((values[14] & 0x1F) << 20) |
                         ((values[15] & 0x1F) << 15) |
                         ((values[16] & 0x1F) << 10) |
                         ((values[17] & 0x1F) << 5)  |
                         (values[18] & 0x1F);

        return result;
    }

    static void validateUuidHash(int uuidHash31) {
        // A hash with bit 31 set, meaning any negative int, is rejected.
        if ((uuidHash31 & 0x80000000) != 0) {
            throw new IllegalArgumentException("Invalid UUID hash - should only be 31-bits.");
        }

    }

    static void validateDeviceId(int deviceId) {
        // Device ids are 16-bit, 0 to 65535 inclusive.
        if ((deviceId < 0) || (deviceId > 65535)) {
            throw new IllegalArgumentException(String.format("Device id out of range. Must be between 0x%4x and 0x%4x.", 0, 65535));
        }
    }

    /**
     * The startAssociation initiates a uuid hash association procedure. Only one association
     * may be in progress at a time.
     *
     * @param associationUuid hash of the UUID used to select the device for association (created using {@link MeshManager#uuidHash}).
     * @param timeoutMillis   the time that the associate procedure should wait before giving up.
     * @param setTtl          whether to set the association ttl
     * @param ttl             the ttl to use for the association
     * @return the request id of this call.
     */
    public int startAssociation(int associationUuid, long timeoutMillis, boolean setTtl, int ttl) {
        validateUuidHash(associationUuid);

        // getAndSet claims the flag in one step, so a second call made before the codecs report an
        // end throws instead of starting a parallel association.
        if (associationInProgress.getAndSet(true)) {
            throw new AssociationException("Association already in progress. Parallel association disabled");
        }

        return MaspCodec.getInstance().startAssociation(associationUuid, timeoutMillis, setTtl, ttl);
    }

    /**
     * The stop method stops (cancels) the current process.
     */
    public void stop() {
        Lock.stop();
    }

    /**
     * Sets the current device id number. Valid range from 0x1 to 0xFFFF.
     *
     * @param deviceId ID that will be associated with this devices control messages.
     */
    public void setDeviceId(int deviceId) {
        // Zero is excluded here, unlike validateDeviceId, which accepts 0.
        if (deviceId < 1 || deviceId > 65535) {
            throw new IllegalArgumentException(String.format("Device id out of range. Must be between 0x%4x and 0x%4x.",
                    1, 65535));
        }
        // The id is stored as a short, so 65535 becomes -1; getDeviceId masks it back.
        McpCodec.getInstance().setLocalDeviceId((short)(deviceId & 0xFFFF));
    }

    /**
     * Method to request data from a PTS enabled device.
     *
     * @param sourceDeviceId ID of the remote device to fetch data from.
     * @param streamId       ID of the indicated stream to fetch data from.
     * @param timeoutMillis  time to wait for the data.
     * @param timeToLive     the ttl of the data request
     */
    public void requestData(int sourceDeviceId, long streamId, long timeoutMillis, int timeToLive) {
        // Re-registers the handlers before the request, so its replies reach the current client
        // handler.
        reinitialize();
        Lock.requestData(sourceDeviceId, streamId, timeoutMillis, timeToLive);
    }

    /**
     * Method to configure a device.
     *
     * @param sourceDeviceId 31-bit uuid hash of the remote device to configure.
     * @param doAssociation  whether to associate the device.
     * @param assignedDeviceId the 16 bit device id given to the device
     */
    public void configureDevice(int sourceDeviceId, boolean doAssociation, int assignedDeviceId) {
        // Only the uuid hash is validated; assignedDeviceId is passed through unchecked.
        validateUuidHash(sourceDeviceId);
        MaspCodec.getInstance().sendAssociationControl(sourceDeviceId, doAssociation, assignedDeviceId);
    }

    /**
     * The time out interval determines how long the library will try to connect to a device in milliseconds.
     * Valid values are from 100 to 60000 (one minute).
     *
     * @param timeout Timeout in milliseconds
     */
    public void setTimeout(long timeout) {
        // Both bounds are inclusive.
        if (timeout < 100L || timeout > 60000L) {
            throw new IllegalArgumentException("Time out value must be between 100 and 60000 ms.");
        }
        PacketRouter.getInstance().setTimeoutMs(timeout);
    }

    /**
     * Attempts to connect to the specified {@link android.bluetooth.BluetoothDevice}.
     *
     * @param device {@link android.bluetooth.BluetoothDevice} to connect to - cannot be null.
     */
    public void connect(BluetoothDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("You must specify a BluetoothDevice object to connect to.");
        }

        // Reinitialising before connecting makes Lock use the current context and client handler.
        reinitialize();
        Lock.connect(device);
    }

    /**
     * This method sets the handler callback to use in order to deliver messages asynchronously, then
     * reinitialises the mesh.
     *
     * @param clientRef the handler to be notified with incoming messages
     */
    public void setHandler(Handler clientRef) {
        // The handler is stored before reinitialize runs, because reinitialize passes it to Lock.
        clientHandler = clientRef;
        reinitialize();
    }

    /**
     * Starts a scan for CSRmesh devices, sending results to the callback provided.
     *
     * @param callback ScanResultHandler instance - cannot be null.
     */
    public void startScan(ScanResultHandler callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Scan callback cannot be null.");
        }

        Lock.setScanListener(callback);
    }

    /**
     * Starts the bridge auto-connect: scans for bridges and keeps up to numBridges connected,
     * reconnecting when one is lost. Call {@link #setHandler(Handler)} and
     * {@link #startScan(ScanResultHandler)} first.
     *
     * @param numBridges      bridges to keep connected, 0 to 3
     * @param scanTimeMs      length of one scan, 1000 to 60000 ms
     * @param scanDelayTimeMs pause before a scan is repeated, 0 to 3600000 ms
     * @param numScanAttempts scans before giving up (message 5), 0 to 100, 0 for no limit
     */
    public void startAutoConnect(int numBridges, long scanTimeMs, long scanDelayTimeMs, int numScanAttempts) {
        // Arguments are passed to Lock unchanged; no range check happens here.
        Lock.start(numBridges, scanTimeMs, scanDelayTimeMs, numScanAttempts);
    }

    /**
     * This method sets the filter to use to scan devices. Refer to {@link MeshManager#startScan(ScanResultHandler)}.
     *
     * @param filterString string representing the filter UUID
     */
    public void setFilter(String filterString) {
        Lock.setFilter(filterString);
    }

    /**
     * This method enables or disables scan events from being generated.
     *
     * @param state true to enable scanning, false to disable
     */
    public void setScanning(boolean state) {
        // Disabling when not scanning returns early without calling Lock.
        if ((state == false) && (scanning != true)) {
            return;
        }

        // Whatever Lock reports becomes the new scanning state, which may differ from the
        // requested one.
        scanning = Lock.setScanning(state);
    }

    /**
     * This convenience method sets the notification state and the scan state. If both are set to false
     * then the method throws an {@link IllegalArgumentException}.
     *
     * @param notifications true to enable notifications, false to disable.
     * @param scan          true to enable scan events, false to disable
     */
    public void setNotificationsAndScanning(boolean notifications, boolean scan) {
        // Unlike setNotifications, this path leaves knownDeviceIds untouched.
        if ((notifications == false) && (scan == false)) {
            throw new IllegalArgumentException("At least one of notifications or scanning must be enabled.");
        }

        Lock.setPrimaryMode(notifications);
        // The flag is updated after Lock, so IncomingHandler starts or stops relaying message 101
        // from here on.
        notificationsEnabled = notifications;
        Lock.setHoldAllowed(scan);
    }

    /**
     * Processes a scan record received by the client's scan callback and forwards any CSRmesh
     * data found in it to the library.
     *
     * @param bluetoothDevice {@link android.bluetooth.BluetoothDevice} that sent the scan record
     * @param scanData        raw scan record data
     * @param rssi            RSSI value corresponding to signal strength
     * @return true if CSRmesh data was found and processed, false otherwise.
     */
    public boolean onScanRecord(BluetoothDevice bluetoothDevice, byte[] scanData, int rssi) {
        // A null device, null data or empty record throws rather than returning false.
        if ((bluetoothDevice == null) || (scanData == null) || (scanData.length <= 0)) {
            throw new IllegalArgumentException("Invalid scan record.");
        }
        int currentLength;
        // A single timestamp taken before parsing is attached to any ScanEvent built below.
        long timestamp = SystemClock.elapsedRealtimeNanos();
        // Each advertising element is a length byte followed by that many bytes, so the step is
        // length + 1. Math.max turns a negative length byte into a step of 1, so the loop always
        // moves forward. Example: elements 02 01 06 then 05 16 F1 FE AA BB are visited at i = 0
        // and i = 3.
        for (int i = 0; i < scanData.length; i+=Math.max(scanData[i] + 1, 1)) {
            // Look for CSRmesh service data
            currentLength = scanData[i];
            // An element that claims to run past the end of the record rejects the whole record.
            if ((currentLength + i + 1) > scanData.length) {
                return false;
            }
            // A service-data element (AD type 0x16) whose first two bytes equal SCAN_MARKER
            // qualifies. Continuing the example, the element at i = 3 has length 5, so 5 - 3 = 2
            // bytes starting at i + 4 (AA BB) are delivered.
            if ((currentLength > 3) && (scanData[i+1] == (byte)0x16)
               && (scanData[i+2] == SCAN_MARKER[0]) && (scanData[i+3] == SCAN_MARKER[1])) {
                // A qualifying element must also end within the first 31 bytes of the record.
                if ((currentLength + i + 1) > Math.min(31, scanData.length)) {
                    return false;
                }
                byte[] data = new byte[currentLength - 3];
                System.arraycopy(scanData, i + 4, data, 0, currentLength - 3);

                // Only the first qualifying element is delivered; the method returns immediately.
                Lock.deliverData(data, rssi);
                return true;
            } else if ((currentLength > 2) && (scanData[i+1] == (byte)0x03)
               && (scanData[i+2] == SCAN_MARKER[0]) && (scanData[i+3] == SCAN_MARKER[1])) {

                // An element of type 0x03 starting with the marker bytes is reported as a found
                // device, wrapping the whole record, the RSSI and the timestamp.
                Lock.onDeviceFound(new ScanEvent(bluetoothDevice, scanData, rssi, timestamp));
                return true;
            } else if (currentLength == 0)  { // done...
                // A zero length byte marks the end of the useful data.
                return false;
            }
        }
        return false;
    }

    /**
     * The reinitialize method re-registers the internal handlers and the client handler.
     */
    public void reinitialize() {
        // Order: the router starts first, then both codecs get messageHandler, then Lock gets the
        // context and the client handler.
        PacketRouter.getInstance().start();
        MaspCodec.getInstance().startWithHandler(messageHandler);
        McpCodec.getInstance().startWithHandler(messageHandler);
        Lock.init(contextRef.get(), clientHandler);
    }

    /**
     * The retry count is used to set the number of retries.
     *
     * @param retries value within the range 0..100.
     */
    public void setRetries(int retries) {
        // Both bounds are inclusive.
        if ((retries < 0) || (retries > 100)) {
            throw new IllegalArgumentException(String.format("Number of retries must be between %d and %d.", 0, 100));
        }
        PacketRouter.getInstance().setRetryCount(retries);
    }

    /**
     * The setNotifications method allows you to set the notification state of the manager.
     *
     * @param state true to enable notifications, false to disable.
     */
    public void setNotifications(boolean state) {
        if (notificationsEnabled != state) {
            if (state == false) {
                Lock.setPrimaryMode(false);
                // Turning notifications off also forgets every device id collected so far.
                knownDeviceIds.clear();
            } else {
                Lock.setPrimaryMode(true);
            }

            notificationsEnabled = state;
        }
    }

    /**
     * The getDeviceId method reads the device id currently set.
     *
     * @return deviceId with which mesh model operations will be issued.
     */
    public int getDeviceId() {
        // Masking undoes the sign of the stored short, so a stored -1 reads back as 65535.
        return McpCodec.getInstance().getLocalDeviceId() & 0xFFFF;
    }

    /**
     * The setTtl method sets the TTL value used by the network to pass messages between elements.
     *
     * @param ttl Number of hops, in the range 0 to 255.
     */
    public void setTtl(int ttl) {
        // Both bounds are inclusive.
        if ((ttl < 0) || (ttl > 255)) {
            throw new IllegalArgumentException(String.format("TTL should be in the range %d to %d", 0, 255));
        }
        PacketRouter.getInstance().setDefaultTtl(ttl);
    }

    /**
     * The getRetries method reads the current value from the mesh settings.
     *
     * @return the current value.
     */
    public int getRetries() {
        // Reports one less than the router's stored count; a stored 4 reads as 3.
        return PacketRouter.getInstance().getRetryCount() - 1;
    }

    /**
     * The disableDevice instructs the library to stop attempting to connect to a remote device.
     * Devices can be reenabled via {@link #enableDevice(int)}.
     *
     * @param deviceId id of the device
     */
    public void disableDevice(int deviceId) {
        // Uses the same McpCodec-then-MaspCodec lookup as enableDevice.
        setDeviceEnabled(deviceId, false);
    }

    /**
     * Method to set a pass phrase for a wireless mesh.
     *
     * @param phrase pass phrase to be used as a seed for the network key.
     */
    public void setPassPhrase(String phrase) {
        // Null or empty phrases are rejected before any key is stored.
        if ((phrase == null) || (phrase.length() == 0)) {
            throw new IllegalArgumentException("Invalid pass phrase.");
        }
        MeshSecurity.storeKey("NETKEY", phrase, "\0MCP");
    }

    /**
     * The enableDevice reinstates a device that had operations previously prevented.
     *
     * @param deviceId id of the device
     */
    public void enableDevice(int deviceId) {
        setDeviceEnabled(deviceId, true);
    }

    /**
     * Result holder for parseShortCode: the 31-bit hash, and 64 further bits taken from the rest
     * of the code.
     */
    private static class ShortCode {
        public long hashBits;
        public long extraBits;
    }
}
