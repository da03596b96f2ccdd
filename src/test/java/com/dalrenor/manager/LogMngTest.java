/*
 * Sends packets through LogMng and through the debug Log wrapper, then checks them as they arrive.
 * Packets are read back as JSON strings from LocalBackend's event log, and debug output from
 * ShadowLog. Each test starts with TestSupport.reset and a fresh sign-up, so every packet carries
 * that user's uid. Packets reach the backend asynchronously, so each send is followed by a wait on
 * the event log's size.
 */
package com.dalrenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrenor.TestSupport;
import com.dalrenor.model.Alert;
import com.dalrenor.model.Tata;
import com.dalrenor.utilities.Log;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import localbackend.LocalBackend;

/** LogMng's packets, as the backend's event log (insertEventLog) receives them. */
@RunWith(RobolectricTestRunner.class)
public class LogMngTest {

    /**
     * The uid from signUp, which each packet must carry as its userID.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        // reset must run before signUp: it drops the singletons and users of earlier tests and
        // starts the local backend that receives the packets.
        TestSupport.reset();
        uid = TestSupport.signUp("ada@example.com", "secret12", "Ada");
    }

    @Test
    public void stopLogsCarryTheOutcomeTheUserTheDeviceAndItsAlert() throws Exception {
        Tata tata = new Tata("C0:DE:00:00:10:01", "PAD100001", "54DAB5567EA53872CB85773F6799A540", "Leo");
        // This alert is where the packet's alertCode 1 and executionId "exec-7" checked below come
        // from.
        tata.setLocalAlert(new Alert(1, 1700000000L, "exec-7", System.currentTimeMillis()));

        LogMng.getInstance().sendStopAlertLog(tata, true);
        // Waiting for one entry before the second send keeps the order fixed: get(0) is the
        // success packet and get(1) the failure packet.
        TestSupport.waitFor("the first log", () -> LocalBackend.eventLog().size() == 1);
        LogMng.getInstance().sendStopAlertLog(tata, false);
        TestSupport.waitFor("the second log", () -> LocalBackend.eventLog().size() == 2);

        JSONObject success = new JSONObject(LocalBackend.eventLog().get(0));
        assertEquals("stop_alarm_success", success.getString("event"));
        assertEquals(uid, success.getString("userID"));
        assertEquals("PAD100001", success.getString("tataID"));
        assertEquals("C0:DE:00:00:10:01", success.getString("macAddress"));
        assertEquals("Leo", success.getString("name"));
        assertEquals(1, success.getJSONObject("alert").getInt("alertCode"));
        assertEquals("exec-7", success.getJSONObject("alert").getString("executionId"));
        // Only the key is checked, since the phone model comes from the test device.
        assertTrue(success.getJSONObject("phoneData").has("phoneModel"));
        assertEquals("stop_alarm_failure", new JSONObject(LocalBackend.eventLog().get(1)).getString("event"));
    }

    @Test
    public void debugLogCarriesTheMessage() {
        // Log.enable is a static flag that outlives this test, so its value is saved here and
        // restored in the finally block.
        boolean enabled = Log.enable;
        Log.enable = true;
        try {
            Log.e("PAD", "link lost");
        } finally {
            Log.enable = enabled;
        }
        // endsWith, not equals, because the logged message can carry text before " link lost".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.endsWith(" link lost")));
    }

    @Test
    public void packetWithoutDeviceOrAlertLeavesTheirPartsOut() throws Exception {
        // No device and no alert; the timestamp 1234 must come back unchanged.
        LogMng.getInstance().createPacketForLogs("first_alarm_sent", 1234L, null, null);
        TestSupport.waitFor("the log", () -> LocalBackend.eventLog().size() == 1);
        JSONObject packet = new JSONObject(LocalBackend.eventLog().get(0));
        assertEquals("first_alarm_sent", packet.getString("event"));
        assertEquals(1234L, packet.getLong("timestamp"));
        assertEquals(uid, packet.getString("userID"));
        // The device and alert keys must be absent, not present with null values.
        assertFalse(packet.has("tataID"));
        assertFalse(packet.has("alert"));
    }
}
