/*
 * Encodes and decodes mesh association packets and tracks the associations this side has started.
 * startAssociation records an auth code in associations when initiating and sends the request
 * through sendWithState; getAuthCode and removeAuthCode read and clear that map later. Payloads
 * are masked with a fixed XOR table: unwrap masks a copy for sending, while onRawData masks
 * received bytes in place. Device ids come from the leading tag byte via readValue and double as
 * machine ids, and disabledIds makes packets from chosen unassociated devices be ignored.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @hide
 * Codec for sending/receiving mesh association (MASP) packets.
 */
final class MaspCodec extends MeshMessageThread {

    /**
     * Copied into bytes 6 to 13 of every association request.
     */
    final static byte[] defaultAuthKey = {0, 0, 0, 0, 0, 0, 0, 1};
    /* placeholder key bytes */
    private final static byte[] xorKey = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, };
    final static byte[] zeroBlock = new byte[8];

    private static MaspCodec instance = new MaspCodec();
    /**
     * Maps an auth code to its 64-bit auth value for associations this side started; putIfAbsent
     * makes a second start with the same auth code fail.
     */
    private ConcurrentHashMap<Integer, Long> associations;
    // UUID hashes of disabled devices not yet associated: their packets are ignored.
    private final Set<Integer> disabledIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    private MaspCodec() {
        super(false);
        associations = new ConcurrentHashMap<Integer, Long>();
    }

    static MaspCodec getInstance() {
        return instance;
    }

    /**
     * xor the contents of a byte array with the fixed key.
     * @param data source and destination array
     * @hide
     */
    private void xorWithKey(byte[] data) {

        /* XOR the message in place */
        for (int i=0; i <data.length; i++ ) {
            // Math.min clamps the index, so every byte past the table's end is masked with its
            // last entry; for a 30-byte array, bytes 24 to 29 all use index 24.
            data[i] = (byte)(data[i]^ xorKey[ Math.min(i, xorKey.length-1)]);
        }

    }

    /**
     * @hide
     */
    /* The id is encoded as either
     * 0 for no id,
     * 1 followed by a 16-byte value that is hashed, or
     * a 4-byte id starting at offset 1 */

    private int readValue(Packet p) {

        int result;

        // Tag 1 hashes the 16 bytes at offsets 1 to 16 and narrows the long result to an int; any
        // tag other than 0 or 1 is read as a 4-byte id from offset 1.
        if (p.getByte(0) == 0)
            result = 0;
        else if (p.getByte(0) == 1)
            result = (int)MeshSecurity.hashToLong(
                    p.readBytes(1, 16, false), false, true);
        else
            result = p.readInt(1, 4, false);

        return result;
    }

    /**
     * Starts the association process.
     * 
     * @param authCode 32-bit authorisation code
     * @param auth64 optional 64-bit private auth code
     * @param initiateAssociate, true to associate with the nearest
     * unassociated device, false to receive an associate.
     * @param scanId a unique ID for this packet.
     * @return result of sending the packet
     * @hide
     */
    int startAssociation(final int authCode, final long auth64,
                         final boolean initiateAssociate, final int scanId) {

        // start an association transfer
        final Packet p = new Packet(Packet.PacketType.MASP, 15);

        // The scan id travels in the DEVICEID extra, not in the packet bytes.
        final Bundle extras = new Bundle();

        extras.putInt("DEVICEID", scanId);

        p.setByte((byte)0x02, 0);
        p.writeInt(authCode, 1, 4, true);

        // Only the initiating side records the auth code, so getAuthCode returns 0 for a
        // receive-only association.
        if (initiateAssociate) {
            if (associations.putIfAbsent(authCode, auth64) != null)
                throw new AssociationException("Association already in progress with a device " +
                        "with the same authorisation code");

            p.setByte((byte)0x01, 5);
        }
        else {
            p.setByte((byte)0x00, 5);
        }
        // The 15 bytes hold 0x02 at byte 0, the auth code at 1 to 4, the initiate flag at 5, the
        // default auth key at 6 to 13, and 0 at 14.
        p.writeBytes(defaultAuthKey, 0, 6, 8, true);
        p.setByte((byte)0x00, 14);

        return sendWithState(p, 3, extras, 102);
    }

    /**
     * @hide
     */
    @Override
    int getDeviceId(Packet incoming) {
        return readValue(incoming);
    }

    /**
     * @hide
     */
    long getAuthCode(int authcode) {

        // A missing code maps to 0 rather than null, so a caller can't tell an absent entry from a
        // stored value of 0.
        Long result = associations.get(authcode);

        if (result == null) {
            return 0;
        }
        else
            return result;
    }

    /**
     * @hide
     */
    @Override
    long getMachineId(int deviceId, Packet packet, boolean sending) {
        // The machine id is the device id itself, with no checksum or other packet detail folded
        // in as McpCodec does.
        return deviceId;
    }

    /**
     * @hide
     */
    @Override
    StateMachine createWorker(int deviceId, long machineId) {
        return new AssociationTransaction(deviceId, machineId, workerHandler);
    }

    /**
     * @hide
     */
    @Override
    boolean shouldIgnore(Packet incoming) {
        // Uses the same readValue decoding as getDeviceId, so setEnabled must be given the id in
        // that decoded form.
        return disabledIds.contains(readValue(incoming));
    }

    /**
     * Enables or disables a device not yet associated, by its 31-bit UUID hash.
     * @hide
     */
    void setEnabled(int uuidHash, boolean enabled) {
        if (enabled) {
            disabledIds.remove(uuidHash);
        } else {
            disabledIds.add(uuidHash);
        }
    }

    /**
     * Sends an association control command to the device specified by this
     * packet.
     * 
     * @param authCode The 32 bit network authorisation code to apply
     * @param allowAccess true to trust a device, false to revoke
     * authority
     * @param assignedDeviceId The 16 bit network destination address to
     * assign to the associate.
     * @hide
     */
    void sendAssociationControl(final int authCode, final boolean allowAccess, final int assignedDeviceId) {
        // The nine bytes hold 0x0f at 0, the auth code at 1 to 4, the access flag at 5, the 16-bit
        // assigned id at 6 and 7, and 0 at 8. The packet goes out through deliver rather than
        // sendWithState.
        final Packet p = new Packet(Packet.PacketType.MASP, 9);

        p.setByte((byte)0x0f, 0);
        p.writeInt(authCode, 1, 4, true);

        p.setByte(allowAccess ? (byte)(0x01) : (byte)(0x00), 5);
        p.writeInt(assignedDeviceId, 6, 2, true);
        p.setByte((byte)0x00, 8);

        deliver(p);
    }

    /**
     * @hide
     */
    @Override
    byte[] unwrap(byte[] unwrapped) {
        // Works on a copy so the Packet's own payload stays unmasked; onRawData, by contrast,
        // changes its argument.
        byte []result = new byte[unwrapped.length];
        System.arraycopy(unwrapped, 0, result, 0, unwrapped.length);
        /* XOR the message in place */
        xorWithKey(result);

        return result;

    }

    /**
     * @hide
     */
    @Override
    int getSourceDeviceId(Packet incoming) {
        return readValue(incoming);
    }

    /**
     * @hide
     */
    void removeAuthCode(final int authcode) {
        associations.remove(authcode);
    }

    @Override
    void onRawData(byte[] payload) {
        // Masking in place is what lets PacketRouter post the same controlIncoming array right
        // after this call.
        xorWithKey(payload);
    }
}
