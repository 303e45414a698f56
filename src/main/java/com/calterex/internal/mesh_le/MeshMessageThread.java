/*
 * Runs a Looper thread that queues mesh packets and routes them to a pool of StateMachine workers,
 * keyed by a machine id that subclasses derive from a device id and packet. Callers on other
 * threads post messages: code 2 for packets to send, which returns a request id at once, and code
 * 1 for received packets. Workers post code 3 when they finish. All other codes are forwarded to
 * replyHandler. At most one worker runs per machine id, and no more than 10 are created. Messages
 * that cannot run yet go to pendingMessages, and each finished worker releases one of them.
 * startWithHandler must be called, or the send and receive methods block in awaitHandler.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

abstract class MeshMessageThread extends Thread {
    /**
     * Receives, with the original data, every message whose code is not 1, 2 or 3. It is replaced
     * on each call to startWithHandler.
     */
    Handler replyHandler = null;
    /**
     * Created on this thread inside run(). Other threads must fetch it through awaitHandler, which
     * waits until it is set.
     */
    Handler workerHandler;
    private boolean allowParallel = false;
    /**
     * Workers freed by message 3 are parked here and reused before new ones are created, so
     * workerCount only ever increases.
     */
    private ArrayList<StateMachine> idleWorkers = new ArrayList<StateMachine>(10);
    /**
     * A key present here means a worker is busy for that machine id. Further sends for the same id
     * are queued until message 3 removes the key.
     */
    private HashMap<Long, StateMachine> workersByMachineId = new HashMap<Long, StateMachine>(10);

    /**
     * Scanned from the front when a worker finishes, so messages that can run are released in the
     * order they were queued.
     */
    private ArrayList<PendingMessage> pendingMessages = new ArrayList<PendingMessage>();

    private int workerCount = 0;
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Starts at 1. nextRequestId skips 0 when the counter wraps.
     */
    private static AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Primary constructor of the MeshMessageThread.
     * @param allowParallel whether several StateMachines may run in parallel; when false a new one
     *                      is only started while no other is busy
     */
    MeshMessageThread(boolean allowParallel) {
        this.allowParallel = allowParallel;
    }

    private enum Direction {SEND, RECEIVE}

    private class PendingMessage {
        Direction direction;
        int deviceId;
        int stateId;
        int expectedProcessorRsp;
        int expectedClientRsp;
        Packet packet;
        int requestId;
        Bundle stateData;

        public PendingMessage(Direction direction, int deviceId, Packet packet, int stateId, int expectedProcessorRsp, int expectedClientRsp, int requestId, Bundle stateData) {
            this.direction = direction;
            this.deviceId = deviceId;
            this.packet = packet;
            this.stateId = stateId;
            this.expectedProcessorRsp = expectedProcessorRsp;
            this.expectedClientRsp = expectedClientRsp;
            this.requestId = requestId;

            if (stateData != null)
            {
                this.stateData = stateData;
            }
        }
    }

    /*
     * Worker thread handler waits until ready.
     */
    private synchronized Handler awaitHandler() {
        // Loops instead of waiting once, so a spurious wakeup or a swallowed interrupt goes back
        // to waiting until run() publishes the handler and calls notifyAll.
        while (workerHandler == null) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
        return workerHandler;
    }

    private void queuePending(Direction direction, int deviceId, Packet packet, int stateId, int expectedProcessorRsp, int expectedClientRsp, int requestId, Bundle stateData) {
        PendingMessage pending = new PendingMessage(direction, deviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, requestId, stateData);
        pendingMessages.add(pending);
    }

    private void dispatch(Direction direction, int deviceId, Packet packet, boolean sending, int stateId, int expectedProcessorRsp, int expectedClientRsp, int requestId, Bundle stateData) {
        long machineId = getMachineId(deviceId, packet, sending);
        StateMachine worker;
        // An idle worker is reset to the new device and machine id instead of being recreated. A
        // new thread is started only while fewer than 10 exist.
        if (!idleWorkers.isEmpty()) {
            worker = idleWorkers.get(0);
            idleWorkers.remove(0);
            worker.reset(deviceId, machineId);
        } else {
            if (workerCount < 10) {
                worker = createWorker(deviceId, machineId);
                worker.start();
                workerCount++;
            } else {
                // no worker available, keep the message until one finishes
                queuePending(direction, deviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, requestId, stateData);
                return;
            }
        }
        // The worker is registered under its machine id before it gets the message, so any later
        // message for the same id finds it busy or forwards packets to it.
        workersByMachineId.put(getMachineId(deviceId, packet, sending), worker);
        if (direction == Direction.SEND) {
            // SEND starts the worker's state sequence with the expected responses. RECEIVE only
            // feeds it the incoming packet.
            worker.sendStateMessage(packet, stateId, expectedProcessorRsp, expectedClientRsp, requestId, stateData);
        } else if (direction == Direction.RECEIVE) {
            worker.sendPacket(packet);
        }
    }

    private boolean cancelWorker(int requestId, boolean cancel) {
        // Only busy workers are searched. A match is asked to stop, and the true result means the
        // request was found, not that it has already stopped.
        for (StateMachine worker : workersByMachineId.values()) {
            if (worker.getUniqueHandle() == requestId) {
                worker.sendForceCancel(cancel);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the MCP payload bytes that a packet holds.
     * @param packet the MCP packet that holds the bytes of interest
     * @return an array of unwrapped bytes
     */
    byte[] unwrap(byte[] packet) throws MeshException  {
        // By default the bytes are returned unchanged. The method is package-private and not
        // final, so subclasses can override it.
        return packet;
    }

    public static int nextRequestId() {
        // getAndIncrement wraps from Integer.MAX_VALUE through negative values to 0, and 0 is
        // skipped, so a returned request id is never 0.
        int id = idCounter.getAndIncrement();
        if (id == 0) {
            id = idCounter.getAndIncrement();
        }
        return id;
    }

    abstract StateMachine createWorker(int deviceId, long machineId);

    abstract int getSourceDeviceId(Packet packet);

    abstract int getDeviceId(Packet packet);

    abstract long getMachineId(int deviceId, Packet packet, boolean sending);

    void onRawData(byte[] payload) throws MeshException {
    }

    abstract boolean shouldIgnore(Packet packet);

    /*
     * These methods simply send the packet to the worker via message.
     */
    void postReceived(final Packet packet) {
        // The worker is keyed by the packet's source device, unlike sends, which use the
        // destination from getDeviceId.
        Message msg = Message.obtain(awaitHandler(), 1);
        Bundle data = new Bundle();
        data.putInt("RXDEVICEID", getSourceDeviceId(packet));
        data.putParcelable("PACKET", packet);
        msg.setData(data);
        msg.sendToTarget();
    }

    int sendCommand(Packet packet, byte mcpId, byte mcpCommand) {
        // The two bytes are combined into one 16-bit response code. For example, mcpId -127
        // (0xFF81) masks to 0x81, and with command 2 this gives 0x8102.
        int expectedProcessorRsp = ((mcpId & 0xff) << 8) | (mcpCommand & 0xff);
        return sendWithExpectedResponse(packet, expectedProcessorRsp);
    }

    int sendWithExpectedResponse(Packet packet, int expectedProcessorRsp) {
        Message msg = Message.obtain(awaitHandler(), 2);
        Bundle data = new Bundle();
        int rxDeviceId = getDeviceId(packet);
        int uniqueRequestId = nextRequestId();
        data.putInt("RXDEVICEID", rxDeviceId);
        data.putParcelable("PACKET", packet);
        data.putInt("UNIQUEREQUESTID", uniqueRequestId);
        // State id 1 tells the handler to read EXPECTEDPROCESSORRSP. Any other state id makes it
        // read the client response key instead.
        data.putInt("STATEID", 1);
        data.putInt("EXPECTEDPROCESSORRSP", expectedProcessorRsp);
        msg.setData(data);
        msg.sendToTarget();
        return uniqueRequestId;
    }

    /**
     * The request id is returned before the message is handled, so it is valid for cancelRequest
     * even while the message is still queued.
     */
    int sendWithState(Packet packet, int stateId, Bundle stateData, int expectedClientResponse) {
        Message msg = Message.obtain(awaitHandler(), 2);
        Bundle data = new Bundle();
        int rxDeviceId = getDeviceId(packet);
        int uniqueRequestId = nextRequestId();
        data.putInt("RXDEVICEID", rxDeviceId);
        data.putParcelable("PACKET", packet);
        data.putInt("STATEID", stateId);
        data.putInt("UNIQUEREQUESTID", uniqueRequestId);
        data.putInt("EXPECTEDCLIENTRESPONSED", expectedClientResponse);
        data.putBundle("STATEDATA", stateData);
        msg.setData(data);
        msg.sendToTarget();
        return uniqueRequestId;
    }

    /*
     * Send packet directly.
     */
    void deliver(Packet packet) {
        // Bypasses the looper and the workers entirely, so no request id, queueing or response
        // matching applies.
        PacketRouter.getInstance().enqueueOutgoing(packet);
    }

    void startWithHandler(Handler handler) {
        replyHandler = handler;
        // compareAndSet guarantees the thread is started at most once, while a later call still
        // replaces replyHandler.
        if (started.compareAndSet(false, true)) {
            super.start();
        }
    }

    /*
     * Message Handling by MeshMessageThread.
     * Both pendingMessages and idleWorkers are handled here.
     */
    private static class MessageHandler extends Handler {
        /**
         * Held weakly so that pending messages in the looper do not keep the owner alive. Every
         * case below dereferences it without a null check.
         */
        private final WeakReference<MeshMessageThread> owner;

        MessageHandler(MeshMessageThread owner) {
            this.owner = new WeakReference<MeshMessageThread>(owner);
        }


        /**
         * Handles packets to send (2), received packets (1) and finished workers (3);
         * everything else is forwarded to the replyHandler.
         */
        @Override
        public void handleMessage(Message msg) {
            int rxDeviceId;
            Packet packet;
            boolean sending;
            long machineId;

            switch (msg.what) {
                case 2:
                    rxDeviceId = msg.getData().getInt("RXDEVICEID");
                    packet = msg.getData().getParcelable("PACKET");
                    int stateId = msg.getData().getInt("STATEID");
                    sending = true;
                    machineId = owner.get().getMachineId(rxDeviceId, packet, sending);

                    int uniqueRequestId = msg.getData().getInt("UNIQUEREQUESTID");
                    int expectedProcessorRsp = 0;
                    int expectedClientRsp = 0;
                    Bundle stateData = null;

                    // Only the key that matches the state id is read. The other expected response
                    // stays 0 when passed to the worker.
                    if (stateId == 1) {
                        expectedProcessorRsp = msg.getData().getInt("EXPECTEDPROCESSORRSP");
                    } else {
                        expectedClientRsp = msg.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    }
                    if (msg.getData().containsKey("STATEDATA")) {
                        stateData = msg.getData().getBundle("STATEDATA");
                    }

                    // A send message without a packet is dropped after its fields are read, and no
                    // worker or queue entry is created.
                    if (packet == null) {
                        break;
                    }
                    // A busy machine id means this send must wait behind the running exchange. It
                    // is queued, not rejected.
                    if (owner.get().workersByMachineId.containsKey(machineId)) {
                        //just queue the message, it will be processed the next time round
                        owner.get().queuePending(Direction.SEND, rxDeviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
                    } else {
                        // With allowParallel false, a new send starts only when no worker at all
                        // is busy, which makes all exchanges run one at a time.
                        if (owner.get().allowParallel || owner.get().workersByMachineId.isEmpty()) {
                            owner.get().dispatch(Direction.SEND, rxDeviceId, packet, sending, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
                        } else {
                            owner.get().queuePending(Direction.SEND, rxDeviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
                        }
                    }
                    break;
                case 1:
                    rxDeviceId = msg.getData().getInt("RXDEVICEID");
                    packet = msg.getData().getParcelable("PACKET");
                    sending = false;
                    machineId = owner.get().getMachineId(rxDeviceId, packet, sending);
                    // shouldIgnore lets the subclass filter packets before any worker is chosen or
                    // created.
                    if (packet == null || owner.get().shouldIgnore(packet)) {
                        break;
                    }

                    //send the packet
                    if (owner.get().workersByMachineId.containsKey(machineId)) {
                        owner.get().workersByMachineId.get(machineId).sendPacket(packet);
                    } else {
                        if (owner.get().allowParallel || owner.get().workersByMachineId.isEmpty()) {
                            owner.get().dispatch(Direction.RECEIVE, rxDeviceId, packet, sending, 0, 0, 0, 0, null);
                        } else {
                            owner.get().queuePending(Direction.RECEIVE, rxDeviceId, packet, 0, 0, 0, 0, null);
                        }
                    }
                    break;
                case 3:
                    machineId = msg.getData().getLong("MACHINEID");
                    rxDeviceId = msg.getData().getInt("RXDEVICEID");
                    StateMachine worker;

                    // The finished worker is moved to idleWorkers only if it is still registered,
                    // so a repeated finish message for the same id does nothing.
                    if (owner.get().workersByMachineId.containsKey(machineId)) {
                        worker = owner.get().workersByMachineId.remove(machineId);
                        owner.get().idleWorkers.add(worker);
                    }
                    if (owner.get().pendingMessages.isEmpty()) {
                        break;
                    }

                    // have free worker, re-trigger the first pending message that can run
                    for (PendingMessage pending : owner.get().pendingMessages) {
                        if (pending.direction == Direction.SEND) {
                            //check if worker exists in use or not
                            if (!owner.get().workersByMachineId.containsKey(owner.get().getMachineId(pending.deviceId, pending.packet, true))) {
                                owner.get().pendingMessages.remove(pending);
                                owner.get().dispatch(Direction.SEND, pending.deviceId, pending.packet, true, pending.stateId, pending.expectedProcessorRsp, pending.expectedClientRsp, pending.requestId, pending.stateData);
                                break;
                            }
                        } else if (pending.direction == Direction.RECEIVE) {
                            owner.get().pendingMessages.remove(pending);
                            owner.get().dispatch(Direction.RECEIVE, pending.deviceId, pending.packet, false, pending.stateId, pending.expectedProcessorRsp, pending.expectedClientRsp, pending.requestId, pending.stateData);
                            break;
                        }

                    }
                    break;
                default:
                    // All other messages are sent to the replyHandler
                    Message mout = Message.obtain(owner.get().replyHandler, msg.what);
                    mout.setData(msg.getData());
                    mout.sendToTarget();
                    break;
            }
        }
    }

    /**
     * Requests the worker terminates the StateMachine behaviour with a particular
     * request ID.
     *
     * @param requestId request ID of command to stop
     * @return <code>true</code> when the command does stop.
     */
    boolean cancelRequest(int requestId, boolean sendCancelResponse) {
        // A request still waiting in the queue is removed without ever reaching a worker.
        // Otherwise the running worker that owns it is asked to stop.
        for (PendingMessage pendingMessage : pendingMessages) {
            if (pendingMessage.requestId == requestId) {
                pendingMessages.remove(pendingMessage);
                return true;
            }
        }
        //try to cancel it internally during execution
        return cancelWorker(requestId, sendCancelResponse);
    }

    @Override
    public void run() {
        // The handler must be created after Looper.prepare(), because a Handler binds to the
        // current thread's looper. It is published under the monitor so that awaitHandler sees it.
        Looper.prepare();
        synchronized (this) {
            workerHandler = new MessageHandler(this);
            notifyAll();
        }
        Looper.loop();
    }
}
