/*
 * Tests MemeLib's entry points against the global flags in MemeState. setUp clears the private
 * static instance by reflection, along with the three MemeState flags, so each test starts
 * uninitialised and signed out. It also makes Robolectric report Bluetooth LE as present. The
 * tests check that getInstance throws before init, and that without app authentication every
 * command returns MEME_ERROR_APP_AUTH while plain getters still answer. With all flags set, a scan
 * is refused first for an adapter that is off and then for lack of a foreground activity.
 */
package com.velnotor.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(AppHttpClientTestRunner.class)
public class MemeLibTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // instance is static, so without clearing it one test's init would carry into the next.
        Field instance = MemeLib.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MemeState.setAppAuthenticated(false);
        MemeState.setSdkAuthenticated(false);
        MemeState.setReady(false);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void getInstanceBeforeInitThrows() {
        RuntimeException e = assertThrows(RuntimeException.class, MemeLib::getInstance);
        assertEquals("Not initialized.", e.getMessage());
    }

    @Test
    public void withoutTheSignInEveryEntryPointAnswersAppAuth() {
        // An activity is running here, so the app-auth answers cannot come from a missing
        // foreground activity.
        Robolectric.buildActivity(Activity.class).setup();
        MemeLib.init(context, "client-id", "client-secret");
        MemeLib lib = MemeLib.getInstance();

        assertEquals(MemeStatus.MEME_ERROR_APP_AUTH, lib.startScan(address -> { }));
        assertEquals(MemeStatus.MEME_ERROR_APP_AUTH, lib.stopScan());
        assertEquals(MemeStatus.MEME_ERROR_APP_AUTH, lib.connect("00:11:22:33:44:55"));
        // Even setting a listener, with null, is refused before sign-in.
        assertEquals(MemeStatus.MEME_ERROR_APP_AUTH, lib.setMemeConnectListener(null));
        assertEquals(MemeStatus.MEME_ERROR_APP_AUTH, lib.startDataReport((MemeStandardListener) data -> { }));
        assertEquals(MemeStatus.MEME_ERROR_APP_AUTH, lib.startDataReport((MemeRealtimeListener) data -> { }));
        // The version and the data mode need no sign-in; with no device the mode is unknown.
        assertEquals("1.2.0", lib.getSDKVersion());
        assertEquals(MemeDataMode.MEME_COM_UNKNOWN, lib.getDataMode());
    }

    @Test
    public void scanNeedsTheAdapterOnAndAForegroundActivity() {
        MemeLib.init(context, "client-id", "client-secret");
        MemeState.setAppAuthenticated(true);
        MemeState.setSdkAuthenticated(true);
        MemeState.setReady(true);
        MemeLib lib = MemeLib.getInstance();

        // The adapter check comes first: with the adapter off, MEME_ERROR_BL_OFF is returned even
        // though no activity is started. Only once the adapter is on does the missing activity
        // give MEME_CMD_INVALID.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(MemeStatus.MEME_ERROR_BL_OFF, lib.startScan(address -> { }));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(MemeStatus.MEME_CMD_INVALID, lib.startScan(address -> { }));
    }
}
