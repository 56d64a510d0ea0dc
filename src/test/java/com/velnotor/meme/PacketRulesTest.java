/*
 * Checks the framing rules of MemePacket and BleUtils without a device. A command written to a
 * GATT characteristic must decode back with a valid checksum, and answer packets must map to the
 * right MemeResponse event code and result. Device-name and binary-string parsing are checked too.
 * packet builds the raw byte arrays for the answers.
 */
package com.velnotor.meme;

import static com.velnotor.meme.EyewearStandIn.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppHttpClientTestRunner.class)
public class PacketRulesTest {

    @Test
    public void commandFrameDecodesBackWithValidChecksum() {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUtils.getCommandUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Robolectric's shadow supplies a gatt object that execute can write through; no device
        // answers.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
                });
        // execute stores the encoded frame as the characteristic's value, which is where the test
        // reads it back.
        Command.createSetRealtimeModeWithListener(null).execute(gatt, characteristic);

        MemePacket packet = new MemePacket(characteristic.getValue());
        assertTrue(packet.isChecksumValid());
        assertEquals(MemeCommand.ADN_SET_MODE.getCode(), packet.getCommand());
        // The realtime set-mode frame carries 7 in byte 2.
        assertEquals(7, packet.getPacket()[2]);

        // Changing one payload byte after encoding must make the checksum fail.
        characteristic.getValue()[5]++;
        assertFalse(new MemePacket(characteristic.getValue()).isChecksumValid());
    }

    @Test
    public void onlyARefusedAnswerFailsItsCommand() {
        // A 0x0F answer with 0 in byte 1 is an acknowledgement: the result is true, and echoing
        // command 0x24 gives event code 9.
        MemeResponse ack = new MemePacket(packet(0x0F, 0, 0x24, 3)).toResponse();
        assertTrue(ack.getCommandResult());
        assertEquals(9, ack.getEventCode());

        // 0xFF in byte 1 marks a refusal, here of command 0x38, and only that turns the result
        // false.
        MemePacket nack = new MemePacket(packet(0x0F, 0xFF, 0x38));
        assertTrue(nack.isErrorResponse());
        assertFalse(nack.toResponse().getCommandResult());

        // A 0x03 mode report is no acknowledgement, yet it still counts as successful, with event
        // code 11.
        MemeResponse mode = new MemePacket(packet(0x03, 3, 0, 0, 0, 1)).toResponse();
        assertTrue(mode.getCommandResult());
        assertEquals(11, mode.getEventCode());
    }

    @Test
    public void namesAreReadByTheDigitsAfterTheHyphenAndBinaryDigitsByTheirEightBits() {
        // Name checks look only at what follows the hyphen, so the prefix differs freely between
        // cases.
        assertTrue(BleUtils.isMemeName("EYE-0F50"));
        assertFalse(BleUtils.isMemeName(null));
        assertTrue(BleUtils.isNameWithZeroFlag("MEME-0150"));
        assertFalse(BleUtils.isNameWithZeroFlag("AB-1050"));
        // The eight characters are read as bits, highest first: 10001000 is 0x88, which as a
        // signed byte is -120.
        assertEquals((byte) 0x88, BleUtils.parseBinaryByte("10001000"));
    }
}
