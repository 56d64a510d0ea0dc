/*
 * Exercises the whole path from scan through connect to data reports, using the simulated
 * EyewearStandIn device in SdkTestBed. The tests check the exact command codes sent in each phase
 * and the data handed to listeners. Connect first asks for the mode (0x23) and acts on the answer:
 * a sending device is stopped and a calibrating one is calibrated. Standard mode, device info and
 * time are also set. Standard reports build records, run them through the model, answer each with
 * a time report and upload them; the test finds uploads in KinesisStandIn by capture time.
 * Realtime reports give one record per packet, and the response listener gets every decoded
 * answer, refusals included.
 */
package com.velnotor.meme;

import static com.velnotor.meme.EyewearStandIn.packet;
import static com.velnotor.meme.SdkTestBed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;
import com.rallalin.meme.library4cloud.KinesisStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHttpClientTestRunner.class)
public class ScanConnectAndReportTest {

    @Test
    public void scanReportsEachDeviceOnceSystemConnectedFirst() {
        SdkTestBed bed = new SdkTestBed();
        // This device is connected by the system, not the library. It is reported to the scan
        // callback without advertising and listed by getConnectedByOthers.
        EyewearStandIn other = new EyewearStandIn(bed.context, "00:11:22:33:44:66");
        other.connectBySystem();

        assertEquals(MemeStatus.MEME_OK, bed.lib.startScan(address -> bed.events.add(address)));
        assertTrue(bed.lib.isScanning());
        bed.device.advertise();
        bed.device.advertise();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An address whose 31-byte advert is all zeros is not reported.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -70, new byte[31]);

        // The system-connected device comes first, and the twice-advertising device appears only
        // once.
        assertEquals(Arrays.asList("00:11:22:33:44:66", SdkTestBed.ADDRESS), bed.events);
        assertEquals(Arrays.asList("00:11:22:33:44:66"), bed.lib.getConnectedByOthers());
        assertEquals(MemeStatus.MEME_OK, bed.lib.stopScan());
        assertFalse(bed.lib.isScanning());
    }

    @Test
    public void connectSetsTheDeviceUpAndDisconnectClearsIt() {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();

        // bed.connect returns only once the library is connected.
        assertTrue(bed.lib.isConnected());
        // getMode, setStandardMode, getDevInfo, setTime: standard mode, not sending, settings read, time set
        assertEquals(Arrays.asList(0x23, 0x24, 0x21, 0x22), bed.commands());
        assertEquals("1.4.2", bed.lib.getFWVersion());
        assertEquals(3, bed.lib.getHWVersion());
        assertEquals(1, bed.lib.getConnectedDeviceType());
        assertEquals(2, bed.lib.getConnectedDeviceSubType());
        assertEquals(MemeCalibStatus.CALIB_BOTH_FINISHED, bed.lib.isCalibrated());
        // Connect saves the device and FirmwareInfo to preferences, which the auto-connect tests
        // depend on.
        assertEquals(SdkTestBed.ADDRESS, MemeState.getSavedDevice(bed.context).getAddress());
        assertEquals("1.4.2", PreferenceStore.loadObject(bed.context, FirmwareInfo.class).getFirmwareVersion());
        assertEquals(SdkTestBed.ADDRESS, bed.lib.getConnectedDevice().getAddress());

        bed.lib.disconnect();
        assertTrue(bed.events.contains("disconnected"));
        assertFalse(bed.lib.isConnected());
        // disconnect resets the hardware version to 0 and the data mode to unknown.
        assertEquals(0, bed.lib.getHWVersion());
        assertEquals(MemeDataMode.MEME_COM_UNKNOWN, bed.lib.getDataMode());
    }

    @Test
    public void appThreadCallingInWhileTheConnectCallbackCallsInDoesNotDeadlock() throws Exception {
        SdkTestBed bed = new SdkTestBed();
        // The listener starts this thread and spins until it is BLOCKED, then calls isConnected
        // itself. The test passes only if both calls finish. The thread is a daemon and join waits
        // at most five seconds, so a hang fails the test without keeping the JVM alive.
        Thread app = new Thread(bed.lib::getMode);
        app.setDaemon(true);
        bed.lib.setMemeConnectListener(new MemeConnectListener() {
            @Override
            public void memeConnectCallback(boolean isConnected) {
                app.start();
                while (app.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
                bed.events.add("connected:" + bed.lib.isConnected());
            }

            @Override
            public void memeDisconnectCallback() {
            }
        });
        bed.lib.startScan(address -> { });
        bed.device.advertise();
        bed.lib.connect(SdkTestBed.ADDRESS);

        await("the connect callback", () -> bed.events.contains("connected:true"));
        app.join(5000);
        assertFalse(app.isAlive());
    }

    @Test
    public void connectStopsADeviceThatIsSending() {
        SdkTestBed bed = new SdkTestBed();
        // Mode 7 with sending on.
        bed.device.setMode(7, true, false);
        bed.connect();

        // stopSend, getDevInfo, setTime, then setStandardMode answers the connect
        assertEquals(Arrays.asList(0x23, 0x20, 0x21, 0x22, 0x24), bed.commands());
        assertFalse(bed.device.isSending());
        assertEquals(MemeDataMode.MEME_COM_UNKNOWN, bed.lib.getDataMode());
    }

    @Test
    public void connectCalibratesADeviceThatIsCalibrating() {
        SdkTestBed bed = new SdkTestBed();
        // Mode 3 with calibrating on.
        bed.device.setMode(3, false, true);
        bed.connect();

        // startCalib, setStandardMode, getDevInfo, then setTime answers the connect
        assertEquals(Arrays.asList(0x23, 0x25, 0x24, 0x21, 0x22), bed.commands());
        assertEquals("1.4.2", bed.lib.getFWVersion());
    }

    @Test
    public void standardReportGivesRecordsWithTheModelsResult() throws Exception {
        KinesisStandIn kinesis = new KinesisStandIn();
        try {
            standardReport(kinesis);
        } finally {
            kinesis.stop();
        }
    }

    private void standardReport(KinesisStandIn kinesis) throws Exception {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();
        bed.device.received.clear();
        List<MemeStandardData> records = new CopyOnWriteArrayList<>();

        assertEquals(MemeStatus.MEME_OK, bed.lib.startDataReport((MemeStandardListener) records::add));
        await("sending", bed.device::isSending);
        await("standard mode", () -> bed.lib.getDataMode() == MemeDataMode.MEME_COM_STANDARD);
        // getMode, setStandardMode, then startSend.
        assertEquals(Arrays.asList(0x23, 0x24, 0x20), bed.commands());
        // A second start is refused while a report is running.
        assertEquals(MemeStatus.MEME_CMD_INVALID, bed.lib.startDataReport((MemeStandardListener) records::add));

        for (int i = 0; i < 5; i++) {
            bed.device.sendStandard(10, 3, 200, 150);
        }
        await("five records", () -> records.size() == 5);
        MemeStandardData last = records.get(4);
        assertEquals(10, last.getNumBlinks());
        assertEquals(200, last.getBlinkSpeed());
        assertEquals(150, last.getBlinkStrength());
        assertTrue(last.isCurrent());
        assertEquals(MemeSleepyResult.MEME_SLP_NO_DATA, records.get(3).getSleepyResult());
        // Only the fifth record gets a sleepiness result; the first four are built with too little
        // history.
        assertEquals(MemeSleepyResult.MEME_SLP_MOVE, last.getSleepyResult());
        // every record sends a time report back
        await("time reports", () -> bed.commands().stream().filter(code -> code == 0x3F).count() == 5);

        // a second record needs four new packets: with the earlier parts kept, STD1 would close one
        bed.device.sendStandard(11, 3, 200, 150);
        await("the sixth record", () -> records.size() == 6);
        assertEquals(11, records.get(5).getNumBlinks());

        // each record is uploaded; records that earlier tests left stored may come too
        String capturedAt = BleUtils.formatTimestamp(records.get(0).getCapturedAt());
        await("the upload", () -> uploaded(kinesis, capturedAt) != null);
        JSONObject uploaded = uploaded(kinesis, capturedAt);
        // The uploaded JSON carries the client id, firmware and model type. Its json_log keeps raw
        // packet bytes: std4Byte2 is the blink count, 10.
        assertEquals("0", uploaded.getString("data_type"));
        assertEquals("client-id", uploaded.getString("user_id"));
        assertEquals("1.4.2", uploaded.getJSONObject("data").getString("device_fw_version"));
        assertEquals(1, uploaded.getJSONObject("data").getInt("model_type"));
        JSONObject log = uploaded.getJSONObject("data").getJSONObject("json_log");
        assertEquals(10, log.getInt("std4Byte2"));
    }

    private static JSONObject uploaded(KinesisStandIn kinesis, String capturedAt) {
        // Returns the first upload whose json_log capturedAt matches, or null. Matching by time
        // skips records left by earlier tests.
        for (KinesisStandIn.Record record : kinesis.records()) {
            JSONObject json = new JSONObject(record.text);
            if (capturedAt.equals(json.getJSONObject("data").getJSONObject("json_log").getString("capturedAt"))) {
                return json;
            }
        }
        return null;
    }

    @Test
    public void calibratingDeviceIsCalibratedBeforeTheStandardReport() {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();
        bed.device.received.clear();
        // The device becomes calibrating after connect, so startDataReport sees mode 3 and sends
        // startCalib, 0x25, before standard mode and sending.
        bed.device.setMode(3, false, true);

        assertEquals(MemeStatus.MEME_OK, bed.lib.startDataReport((MemeStandardListener) data -> { }));
        await("sending", bed.device::isSending);
        assertEquals(Arrays.asList(0x23, 0x25, 0x24, 0x20), bed.commands());
    }

    @Test
    public void realtimeReportGivesEachPacketAndStopEndsIt() {
        SdkTestBed bed = new SdkTestBed();
        bed.connect();
        bed.device.received.clear();
        List<MemeRealtimeData> records = new CopyOnWriteArrayList<>();

        assertEquals(MemeStatus.MEME_OK, bed.lib.startDataReport((MemeRealtimeListener) records::add));
        await("sending", bed.device::isSending);
        assertEquals(Arrays.asList(0x23, 0x24, 0x20), bed.commands());
        await("realtime mode", () -> bed.lib.getDataMode() == MemeDataMode.MEME_COM_REALTIME);
        assertTrue(bed.lib.isDataReceiving());

        // byte 4 0b10_01_11_00: eye moves right 2, left 1, down 3, up 0; bytes 14..16 sign-magnitude
        bed.device.sendRealtime(0, 0, 0x9C, 0, 0x34, 0x12, 0, 0, 0, 0, 0, 0, 0x85, 0x05, 0x80);
        // Even an all-default packet yields a record.
        bed.device.sendRealtime();
        await("two records", () -> records.size() == 2);
        MemeRealtimeData data = records.get(0);
        assertEquals(2, data.getEyeMoveRight());
        assertEquals(1, data.getEyeMoveLeft());
        assertEquals(3, data.getEyeMoveDown());
        assertEquals(0, data.getEyeMoveUp());
        // Bytes 6 and 7 are read low byte first: 0x34 then 0x12 give 0x1234.
        assertEquals(0x1234, data.getWord6());
        assertEquals(-5, data.getSigned14());
        assertEquals(5, data.getSigned15());
        // 0x85 has the sign bit and magnitude 5, so it reads -5; 0x80 is a signed zero and reads
        // 0.
        assertEquals(0, data.getSigned16());

        bed.lib.stopDataReport();
        // Stopping is not immediate, so the test waits for isDataReceiving to turn false.
        await("stopped", () -> !bed.lib.isDataReceiving());
        assertEquals(MemeDataMode.MEME_COM_UNKNOWN, bed.lib.getDataMode());
        assertFalse(bed.device.isSending());
    }

    @Test
    public void everyDecodedAnswerReachesTheResponseListener() {
        SdkTestBed bed = new SdkTestBed();
        List<MemeResponse> responses = new CopyOnWriteArrayList<>();
        bed.lib.setMemeResponseListener(responses::add);
        bed.connect();

        // mode report (standard), set-mode ACK, device info, set-time ACK
        await("four answers", () -> responses.size() == 4);
        assertEquals(11, responses.get(0).getEventCode());
        assertEquals(9, responses.get(1).getEventCode());
        assertEquals(6, responses.get(2).getEventCode());
        assertEquals(7, responses.get(3).getEventCode());
        assertTrue(responses.get(3).getCommandResult());

        byte[] corrupt = packet(0x03, 3);
        // Changing the last byte breaks the checksum, so this packet must give no response; the
        // count reaches five only through the refusal.
        corrupt[19]++;
        bed.device.notify(corrupt);
        // The device refuses the next getMode, which arrives as event 8 with a false result, still
        // carrying data.
        bed.device.refuseNext(0x23);
        bed.lib.getMode();
        await("the NACK", () -> responses.size() == 5);
        assertEquals(8, responses.get(4).getEventCode());
        assertFalse(responses.get(4).getCommandResult());
        assertNotNull(responses.get(4).getData());
    }
}
