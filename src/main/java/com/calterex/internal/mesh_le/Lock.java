package com.calterex.internal.mesh_le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.calterex.csrmesh2.ScanResultHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

// Bluetooth LE bearer: scans for bridges, manages GATT connections and writes packets to them.
public final class Lock {

    private static WeakReference<Context> contextRef;
    private static BluetoothAdapter bluetoothAdapter;
    private static WeakReference<Handler> handlerRef;
    private static Handler handler;
    private static boolean active = false;
    private static boolean scanning = false;
    private static boolean discovering = false;
    private static boolean shuttingDown = false;
    private static AtomicBoolean offNotified = new AtomicBoolean(false);
    private static ArrayList<ScanEvent> scanResults = new ArrayList<ScanEvent>();
    private static ArrayList<BluetoothDevice> pendingDevices = new ArrayList<BluetoothDevice>();
    private static int maxBridges;
    private static long scanTimeMs;
    private static long scanDelayMs;
    private static int scanAttempts;
    private static int maxScanAttempts;
    /**
     * Counts setScanning(true) callers; the scan stops when it returns to 0.
     */
    private static int scanRefCount;
    /**
     * The single connection between connectGatt and promotion.
     */
    private static GattConnection connecting;
    private static ScanResultHandler scanListener;
    private static boolean initialized = false;
    private static boolean altUuidsInUse = false;
    private static boolean primaryMode = true;
    private static boolean holdAllowed = true;
    private static AtomicBoolean holdRequested = new AtomicBoolean(false);
    /**
     * Keyed by device address; the skip-list keeps values in address order for writeBridge.
     */
    private static ConcurrentSkipListMap<String, GattConnection> connections =
      new ConcurrentSkipListMap<String, GattConnection>();
    private static Iterator<GattConnection> notifyIterator;
    private static GattConnection notifyConnection;
    private static Object leScanCallback21;
    private static final Object lock = new Object();
    /**
     * Holds a secondary-characteristic chunk until the primary notification completes the packet.
     */
    private static byte[] partialData;
    private static final String targetAddress = null;
    /**
     * The network's UUID (setFilter): a bridge advertisement passes only when it lists it. Null
     * passes all.
     */
    private static ParcelUuid filterUuid;

    private static final ParcelUuid serviceUuid =
      ParcelUuid.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    private static final UUID primaryCharUuid =
      UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    private static final UUID secondaryCharUuid =
      UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");
    private static final UUID altPrimaryCharUuid =
      UUID.fromString("0000D011-D102-11E1-9B23-00025B00A5A5");
    private static final UUID altSecondaryCharUuid =
      UUID.fromString("0000D012-D102-11E1-9B23-00025B00A5A5");
    private static final UUID clientConfigUuid =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static {
        // leScanCallback21 is held as Object and created here, so no field of this class needs the
        // ScanCallback type below API level 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
          createLeScanCallback21();
        }
    }

    private static void startLeScan() {
        // Use the legacy scan API below API level 21.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          bluetoothAdapter.startLeScan(leScanCallback);
        }
        else{
          bluetoothAdapter.getBluetoothLeScanner().startScan((ScanCallback) leScanCallback21);
        }
    }

    private static void stopLeScan() {
        // Use the legacy scan API below API level 21.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          bluetoothAdapter.stopLeScan(leScanCallback);
        }
        else{
          bluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) leScanCallback21);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void createLeScanCallback21(){
      leScanCallback21 = new ScanCallback(){
      public void onScanResult(int callbackType, ScanResult result) {
        // Results without a scan record, or filtered out, are not forwarded.
        if(result.getScanRecord()!= null && passesFilter(result.getScanRecord())){
          scanListener.onScanResult(result.getDevice(), result.getRssi(),
          result.getScanRecord().getBytes());
        }
      }
    };
    }


    // Mesh traffic (service data FEF1) always passes: its MAC tells the networks apart.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean passesFilter(ScanRecord record) {
        return filterUuid == null || record.getServiceData(serviceUuid) != null
          || (record.getServiceUuids() != null && record.getServiceUuids().contains(filterUuid));
    }

    static void setFilter(String uuid) {
        filterUuid = (uuid == null) ? null : ParcelUuid.fromString(uuid);
    }

    /**
     * Asks a device for a data stream: an MCP stream acknowledgement (0x72) of 0 bytes that
     * carries the stream id at bytes 10-17. The device answers with a stream (0x70, 0x71, 0x70)
     * that the idle handlers of McpStateMachine report as 213 and 215. The scan is held for
     * timeoutMs so replies carried in advertisements are heard. The ttl is the network's
     * (MeshManager.setTtl); the request carries no other.
     */
    static void requestData(int sourceDeviceId, long streamId, long timeoutMs, int ttl) {
        McpCodec codec = McpCodec.getInstance();
        Packet request = codec.buildPacket(18, (byte) 0x72, codec.getLocalDeviceId(), sourceDeviceId);
        request.writeInt(0, 8, 2, true);
        request.writeLong(streamId, 10, 8, true);
        codec.deliver(request);

        setHold(true);
        handler.postDelayed(new Runnable() {
            public void run() {
                setHold(false);
            }
        }, timeoutMs);
    }

    private static BluetoothAdapter.LeScanCallback leScanCallback =
      new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi,
            final byte[] scanRecord) {
            scanListener.onScanResult(device, rssi, scanRecord);
        }
    };

    private static void restartIfEnabled() {
        if (active) {
            if((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
                beginScan();
            } else {
                notifyBluetoothOff();
            }
        }
    }

    private static final AtomicBoolean connectPending = new AtomicBoolean(false);

    @SuppressWarnings("rawtypes")
    static class ScanEventComparatorByRssi implements Comparator {
        public int compareByRssi(ScanEvent o1, ScanEvent o2) {
            // Arguments are swapped to sort by descending RSSI: -40 comes before -70.
            return (Integer.valueOf(o2.getRssi()).compareTo(Integer.valueOf(o1.getRssi())));
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByRssi((ScanEvent)o1, (ScanEvent)o2);
        }
    }

    private static Comparator<ScanEvent> rssiComparator = new ScanEventComparatorByRssi();

    private static Runnable scanTimeout = new Runnable() {
        public void run() {
            // Synchronized on Lock.class like onDeviceFound, so no result is added while the list
            // is sorted and consumed.
            synchronized(Lock.class) {
                discovering = false;
                setScanning(false);

                if (!scanResults.isEmpty()) {
                    // Connect when at least one device is found.
                    scanAttempts = 0;
                    Collections.sort(scanResults, rssiComparator);
                    connectNext();

                } else if (maxScanAttempts != 0 && scanAttempts >= maxScanAttempts) {
                    // Add a Bundle to store the data
                    final Bundle scanFailData = new Bundle();
                    // Store the number of bridges connected
                    scanFailData.putInt("NUMCONNECTIONS", connections.size());
                    // Scan failed
                    sendMessageWithData(handlerRef.get(), 5, scanFailData);
                } else {
                    // An empty scan under the limit lands here, and with maxScanAttempts of 0
                    // always, so scanning repeats, each new scan after scanDelayMs.
                    handler.postDelayed(restartScan, scanDelayMs);
                }
            }
        }
    };

    private static Runnable restartScan = new Runnable() {
        public void run() {
            beginScan();
        }
    };

    private static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
         ch) {

            if (primaryMode == false) {
                // Ignore, it's notify only.
                return;
            }

            if (ch.getUuid().compareTo(characteristicUuid(0)) == 0) {
                // With nothing buffered the whole packet fit in the primary notification, so it is
                // delivered alone.
                if (partialData == null) {
                    partialData = ch.getValue();
                    deliverPacket(partialData, 0);
                } else {
                    final byte[] notifyData = ch.getValue();
                    if(notifyData == null) {
                        deliverPacket(partialData, 0);
                    } else{
                        // The secondary notification holds the leading bytes and the primary one
                        // finishes the packet, so the buffer is copied first. Example: a 20-byte
                        // secondary chunk then an 8-byte primary chunk give one 28-byte packet.
                        final byte[] fullData = new byte[partialData.length + notifyData.length];
                        System.arraycopy(partialData, 0, fullData, 0, partialData.length);
                        System.arraycopy(notifyData, 0, fullData, partialData.length,
                          notifyData.length);
                        deliverPacket(fullData, 0);
                      }
                }

                // Cleared after every primary notification so the next packet starts from an empty
                // buffer.
                partialData = null;
            } else if (ch.getUuid().compareTo(characteristicUuid(1)) == 0) { // chunk to buffer
                // Do not overwrite full packet.
                if (partialData != null) {
                    // A second secondary chunk that arrives before a primary one is dropped; the
                    // first buffered chunk is kept.
                    return;
                }

                // Save data temporarily. If no more notifications received then deliver this.
                partialData = ch.getValue();
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
          characteristic, int status){
            if(currentWrite != null){
              handler.removeCallbacks(writeTimeout);
              // Check the status
              if(status == BluetoothGatt.GATT_SUCCESS) {
                  // writesDone counts successful writes of this packet; it stays 0 while every
                  // attempt has failed.
                  currentWrite.writesDone++;
              }
              // Retry a failed write on another bridge
              if(status != BluetoothGatt.GATT_SUCCESS && retryOnNextBridge(currentWrite)) {
                  return;
              }
                // writesDone 0 means nothing has succeeded: the packet is resent up to three
                // times, then dropped with message 226 and the next packet is started.
                if(currentWrite.writesDone == 0) {
                  if(!retryFailedWrite(currentWrite)){
                    // Send the next ByteChunk in the queue
                    writeNext();
                    // Broadcast the failure to the application
                    sendMessage(handlerRef.get(), 226);
                  }
                  return;
                } else if(currentWrite.step != 1 && currentWrite.chunks[1] != null) {
                  // Second chunk still pending
                  currentWrite.step++;
                  writeBridge(currentWrite);
                  return;
                }
            }
           // Reached with no current packet or when this packet is finished; starts the next
           // queued one.
           writeNext();
        }

        @Override
        public void onConnectionStateChange(android.bluetooth.BluetoothGatt gatt, int status,
          int newState) {
            // Find BluetoothDevice address.
            String address = gatt.getDevice().getAddress();
            // Check if the connecting object is for this address
            boolean connectingThis = (connecting != null) && (connecting.gatt != null) &&
            (connecting.gatt.getDevice().getAddress().compareTo(address) == 0);

            // Only handles the error 133 with connectingThis.
            if ((status == 133) && connectingThis) {
                // Allow a new connection attempt.
                connectPending.set(false);
            }

            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED: // Proceed with service discovery.
                    if (connectingThis) {
                        connecting.gatt.discoverServices();
                    }
                    break;

                case BluetoothGatt.STATE_DISCONNECTED: // Connection is lost.
                    boolean removePending = false;
                    BluetoothGatt oldGatt = null;

                    if(connectingThis) {
                        /* While the bridge was pending the connection was lost
                         * so we need to clear off the pending gatt instance and any
                         * state relating to this being a pending connection.
                         */
                        connecting.gatt.close();
                        connecting = null;
                        connectPending.set(false);
                        removePending = true;
                    }

                    if(connections.get(address) != null) {
                        oldGatt = connections.get(address).gatt;
                    }

                    if(oldGatt != null) {
                        removePending = true;
                        connections.remove(address);

                        oldGatt.close();
                    }

                    // removePending is true only for a device this class was tracking; other
                    // disconnects send nothing.
                    if (removePending) {
                        if(!shuttingDown){
                            final Bundle leDisconnectData = new Bundle();
                            // Store the address of the device that was disconnected
                            leDisconnectData.putString("DEVICEADDRESS", address);
                            // Store the number of bridges connected
                            leDisconnectData.putInt("NUMCONNECTIONS", connections.size());
                          // Notify SDK user interface: disconnected
                            sendMessageWithData(handlerRef.get(), 2, leDisconnectData);
                        }


                        // Special handling for when we have no more connections.
                        if (connections.size() == 0) {
                            // During shutdown message 3 is sent only once the last connection has
                            // gone.
                            if(shuttingDown) {
                                // Shutdown complete
                                sendMessage(handlerRef.get(), 3);
                                return;
                            }
                            if(!bluetoothAdapter.isEnabled()) {
                                notifyBluetoothOff();
                                return;
                            }
                        } else if(shuttingDown) {
                            return;
                        }

                        // Replaces the lost bridge, taking queued devices first.
                        connectNext();
                    }

                    break;

                default:
                    Log.w("Mesh:LeBearer", "Unexpected BLE state change.");
                    break;
            }
        }

        public void onDescriptorWrite(android.bluetooth.BluetoothGatt gatt,
            android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
            // Check which Gatt object to use
            GattConnection targetConnection = connecting != null ? connecting : notifyConnection;

            // Check the connecting object exists and the address matches before continuing
            if(targetConnection == null ||
               targetConnection.gatt == null ||
               targetConnection.gatt.getDevice().getAddress().compareTo(
                 gatt.getDevice().getAddress()) != 0) {
                return;
            }

            // Notifications are enabled one descriptor at a time, each step started from this
            // callback, because a GATT client handles one outstanding operation per connection:
            // primary, then secondary, then promotion or the next connection.
            if(Arrays.equals(descriptor.getValue(),
              android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {

                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (characteristic.getUuid().compareTo(characteristicUuid(0)) == 0) {
                        targetConnection.enabledUuids[0] = characteristic.getUuid();

                        // Proceed with the secondary UUID.
                        enableNotification(targetConnection.gatt, characteristicUuid(1));
                    } else if(descriptor.getCharacteristic().getUuid()
                      .compareTo(characteristicUuid(1)) == 0) {
                        targetConnection.enabledUuids[1] = characteristic.getUuid();

                        if (connecting != null) {
                            // Promote the pending connection.
                            promoteConnection();
                        } else if (notifyIterator != null && notifyIterator.hasNext()) {
                            advanceNotifications(true);
                        }
                    }
                } else {
                    // Failed to enable notifications, close this connection.
                    targetConnection.gatt.disconnect();
                }
            } else if (Arrays.equals(descriptor.getValue(),
              android.bluetooth.BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    boolean allDisabled = true;

                    if (descriptor.getCharacteristic().getUuid().compareTo(
                      characteristicUuid(0)) == 0) {
                        targetConnection.enabledUuids[0] = null;

                        // Disabling works the same way: when one characteristic finishes, the
                        // other is disabled if still on, and only when both are off does the walk
                        // move on.
                        if (targetConnection.enabledUuids[1] != null) {
                            disableNotification(targetConnection.gatt, characteristicUuid(1));
                            allDisabled = false;
                        }
                    } else if (descriptor.getCharacteristic().getUuid().compareTo(
                      characteristicUuid(1)) == 0) {
                        targetConnection.enabledUuids[1] = null;

                        if (targetConnection.enabledUuids[0] != null) {
                            disableNotification(targetConnection.gatt, characteristicUuid(0));
                            allDisabled = false;
                        }
                    }

                    if (allDisabled) {
                        advanceNotifications(false);
                    }
                } else {
                    Log.e("Mesh:LeBearer", "Failed to disable notifications for " +
                      gatt.getDevice().getAddress());
                }
            }
        }

        public void onServicesDiscovered(android.bluetooth.BluetoothGatt gatt, int status) {
            // Check the gatt object
            if (connecting != null && (connecting.gatt != null) &&
              (connecting.gatt.getDevice().getAddress().compareTo(
              gatt.getDevice().getAddress()) == 0)) {
                // Retrieve required services.
                BluetoothGattService readService = connecting.gatt.getService(
                  serviceUuid.getUuid());

                // altUuidsInUse is one static, so the most recently discovered device decides
                // which UUIDs characteristicUuid returns for every connection. A disconnect here
                // is cleaned up in onConnectionStateChange.
                if (status == BluetoothGatt.GATT_SUCCESS && readService != null) {
                    // Determine which set of characteristic UUIDs the device uses.
                    altUuidsInUse = (readService.getCharacteristic(altPrimaryCharUuid) != null);

                    // Enable characteristic notifications.
                    if (primaryMode) {
                        // Proceed to enable notifications of the primary UUID.
                        enableNotification(connecting.gatt, characteristicUuid(0));
                    } else {
                        // Promote the pending connection immediately in notify-only mode.
                        promoteConnection();
                    }
                } else {
                    // Device with required service wasn't found or discovery failed.
                    connecting.gatt.disconnect();
                }
            }
        }
    };

    private static void connectNext() {
        // Process pending device list first.
        if (pendingDevices.size() > 0) {
            // Devices queued by connect() go first and bypass the active and maxBridges checks.
            connectDevice(pendingDevices.remove(0), false);
            return;
        }

        if (!active || connections.size() >= maxBridges)
            return;

        boolean restart = true;

        if((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()){
            return;
        }

        // scanTimeout sorts scanResults strongest first, so the first fresh unconnected entry is
        // the best candidate.
        if (!scanResults.isEmpty()) {
            // Connect to the first recent result that is not already connected.
            do {
                if (scanResults.isEmpty()) {
                    break;
                }
                ScanEvent newEvent = scanResults.remove(0);
                // Results 300000 ms (5 minutes) old or older are skipped. Example: one seen 6
                // minutes ago gives 360000 and is dropped.
                if ((SystemClock.elapsedRealtimeNanos() - newEvent.getTimestampNanos()) / 1000000 >= 300000) {
                    continue;
                }

                if (!connections.containsKey(newEvent.getDevice().getAddress())) {
                    connectDevice(newEvent.getDevice(), true);
                    restart = false;
                    break;
                }
            } while (true);
        }

        // Restart the scan.
        if (restart && active) {
            // Reached when no candidate was found, so scanning starts again.
            beginScan();
        }
    }

    private static void beginScan() {
        if((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()){
            return;
        }

        // Begin a new scan with a timeout.
        scanAttempts++;
        scanResults.clear();
        // scanTimeout ends this scan after scanTimeMs and decides whether to connect, rescan or
        // give up.
        handler.postDelayed(scanTimeout, scanTimeMs);
        discovering = true;
        setScanning(true);
    }

    private static void promoteConnection() {
        String address = connecting.gatt.getDevice().getAddress();
        // Move connection to active table
        connections.put(address, connecting);
        connecting = null;

        // Add a Bundle to store the data
        final Bundle leConnectedData = new Bundle();
        // Store the address of the device that was connected to
        leConnectedData.putString("DEVICEADDRESS", address);
        // Store the number of bridges connected
        leConnectedData.putInt("NUMCONNECTIONS", connections.size());
        // Notify SDK user interface: connected
        sendMessageWithData(handlerRef.get(), 1,
          leConnectedData);
        // Cleared only after connecting is reset, so the next attempt cannot overwrite the
        // connection just promoted.
        connectPending.set(false);

        // Start connecting to the next device.
        connectNext();
    }

    private static void notifyBluetoothOff() {
        // Only notify once, and only if active.
        if (offNotified.compareAndSet(false, true) && active) {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                // Bluetooth is off, the user has to turn it back on.
                sendMessage(handlerRef.get(), 4);
            }
        }
    }

    static void stop() {
        // Set first so disconnect callbacks neither report each bridge nor reconnect, and send
        // message 3 when the last one closes.
        shuttingDown = true;

        if (active) {
            // Remove BLE state change listener.
            contextRef.get().unregisterReceiver(stateReceiver);

            active = false;
        }

        // Disconnect all bridges, and the pending one
        final GattConnection pending = connecting;
        if(pending != null) {
            if(pending.gatt != null) {
                pending.gatt.disconnect();
            }
        }
        // With nothing connected, shutdown completes at once.
        if (connections.size() == 0) {
            // Shutdown complete
            sendMessage(handlerRef.get(), 3);
        } else{
            for (GattConnection p : connections.values()) {
                p.gatt.disconnect();
            }
        }
    }

    static void start(int numBridges, long scanTimeMs, long scanDelayTimeMs,
      int numScanAttempts) {
        // Validate.
        if (numBridges < 0 || numBridges > 3){
            throw new IllegalArgumentException("Range of numBridges is 0 to 3");
        }

        if (scanTimeMs < 1000 || scanTimeMs > 60000) {
            throw new IllegalArgumentException("Range of scanTimeMs is 1 second to 1 minute " +
            "(specified in ms)");
        }

        if (scanDelayTimeMs < 0 || scanDelayTimeMs > 3600000) {
            throw new IllegalArgumentException("Range of scanDelayTimeMs is 0ms to 1 hour " +
            "(specified in ms)");
        }

        if (numScanAttempts < 0 || numScanAttempts > 100) {
            throw new IllegalArgumentException("Range of numScanAttempts is 0 to 100");
        }

        // Ranges checked above: 0 to 3 bridges, scans of 1 s to 1 min, delays up to 1 h, and 0 to
        // 100 attempts where 0 means no limit.
        maxBridges = numBridges;
        Lock.scanTimeMs = scanTimeMs;
        Lock.scanDelayMs = scanDelayTimeMs;
        maxScanAttempts = numScanAttempts;
        scanAttempts = 0;
        shuttingDown = false;

        // The receiver is registered once per active period; stop unregisters it.
        if (!active) {
            // Listen for Bluetooth adapter state changes.
            scanResults.clear();
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            contextRef.get().registerReceiver(stateReceiver, filter);
            active = true;
        }

        // No scan when enough bridges are already connected.
        if (numBridges > connections.size()) {
            // Start a scan.
            restartIfEnabled();
        }
    }

    static void connect(BluetoothDevice device) {
        shuttingDown = false;

        // Queue the device while another connection is pending.
        if (connecting != null && connecting.gatt != null) {
            // Queued devices are taken by connectNext once the pending connection is promoted or
            // lost.
            pendingDevices.add(device);
        } else{
            connectDevice(device, false);
        }
    }

    private static void connectDevice(BluetoothDevice device, boolean autoConnection) {

        // Allows a single GATT connection attempt at a time; the flag is cleared by
        // promoteConnection, by a disconnect of the pending device, by status 133 on it, or below
        // when no attempt is made.
        if(!connectPending.getAndSet(true)){
        // Automatic connections respect maxBridges; devices passed to connect() are not limited.
        if ((connections.size() < maxBridges) || !autoConnection)
        {
            if(device != null)
            {
            if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) {
                connecting = new GattConnection();
                // autoConnect false asks for a direct connection; progress arrives in
                // gattCallback.
                connecting.gatt =
                  device.connectGatt(contextRef.get(), false, gattCallback);
                return;
            }
        }
      }
      // No connection attempted: allow the next one.
      connectPending.set(false);
      }
    }
    
    static void init(Context context, Handler handler) {
        // Only the first call has effect; later contexts and handlers are ignored.
        if (!initialized) {
            initialized = true;
            // The application context is kept so no Activity is held.
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            handlerRef = new WeakReference<Handler>(handler);
            BluetoothManager bluetoothManager =
                (BluetoothManager)contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one; all scan and write timeouts run there.
            Lock.handler = new Handler();
            shuttingDown = false;
            scanAttempts = 0;
            discovering = false;
            notifyIterator = null;

            // Get a reference to a phones Bluetooth system adapter.
            bluetoothAdapter = bluetoothManager.getAdapter();
          }
    }

    static void setScanListener(ScanResultHandler listener) {
      scanListener = listener;
    }

    static void dispatchPacket(Packet packet) {
      PacketRouter.getInstance().enqueueIncoming(packet);
    }

    private static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

           if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

                switch(state){
                  case BluetoothAdapter.STATE_OFF:
                    if(connecting != null && connecting.gatt != null) {
                        connecting.gatt.disconnect();
                    }
                    else if (connections.size() == 0) {
                        // Nothing pending and nothing connected, so no disconnect callback will
                        // report the power-off.
                        notifyBluetoothOff();
                    }
                    break;
                  case BluetoothAdapter.STATE_ON:
                      // Re-armed so the next power-off is reported again.
                      offNotified.compareAndSet(true, false);
                      // Fetch the adapter again now that Bluetooth is on.
                      BluetoothManager bluetoothManager =
                        (BluetoothManager)contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
                      bluetoothAdapter = bluetoothManager.getAdapter();

                      if(bluetoothAdapter != null) {
                        if(active)
                        {
                          // Add a Bundle to store the data
                            final Bundle btData = new Bundle();
                            // Store the number of bridges connected
                            btData.putInt("NUMCONNECTIONS", connections.size());
                            // Notify SDK user interface
                            sendMessageWithData(handlerRef.get(), 2, btData);
                          // Message 2 is sent just before this with only the connection count and
                          // no address.
                          beginScan();
                        }
                      } else {
                          Log.e("Mesh:LeBearer", "Failed to get Bluetooth adapter object!");
                      }

                      break;
                  default :
                      break;
                }
             }
        }
    };

    private static class GattConnection {
        public BluetoothGatt gatt;
        /**
         * Indices 0 and 1 record which characteristic notifications are on; null means off.
         */
        public UUID[] enabledUuids = new UUID[2];
    }

    // Queue of packets waiting to be written to a bridge.
    private static ConcurrentLinkedQueue<ByteChunks> writeQueue = new ConcurrentLinkedQueue<ByteChunks>();
    private static ByteChunks currentWrite = null;

    public static void writeBridge(ByteChunks chunks) {
      byte[] chunk = new byte[0];
      boolean cp0 = false;
      //Determine which chunk to write to which control point
      if(chunks.step == 0) {
        chunk = chunks.chunks[0];
        // On the first step a packet without a second chunk, or any packet when alt UUIDs are in
        // use, goes to index 0. Otherwise the first 20 bytes go to index 1 and the rest to index
        // 0, matching how notifications are reassembled. Example: a 33-byte packet sends 20 bytes
        // on index 1, then 13 bytes on index 0.
        cp0 = (altUuidsInUse || chunks.chunks[1] == null);
      } else if(chunks.step == 1) {
        if(chunks.chunks[1] != null)
        {
          chunk = chunks.chunks[1];
          cp0 = !altUuidsInUse;
        } else {
            // With alt UUIDs a single 20-byte packet is followed by a write of an empty array to
            // index 1; any other packet without a second chunk ends here.
            if(!altUuidsInUse || chunks.chunks[0].length != 20) {
                //We have a bad state shift to the next write
                writeNext();
                return;
            }
        }
      } else {
        // Any other step writes an empty array to index 0.
        cp0 = true;
      }

      BluetoothGatt newGatt = null;

      Iterator<GattConnection> it = connections.values().iterator();
      // Takes the connection at index bridgesTried in address order, or the
      // last one.
      for (int i = 0; i <= chunks.bridgesTried && i < connections.values().size(); i++) {
          newGatt = it.next().gatt;
      }
      if(newGatt != null){
        // Cancelled in onCharacteristicWrite; if no callback arrives within 5 seconds,
        // writeTimeout abandons this packet and starts the next queued one.
        handler.postDelayed(writeTimeout, 5000);
        // If the write cannot be issued there will be no callback, so the failure is reported as
        // message 226 and the queue moves on at once.
        if(!writeControlPoint(newGatt, chunk, cp0 ? 0 : 1)) {
        // We failed to write to a bridge.
        sendMessage(handlerRef.get(), 226);
        writeNext();
        }
      } else {
        // No bridge is left: the packet is dropped, as sendData drops one, and the queue moves on.
        writeNext();
      }
    }

    private static boolean retryOnNextBridge(ByteChunks chunks) {
      // bridgesTried counts bridges already tried. Example: with 3 connections at most 2 retries go
      // to another bridge.
      if(chunks.bridgesTried < (connections.values().size() - 1)) {
        // Move to the next bridge, same step
        chunks.bridgesTried++;
        // Wait for 100ms to prevent bridge oversaturation.
        try {
          // The sleep blocks the thread that delivered the write callback for 100 ms.
          Thread.sleep(100);
        }catch(Exception e){

        }
        // Retry to send the chunk on another bridge.
        writeBridge(chunks);
        return true;
      } else{
        return false;
      }
    }

    private static boolean retryFailedWrite(ByteChunks chunks){
      // resendCount values 0, 1 and 2 allow three resends before the packet is
      // dropped.
      if(chunks.resendCount < 3) {
        // Resend the same chunk
        chunks.resendCount++;
        // Retry to send the chunk again
        writeBridge(chunks);
        return true;
      } else{
          Log.e("Mesh:LeBearer", "Failed to write to bridge. Packet not sent!");
          return false;
      }
    }

    private static void writeNext(){
      currentWrite = writeQueue.poll();

      if(currentWrite != null){
        writeBridge(currentWrite);
      }
    }

    static void onDeviceFound(ScanEvent event) {
          synchronized (Lock.class) {
          if (!discovering) {
              return;
          }

            // If maxBridges is 1 and no targetAddress is set, we just connect to the first device
            // found with good RSSI.
            if (maxBridges == 1 && targetAddress == null && event.getRssi() >= -55) {
                // With one bridge wanted, a device at -55 dBm or stronger is connected at once and
                // the scan timeout is cancelled.
                handler.removeCallbacks(scanTimeout);
                discovering = false;
                setScanning(false);
                connectDevice(event.getDevice(), true);
                return;
            }

            // Insert into scan list.
            for (ScanEvent p : scanResults) {
                // Only the first sighting of an address is kept, with its RSSI.
                if (p.getDevice().getAddress().compareTo(event.getDevice().getAddress()) == 0) {
                    return;
                }
            }

            // targetAddress is null, so every new address is kept.
            if (targetAddress == null || event.getDevice().getAddress().equalsIgnoreCase(
              targetAddress)) {
              scanResults.add(event);
            }
        }
    }

    static void disconnect(String deviceAddress) {
        if(!connections.containsKey(deviceAddress)){
          throw new IllegalArgumentException("Bluetooth address not found in list of " +
          "connected devices.");
        }
        BluetoothGatt gatt = connections.get(deviceAddress).gatt;

        // Removal from connections happens in onConnectionStateChange.
        gatt.disconnect();
    }

    public static void sendData(byte[] data) {
      byte[] chunk0;
      byte[] chunk1;
      ByteChunks packetToSend;
      // With no bridge connected the packet is dropped without any message.
      if(connections.size() == 0){
        return;
      }

      // Two 20-byte chunks are the most this bearer carries, so 40 bytes is the limit.
      if (data.length > 40) {
          Log.e("Mesh:LeBearer", "Packet too long for this bearer. Dropped.");
          return; // Too long.
      }

      // Construct ByteChunks object that contains all of the necessary data to send this packet
      if(data.length <= 20){
            chunk0 = data;
            chunk1 = null;
            packetToSend = new ByteChunks(chunk0, chunk1);
      } else{
          //Chunk into 2 ble packets
          chunk0 = new byte[20];
          // Example: 33 bytes give chunk0 of bytes 0 to 19 and chunk1 of the remaining 13 bytes.
          System.arraycopy(data, 0, chunk0, 0, 20);
          chunk1 = new byte[data.length - 20];
          System.arraycopy(data, 20, chunk1, 0, data.length - 20);
          packetToSend = new ByteChunks(chunk0, chunk1);
      }

      // Place packet into queue to be sent over a bridge
      if(currentWrite == null) {
        currentWrite = packetToSend;
        writeBridge(currentWrite);
      } else {
        writeQueue.add(packetToSend);
    }
  }

    // Delivers received data only while a bridge is connected.
    static void deliverData(byte [] characteristic, int rssi){
      if(connections.size() > 0) {
        deliverPacket(characteristic, rssi);
      }
    }

  // Private write control point method
  private static boolean writeControlPoint(BluetoothGatt destinationGatt, byte[] data, int cp) {
      if(cp < 0 || cp > 1){
          throw new IndexOutOfBoundsException("Control point index must be 0 or 1");
      }

      if (destinationGatt != null) {
        BluetoothGattService ctrlPointService = destinationGatt.getService(serviceUuid.getUuid());

        if (ctrlPointService != null) {
            // Get the control point characteristic.
          BluetoothGattCharacteristic cc =
            ctrlPointService.getCharacteristic(characteristicUuid(cp));

            if (cc != null) {
                // Try to write the characteristic.
                cc.setValue(data);

                // writeCharacteristic returns false when the write cannot be queued, for example
                // while another GATT operation is outstanding.
                return destinationGatt.writeCharacteristic(cc);
            }
        }
      }

        return false;
    }

  static boolean setScanning(boolean scan) {
      synchronized (lock) {
          // Without a listener there is nowhere to deliver results, so scanning is never started
          // and the state is returned unchanged.
          if (scanListener == null) {
              return scanning;
          }

          if (scan) {
              // Every start adds a reference even while already scanning, so two setScanning(true)
              // calls need two setScanning(false) calls before the scan stops.
              scanRefCount++;
              if (!scanning) {
                  startLeScan();
                  scanning = true;
              }
          } else if(scanning){
            if (scanRefCount > 0) {
              scanRefCount--;
            }
            if(scanRefCount == 0) {
              try {
                // getBluetoothLeScanner() returns null when the adapter is off, which makes
                // stopLeScan throw; scanning then stays true and message 3 is sent.
                stopLeScan();
                scanning = false;
              } catch (NullPointerException e) {
                sendMessage(handlerRef.get(), 3);
              }
          }
      }

          return scanning;
      }
    }

  private static void sendMessage(Handler handler, int messageType){
    // The handler is held weakly; once it is collected, messages are dropped.
    if (handler != null) {
        Message.obtain(handler, messageType).sendToTarget();
    }
  }

  private static void sendMessageWithData(Handler handler, int messageType, Bundle data){

    if (handler != null) {
        Message message = Message.obtain(handler, messageType);
        message.setData(data);
        message.sendToTarget();
    }
  }

  static void setHold(boolean enable) {
        if (holdAllowed) {
            // The request is recorded so setHoldAllowed(false) can release the scan reference the
            // hold took.
            holdRequested.set(enable);
            setScanning(enable);
        }
    }

    static void deliverPacket(byte[] data, int rssi) {
      if (data != null) {
        dispatchPacket(new Packet(Packet.PacketType.MTL, data, rssi));
      }
    }

  private static UUID characteristicUuid(int index) {
          if (altUuidsInUse) {
              if (index == 0) {
                  return altPrimaryCharUuid;
              } else if (index == 1) {
                  return altSecondaryCharUuid;
              }
          } else {
              if (index == 0) {
                  return primaryCharUuid;
              } else if (index == 1) {
                  return secondaryCharUuid;
              }
          }

          // Indices other than 0 and 1 give null; writeControlPoint rejects them before calling
          // here.
          return null;
      }

  private static void enableNotification(BluetoothGatt gatt, UUID characteristic) {
        BluetoothGattCharacteristic c =
          gatt.getService(serviceUuid.getUuid()).getCharacteristic(
            characteristic);

        // setCharacteristicNotification only enables local delivery to onCharacteristicChanged;
        // the write to the Client Characteristic Configuration descriptor asks the device to send
        // notifications.
        gatt.setCharacteristicNotification(c, true);

        BluetoothGattDescriptor descriptor = c.getDescriptor(clientConfigUuid);
        descriptor.setValue(
          android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Completion arrives in onDescriptorWrite, which continues the chain.
        gatt.writeDescriptor(descriptor);
    }

    static void setPrimaryMode(boolean enable) {
        if (enable != primaryMode) {
            primaryMode = enable;

            if (connections.size() != 0) {
                // The iterator is walked one connection per descriptor callback, starting here.
                notifyIterator = connections.values().iterator();
                advanceNotifications(enable);
            }
        }
    }

  private static void disableNotification(BluetoothGatt gatt, UUID characteristic) {
      BluetoothGattCharacteristic c =
          gatt.getService(serviceUuid.getUuid()).getCharacteristic(
          characteristic);

      gatt.setCharacteristicNotification(c, false);

      BluetoothGattDescriptor descriptor = c.getDescriptor(clientConfigUuid);
      descriptor.setValue(
        android.bluetooth.BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      gatt.writeDescriptor(descriptor);
  }

  static void setHoldAllowed(boolean enable) {
        if (enable != holdAllowed) {
            holdAllowed = enable;
            // getAndSet clears the request so that reference is released only once.
            if (!enable && holdRequested.getAndSet(false)) {
                setScanning(false);
            }
        }
    }

  private static void advanceNotifications(boolean enable) {
      if (notifyIterator != null) {
          if (!enable) { // Disable notifications
              // Connections with nothing enabled are skipped; the first with an enabled
              // characteristic is disabled and the rest wait for its callback.
              while (notifyIterator.hasNext()) {
                  notifyConnection = notifyIterator.next();
                  if (notifyConnection.enabledUuids[0] != null) {
                      disableNotification(notifyConnection.gatt,
                        notifyConnection.enabledUuids[0]);
                      return;
                  } else if (notifyConnection.enabledUuids[1] != null) {
                      disableNotification(notifyConnection.gatt,
                        notifyConnection.enabledUuids[1]);
                      return;
                  }
              }
          } else { // Enable notifications
              // Callers make sure a next element exists: setPrimaryMode only with connections
              // present, onDescriptorWrite after hasNext.
              notifyConnection = notifyIterator.next();
              notifyConnection.enabledUuids[0] = null;
              notifyConnection.enabledUuids[1] = null;
              enableNotification(notifyConnection.gatt, characteristicUuid(0));
          }
      }

  }

    private static Runnable writeTimeout = new Runnable() {
        public void run() {
            writeNext();
        }
    };
}
