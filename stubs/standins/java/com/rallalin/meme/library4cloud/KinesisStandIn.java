/*
 * Stand-in for AWS Kinesis, which is not here: an HTTPS server on 127.0.0.1:18443 that answers the
 * AWS SDK's JSON PutRecords call (X-Amz-Target Kinesis_20131202.PutRecords). Each record's Data is
 * base64-decoded and gunzipped and kept with its stream and partition key, so that a test can read
 * what arrived; the answer has one result per record. As Kinesis does, a request with a record whose
 * partition key is empty is refused with HTTP 400 and a ValidationException, and none of its records
 * is kept. The real client reaches it through the SDK's
 * own system properties: com.amazonaws.regions.RegionUtils.fileOverride naming
 * stubs/standins/kinesis-regions.xml, com.amazonaws.sdk.disableCertChecking (its certificate is
 * self-signed, made by keytool at start) and com.amazonaws.sdk.disableCbor (JSON, not CBOR).
 */
package com.rallalin.meme.library4cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KinesisStandIn {
    public static final int PORT = 18443;
    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** A record as it arrived: its stream, partition key and text. */
    public static class Record {
        public final String stream;
        public final String partitionKey;
        public final String text;

        Record(String stream, String partitionKey, String text) {
            this.stream = stream;
            this.partitionKey = partitionKey;
            this.text = text;
        }
    }

    private final HttpsServer server;
    private final List<Record> records = new CopyOnWriteArrayList<>();

    public KinesisStandIn() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"Kinesis_20131202.PutRecords".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
            answer(exchange, 400, "{\"__type\":\"UnknownOperationException\"}");
            return;
        }
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String stream = request.get("StreamName").getAsString();
        List<Record> arrived = new ArrayList<>();
        for (JsonElement element : request.getAsJsonArray("Records")) {
            JsonObject entry = element.getAsJsonObject();
            String partitionKey = entry.get("PartitionKey").getAsString();
            if (partitionKey.isEmpty()) {
                answer(exchange, 400, "{\"__type\":\"ValidationException\",\"message\":"
                        + "\"Value '' at 'records.member.partitionKey' failed to satisfy constraint:"
                        + " Member must have length greater than or equal to 1\"}");
                return;
            }
            byte[] data = Base64.getDecoder().decode(entry.get("Data").getAsString());
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                arrived.add(new Record(stream, partitionKey, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        JsonArray results = new JsonArray();
        for (Record record : arrived) {
            records.add(record);
            JsonObject result = new JsonObject();
            result.addProperty("SequenceNumber", String.valueOf(records.size()));
            result.addProperty("ShardId", "shardId-000000000000");
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("FailedRecordCount", 0);
        answer.add("Records", results);
        answer(exchange, 200, answer.toString());
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The records that have arrived so far, oldest first. */
    public List<Record> records() {
        return new ArrayList<>(records);
    }

    /** Waits up to ten seconds for count records to have arrived, and gives those that have. */
    public List<Record> await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && records.size() < count; i++) {
            Thread.sleep(50);
        }
        return records();
    }

    public void clear() {
        records.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("kinesis-stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool could not make the stand-in's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
