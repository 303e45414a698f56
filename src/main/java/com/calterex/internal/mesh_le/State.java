/*
 * Describes one state of a StateMachine: a display name, an optional action run on entry, and a
 * table that maps incoming state ids to the StateHandler that reacts to them. The builder-style
 * setters return the state, so a machine can declare a state and its transitions in one chain.
 */
package com.calterex.internal.mesh_le;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class State {

    private String name;
    private int timeoutMs = -1;
    /**
     * Once activate is called, the state stays active. StateMachine.setState copies this flag into
     * transitionPending, which decides whether a cancel ends the transaction at once.
     */
    private AtomicBoolean active = new AtomicBoolean(false);
    private CommandHandler action;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, StateHandler> transitions;

    State(final String name){
        this.transitions = new HashMap<Integer, StateHandler>();
        this.name = name;
    }

    State(final String name, int timeout){
        this.transitions = new HashMap<Integer, StateHandler>();
        this.name = name;
        timeoutMs = timeout;
    }

    CommandHandler getAction(){
        return action;
    }

    State setAction(final CommandHandler action){
        this.action = action;
        return this;
    }

    /**
     * The byte id is stored unsigned, so ids 0x80-0xFF keep the positive keys that the lookup uses.
     */
    State addTransition(final byte stateId, final StateHandler handler){
        transitions.put(stateId & 0xFF, handler);
        return this;
    }

    /**
     * Expects the unsigned form used when storing. An id with no registered handler returns null.
     */
    StateHandler getTransition(final int stateId){
        return transitions.get(stateId);
    }

    public boolean isActive(){
        return active.get();
    }

    public void activate(){
        active.set(true);
    }

    @Override
    public String toString(){
        return name;
    }
}
