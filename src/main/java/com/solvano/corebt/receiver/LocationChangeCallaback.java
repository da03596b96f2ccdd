/*
 * Receives LocationTurnOnOffReceiver's notices that location was switched off or on.
 */
package com.solvano.corebt.receiver;

public interface LocationChangeCallaback {
    void locationOff();
    void locationOn();
}
