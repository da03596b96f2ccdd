package com.solvano.corebt.event;

import java.util.Objects;

/**
 * One queued command for the device at address. Two events are equal when both the address and
 * the command match. The natural order follows ConnectionEvent's order, so a connect runs before
 * the other commands; events of the same command are ordered by address.
 */
public class MngEvent implements Comparable<MngEvent> {
    public String address;
    public ConnectionEvent event;

    public MngEvent(String address, ConnectionEvent event) {
        this.address = address;
        this.event = event;
    }

    @Override
    public int compareTo(MngEvent other) {
        int byEvent = Integer.compare(event.id, other.event.id);
        return byEvent != 0 ? byEvent : address.compareTo(other.address);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MngEvent)) return false;
        MngEvent other = (MngEvent) o;
        return Objects.equals(address, other.address) && event == other.event;
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, event);
    }

    @Override
    public String toString() {
        return event + " " + address;
    }
}
