package com.solvano.corebt;

/**
 * The kind of Bluetooth device: the pad or the tag. The value is the number the scan and the
 * pairing code compare with (0 for the pad, 1 for the tag).
 */
public enum HardwareType {
    PAD(0),
    TAG(1);

    private final int value;

    HardwareType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
