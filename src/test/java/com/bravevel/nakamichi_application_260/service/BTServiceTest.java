/*
 * Tests BTService on its own, started by Robolectric and connected to the amplifier from
 * StandInAmplifier.install(), with every BTServiceListener call recorded as a string in events.
 * The proxy turns each call into its method name plus its arguments. Tests therefore assert on
 * strings such as "onVolumeUpdate[32784]" and on the order of entries in the list. waitFor runs
 * the main looper in 50 ms steps until its condition holds, and tearDown disconnects after each
 * test.
 */
package com.bravevel.nakamichi_application_260.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import app.host.HostLauncher;
import app.host.StandInAmplifier;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BTService's rules against the stand-in amplifier, without the activity. */
@RunWith(RobolectricTestRunner.class)
public class BTServiceTest {
    /**
     * One entry per listener call, in call order; the list is synchronized so appends from any
     * thread are safe.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private StandInAmplifier amp;
    private BTService bt;

    @Before
    public void setUp() {
        amp = StandInAmplifier.install();
        bt = Robolectric.setupService(BTService.class);
        bt.setListener((BTServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BTServiceListener.class}, (p, m, a) -> {
                    // A download's success also notes the device's value of the last write.
                    events.add(m.getName() + (a == null || a[0] instanceof byte[] ? "" : Arrays.toString(a))
                            + (m.getName().equals("onDSPDownloadSuccess") ? " " + amp.getRegister(0x400 + 299) : ""));
                    // Returns null for every method, which suits void methods only; a listener
                    // method returning a primitive would throw NullPointerException on unboxing.
                    return null;
                }));
        // The type must match the amplifier's, or the handshake goes unanswered, as the last test
        // shows.
        bt.setDeviceType(StandInAmplifier.DEVICE_TYPE);
    }

    @After
    public void tearDown() {
        bt.disconnect();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 100 steps of 50 ms, about 5 s; on timeout the message lists the events so far.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            HostLauncher.run(50);
        }
        assertTrue("timed out: " + events, condition.getAsBoolean());
    }

    private void connect() throws Exception {
        bt.connect(StandInAmplifier.MAC);
        waitFor(() -> events.contains("onDeviceConnected"));
        assertTrue(bt.isConnected());
    }

    @Test
    public void framesAndAcksRaiseTheirEvents() throws Exception {
        connect();
        assertEquals(0, events.indexOf("onDeviceConnecting"));
        amp.setRegister(3607, 0x8010);
        // 3 | 1<<4 | 1<<8 is 275; the service must turn it into status [1, 1], media present and
        // play device 1.
        amp.setRegister(3099, 3 | 1 << 4 | 1 << 8);
        bt.queueRead(3607);
        bt.queueRead(3099);
        waitFor(() -> events.contains("onDeviceStatusUpdate[1, 1]"));
        // 32784 is 0x8010 in decimal: the raw register value reaches the listener unchanged.
        assertTrue(events.contains("onVolumeUpdate[32784]"));
        assertEquals(0x8010, bt.getParam(3607));
        assertTrue(bt.hasMedia());
        assertEquals(1, bt.getPlayDevice());

        bt.readModeName(2);
        waitFor(() -> events.contains("onDataReceived"));
        // Only the first getNameLength bytes are the name; index 2 reads as "Mode 3".
        assertEquals("Mode 3", new String(bt.getModeInfo(2).getNameBytes(), 0, bt.getModeInfo(2).getNameLength()));
        // The name goes out as GBK bytes, and the amplifier decodes them back to the same text.
        byte[] name = "低音".getBytes(Charset.forName("GBK"));
        bt.sendPresetData(1, name);
        waitFor(() -> events.contains("onSettingSaved"));
        // Saving a preset raises onCallModeSaved for that slot before onSettingSaved.
        assertTrue(events.indexOf("onCallModeSaved[1]") < events.indexOf("onSettingSaved"));
        assertEquals("低音", amp.presetName(1));
        assertArrayEquals(name, bt.getModeInfo(1).getNameBytes());

        bt.setCallMode(4);
        waitFor(() -> events.contains("onCallModeDone"));
        assertTrue(events.indexOf("onCallModeStart") < events.indexOf("onCallModeDone"));
        // setCallMode(4) leaves 5 in register 3093.
        assertEquals(5, amp.getRegister(3093));
        amp.setMediaPresent(false);
        waitFor(() -> events.contains("onMediaStatusUpdate[0, 0]"));
    }

    @Test
    public void readingReportsProgressAndCoalescesWrites() throws Exception {
        connect();
        amp.setRegister(3595, 77);
        int before = amp.requestCount();
        bt.queueRead(3595);
        bt.startReading(true);
        for (int v = 1; v <= 3; v++) {
            bt.setParam(1376, v);
        }
        waitFor(() -> events.contains("onReloadSuccess"));
        List<Integer> percents = new ArrayList<>();
        for (String e : events) {
            // replaceAll strips every non-digit, so "onProgressUpdate[42]" becomes 42.
            if (e.startsWith("onProgressUpdate")) percents.add(Integer.valueOf(e.replaceAll("\\D", "")));
        }
        assertTrue(events.indexOf("onReloadStart") < events.indexOf("onProgressUpdate[0]"));
        // Strictly increasing: no percentage repeats or goes back.
        for (int i = 1; i < percents.size(); i++) assertTrue(percents.get(i) > percents.get(i - 1));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertTrue(events.indexOf("onProgressUpdate[100]") < events.indexOf("onReloadSuccess"));
        assertTrue(bt.isDataValid());
        assertEquals(77, bt.getParam(3595));
        // The three writes to one address while the read ran went out as one, with the last value.
        waitFor(() -> amp.getRegister(1376) == 3);
        // Exactly three more requests across the read and the writes; sending the three writes
        // separately would have added two more.
        assertEquals(before + 3, amp.requestCount());
    }

    @Test
    public void downloadSucceedsOnlyAfterEveryEarlierWriteIsAcknowledged() throws Exception {
        connect();
        for (int i = 0; i < 300; i++) {
            // Addresses 0x400 to 0x400 + 299 get the values 1 to 300, so the last write puts 300
            // at 0x400 + 299.
            bt.setParam(0x400 + i, i + 1);
        }
        bt.startDownload(true);
        // " 300" is the register value the listener noted, so the last write had landed by the
        // time success was reported.
        waitFor(() -> events.contains("onDSPDownloadSuccess[true] 300"));
        assertTrue(events.indexOf("onDownloadStart") < events.indexOf("onDSPDownloadSuccess[true] 300"));
    }

    @Test
    public void linkLossEndsTheConnectionOnce() throws Exception {
        connect();
        bt.startReading(false);
        // The link drops while the read is still running.
        amp.dropLink();
        waitFor(() -> events.contains("onDeviceDisconnected"));
        assertFalse(bt.isConnected());
        assertFalse(bt.isDataValid());
        // A second disconnect after the loss must not raise the event again.
        bt.disconnect();
        // While disconnected, setParam still stores the value, which getParam then returns.
        bt.setParam(1376, 4);
        HostLauncher.run(300);
        assertEquals(1, Collections.frequency(events, "onDeviceDisconnected"));
        assertFalse(events.contains("onReloadSuccess"));
        assertEquals(4, bt.getParam(1376));
    }

    @Test
    public void connectFailsWhenRefusedOrWithoutHandshake() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInAmplifier.MAC)
                .createRfcommSocketToServiceRecord(StandInAmplifier.SPP);
        // The test expects this refused socket to make the service's connect fail.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        bt.connect(StandInAmplifier.MAC);
        waitFor(() -> events.contains("onDeviceConnectFail"));

        // A device of another type does not answer the handshake.
        events.clear();
        amp = StandInAmplifier.install();
        // 0x1025 differs from DEVICE_TYPE.
        bt.setDeviceType(0x1025);
        bt.connect(StandInAmplifier.MAC);
        waitFor(() -> events.contains("onDeviceConnectFail"));
        assertFalse(bt.isConnected());
        assertFalse(events.contains("onDeviceConnected"));
    }
}
