/*
 * Runs MemeLib against the simulated device in SdkTestBed. It checks what happens after a
 * connection drops and on a fresh init with auto-connect, and how the standard report reads or
 * writes averages kept on the device. bed.commands() lists the command codes the device has
 * received. Tests clear bed.device.received before a phase, then compare exact code sequences.
 * await polls until a condition holds, so each step waits on a visible effect such as the device
 * sending or a scan callback being registered. Averages are set in MemeState or DataRepository and
 * read back from MemeState after the device exchange.
 */
package com.velnotor.meme;

import static com.velnotor.meme.SdkTestBed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppHttpClientTestRunner.class)
public class ReconnectAndAveragesTest {

    /**
     * Waits until the device is sending, then clears its received list so later assertions see
     * only what follows. The list is copy-on-write because the listener may add records off the
     * test thread while the test reads them.
     */
    private static List<MemeStandardData> startStandardReport(SdkTestBed bed) {
        List<MemeStandardData> records = new CopyOnWriteArrayList<>();
        assertEquals(MemeStatus.MEME_OK, bed.lib.startDataReport((MemeStandardListener) records::add));
        await("sending", bed.device::isSending);
        bed.device.received.clear();
        return records;
    }

    @Test
    public void unexpectedDropReconnectsAndRestartsTheReport() {
        SdkTestBed bed = new SdkTestBed();
        bed.lib.setAutoConnect(true);
        assertTrue(bed.lib.isAutoConnect());
        bed.connect();
        List<MemeStandardData> records = startStandardReport(bed);

        // drop ends the link unexpectedly; with auto-connect on, the library starts a scan, seen
        // here as a registered LE scan callback.
        bed.device.drop();
        await("the reconnect scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(bed.events.contains("disconnected"));
        // The reconnect can only go ahead once the device advertises again.
        bed.device.advertise();

        await("sending again", bed.device::isSending);
        // The reconnect sends just setStandardMode and startSend, with no mode, info or time
        // steps, and the connect listener fires a second time.
        assertEquals(Arrays.asList(0x24, 0x20), bed.commands());
        assertEquals(2, bed.events.stream().filter("connected:true"::equals).count());
        bed.device.sendStandard(12, 3, 200, 150);
        // A record arriving after the reconnect shows that the listener given before the drop
        // still receives data.
        await("a record after the reconnect", () -> records.size() == 1);
    }

    @Test
    public void firstConnectionLostBeforeItIsReadyReconnectsToNothing() {
        SdkTestBed bed = new SdkTestBed();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Connects through the library's gattCallback directly, not through connect, so no device
        // ever became ready.
        BluetoothGatt gatt = adapter.getRemoteDevice("00:11:22:33:44:77").connectGatt(bed.context, false, bed.lib.gattCallback);
        shadowOf(gatt).notifyConnection("00:11:22:33:44:77");
        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:77");
        await("the reconnect scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        bed.device.advertise();
        // The reconnect scan runs but has nothing to reconnect to, so the advert leaves the
        // library disconnected.
        assertFalse(bed.lib.isConnected());
    }

    @Test
    public void scanStartedOffTheMainThreadDuringAReconnectScanCanBeStopped() throws Exception {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();
        bed.device.drop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        await("the reconnect scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // startScan is called from a plain thread while the reconnect scan is active. Idling the
        // main looper then runs whatever that call posted there before the checks.
        Thread app = new Thread(() -> bed.lib.startScan(address -> { }));
        app.start();
        app.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bed.lib.isScanning());
        bed.lib.stopScan();
        // stopScan must remove every scan callback, the reconnect one included.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void initWithAutoConnectReconnectsToTheSavedDevice() {
        SdkTestBed bed = new SdkTestBed();
        bed.lib.setAutoConnect(true);
        bed.connect();
        // Since auto-connect stays on, an app disconnect keeps the saved device.
        bed.lib.disconnect();
        bed.device.received.clear();
        // A new start knows nothing of the device until it reconnects.
        MemeState.resetState();

        MemeLib.init(bed.context, "client-id", "client-secret");
        MemeLib next = MemeLib.getInstance();
        // The new instance reconnects from the saved device by itself. Firmware 1.4.2 and hardware
        // 3 come back even though getDevInfo, 0x21, is never sent.
        await("the saved device info", () -> "1.4.2".equals(next.getFWVersion()));
        assertTrue(next.isConnected());
        assertEquals(3, next.getHWVersion());
        assertFalse(bed.commands().contains(0x21));
    }

    @Test
    public void autoConnectOffForgetsTheDevice() {
        SdkTestBed bed = new SdkTestBed();
        bed.lib.setAutoConnect(true);
        bed.connect();

        // Turning auto-connect off deletes both the saved device and the stored FirmwareInfo.
        bed.lib.setAutoConnect(false);
        assertFalse(bed.lib.isAutoConnect());
        assertNull(MemeState.getSavedDevice(bed.context));
        assertNull(PreferenceStore.loadObject(bed.context, FirmwareInfo.class));
    }

    @Test
    public void everyFifteenthRecordOfflineReadsTheCalibrationStatus() throws Exception {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();
        List<MemeStandardData> records = startStandardReport(bed);
        // Clearing the active network makes the phone look offline, the case these tests need.
        shadowOf((ConnectivityManager) bed.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MemeState.setStdDataAverage(new MemeStdDataAverage(new JSONObject("{\"num_blinks\": 7}")));
        // Calibration status 1 is what the device will report in its saved data.
        bed.device.setCalibStatus(1);

        for (int i = 0; i < 14; i++) {
            bed.device.sendStandard(10, 3, 200, 150);
        }
        // fourteen records ask nothing but their time reports
        await("fourteen time reports", () -> bed.commands().size() == 14);
        assertTrue(bed.commands().stream().allMatch(code -> code == 0x3F));
        assertEquals(14, records.size());
        bed.device.sendStandard(10, 3, 200, 150);

        // stopSend, getSaved; SAVED1 and SAVED2 answer, then setStandardMode and startSend
        await("sending again", () -> bed.commands().size() == 15 + 4 && bed.device.isSending());
        // The fifteenth record sends its own 0x3F first, so these four commands take positions 15
        // to 18.
        assertEquals(Arrays.asList(0x20, 0x38, 0x24, 0x20), bed.commands().subList(15, 19));
        // Status 1 on the device shows up as CALIB_BODY_FINISHED.
        assertEquals(MemeCalibStatus.CALIB_BODY_FINISHED, bed.lib.isCalibrated());
        // After the saved data is read, the average blink count in MemeState is 0 rather than the
        // 7 set earlier.
        assertEquals(0f, MemeState.getStdDataAverage().getNumBlinks(), 0);
    }

    @Test
    public void refusedSavedDataUsesTheStoredAverages() throws Exception {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();
        List<MemeStandardData> records = startStandardReport(bed);
        shadowOf((ConnectivityManager) bed.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The averages go to DataRepository only, and refuseNext makes the device answer getSaved,
        // 0x38, with a refusal.
        DataRepository.getInstance().setStdDataAverage(new MemeStdDataAverage(new JSONObject("{\"num_blinks\": 7}")));
        bed.device.refuseNext(0x38);

        for (int i = 0; i < 15; i++) {
            bed.device.sendStandard(10, 3, 200, 150);
        }
        await("sending again", () -> bed.commands().size() == 15 + 4 && bed.device.isSending());
        assertEquals(Arrays.asList(0x20, 0x38, 0x24, 0x20), bed.commands().subList(15, 19));
        // After the refusal MemeState holds the repository's averages, 7 blinks. The report still
        // resumes with the same four commands and loses none of the fifteen records.
        assertEquals(7f, MemeState.getStdDataAverage().getNumBlinks(), 0);
        assertEquals(15, records.size());
    }

    @Test
    public void averageReportWritesTheAveragesToTheDevice() throws Exception {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();
        bed.device.received.clear();
        // Values with fractions show how each is split into an integer part and a fraction in
        // 255ths.
        DataRepository.getInstance().setStdDataAverage(new MemeStdDataAverage(new JSONObject(
                "{\"eye_move_big_horizontal\": 2.5, \"blink_speed\": 300.25, \"blink_strength\": 300.25, \"blink_interval_max\": 1.5}")));
        MemeState.setStdDataAverage(DataRepository.getInstance().getStdDataAverage());

        bed.lib.requestAverageReport();
        await("sending", () -> bed.commands().size() == 5);
        // stopSend, then 0x28, then the two saved-averages writes 0x39 and 0x3A, and startSend
        // last.
        assertEquals(Arrays.asList(0x20, 0x28, 0x39, 0x3A, 0x20), bed.commands());
        // Index 2 is the 0x39 packet and index 3 the 0x3A packet.
        byte[] saved1 = bed.device.received.get(2).getPacket();
        // integer byte, then the fraction in 255ths: 2.5 is 2 and 127
        assertEquals(2, saved1[2]);
        assertEquals(127, saved1[3]);
        // blink speed: two integer bytes low first, then the fraction
        assertEquals(300 & 255, saved1[14] & 255);
        assertEquals(1, saved1[15]);
        assertEquals(63, saved1[16]);
        byte[] saved2 = bed.device.received.get(3).getPacket();
        // The second 300.25 value is laid out in the 0x3A packet the same way, at bytes 2 to 4.
        assertEquals(300 & 255, saved2[2] & 255);
        assertEquals(1, saved2[3]);
        assertEquals(63, saved2[4]);
        // 1.5 shows as 1 at byte 14 and 127 at byte 16.
        assertEquals(1, saved2[14]);
        assertEquals(127, saved2[16]);
    }
}
