/*
 * execute only forwards to handle, so subclasses supply just handle.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

/**
 * The entry action of a State, run by StateMachine.setState with the machine's extras.
 */
abstract class CommandHandler {
    abstract void handle(Bundle data);

    void execute(Bundle data) {
        handle(data);
    }
}
