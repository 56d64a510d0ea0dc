package com.velnotor.meme.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;
import com.velnotor.meme.MemeLib;
import com.velnotor.meme.MemeStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * A short example of the SDK's start, as an app calls it. Robolectric plays the phone: an activity
 * in the foreground, BLE present and the adapter on. Run it with the README's example command.
 */
@RunWith(AppHttpClientTestRunner.class)
public class MemeLibExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        MemeLib.init(activity, "example-client-id", "example-client-secret");
        MemeLib meme = MemeLib.getInstance();
        MemeStatus status = meme.startScan(address -> System.out.println("found: " + address));

        System.out.println("startScan: " + status);
        System.out.println("SDK version: " + meme.getSDKVersion());
        System.out.println("data mode: " + meme.getDataMode());
    }
}
