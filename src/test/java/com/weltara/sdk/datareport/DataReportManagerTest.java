/*
 * Checks that DataReportManager logs each event as its method, its name and the map's JSON, and
 * that blank or null names are dropped. Each test marks the log first and looks only at the lines
 * written afterwards.
 */
package com.weltara.sdk.datareport;

import static org.junit.Assert.assertEquals;

import com.weltara.sdk.ReportedEvents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DataReportManagerTest {

    @Test
    public void sendAndSendSdkHandTheMapAsJsonToTheNativeLibrary() throws Exception {
        long mark = ReportedEvents.mark();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("level", "7");
        map.put("quote", "say \"hi\"");
        DataReportManager.getInstance().send("LevelUp", map);
        DataReportManager.getInstance().sendSDK("SdkStart", new HashMap<String, String>());

        String[] lines = ReportedEvents.since(mark);
        // Two calls give two lines, in call order.
        assertEquals(2, lines.length);
        String[] send = lines[0].split("\t");
        assertEquals("send", send[0]);
        assertEquals("LevelUp", send[1]);
        JSONObject json = new JSONObject(send[2]);
        assertEquals("7", json.getString("level"));
        assertEquals("say \"hi\"", json.getString("quote"));
        // An empty map is expected to log as {}.
        assertEquals("sendSDK\tSdkStart\t{}", lines[1]);
    }

    @Test
    public void emptyOrNullEventNameSendsNothing() throws Exception {
        long mark = ReportedEvents.mark();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("k", "v");
        DataReportManager.getInstance().send("", map);
        DataReportManager.getInstance().send(null, map);
        DataReportManager.getInstance().sendSDK("", map);
        DataReportManager.getInstance().sendSDK(null, map);
        // A null map with a real name is still expected to be sent, with nothing after the second
        // tab.
        DataReportManager.getInstance().send("NullMap", null);

        String[] lines = ReportedEvents.since(mark);
        // Only the NullMap call produces a line; the four calls with empty or null names write
        // none.
        assertEquals(1, lines.length);
        assertEquals("send\tNullMap\t", lines[0]);
    }
}
