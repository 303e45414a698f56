/*
 * Implemented by a scan screen to receive decoded text and to expose its message Handler.
 */
package com.pelnovex.libzxing;

import android.os.Handler;

public interface ScanCallback {

    public void handleDecode (String string);
    public Handler getHandler ();
}
