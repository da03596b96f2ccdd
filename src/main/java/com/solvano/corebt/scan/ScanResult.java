/*
 * Gets a scan's first match at once and the sorted full list at stop.
 */
package com.solvano.corebt.scan;

import com.solvano.corebt.connection.DeviceBT;

import java.util.ArrayList;

public interface ScanResult {
    void onDeviceFound(DeviceBT deviceBT, int hardwareType);
    void onScanStoppedResult(ArrayList<DeviceBT> resultList);
}
