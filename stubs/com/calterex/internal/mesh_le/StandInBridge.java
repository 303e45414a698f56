/*
 * Plays a mesh bridge and its lamps on Robolectric: connectGatt is intercepted, the service is
 * offered, and the app's callback is wrapped in Link once the connection is reported on the main
 * looper. Writes that Link lets through go to onChunk, which joins a chunk held from the secondary
 * characteristic with the next primary one and hands the frame to the single radio thread. onFrame
 * drops frames under ten bytes or with a MAC already seen, checks the MAC under each key, and
 * routes network frames by destination: 0, a lamp's id, or one of its groups. Lamps answer through
 * header, reply and notifyApp, sharing one nonce counter.
 */
package com.calterex.internal.mesh_le;

/*
 * STAND-IN for outside devices: a Bluetooth mesh bridge (GATT service FEF1) and the mesh lamps behind
 * it, played on Robolectric's Bluetooth shadows for tests. It advertises the mesh service, accepts the
 * app's GATT connection and notification set-up, reads every frame the app writes (MCP with the network
 * key, MASP with the association key; told to hold them, it leaves writes unanswered, as out of range),
 * keeps each lamp's state, answers each acknowledged request with the reply the app expects as
 * notifications, and plays unassociated lamps for association.
 */

import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.time.Duration;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInBridge {
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    static final UUID SERVICE = UUID.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    static final UUID PRIMARY = UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    static final UUID SECONDARY = UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final List<Lamp> lamps = new CopyOnWriteArrayList<Lamp>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final BluetoothGattCharacteristic primary = characteristic(PRIMARY);
    private final BluetoothGattCharacteristic secondary = characteristic(SECONDARY);
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final ArrayList<Long> seenMacs = new ArrayList<Long>();
    private volatile BluetoothGatt gatt;
    /** The next this many writes of the app fail (GATT_FAILURE reported, bytes not taken). */
    public volatile int failWrites;
    /** While set, the app's writes are neither taken nor answered, as out of range; counted in heldWrites. */
    public volatile boolean holdWrites;
    public volatile int heldWrites;
    private volatile BluetoothGattCallback appCallback;
    private byte[] heldChunk;
    private final Object chunkLock = new Object();
    private int nonce = 0x100;

    private StandInBridge(String address) {
        service.addCharacteristic(primary);
        service.addCharacteristic(secondary);
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Turns Bluetooth on and puts a bridge in range with associated lamps of these device ids. */
    public static StandInBridge start(int... deviceIds) {
        setBluetooth(true);
        StandInBridge bridge = new StandInBridge(ADDRESS);
        for (int id : deviceIds) {
            bridge.addLamp(id, UUID.randomUUID());
        }
        return bridge;
    }

    /** Adds a lamp; device id 0 makes an unassociated lamp that waits for association. */
    public Lamp addLamp(int deviceId, UUID uuid) {
        Lamp lamp = new Lamp(deviceId, uuid);
        lamps.add(lamp);
        return lamp;
    }

    /** The associated lamp with this device id, or null. */
    public Lamp lamp(int deviceId) {
        for (Lamp l : lamps) {
            if (l.deviceId == deviceId && deviceId != 0) {
                return l;
            }
        }
        return null;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Turns the phone's Bluetooth on or off and broadcasts the state change. */
    public static void setBluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Advertises once to every running scan: the mesh service FEF1 and the network's UUID (from the
     * network key, the one a filter set with MeshManager.setFilter looks for). Returns the scans reached.
     */
    public int advertise(int rssi) {
        byte[] uuid = networkUuidBytes();
        byte[] adv = new byte[4 + 2 + uuid.length];
        adv[0] = 3; adv[1] = 0x03; adv[2] = (byte) 0xF1; adv[3] = (byte) 0xFE;
        adv[4] = (byte) (1 + uuid.length); adv[5] = 0x07;
        System.arraycopy(uuid, 0, adv, 6, uuid.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        List<ScanCallback> callbacks = new ArrayList<ScanCallback>(scanner.getScanCallbacks());
        for (ScanCallback cb : callbacks) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    /** The network's UUID that the bridge advertises, in the form MeshManager.setFilter takes. */
    public static String networkUuid() {
        byte[] b = networkUuidBytes();
        ByteUtils.reverseBytes(b);
        return new UUID(ByteUtils.readLong(b, 0, 8, false), ByteUtils.readLong(b, 8, 8, false)).toString();
    }

    // The network UUID as a 128-bit UUID advertising field (little-endian): HMAC-SHA256 of the
    // network key under a zero key, last 16 bytes.
    private static byte[] networkUuidBytes() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(new byte[16], "HmacSHA256"));
            byte[] digest = mac.doFinal(MeshSecurity.getKey("NETKEY"));
            return Arrays.copyOfRange(digest, 16, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bridge drops the link, as when it goes out of range. */
    public void dropConnection() {
        if (gatt != null) {
            gatt = null;
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        }
    }

    /**
     * Waits up to timeoutMs for cond, running the main looper while waiting. Robolectric's clock
     * moves on with the real one, so the stack's resend timers fire.
     */
    public static boolean await(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    // connectGatt: offer the service, then report the connection once connectGatt has returned.
    private void onNewGattConnection(final BluetoothGatt newGatt) {
        shadowOf(newGatt).addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                appCallback = shadowOf(newGatt).getGattCallback();
                shadowOf(newGatt).setGattCallback(new Link(appCallback));
                gatt = newGatt;
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
            }
        });
    }

    // Passes every callback to the app and reads what the app writes.
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (holdWrites) {
                heldWrites++;
                return;
            }
            if (failWrites > 0) {
                failWrites--;
                status = BluetoothGatt.GATT_FAILURE;
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                onChunk(c.getUuid(), c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }

    // A chunk on 8003 is held; one on 8004 completes the frame (or is a whole frame).
    private void onChunk(UUID uuid, byte[] value) {
        final byte[] frame;
        synchronized (chunkLock) {
            if (uuid.equals(SECONDARY)) {
                heldChunk = value;
                return;
            }
            if (heldChunk == null) {
                frame = value;
            } else {
                frame = new byte[heldChunk.length + value.length];
                System.arraycopy(heldChunk, 0, frame, 0, heldChunk.length);
                System.arraycopy(value, 0, frame, heldChunk.length, value.length);
                heldChunk = null;
            }
        }
        radio.execute(new Runnable() {
            public void run() {
                onFrame(frame);
            }
        });
    }

    // MTL frame: payload, MAC (8), TTL (1).
    private void onFrame(byte[] frame) {
        if (frame.length < 10) {
            return;
        }
        byte[] payload = Arrays.copyOf(frame, frame.length - 9);
        byte[] mac = Arrays.copyOfRange(frame, frame.length - 9, frame.length - 1);
        long macId = ByteUtils.readLong(mac, 0, 8, false);
        if (seenMacs.contains(macId)) {
            return;
        }
        seenMacs.add(macId);
        try {
            if (Arrays.equals(mac, MeshSecurity.computeKeyMac("NETKEY", payload))) {
                byte[] plain = CcmCipher.decrypt(payload, MeshSecurity.getKey("NETKEY"));
                int dest = ByteUtils.readInt(plain, 5, 2, true);
                for (Lamp lamp : lamps) {
                    if (!lamp.silent && lamp.deviceId != 0 && (dest == 0 || lamp.deviceId == dest || lamp.groups.containsValue(dest))) {
                        lamp.onMcp(plain);
                    }
                }
            } else if (Arrays.equals(mac, MeshSecurity.computeKeyMac("MASPKEY", payload))) {
                for (Lamp lamp : lamps) {
                    if (!lamp.silent) {
                        lamp.onMasp(payload);
                    }
                }
            } else {
                seenMacs.remove(macId); // garbled: its resend is not a duplicate
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Sends one frame to the app as notifications: 8003 with the first 20 bytes, then 8004.
    private synchronized void notifyApp(byte[] payload, String key) throws Exception {
        BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        byte[] mac = MeshSecurity.computeKeyMac(key, payload);
        byte[] frame = new byte[payload.length + 9];
        System.arraycopy(payload, 0, frame, 0, payload.length);
        System.arraycopy(mac, 0, frame, payload.length, 8);
        frame[frame.length - 1] = (byte) 0xFF;
        if (frame.length > 20) {
            secondary.setValue(Arrays.copyOf(frame, 20));
            appCallback.onCharacteristicChanged(g, secondary);
            primary.setValue(Arrays.copyOfRange(frame, 20, frame.length));
        } else {
            primary.setValue(frame);
        }
        appCallback.onCharacteristicChanged(g, primary);
    }

    /** One lamp behind the bridge, with its state. Fields are read by tests. */
    public final class Lamp {
        public volatile int deviceId;
        public final UUID uuid;
        public volatile boolean silent;
        public volatile int power;
        public volatile int level;
        public volatile int red, green, blue;
        public volatile int colorTemperature;
        /** Group id per (model number << 8 | group index). */
        public final Map<Integer, Integer> groups = new HashMap<Integer, Integer>();
        /** Data blocks and completed streams received, in order. */
        public final List<byte[]> dataReceived = new CopyOnWriteArrayList<byte[]>();
        /** Streams this lamp sends when asked (Lock.requestData), by stream id. */
        public final Map<Long, byte[]> streams = new HashMap<Long, byte[]>();
        public volatile int relayEnabled, bearerEnabled, promiscuous;
        public volatile int txInterval = 100, txDuration = 20, rxDutyCycle = 50, txPower = 4, ttl = 50;
        /** Sensor values and repeat intervals by sensor type (TemperatureType ordinal). */
        public final Map<Integer, Integer> sensorValues = new HashMap<Integer, Integer>();
        public final Map<Integer, Integer> repeatIntervals = new HashMap<Integer, Integer>();
        public volatile int actuatorType;
        /** The network key received in association (unassociated lamps). */
        public volatile byte[] networkKey;
        public static final int NUM_GROUPS = 4;

        private ByteArrayOutputStream rxStream;
        private byte[] txStream;
        private int sourceOfStream;
        private KeyPair keyPair;
        private byte[] peerX;
        private byte[] secret;

        Lamp(int deviceId, UUID uuid) {
            this.deviceId = deviceId;
            this.uuid = uuid;
        }

        /** The lamp's 31-bit UUID hash, as MeshManager.uuidHash gives it. */
        public int uuidHash31() {
            return MeshManager.uuidHash(uuid);
        }

        /** The lamp's 64-bit UUID hash (device info reply). */
        public long uuidHash64() {
            return MeshSecurity.hashToLong(uuidLittleEndian(), false, false);
        }

        private byte[] uuidLittleEndian() {
            byte[] b = new byte[16];
            ByteUtils.writeLong(uuid.getMostSignificantBits(), b, 0, 8, false);
            ByteUtils.writeLong(uuid.getLeastSignificantBits(), b, 8, 8, false);
            ByteUtils.reverseBytes(b);
            return b;
        }

        /** Sends a data block (0x73) to the app. */
        public void sendBlock(final int to, final byte[] data) {
            radio.execute(new Runnable() {
                public void run() {
                    byte[] p = header(8 + data.length, 0x73, to);
                    System.arraycopy(data, 0, p, 8, data.length);
                    sendMcp(p);
                }
            });
        }

        /** Starts a data stream to the app on the lamp's own, as a box does; the app's acks pull the rest. */
        public void sendStream(final int to, final byte[] data) {
            radio.execute(new Runnable() {
                public void run() {
                    txStream = data;
                    sourceOfStream = to;
                    streamPacket(0x70, to, 0, new byte[0]);
                }
            });
        }

        /** An unassociated lamp announces its UUID (MASP 0x01). */
        public void announce() {
            radio.execute(new Runnable() {
                public void run() {
                    byte[] p = new byte[17];
                    p[0] = 0x01;
                    System.arraycopy(uuidLittleEndian(), 0, p, 1, 16);
                    sendMasp(p);
                }
            });
        }

        private byte[] header(int size, int opcode, int to) {
            byte[] p = new byte[size];
            ByteUtils.writeInt(++nonce & 0xFFFFFF, p, 0, 3, true);
            ByteUtils.writeInt(deviceId, p, 3, 2, true);
            ByteUtils.writeInt(to, p, 5, 2, true);
            p[7] = (byte) opcode;
            return p;
        }

        private void sendMcp(byte[] plain) {
            try {
                notifyApp(CcmCipher.encrypt(plain, MeshSecurity.getKey("NETKEY")), "NETKEY");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void sendMasp(byte[] p) {
            try {
                notifyApp(p, "MASPKEY");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // Reply to an acknowledged request: params from byte 8, then the request's TID.
        private void reply(byte[] req, int opcode, int... params) {
            boolean extended = opcode > 0xFF;
            byte[] p = header(9 + (extended ? 1 : 0) + params.length, extended ? opcode >> 8 : opcode, src(req));
            int o = 8;
            if (extended) {
                p[o++] = (byte) opcode;
            }
            for (int v : params) {
                p[o++] = (byte) v;
            }
            p[o] = req[req.length - 1];
            sendMcp(p);
        }

        private int src(byte[] p) {
            return ByteUtils.readInt(p, 3, 2, true);
        }

        private int u16(byte[] p, int o) {
            return ByteUtils.readInt(p, o, 2, true);
        }

        private void onMcp(byte[] p) {
            int op = p[7] & 0xFF;
            int sub = p.length > 8 ? p[8] & 0xFF : 0;
            switch (op) {
                case 0x8A: // light
                    if (sub == 0 || sub == 1) {
                        level = p[9] & 0xFF;
                    } else if (sub == 2 || sub == 3) {
                        level = p[9] & 0xFF;
                        red = p[10] & 0xFF;
                        green = p[11] & 0xFF;
                        blue = p[12] & 0xFF;
                    } else if (sub == 4 || sub == 5) {
                        level = p[10] & 0xFF;
                    } else if (sub == 6) {
                        colorTemperature = u16(p, 9);
                    }
                    if (sub == 1 || sub == 3 || sub == 5 || sub == 6 || sub == 7) {
                        reply(p, 0x8A08, power, level, red, green, blue, colorTemperature & 0xFF,
                                colorTemperature >> 8, 0x0F);
                    }
                    break;
                case 0x89: // power
                    if (sub == 0 || sub == 1) {
                        power = p[9] & 0xFF;
                    } else if (sub == 2 || sub == 3) {
                        power = (power == 0) ? 1 : 0;
                    }
                    if (sub == 1 || sub == 3 || sub == 4) {
                        reply(p, 0x8905, power);
                    }
                    break;
                case 0x81: // bearer
                    if (sub == 0) {
                        relayEnabled = u16(p, 9);
                        bearerEnabled = u16(p, 11);
                        promiscuous = u16(p, 13);
                    }
                    reply(p, 0x8102, relayEnabled & 0xFF, relayEnabled >> 8, bearerEnabled & 0xFF,
                            bearerEnabled >> 8, promiscuous & 0xFF, promiscuous >> 8);
                    break;
                case 0x09: { // device info
                    long h = uuidHash64();
                    int[] b = new int[8];
                    for (int i = 0; i < 8; i++) {
                        b[i] = (int) (h >> (8 * i)) & 0xFF;
                    }
                    reply(p, 0x0A, b);
                    break;
                }
                case 0x06: // set advertising parameters
                    txInterval = u16(p, 8);
                    txDuration = u16(p, 10);
                    rxDutyCycle = p[12] & 0xFF;
                    txPower = p[13] & 0xFF;
                    ttl = p[14] & 0xFF;
                    // fall through: the reply is the status
                case 0x07: // device status
                    reply(p, 0x08, txInterval & 0xFF, txInterval >> 8, txDuration & 0xFF, txDuration >> 8,
                            rxDutyCycle, txPower, ttl);
                    break;
                case 0x0D: // model status
                    reply(p, 0x0E, p[8] & 0xFF, NUM_GROUPS);
                    break;
                case 0x10: { // read a model group id
                    int key = ((p[8] & 0xFF) << 8) | (p[9] & 0xFF);
                    int group = groups.containsKey(key) ? groups.get(key) : 0;
                    reply(p, 0x11, p[8] & 0xFF, p[9] & 0xFF, 0, group & 0xFF, group >> 8);
                    break;
                }
                case 0x0F: { // bind a model to a group
                    int key = ((p[8] & 0xFF) << 8) | (p[9] & 0xFF);
                    int group = u16(p, 11);
                    if ((p[9] & 0xFF) < NUM_GROUPS) {
                        groups.put(key, group);
                    }
                    reply(p, 0x11, p[8] & 0xFF, p[9] & 0xFF, p[10] & 0xFF, group & 0xFF, group >> 8);
                    break;
                }
                case 0x78: // get config: firmware 2.1
                    reply(p, 0x79, 2, 0, 1, 0);
                    break;
                case 0x7A: // reset config
                    txInterval = 100; txDuration = 20; rxDutyCycle = 50; txPower = 4; ttl = 50;
                    break;
                case 0x0B: { // characteristic
                    int type = p[8] & 0xFF;
                    if (type == DeviceCommands.CharacteristicType.VID_PID_VERSION.ordinal()) {
                        reply(p, 0x0C, type, 0x0A, 0x00, 0x01, 0x00, 1, 2, 3, 4);
                    } else if (type == DeviceCommands.CharacteristicType.APPEARANCE.ordinal()) {
                        reply(p, 0x0C, type, 0x40, 0x03, 0x00);
                    } else {
                        byte[] u = uuidLittleEndian();
                        int off = (type == DeviceCommands.CharacteristicType.UUID_HIGH.ordinal()) ? 8 : 0;
                        int[] b = new int[9];
                        b[0] = type;
                        for (int i = 0; i < 8; i++) {
                            b[1 + i] = u[off + i] & 0xFF;
                        }
                        reply(p, 0x0C, b);
                    }
                    break;
                }
                case 0x05: // register device: takes the id when the unique id is its own
                    if (ByteUtils.readLong(p, 8, 8, true) == uuidHash64()) {
                        deviceId = u16(p, 16);
                    }
                    break;
                case 0x04: // reset device: forgets its id, groups and key
                    deviceId = 0;
                    groups.clear();
                    networkKey = null;
                    break;
                case 0x20: // sensor types
                    reply(p, 0x21, 1, 0, 3, 0);
                    break;
                case 0x22: // set, then report, a sensor's repeat interval
                case 0x23:
                    if (op == 0x22) {
                        repeatIntervals.put(u16(p, 8), p[10] & 0xFF);
                    }
                    Integer interval = repeatIntervals.get(u16(p, 8));
                    reply(p, 0x24, p[8] & 0xFF, p[9] & 0xFF, interval == null ? 0 : interval);
                    break;
                case 0x25: // sensor values written
                case 0x26:
                    sensorValues.put(u16(p, 8), u16(p, 10));
                    if (p.length > 14) {
                        sensorValues.put(u16(p, 12), u16(p, 14));
                    }
                    if (op == 0x25) {
                        sensorValueReply(p, u16(p, 8), p.length > 14 ? u16(p, 12) : -1);
                    }
                    break;
                case 0x27: // read sensor values
                    sensorValueReply(p, u16(p, 8), p.length > 11 ? u16(p, 10) : -1);
                    break;
                case 0x30: // actuator types
                    reply(p, 0x31, 1, 0, 3, 0);
                    break;
                case 0x32: // actuator value
                case 0x33:
                    actuatorType = u16(p, 8);
                    sensorValues.put(actuatorType, u16(p, 10));
                    if (op == 0x33) {
                        reply(p, 0x34, p[8] & 0xFF, p[9] & 0xFF);
                    }
                    break;
                case 0x73: // data block
                    dataReceived.add(Arrays.copyOfRange(p, 8, p.length));
                    break;
                case 0x70: // stream length: 0 opens, the total closes
                case 0x71:
                case 0x72:
                    onStream(op, p);
                    break;
                default:
                    break;
            }
        }

        private void sensorValueReply(byte[] p, int t1, int t2) {
            Integer v1 = sensorValues.get(t1);
            int a = v1 == null ? 0 : v1;
            if (t2 < 0) {
                reply(p, 0x28, t1 & 0xFF, t1 >> 8, a & 0xFF, (a >> 8) & 0xFF);
            } else {
                Integer v2 = sensorValues.get(t2);
                int b = v2 == null ? 0 : v2;
                reply(p, 0x28, t1 & 0xFF, t1 >> 8, a & 0xFF, (a >> 8) & 0xFF, t2 & 0xFF, t2 >> 8,
                        b & 0xFF, (b >> 8) & 0xFF);
            }
        }

        private void streamPacket(int opcode, int to, int offset, byte[] data) {
            byte[] q = header(10 + data.length, opcode, to);
            ByteUtils.writeInt(offset, q, 8, 2, true);
            System.arraycopy(data, 0, q, 10, data.length);
            sendMcp(q);
        }

        private void onStream(int op, byte[] p) {
            int from = src(p);
            int value = u16(p, 8);
            if (op == 0x70) {
                if (value == 0) {
                    rxStream = new ByteArrayOutputStream();
                } else if (rxStream != null && value == rxStream.size()) {
                    dataReceived.add(rxStream.toByteArray());
                    rxStream = null;
                }
                streamPacket(0x72, from, value, new byte[0]);
            } else if (op == 0x71) {
                if (rxStream != null && value == rxStream.size()) {
                    rxStream.write(p, 10, p.length - 10);
                }
                streamPacket(0x72, from, rxStream == null ? value : rxStream.size(), new byte[0]);
            } else if (txStream != null && from == sourceOfStream) { // ack of what we sent
                if (value < txStream.length) {
                    int n = Math.min(8, txStream.length - value);
                    streamPacket(0x71, from, value, Arrays.copyOfRange(txStream, value, value + n));
                } else if (value == txStream.length && value > 0 && p.length == 10) {
                    streamPacket(0x70, from, txStream.length, new byte[0]);
                    txStream = new byte[0];
                } else {
                    txStream = null;
                }
            } else if (p.length >= 18) { // stream request: the stream id at bytes 10-17
                byte[] data = streams.get(ByteUtils.readLong(p, 10, 8, true));
                if (data != null) {
                    txStream = data;
                    sourceOfStream = from;
                    streamPacket(0x70, from, 0, new byte[0]);
                }
            }
        }

        // Association (MASP), played by a lamp not yet associated.
        private void onMasp(byte[] p) throws Exception {
            int op = p[0] & 0xFF;
            if (op < 2 || p.length < 5 || ByteUtils.readInt(p, 1, 4, true) != uuidHash31()) {
                return;
            }
            if (op == 0x0F) {
                if (p[5] != 0) {
                    deviceId = u16(p, 6);
                }
                return;
            }
            if (deviceId != 0) {
                return;
            }
            if (op == 0x02) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("ECDH", "SC");
                g.initialize(new ECGenParameterSpec("prime192v1"));
                keyPair = g.generateKeyPair();
                maspReply(0x03, coordinate(0));
            } else if (op == 0x03 && keyPair != null) {
                peerX = Arrays.copyOfRange(p, 5, 29);
                maspReply(0x04, coordinate(1));
            } else if (op == 0x04 && peerX != null) {
                secret = secret(peerX, Arrays.copyOfRange(p, 5, 29));
                maspReply(0x05, MeshSecurity.xorWithHmac(MaspCodec.defaultAuthKey, secret, "MASP_CONFIRM"));
            } else if (op == 0x06 && secret != null) {
                networkKey = MeshSecurity.xorWithHmac(Arrays.copyOfRange(p, 5, 21), secret, "MASP_NETKEY");
                maspReply(0x07, new byte[0]);
            }
        }

        private void maspReply(int op, byte[] data) {
            byte[] q = new byte[5 + data.length];
            q[0] = (byte) op;
            ByteUtils.writeInt(uuidHash31(), q, 1, 4, true);
            System.arraycopy(data, 0, q, 5, data.length);
            sendMasp(q);
        }

        // Public key coordinate X (0) or Y (1), 24 bytes little-endian as the app sends them.
        private byte[] coordinate(int index) {
            byte[] enc = keyPair.getPublic().getEncoded();
            byte[] c = Arrays.copyOfRange(enc, enc.length - 48 + 24 * index, enc.length - 24 + 24 * index);
            ByteUtils.reverseBytes(c);
            return c;
        }

        private byte[] secret(byte[] x, byte[] y) throws Exception {
            x = x.clone();
            y = y.clone();
            ByteUtils.reverseBytes(x);
            ByteUtils.reverseBytes(y);
            ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("prime192v1");
            KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SC");
            ka.init(keyPair.getPrivate());
            ka.doPhase(KeyFactory.getInstance("ECDH", "SC").generatePublic(new ECPublicKeySpec(
                    spec.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), spec)), true);
            byte[] s = ka.generateSecret();
            ByteUtils.reverseBytes(s);
            return s;
        }
    }
}
