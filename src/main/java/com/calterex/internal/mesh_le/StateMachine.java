/*
 * Subclasses register numbered states with addState, each with transitions, and supply
 * parseStateId, onPacket, onIdle and onCancel. Outgoing packets go to PacketRouter, and each is
 * retransmitted on timeout through the same send path until its TTL reaches zero. Incoming packets
 * pick a transition in the current state, and a handler's reply packet is sent the same way.
 * finish returns to the idle state, releases any scan hold this machine took, and tells the outer
 * handler which machine and device finished.
 */
package com.calterex.internal.mesh_le;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Runs its own Looper thread and changes state only through messages to machineHandler: 1 sends a packet
 * and enters a state, 2 handles an incoming packet, 3 cancels. Replies and finish notices go to
 * the outer handler.
 */
abstract class StateMachine extends Thread {

    private int deviceId;
    private long machineId;
    /**
     * State 1 routes incoming packets to AttributeDefinitions instead of the transition table.
     * State 0 resets the machine to idle before the lookup.
     */
    private int currentState;
    private int idleStateId;
    /**
     * Mirrors the active flag of the state last entered through setState.
     */
    private boolean transitionPending = false;
    /**
     * True only while this machine holds the Lock scan hold, so finish releases it once.
     */
    private boolean holdTaken;


    /**
     * Only a packet whose parsed state id equals this value is handed to AttributeDefinitions
     * while in state 1.
     */
    private int expectedResponseOp = 0;
    private int clientResponse = 0;
    
    private int uniqueHandle = 0;

    private long lastSequenceNumber = 0;

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, com.calterex.internal.mesh_le.State> states;
    private Bundle extras;
    private Packet currentPacket;
    private Handler handler;
    private Handler machineHandler;
    private boolean running;

    /**
     * Fires currentPacket's timeout after the last send or receive. While TTL remains, it resends
     * the packet through message 1, which lowers the TTL again. A packet sent with TTL 3 is sent
     * three times: 3→2, 2→1, 1→0. The next timeout finds 0 and ends the transaction.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(running && currentPacket != null && currentPacket.getTtl() > 0){
                onPacket(currentPacket);
                sendStateMessage(currentPacket, currentState, expectedResponseOp, clientResponse, uniqueHandle, extras);
            }else{
                // Also reached after setRunning(false) or when no packet is current, so a stopped
                // machine ends its transaction at the next timeout.
                onIdle();
                finish();
            }
        }
    };

    StateMachine(int idleStateId, int rxDeviceId, long machineId, Handler handler) {
        this.states = new HashMap<Integer, com.calterex.internal.mesh_le.State>();
        this.idleStateId = idleStateId;
        this.handler = handler;

        // Starts in the idle state with no packet, no handle and no hold.
        reset(rxDeviceId, machineId);
    }

    /**
     * A pending transition or a forced cancel ends the transaction immediately. Otherwise the
     * outer handler gets message 225 with the request's unique handle.
     */
    private void sendCancel(boolean forceCancel){

        if(transitionPending || forceCancel){
            Log.d("Mesh:StateMachine", "Transaction was cancelled");
            onCancel();
            finish();
            return;
        }

        Message message = Message.obtain(getHandlerRef(), 225);
        Bundle data = new Bundle();
        data.putInt("MESHREQUESTID", getUniqueHandle());
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Blocks until run() has created machineHandler on this thread. start() must come before any send,
     * or callers wait indefinitely.
     */
    private synchronized Handler getHandler(){
        while(machineHandler == null){
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        return machineHandler;
    }

    /**
     * In state 1, a packet with the expected op is offered to AttributeDefinitions. The machine
     * finishes only if that call returns true, and any other id is ignored.
     */
    private void dispatchToState(final Packet packet, int stateId){
    	if(stateId == expectedResponseOp){
    		if(AttributeDefinitions.deliverResponse(stateId, this.handler, uniqueHandle, packet)){
    			finish();
    		}
    	}
    }

    /**
     * Runs on the machine thread for each incoming packet.
     */
    private void handleResponse(final Packet packet){
        final int stateId = parseStateId(packet);

        if(currentState == 1)
        {
        	dispatchToState(packet, stateId);
        }
        else
        {
        	if(currentState == 0){
        		// Resets to idle while keeping the device id and machine id, so the lookup below uses
        		// the idle state.
        		reset(getRxDeviceId(), getMachineId());
        	}

        	final com.calterex.internal.mesh_le.State state = states.get(currentState);

        	// Only the low 16 bits of the parsed id select the transition.
        	final StateHandler handler = state.getTransition(stateId & 0x0000FFFF);
        	if(handler != null){
        		// A handler's reply is sent back in the current state with no expected response
        		// op, so it drives no state-1 matching.
        		final Packet response = handler.handle(packet, extras);
        		if(response != null)
        			sendStateMessage(response, currentState, 0, clientResponse, uniqueHandle, extras);
        	}
        	else if(currentState == idleStateId)
        	{
        		// In idle, a packet with no matching transition ends the transaction. In other
        		// states, such a packet is ignored.
        		finish();
        	}
        }
    }

    /**
     * Must run on this machine's thread since it uses machineHandler. The delay is the current packet's
     * timeout.
     */
    private void scheduleTimeout(){
        // Only one timeout is ever pending: any earlier one is removed before posting the next.
        cancelTimeout();

        if(currentPacket != null)
            machineHandler.postDelayed(timeoutRunnable, currentPacket.getTimeoutMs());
    }

    private void cancelTimeout(){
        machineHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Parse a state id from the input packet.
     * 
     * @param packet input packet, from which the state id is to be retrieved.
     * @return the parsed state id.
     */
    abstract int parseStateId(Packet packet);

    /**
     * A later call with the same id replaces the earlier state.
     */
    com.calterex.internal.mesh_le.State addState(final int id, final String name){
        final com.calterex.internal.mesh_le.State s = new com.calterex.internal.mesh_le.State(name);
        states.put(id, s);
        return s;
    }

    com.calterex.internal.mesh_le.State addStateWithTimeout(final int id, final String name, final int timeout){
        final com.calterex.internal.mesh_le.State s = new com.calterex.internal.mesh_le.State(name, timeout);
        states.put(id, s);
        return s;
    }

    abstract void onIdle();

    /**
     * Re-entering the current state does nothing, so a state's action runs only on an actual
     * change. The action receives the extras of the last sendStateMessage.
     */
    void setState(final int stateId){
        if(currentState != stateId) {
            currentState = stateId;
            transitionPending = false;
            final com.calterex.internal.mesh_le.State state= states.get(currentState);
            if(state != null){
                transitionPending = state.isActive();
                final CommandHandler action = state.getAction();
                if (action != null){
                	action.execute(extras);
                }
            }
        }
    }

    /**
     * Clears transaction data and sets running back to true. It does not touch Lock, the timeout
     * or the state table.
     */
    void reset(final int rxDeviceId, final long machineId) {
        currentState = idleStateId;
        transitionPending = false;
        this.machineId = machineId;
        uniqueHandle = 0;
        deviceId = rxDeviceId;
        running = true;
        holdTaken = false;
        currentPacket = null;
    }

    /**
     * Safe to call from any thread. It blocks in getHandler until run has started, then posts
     * message 1. stateId 0 means send and finish without entering a state.
     */
    void sendStateMessage(Packet packet, int stateId, int expectedResponseOp, int clientResponse, int uniqueHandle, Bundle bundle){
        extras = bundle;
        Message message = Message.obtain(getHandler(), 1);
        Bundle data = new Bundle();
        data.putParcelable("PACKET", packet);
        data.putInt("STATEID", stateId);
        data.putInt("EXPECTEDRSPOP", expectedResponseOp);
        data.putInt("UNIQUEHANDLE", uniqueHandle);
        data.putInt("CLIENTRESPONSE", clientResponse);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Posts message 3. The cancel decision is made on the machine thread, where transitionPending
     * is current.
     */
    void sendForceCancel(boolean forceCancel){
        Message message = Message.obtain(getHandler(), 3);
        Bundle data = new Bundle();
        data.putBoolean("FORCECANCEL", forceCancel);
        message.setData(data);
        message.sendToTarget();
    }

    abstract void onPacket(final Packet packet);

    abstract void onCancel();

    void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Posts message 2 for an incoming packet. That restarts the timeout and then runs
     * handleResponse.
     */
    void sendPacket(Packet packet){
        Message message = Message.obtain(getHandler(), 2);
        Bundle data = new Bundle();
        data.putParcelable("PACKET", packet);
        message.setData(data);
        message.sendToTarget();
    }

    long getMachineId(){
        return machineId;
    }

    int getRxDeviceId() {
        return deviceId;
    }
    
    int getUniqueHandle() {
    	return uniqueHandle;
    }

    Handler getHandlerRef(){
        return handler;
    }

    int getCurrentState(){
        return currentState;
    }

    int getExpectedResponseOp(){
        return expectedResponseOp;
    }

    int getClientResponse(){
    	return clientResponse;
    }

    /**
     * Reads DEVICEID from the extras of the last state message, or -1 if that key or the extras
     * are absent. This is separate from getRxDeviceId.
     */
    int getDeviceId(){
        int deviceId = -1;
        if(extras != null){
            deviceId = extras.getInt("DEVICEID", -1);
        }
        return deviceId;
    }

    boolean isTransitionPending(){
        return transitionPending;
    }

    /**
     * Releases the scan hold only if this machine took it in message 1, so each hold is released once.
     */
    void finish(){
        // Removes any pending retransmit before leaving the state, so a late timeout cannot resend
        // the finished packet.
        cancelTimeout();

        setState(idleStateId);

        if(holdTaken){
            Lock.setHold(false);
            holdTaken = false;
        }

        // Message 3 to the outer handler carries MACHINEID and RXDEVICEID, so it can tell which
        // machine finished.
        Message msg = Message.obtain(handler, 3);
        Bundle data = new Bundle();
        data.putLong("MACHINEID", getMachineId());
        data.putInt("RXDEVICEID", getRxDeviceId());
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void run(){
        // The Looper must be prepared on this thread before the Handler is created, so messages
        // are handled here.
        Looper.prepare();

        // Wakes threads blocked in getHandler once machineHandler exists.
        synchronized (this) {
            machineHandler = new MessageHandler(this);
            notifyAll();
        }

        Looper.loop();
    }

    private static class MessageHandler extends Handler{
    	/**
    	 * Holds the machine weakly, so the Handler does not keep it reachable by itself.
    	 */
    	private final WeakReference<StateMachine> stateMachine;
    	
    	MessageHandler(StateMachine stateMachine) {
    		this.stateMachine = new WeakReference<StateMachine>(stateMachine);
    	}
    	
		@Override
		public void handleMessage(Message msg) {
			final Packet packet;

			switch(msg.what) {
			// Message 1: every packet is queued to PacketRouter. Only a nonzero stateId also
			// lowers the TTL, stores the packet for retransmits, enters the state and starts the
			// timeout.
			case 1:
				packet = msg.getData().getParcelable("PACKET");
				final int stateId = msg.getData().getInt("STATEID");
				final int expectedResponseOp = msg.getData().getInt("EXPECTEDRSPOP");
				final int clientResponse = msg.getData().getInt("CLIENTRESPONSE");
				final int uniqueHandle = msg.getData().getInt("UNIQUEHANDLE");
				if(packet != null) {
    				stateMachine.get().lastSequenceNumber = packet.getSequenceNumber();
    				PacketRouter.getInstance().enqueueOutgoing(packet);
					if(stateId != 0) {
                        // The first state-driving send of a transaction takes the scan hold, and
                        // holdTaken records that finish must release it.
                        if (!stateMachine.get().holdTaken) {
                            Lock.setHold(true);
                            stateMachine.get().holdTaken = true;
                        }

						// Every send through this path uses up one unit of TTL. That is what
						// bounds retransmits in timeoutRunnable.
						packet.decrementTtl();
    					stateMachine.get().currentPacket = packet;
    					stateMachine.get().expectedResponseOp = expectedResponseOp;
                        stateMachine.get().clientResponse = clientResponse;
                        stateMachine.get().uniqueHandle = uniqueHandle;
                        stateMachine.get().setState(stateId);
    					stateMachine.get().scheduleTimeout();
					} else {
						// With state 0 the packet is sent once and the transaction ends at once,
						// with no timeout.
						stateMachine.get().finish();
					}
				}
				break;
			case 2:
				packet = msg.getData().getParcelable("PACKET");
				if(packet != null) {
    				stateMachine.get().lastSequenceNumber = packet.getSequenceNumber();
					// Rescheduled before handling, so every received packet restarts the wait for
					// currentPacket. handleResponse may then cancel it by finishing.
					stateMachine.get().scheduleTimeout();
					stateMachine.get().handleResponse(packet);
				}
				break;
			case 3:
				stateMachine.get().sendCancel(msg.getData().getBoolean("FORCECANCEL"));
				break;
			}
		}
    }
}
