/*
 * Drives LogUploader.sendLog end to end under Robolectric. It checks what reaches KinesisStandIn
 * and what stays in the logs table of Puree's puree.db. The KinesisStandIn instance is shared by
 * the whole class: each test clears it and re-initializes LogUploader, and it is stopped once
 * after the last test. The tests cover the record built from a request, refused requests, offline
 * storage with later delivery, dropping of expired logs at the next start, and a config refetch
 * once its interval has passed. Delivery runs off the test thread, so the helpers wait for send
 * tasks and poll the database.
 */
package com.rallalin.meme.library4cloud.log.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bolts.Task;

import com.cookpad.puree.Puree;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;
import com.rallalin.meme.library4cloud.ConfigApiStandIn;
import com.rallalin.meme.library4cloud.KinesisStandIn;
import com.rallalin.meme.library4cloud.LogUploader;
import com.rallalin.meme.library4cloud.common.exception.LibraryException;
import com.rallalin.meme.library4cloud.common.util.PlistConfigReader;
import com.rallalin.meme.library4cloud.config.RemoteConfig;
import com.rallalin.meme.library4cloud.log.MemeJsonLogRequest;
import com.rallalin.meme.library4cloud.log.MemeJsonLogResult;
import com.rallalin.meme.library4cloud.log.data.EncryptedModelLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Standard logs through LogUploader, Puree and MemeLogOutput to the Kinesis stand-in.
 */
@RunWith(AppHttpClientTestRunner.class)
public class LogUploadTest {
    /**
     * The record test reads both keys of this log back from data.json_log.
     */
    private static final String LOG = "{\"capturedAt\":\"2024-05-01 10:00:00.000\",\"numBlinks\":12}";
    private static KinesisStandIn kinesis;
    private Context context;

    @Before
    public void initialize() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Started here, not before the class: the JDK's TLS must first start with Conscrypt off,
        // which Robolectric sets per test.
        if (kinesis == null) {
            kinesis = new KinesisStandIn();
        }
        // Clears records left by the previous test, so they don't count toward this test's awaits.
        kinesis.clear();
        // Called before every test because one test sets the initialized flag to false and another
        // gives Puree its own output.
        LogUploader.initialize(context, "app-id", "app-secret", "2.0", "1.2.0", "member-1");
    }

    @AfterClass
    public static void stopKinesis() {
        if (kinesis != null) {
            kinesis.stop();
            kinesis = null;
        }
    }

    @Test
    public void sentLogReachesKinesisAsTheRecordTheOutputBuilds() throws Exception {
        // A status of "0" only means the log was accepted; the offline test gets it too, so
        // delivery is checked separately through kinesis.await.
        assertEquals("0", send(request("35", "1.0.3", LOG)).getResult().getStatus());

        List<KinesisStandIn.Record> records = kinesis.await(1);
        assertEquals(1, records.size());
        // The stream name comes from the bundled config, and the partition key and user_id are the
        // last argument passed to initialize.
        assertEquals("memelog", records.get(0).stream);
        assertEquals("member-1", records.get(0).partitionKey);
        JSONObject record = new JSONObject(records.get(0).text);
        assertEquals("member-1", record.getString("user_id"));
        // data_type, application_id and both version fields come from the initialize call, while
        // the data object mirrors the request fields.
        assertEquals("0", record.getString("data_type"));
        assertEquals("app-id", record.getString("application_id"));
        assertEquals("2.0", record.getString("application_version"));
        assertEquals("1.2.0", record.getString("lib4meme_version"));
        JSONObject data = record.getJSONObject("data");
        // json_log arrives as a nested JSON object, not as the string that was sent.
        assertEquals("2024-05-01 10:00:00.000", data.getJSONObject("json_log").getString("capturedAt"));
        assertEquals(12, data.getJSONObject("json_log").getInt("numBlinks"));
        assertEquals(1, data.getInt("model_type"));
        assertEquals("35", data.getString("os_version"));
        assertEquals("00:11:22:33:44:55", data.getString("mac_address"));
        assertEquals("uuid-1", data.getString("device_uuid"));
        assertEquals("1.0.3", data.getString("device_fw_version"));
        assertEquals("2", data.getString("device_hw_version"));
    }

    @Test
    public void invalidRequestsAndUseBeforeInitializeAreRefused() throws Exception {
        // A null field, truncated JSON and a log padded past 10240 characters are each refused
        // with invalid_param.
        assertError("invalid_param", request(null, "1.0.3", LOG));
        assertError("invalid_param", request("35", null, LOG));
        assertError("invalid_param", request("35", "1.0.3", null));
        assertError("invalid_param", request("35", "1.0.3", "{\"capturedAt\":"));
        assertError("invalid_param", request("35", "1.0.3", "{\"pad\":\"" + "x".repeat(10240) + "\"}"));

        // Reflection clears the static initialized flag to reach the uninitialized branch; the
        // next test's initialize sets it again.
        Field initialized = LogUploader.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        assertError("uninitialized_error", request("35", "1.0.3", LOG));
    }

    @Test
    public void logSentOfflineStaysStoredAndIsSentOnceOnline() throws Exception {
        // The active network is kept for restoring later; a null active network makes the device
        // look offline.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("0", send(request("35", "1.0.3", LOG)).getResult().getStatus());

        // The first flush comes within flush_interval (1000 ms); its retries wait until online.
        Thread.sleep(1500);
        // After the offline flush, the log is still stored and nothing has been sent.
        assertEquals(1, storedLogs());
        assertTrue(kinesis.records().isEmpty());

        // Once the network is back, a waiting retry sends the log, and the log then leaves storage
        // on a background thread, so the count is polled.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(1, kinesis.await(1).size());
        awaitStoredLogs(0);
    }

    @Test
    public void logLeftLongerThanTheRetentionPeriodIsDroppedAtTheNextStart() throws Exception {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(request("35", "1.0.3", LOG));
        awaitStoredLogs(1);
        // Eight days back puts the stored log past the retention period that the next start
        // applies.
        backdateStoredLogs(TimeUnit.DAYS.toMillis(8));

        // The next start flushes what was left; offline, only a log dropped as expired leaves storage.
        LogUploader.initialize(context, "app-id", "app-secret", "2.0", "1.2.0", "member-1");
        // There is no polling here: the expired log must already be gone when initialize returns.
        assertEquals(0, storedLogs());
    }

    @Test
    public void configIsFetchedAgainOnceItsIntervalHasPassedThroughTheStoredToken() throws Exception {
        // The bundled config is served back with only the stream name changed, so each record
        // shows which config sent it.
        String bootstrap = PlistConfigReader.getValue("config");
        JSONObject served = new JSONObject(bootstrap);
        served.getJSONObject("aws").getJSONObject("kinesis").put("stream_name", "memelog-fetched");
        ConfigApiStandIn configApi = new ConfigApiStandIn(served.toString());
        try {
            // LogUploader's output, held here so that its config can be made older than its
            // config_acquisition_interval (3600 s).
            MemeLogOutput output = new MemeLogOutput();
            // The output starts with the bundled config, so it sends to memelog until a refetch.
            output.applyConfig(new RemoteConfig("app-id", "app-secret", "2.0", "1.2.0", bootstrap));
            Puree.initialize(context, EncryptedModelLog.class, output);

            // Moving lastConfigTime back 3601 s makes the held config one second older than the
            // interval, so the next send fetches a new one.
            output.lastConfigTime -= TimeUnit.SECONDS.toMillis(3601);
            send(request("35", "1.0.3", LOG));
            assertEquals("memelog-fetched", kinesis.await(1).get(0).stream);
            // The first fetch needs one token and one config, and the memelog-fetched stream
            // proves the fetched config was applied before the send.
            assertEquals(1, configApi.tokensIssued());
            assertEquals(1, configApi.configsServed());
            // A log that comes while a send is answered waits for the next log: let the send end.
            awaitStoredLogs(0);

            output.lastConfigTime -= TimeUnit.SECONDS.toMillis(3601);
            send(request("35", "1.0.3", LOG));
            assertEquals("memelog-fetched", kinesis.await(2).get(1).stream);
            // The second fetch reuses the stored token, so the token count stays 1 while the
            // config count reaches 2.
            assertEquals(1, configApi.tokensIssued());
            assertEquals(2, configApi.configsServed());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            configApi.stop();
        }
    }

    /**
     * Blocks until the sendLog task finishes, so callers can read its result or error at once.
     */
    private static Task<MemeJsonLogResult> send(MemeJsonLogRequest request) throws InterruptedException {
        Task<MemeJsonLogResult> task = LogUploader.sendLog(request);
        task.waitForCompletion();
        return task;
    }

    private static void assertError(String error, MemeJsonLogRequest request) throws InterruptedException {
        // A different exception type fails the test with a ClassCastException rather than an
        // assertion message.
        assertEquals(error, ((LibraryException) send(request).getError()).getError());
    }

    /**
     * The device fields are fixed, only the three arguments vary, and the record test expects
     * these fixed values back.
     */
    private static MemeJsonLogRequest request(String osVersion, String fwVersion, String jsonLog) {
        MemeJsonLogRequest request = new MemeJsonLogRequest();
        request.setOsVersion(osVersion);
        request.setMacAddress("00:11:22:33:44:55");
        request.setDeviceUuid("uuid-1");
        request.setDeviceFwVersion(fwVersion);
        request.setDeviceHwVersion("2");
        request.setModelType(1);
        request.setJsonLog(jsonLog);
        return request;
    }

    private SQLiteDatabase openStorage() {
        // Opens Puree's database file outside Puree to count or edit the stored logs.
        return SQLiteDatabase.openDatabase(context.getDatabasePath("puree.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    private int storedLogs() {
        try (SQLiteDatabase db = openStorage()) {
            return (int) DatabaseUtils.queryNumEntries(db, "logs");
        }
    }

    private void awaitStoredLogs(int count) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a timeout reports the
        // actual count.
        for (int i = 0; i < 200 && storedLogs() != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, storedLogs());
    }

    /** Makes the stored logs look stored that much earlier, as an earlier run could have left them. */
    private void backdateStoredLogs(long millis) {
        try (SQLiteDatabase db = openStorage(); Cursor cursor = db.rawQuery("SELECT id, log FROM logs", null)) {
            while (cursor.moveToNext()) {
                JsonObject log = JsonParser.parseString(cursor.getString(1)).getAsJsonObject();
                // created_at is treated as epoch milliseconds and moved back by millis, and the
                // row is rewritten by its id.
                log.addProperty("created_at", log.get("created_at").getAsLong() - millis);
                ContentValues values = new ContentValues();
                values.put("log", log.toString());
                db.update("logs", values, "id = ?", new String[] {cursor.getString(0)});
            }
        }
    }
}
