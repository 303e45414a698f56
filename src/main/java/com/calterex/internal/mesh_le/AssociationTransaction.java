/*
 * Takes one device through association as a StateMachine. The opcode of each incoming MASP packet
 * picks the transition for the current state, and each handler either answers with the next packet
 * and advances the state, or ends the exchange. peerX and secret carry key material between steps,
 * and reset clears them. Outcomes are posted to the machine's handler, and every exit path after a
 * sighting removes the auth code from MaspCodec.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * Runs one association exchange (MASP). Byte 0 of each MASP packet is its opcode; from opcode 2 on,
 * bytes 1-4 carry the device's 31-bit UUID hash (the authorisation code) little-endian, so every
 * packet of one exchange reaches the same transaction.
 * <ul>
 * <li>0x01 device to app: an unassociated device announces its UUID (bytes 1-16, little-endian): 101.</li>
 * <li>0x02 app to device: association request (MaspCodec.startAssociation).</li>
 * <li>0x03 / 0x04 both ways: the device sends its public key X (then Y), bytes 5-28, and the app
 * answers with its own; both then hold the ECDH secret.</li>
 * <li>0x05 device to app: bytes 5-12, the default auth key xored with the secret's HMAC of
 * "MASP_CONFIRM".</li>
 * <li>0x06 app to device: bytes 5-20, the network key xored with the secret's HMAC of "MASP_NETKEY".</li>
 * <li>0x07 device to app: association done: 102.</li>
 * <li>0x0F app to device: association control (MaspCodec.sendAssociationControl) gives the device
 * its id.</li>
 * </ul>
 * Every exchange ends in 102, 103 (no answer or a failed check) or 223 (cancelled).
 */
final class AssociationTransaction extends StateMachine {

    private byte[] peerX;
    private byte[] secret;

    AssociationTransaction(int deviceId, long machineId, Handler workerHandler) {
        // The machine starts in state 2, and each state here accepts exactly one opcode.
        super(2, deviceId, machineId, workerHandler);

        addState(2, "MASP: IDLE")
           .addTransition((byte) 0x01, new DeviceSeenState());
        addState(3, "MASP: REQUESTED")
           .addTransition((byte) 0x03, new PublicXState());
        addState(4, "MASP: KEY X")
           .addTransition((byte) 0x04, new PublicYState());
        addState(5, "MASP: KEY Y")
           .addTransition((byte) 0x05, new ConfirmState());
        addState(6, "MASP: NETWORK KEY")
           .addTransition((byte) 0x07, new DoneState());
    }

    @Override
    int parseStateId(Packet packet) {
        return packet.getByte(0);
    }

    @Override
    void reset(int rxDeviceId, long machineId) {
        // Clearing the key material stops a reused machine from mixing the previous device's
        // public key or secret into the next exchange.
        super.reset(rxDeviceId, machineId);
        peerX = null;
        secret = null;
    }

    // The request carries the code little-endian and MaspCodec reads the id back big-endian.
    private int authCode() {
        // For example, an rx id of 0x12345678 becomes 0x78563412.
        return Integer.reverseBytes(getRxDeviceId());
    }

    private Packet buildPacket(byte opcode, byte[] data) {
        // The packet has five header bytes, the opcode and then the 4-byte auth code, followed by
        // the payload copied from offset 5.
        Packet p = new Packet(Packet.PacketType.MASP, 5 + data.length);
        p.setByte(opcode, 0);
        p.writeInt(authCode(), 1, 4, true);
        p.writeBytes(data, 0, 5, data.length, false);
        return p;
    }

    private void post(int what, Bundle data) {
        Message msg = Message.obtain(getHandlerRef(), what);
        msg.setData(data);
        msg.sendToTarget();
    }

    private void postFailure() {
        MaspCodec.getInstance().removeAuthCode(authCode());
        Bundle data = new Bundle();
        data.putInt("UUIDHASH31", authCode());
        data.putInt("MESHREQUESTID", getUniqueHandle());
        post(103, data);
    }

    @Override
    void onIdle() {
        postFailure();
    }

    @Override
    void onPacket(Packet packet) {
        // MASP packets are resent unchanged.
    }

    @Override
    void onCancel() {
        MaspCodec.getInstance().removeAuthCode(authCode());
        Bundle data = new Bundle();
        data.putInt("MESHREQUESTID", getUniqueHandle());
        post(223, data);
    }

    private final class DeviceSeenState extends StateHandler {
        @Override
        Packet process(Packet p, Bundle extras) {
            Bundle data = new Bundle();
            // Unlike the later messages, 101 carries the rx id itself, not the byte-reversed auth
            // code.
            data.putInt("UUIDHASH31", getRxDeviceId());
            post(101, data);
            // A sighting ends this machine at once and sends no reply.
            finish();
            return null;
        }
    }

    private final class PublicXState extends StateHandler {
        @Override
        Packet process(Packet p, Bundle extras) {
            // The peer's X half is kept until opcode 0x04 brings Y, because the secret needs both
            // halves.
            peerX = p.readBytes(5, 24, false);
            setState(4);
            return buildPacket((byte) 0x03, MeshSecurity.getPublicX());
        }
    }

    private final class PublicYState extends StateHandler {
        @Override
        Packet process(Packet p, Bundle extras) {
            // If the secret comes back null, the exchange ends with 103 and no public Y is sent.
            secret = MeshSecurity.ecdhSecret(peerX, p.readBytes(5, 24, false));
            if (secret == null) {
                postFailure();
                finish();
                return null;
            }
            setState(5);
            return buildPacket((byte) 0x04, MeshSecurity.getPublicY());
        }
    }

    private final class ConfirmState extends StateHandler {
        @Override
        Packet process(Packet p, Bundle extras) {
            byte[] networkKey;
            try {
                byte[] authKey = MeshSecurity.xorWithHmac(p.readBytes(5, 8, false), secret, "MASP_CONFIRM");
                // The unmasked key must equal MaspCodec.defaultAuthKey exactly; on a mismatch the
                // exchange fails and the network key is never sent.
                if (!Arrays.equals(authKey, MaspCodec.defaultAuthKey)) {
                    postFailure();
                    finish();
                    return null;
                }
                networkKey = MeshSecurity.xorWithHmac(MeshSecurity.getKey("NETKEY"), secret, "MASP_NETKEY");
            } catch (InvalidKeyException e) {
                postFailure();
                finish();
                return null;
            }
            setState(6);
            return buildPacket((byte) 0x06, networkKey);
        }
    }

    private final class DoneState extends StateHandler {
        @Override
        Packet process(Packet p, Bundle extras) {
            MaspCodec.getInstance().removeAuthCode(authCode());
            Bundle data = new Bundle();
            data.putInt("UUIDHASH31", authCode());
            data.putInt("MESHREQUESTID", getUniqueHandle());
            // Here finish is called before 102 is posted, while the failure paths post 103 first
            // and then finish.
            finish();
            post(102, data);
            return null;
        }
    }
}
