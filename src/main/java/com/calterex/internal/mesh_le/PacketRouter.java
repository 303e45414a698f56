/*
 * Moves packets between the mesh codecs and Lock.sendData on two worker threads, which start
 * launches once. enqueueOutgoing and enqueueIncoming feed bounded queues that those workers drain.
 * Outgoing payloads are encrypted or masked by their codec and get an 8-byte MAC and a trailing
 * TTL byte. Incoming frames are split the same way, dropped if their MAC was seen recently,
 * checked against NETKEY then MASPKEY, and unmasked and posted to the matching codec. seenIds is
 * shared by both directions, so frames this side sent are dropped if they come back.
 */
package com.calterex.internal.mesh_le;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

final class PacketRouter {

    private static final PacketRouter instance = new PacketRouter();

    /**
     * Each queue holds 10 packets; put blocks the enqueuing thread while a queue is full.
     */
    private ArrayBlockingQueue<Packet> outgoingQueue =
            new ArrayBlockingQueue<Packet>(10);
    private ArrayBlockingQueue<Packet> incomingQueue =
            new ArrayBlockingQueue<Packet>(10);

    private long timeoutMs = 500;
    private int retryCount = 20;
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds the MAC ids of recent frames in insertion order, capped at 100 by rememberId, which
     * evicts the oldest.
     */
    private LinkedHashSet<Long> seenIds = new LinkedHashSet<Long>(100);
    private int defaultTtl = 255;
    private int defaultHops = 255;

    /**
     * Runs once, when the singleton is created, so the keys are stored before any packet is
     * handled.
     */
    private PacketRouter() {

        /* store the default MASP association key */
        MeshSecurity.storeKey("MASPKEY", "", "\0MASP");

        /* if no network key is stored yet, store a default one. */
        try {
            // getKey reports a missing key with IndexOutOfBoundsException; only then is a default
            // NETKEY stored, so an installed key is kept.
            MeshSecurity.getKey("NETKEY");
        } catch (IndexOutOfBoundsException ioobe) {
            // exception because there is no key currently installed.
            MeshSecurity.storeKey("NETKEY", "CHANGE_ME_NETKEY", "\0MCP");
        }

        MeshSecurity.initKeyPair();
    }

    static PacketRouter getInstance() {
        return instance;
    }

    private synchronized void rememberId(long identifier)
    {
        // With 100 ids stored, the first-inserted id is removed before the new one is added,
        // keeping the set at its cap.
        if (seenIds.size() >= 100)
        {
            seenIds.remove(seenIds.iterator().next());
            seenIds.add(identifier);
        }
        else
            seenIds.add(identifier);
    }

    public void setRetryCount(int retryCount) {
        // Stores one more than given: setRetryCount(3) makes getRetryCount return 4.
        this.retryCount = retryCount+1;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    void enqueueIncoming(Packet incoming) {
        // If the thread is interrupted while the queue is full, the packet is dropped without
        // being queued.
        try {
            if(incomingQueue != null)
                incomingQueue.put(incoming);
        } catch (InterruptedException ie) {
            // all done
        }
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    //Set default MCP TTL
    public void setDefaultTtl(int defaultTtl) {
        this.defaultTtl = defaultTtl;
    }

    void enqueueOutgoing(Packet outgoing) {
        try {
            if(outgoingQueue != null)
                outgoingQueue.put(outgoing);
        } catch (InterruptedException ie) {
            // exit
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    void handleIncoming(Packet p) {

        // A frame is the control message, then 8 MAC bytes, then one trailing byte; a 20-byte
        // frame gives an 11-byte message, the MAC at 11 to 18 and the trailing byte at 19.
        final int mcLength = p.getLength() - 9; // 8-byte MAC and 1 trailing byte

        if (mcLength > 0) {
            // extract and post the control message
            byte[] controlIncoming = p.readBytes(0, p.getLength() - 9, false);
            // The MAC doubles as the frame's identity for duplicate detection.
            long macId = p.readLong(controlIncoming.length, 8, false);

            // The duplicate check runs before MAC verification, and the id is remembered even if
            // the MAC later fails to match.
            synchronized(this) {
                if (seenIds.contains(macId))
                    return;
            }
            rememberId(macId);

            byte[] incomingHash = p.readBytes(controlIncoming.length, 8, false);

            // The MAC covers the still-encrypted bytes, just as handleOutgoing computes it after
            // encryption.
            byte[] mac = MeshSecurity.computeKeyMac("NETKEY", controlIncoming);

            // check the MAC
            if ((mac != null) && Arrays.equals(incomingHash, mac)) {

                // handle decryption procedure here
                int minLength = 8;

                // Eight bytes reach McpCodec's opcode at offset 7; shorter messages are logged and
                // dropped.
                if (controlIncoming.length < minLength) {
                    Log.e("Mesh:MTL",
                            "Bad MCP packet received. Length is too short (length= "
                                    + controlIncoming.length + ")");
                    return;
                }

                try {
                    McpCodec.getInstance().onRawData(controlIncoming);
                }
                catch (MeshException me) {
                    Log.e("Mesh:MTL",
                            "Failed to decrypt MCP packet. Dropped.");
                    return;
                }

                // The trailing byte, in the slot where handleOutgoing writes the TTL, goes into
                // the new Packet with the frame's retry count and sequence number.
                McpCodec.getInstance().postReceived(new Packet(
                        Packet.PacketType.MCP, controlIncoming,
                        p.getRetryCount(),
                        p.getByte(controlIncoming.length + 8),
                        p.getSequenceNumber()));
            } else {
                // if it isn't for MCP then look for MASP
                mac = MeshSecurity.computeKeyMac("MASPKEY", controlIncoming);

                if ((mac != null) && Arrays.equals(incomingHash, mac)) {
                    MaspCodec.getInstance().onRawData(controlIncoming);

                    MaspCodec.getInstance().postReceived(new Packet(
                            Packet.PacketType.MASP, controlIncoming,
                            p.getRetryCount(),
                            p.getByte(controlIncoming.length + 8),
                            p.getSequenceNumber()));
                }
            }
        }
    }


    void start() {

        // need to manage "started" atomically..
        if (started.compareAndSet(false, true)) {

            new Thread(incomingWorker).start();

            new Thread(outgoingWorker).start();
        }
    }

    void handleOutgoing(final Packet p) {
        // Only the low byte of defaultTtl is sent, so 255 goes out as 0xFF and 300 as 44.
        final byte ttlByte = (byte)(defaultTtl & 0xff);

        byte[] out = null;
        byte[] mac = null;

        if (p.getType() == Packet.PacketType.MASP)
        {
            byte[] unwrapped = MaspCodec.getInstance().unwrap(
                    p.copyPayload());
            if (unwrapped != null)
                mac = MeshSecurity.computeKeyMac(
                        "MASPKEY", unwrapped);
            out = unwrapped;
        }
        else if (p.getType() == Packet.PacketType.MCP)
        {
            byte[] unwrapped = null;

            // Bytes 5 and 6 are McpCodec's destination field; packets to a disabled device are
            // dropped before encryption.
            if (McpCodec.getInstance().disabledIds.contains(p.readInt(5, 2, true))) {
                Log.d("Mesh:MTL", "Device disabled. Packet not sent.");
                return;
            }

            try {
                unwrapped = McpCodec.getInstance().unwrap(p.copyPayload());
            } catch (MeshException me) {
                // encryption failed; reported below
            }
            if (unwrapped != null)
                mac = MeshSecurity.computeKeyMac(
                        "NETKEY", unwrapped);
            out = unwrapped;
        }

        if (out == null)
            Log.e("Mesh:MTL", "Encryption failed! Packet not sent.");
        else {
            // dispatch
            int msgLength = out.length+9;
            byte[] data = new byte[msgLength];

            // Remembering the outgoing MAC makes handleIncoming drop this frame if it is received
            // back.
            rememberId(ByteUtils.readLong(mac, 0, 8, false));

            System.arraycopy(out, 0, data, 0, out.length);
            System.arraycopy(mac, 0, data, out.length, 8);
            // The TTL fills the last slot, after out.length bytes of payload and 8 bytes of MAC.
            data[data.length-1] = ttlByte;
            Lock.sendData(data);
        }
    }

    private Runnable incomingWorker = new Runnable() {

        @Override
        public void run() {

            // take blocks until a packet arrives; an interrupt during the wait ends the loop and
            // the thread.
            while (!Thread.currentThread().isInterrupted()) {

                try {
                    handleIncoming(incomingQueue.take());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
    public int getDefaultTtl() {
        return defaultTtl;
    }

    private Runnable outgoingWorker = new Runnable() {

        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    handleOutgoing(outgoingQueue.take());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
}
