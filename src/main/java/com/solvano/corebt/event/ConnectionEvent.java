package com.solvano.corebt.event;

/**
 * The commands of the connection queue. The id travels in broadcasts and getValue turns it back.
 * The declaration order is the order in which a device's queued commands run.
 */
public enum ConnectionEvent {
    CONNECT(0),
    FIRST_CONNECT(1),
    WAIT(2),
    WRITEKEY(3),
    FIRST_WRITEKEY(4),
    SUBSCRIBE_CAPACITYSENSOR_CHANGE(5),
    READ_BATTERY(6),
    READ_SN(7),
    FIRST_READ_SN(8),
    READ_FW(9),
    READ_ONBOARD(10);

    public int id;

    ConnectionEvent(int id) {
        this.id = id;
    }

    public static ConnectionEvent getValue(int id) {
        for (ConnectionEvent event : values()) {
            if (event.id == id) return event;
        }
        return null;
    }
}
