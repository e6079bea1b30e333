/*
 * Carries only whether the call that just ended was incoming.
 */
package com.belrefen.model;

import androidx.annotation.Keep;

/**
 * The phone call that just ended.
 */
@Keep
public class CallInfo {

    public boolean incoming;

    public CallInfo(boolean incoming) {
        this.incoming = incoming;
    }
}
