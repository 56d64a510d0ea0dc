package com.velnotor.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The SDK on a phone that Robolectric plays (BLE present, adapter on, an activity in the
 * foreground), started by MemeLib.init and let in behind the sign-in as a successful answer would,
 * with the eyewear stand-in at ADDRESS.
 */
class SdkTestBed {
    static final String ADDRESS = "00:11:22:33:44:55";
    final Context context = RuntimeEnvironment.getApplication();
    final ActivityController<Activity> activity;
    final EyewearStandIn device = new EyewearStandIn(context, ADDRESS);
    final MemeLib lib;
    final List<String> events = new CopyOnWriteArrayList<>();

    SdkTestBed() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup();
        MemeState.resetState();
        MemeLib.init(context, "client-id", "client-secret");
        signIn();
        lib = MemeLib.getInstance();
    }

    static void signIn() {
        MemeState.setAppAuthenticated(true);
        MemeState.setSdkAuthenticated(true);
        MemeState.setReady(true);
    }

    /** Runs what the SDK posts to the main thread until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The command codes that the device received, in order. */
    List<Integer> commands() {
        List<Integer> codes = new java.util.ArrayList<>();
        for (MemePacket packet : device.received) {
            codes.add(packet.getCommand());
        }
        return codes;
    }

    MemeConnectListener connectListener() {
        return new MemeConnectListener() {
            @Override
            public void memeConnectCallback(boolean isConnected) {
                events.add("connected:" + isConnected);
            }

            @Override
            public void memeDisconnectCallback() {
                events.add("disconnected");
            }
        };
    }

    /** Scans, connects to the stand-in and waits for the connect callback. */
    void connect() {
        assertEquals(MemeStatus.MEME_OK, lib.setMemeConnectListener(connectListener()));
        assertEquals(MemeStatus.MEME_OK, lib.startScan(address -> events.add("found:" + address)));
        device.advertise();
        assertEquals(MemeStatus.MEME_OK, lib.connect(ADDRESS));
        await("the connect callback", () -> events.contains("connected:true"));
        lib.stopScan();
    }
}
