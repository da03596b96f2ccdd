/*
 * Declares three no-argument callbacks for an implementer to supply; none of them carries data.
 */
package com.solvano.corebt.connection;

public interface TataBeaconListener {

    public void allBeaconsConnected();

    public void someBeaconsDisconnected();

    public void stopScanIsRequired();
    }
