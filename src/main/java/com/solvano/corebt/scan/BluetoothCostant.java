/*
 * Hex prefixes that ScanManager matches against scan records: scanPktTag for HardwareType.TAG,
 * scanPktPad for any other type.
 */
package com.solvano.corebt.scan;

public class BluetoothCostant {

    public static String scanPktTag = "0201061AFF4C00021546494C4F54415441324B313930334150";
    public static String scanPktPad = "0201061AFF4C00021546494C4F54415441324B313930334149";

}
