/*
 * Stand-in for the eyewear device, which is not here: it plays the device over Robolectric's
 * Bluetooth shadows. It advertises the service UUID under a name that the SDK accepts, offers the
 * GATT service with the command and notify characteristics, decodes each written command by the
 * frame rules of Command and MemePacket and answers it as the device does, and, once sending,
 * streams the standard or realtime packets whose values a test gives it. Its answers go out a
 * little later on a thread of its own, as a phone's Bluetooth stack delivers them.
 *
 * Its answers are framed by Command.frame, as the device frames them: byte 1 the command code,
 * bytes 2..18 the payload, byte 19 the checksum, and bytes 2..19 encrypted with the key from MemeState.
 */
package com.velnotor.meme;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EyewearStandIn {
    /** A name that BleUtils.isMemeName accepts, with the zero flag that reconnects look for. */
    public static final String NAME = "EYE-0150";
    private static final UUID SERVICE = UUID.fromString("d6f25bd1-5b54-4360-96d8-7aa62e04c7ef");
    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The commands that the device received, decoded, in order. */
    public final List<MemePacket> received = new CopyOnWriteArrayList<>();
    private final BluetoothManager manager;
    private final BluetoothDevice device;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "eyewear-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Integer> refused = ConcurrentHashMap.newKeySet();
    private volatile int mode = 3;
    private volatile boolean sending;
    private volatile boolean calibrating;
    private volatile int calibStatus = 3;
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private BluetoothGattCharacteristic notifier;

    public EyewearStandIn(Context context, String address) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /**
     * An encrypted packet with the command code and payload bytes 2.. that MemePacket decodes.
     */
    public static byte[] packet(int command, int... payload) {
        byte[] plain = new byte[2 + payload.length];
        plain[1] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            plain[i + 2] = (byte) payload[i];
        }
        return Command.frame(plain);
    }

    /**
     * An advertisement whose bytes 5..20 hold the service UUID, least significant byte first.
     */
    public static byte[] scanRecord() {
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits()).array();
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = 17;
        record[4] = 7;
        for (int i = 0; i < 16; i++) {
            record[5 + i] = uuid[15 - i];
        }
        return record;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The state that the device reports to getMode: its mode (3, 7 or 8) and flags. */
    public void setMode(int mode, boolean sending, boolean calibrating) {
        this.mode = mode;
        this.sending = sending;
        this.calibrating = calibrating;
    }

    /** The calibration status in the device info and in the saved data, 0 to 3. */
    public void setCalibStatus(int calibStatus) {
        this.calibStatus = calibStatus;
    }

    /** The next write of this command is answered with a NACK. */
    public void refuseNext(int command) {
        refused.add(command);
    }

    public boolean isSending() {
        return sending;
    }

    /** Shows the advertisement to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(manager.getAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, scanRecord());
        }
    }

    /** Connected at system level, as getConnectedDevices(GATT) reports it. */
    public void connectBySystem() {
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /** The link drops without the SDK asking. */
    public void drop() {
        air.execute(() -> {
            sending = false;
            ShadowBluetoothManager.reset();
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        });
    }

    /**
     * Streams one standard record (STD1 to STD4) captured now, while sending in standard mode.
     * The values stand where MemeStandardData reads them in STD4.
     */
    public boolean sendStandard(int numBlinks, int blinkBurst, int blinkSpeed, int blinkStrength) {
        if (!sending || mode != 3) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        notify(packet(0x10, 0, (int) now, (int) (now >> 8), (int) (now >> 16), (int) (now >> 24), (int) (now >> 32)));
        notify(packet(0x11));
        notify(packet(0x12));
        notify(packet(0x13, numBlinks, blinkBurst, blinkSpeed, blinkSpeed >> 8, blinkStrength, blinkStrength >> 8));
        return true;
    }

    /** Streams one RT packet with payload bytes 2.., while sending in realtime mode. */
    public boolean sendRealtime(int... payload) {
        if (!sending || mode != 7) {
            return false;
        }
        notify(packet(0x18, payload));
        return true;
    }

    /** Sends raw bytes on the notify characteristic. */
    public void notify(byte[] raw) {
        air.execute(() -> {
            notifier.setValue(raw);
            sdkCallback.onCharacteristicChanged(gatt, notifier);
        });
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUtils.getCommandUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(BleUtils.getNotifyUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        air.execute(() -> {
            gatt = newGatt;
            notifier = notifyCharacteristic;
            sdkCallback = shadow.getGattCallback();
            shadow.setGattCallback(new Relay());
            connectBySystem();
            shadow.notifyConnection(device.getAddress());
        });
    }

    private void onCommand(byte[] raw) {
        MemePacket command = new MemePacket(raw);
        received.add(command);
        int code = command.getCommand();
        byte[] data = command.getPacket();
        if (refused.remove(code)) {
            notify(packet(0x0F, 0xFF, code));
            return;
        }
        switch (code) {
            case 0x23:
                notify(packet(0x03, mode, 0, 0, 0, sending ? 1 : 0, calibrating ? 1 : 0));
                break;
            case 0x24:
                mode = data[2];
                calibrating = false;
                notify(packet(0x0F, 0, code, mode));
                break;
            case 0x20:
                sending = data[2] == 1;
                notify(packet(0x0F, 0, code, mode, data[2]));
                break;
            case 0x25:
                notify(packet(0x0F, 0, code, mode, 0, 1));
                break;
            case 0x21:
                int modelAndSubType = (1 << 6) | 2;
                notify(packet(0x01, modelAndSubType, modelAndSubType >> 8, 2, 4, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, calibStatus));
                break;
            case 0x38:
                notify(packet(0x19));
                notify(packet(0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, calibStatus));
                break;
            case 0x22:
            case 0x28:
            case 0x39:
            case 0x3A:
                notify(packet(0x0F, 0, code));
                break;
            default:
                // The time report (0x3F) has no answer.
                break;
        }
    }

    /** Hands the SDK's GATT callbacks on, and takes each command that it writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            sdkCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sdkCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            sdkCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] raw = characteristic.getValue().clone();
            // The device answers a connection interval or so later.
            air.schedule(() -> onCommand(raw), 30, TimeUnit.MILLISECONDS);
        }
    }
}
