/*
 * Builds the byte requests sent to the device over a GATT write characteristic and tracks each one
 * until its reply arrives. Each static factory returns an anonymous subclass that fixes a payload,
 * a request code and the code of the expected reply, and the WithListener variants also attach a
 * Listener. execute frames and encodes the payload through frame, writes it, and moves the command
 * from WAITING to EXECUTING. respond then accepts packets only while EXECUTING and marks the
 * command COMPLETED once a packet with the expected code is taken. Every payload built here starts
 * with byte 0x14 followed by the request code.
 */
package com.velnotor.meme;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class represents a request-response command set.
 * <p/>
 * It is composed of concrete subclasses that specify a factory method as each
 * creator, a payload for request, a command code for request or response, and a listener
 * for a callback of response analysis.
 * <p/>
 * Payload is framed before sending. Response is matched with a command code, then the
 * listener is called.
 */
abstract class Command {

    /**
     * Number of payload-or-padding bytes before the checksum byte; payloads must be at most this
     * long, because a 20-byte payload has its last byte overwritten by the checksum and a longer
     * one makes the copy in frame throw.
     */
    private static final int PAYLOAD_LENGTH = 19;
    /**
     * Optional; when it is null, respond completes the command on the first packet whose code
     * matches.
     */
    private Listener listener;
    /**
     * Starts as WAITING, so respond ignores every packet until execute has run.
     */
    private CommandState state = CommandState.WAITING;

    /**
     * The byte array for a command request.
     * @return the command request payload
     */
    abstract byte[] getPayload();

    /**
     * The command code for request.
     * @return the command code used for request
     */
    abstract MemeCommand getRequest();

    /**
     * The command code for response.
     * @return the command code used for response
     */
    abstract MemeCommand getResponse();

    // Factory methods:
    static Command createGetDevInfo() {
        // Anonymous subclasses like this one rebuild their payload on each getPayload call, and
        // execute makes that call once per send.
        return new Command() {
            @Override
            byte[] getPayload() {
                // Three bytes: 0x14, the request code, then a single zero argument byte.
                return new byte[] {(byte) 0x14, (byte) MemeCommand.ADN_GET_DEV_INFO.getCode(), (byte) 0x00};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_GET_DEV_INFO;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_DEV_INFO;
            }
        };
    }


    /**
     * The WithListener variants only attach a listener to the plain factory's result, so that
     * listener sees each packet that carries the response code while the command is executing.
     */
    static Command createGetDevInfoWithListener(Listener listener) {
        Command command = createGetDevInfo();
        command.setListener(listener);
        return command;
    }

    static Command createSetTime() {
        return new Command() {
            @Override
            byte[] getPayload() {
                // Seconds since the Unix epoch, taken when getPayload runs, so the value sent is
                // the time of execute rather than the time the command was created.
                final long timestamp = System.currentTimeMillis() / 1000;
                // ByteBuffer writes big-endian, so index 7 holds the lowest byte and index 0 the
                // highest.
                byte[] longBytes = ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array();
                // Emits the five lowest bytes of the seconds count, least significant first; for
                // example 0x0102030405 seconds becomes 05 04 03 02 01 after the two header bytes,
                // and any higher bytes are dropped.
                return new byte[]{(byte) 0x14, (byte) MemeCommand.ADN_SET_TIME.getCode(), longBytes[7], longBytes[6], longBytes[5], longBytes[4], longBytes[3]};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_SET_TIME;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_RESP;
            }
        };
    }

    static Command createSetTimeWithListener(Listener listener) {
        Command command = createSetTime();
        command.setListener(listener);
        return command;
    }

    static Command createGetMode() {
        return new Command() {
            @Override
            byte[] getPayload() {
                return new byte[] {(byte) 0x14, (byte) MemeCommand.ADN_GET_MODE.getCode(), (byte) 0x00};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_GET_MODE;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_MODE;
            }
        };
    }

    static Command createGetModeWithListener(Listener listener){
        Command command = createGetMode();
        command.setListener(listener);
        return command;
    }

    static Command createStartSend() {
        return new Command() {
            @Override
            byte[] getPayload() {
                // Uses the same request code as createStopSend; only this third byte differs, 0x01
                // here and 0x00 there.
                return new byte[] {(byte) 0x14, (byte) MemeCommand.ADN_START_STOP_SEND.getCode(), (byte) 0x01};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_START_STOP_SEND;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_RESP;
            }
        };
    }

    static Command createStartSendWithListener(Listener listener){
        Command command = createStartSend();
        command.setListener(listener);
        return command;
    }

    /**
     * Shares both its request and response codes with createStartSend, so a pending start and a
     * pending stop cannot be told apart by reply code alone.
     */
    static Command createStopSend() {
        return new Command() {
            @Override
            byte[] getPayload() {
                return new byte[] {(byte) 0x14, (byte) MemeCommand.ADN_START_STOP_SEND.getCode(), (byte) 0x00};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_START_STOP_SEND;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_RESP;
            }
        };
    }

    static Command createStartCalib() {
        return new Command() {
            @Override
            byte[] getPayload() {
                return new byte[] {(byte) 0x14, (byte) MemeCommand.ADN_START_STOP_CALIB.getCode(), (byte) 0x02, (byte) 0x01};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_START_STOP_CALIB;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_RESP;
            }
        };
    }

    static Command createStartCalibWithListener(Listener listener) {
        Command command = createStartCalib();
        command.setListener(listener);
        return command;
    }

    static Command createClearParams() {
        return new Command() {
            @Override
            byte[] getPayload() {
                // The argument byte is built by BleUtils.parseBinaryByte from an eight-character
                // binary-digit string rather than written as a hex literal.
                return new byte[]{(byte) 0x14, (byte) MemeCommand.ADN_CLR_PARAMS.getCode(), BleUtils.parseBinaryByte("00001000")};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_CLR_PARAMS;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_RESP;
            }
        };
    }

    static Command createGetSaved() {
        return new Command() {
            @Override
            byte[] getPayload() {
                return new byte[]{(byte) 0x14, (byte) MemeCommand.ADN_GET_SAVED.getCode(), (byte) 0x01, (byte) 0x00};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_GET_SAVED;
            }

            @Override
            MemeCommand getResponse() {
                // The reply arrives under AUP_REPORT_SAVED1, not under the general AUP_REPORT_RESP
                // that the setters expect.
                return MemeCommand.AUP_REPORT_SAVED1;
            }
        };
    }

    /**
     * Truncates toward zero and writes the int big-endian into a buffer of the given length. The
     * length must be at least 4 or putInt throws. Callers read index 3 for the low byte and index
     * 2 for the next; for example 300.7f gives 0x0000012C, so [3] is 0x2C and [2] is 0x01.
     */
    static byte[] toIntegerBytes(float value, int length) {
        return ByteBuffer.allocate(length).putInt((int) value).array();
    }

    /**
     * Keeps only the fractional part, scaled by 255 and truncated, so results run from 0 to 254;
     * for example 0.5f gives (int) 127.5 = 127. The remainder keeps the value's sign, so -1.25f
     * gives -63, whose low byte is 0xC1.
     */
    static byte[] toFractionBytes(float value, int length) {
        return ByteBuffer.allocate(length).putInt((int) ((value % 1) * 255.f)).array();
    }

    /**
     * stdData is read when getPayload runs, not when the command is created.
     */
    static Command createSetSaved1(final MemeStdDataAverage stdData) {
        return new Command() {
            @Override
            byte[] getPayload() {
                byte[] eyeMoveBigHorizontalInteger = toIntegerBytes(stdData.getEyeMoveBigHorizontal(), Integer.BYTES);
                byte[] eyeMoveBigHorizontalFraction = toFractionBytes(stdData.getEyeMoveBigHorizontal(), Integer.BYTES);
                byte[] eyeMoveBigVerticalInteger = toIntegerBytes(stdData.getEyeMoveBigVertical(), Integer.BYTES);
                byte[] eyeMoveBigVerticalFraction = toFractionBytes(stdData.getEyeMoveBigVertical(), Integer.BYTES);
                byte[] eyeMoveHorizontalInteger = toIntegerBytes(stdData.getEyeMoveHorizontal(), Integer.BYTES);
                byte[] eyeMoveHorizontalFraction = toFractionBytes(stdData.getEyeMoveHorizontal(), Integer.BYTES);
                byte[] eyeMoveVerticalInteger = toIntegerBytes(stdData.getEyeMoveVertical(), Integer.BYTES);
                byte[] eyeMoveVerticalFraction = toFractionBytes(stdData.getEyeMoveVertical(), Integer.BYTES);
                byte[] numBlinksInteger = toIntegerBytes(stdData.getNumBlinks(), Integer.BYTES);
                byte[] numBlinksFraction = toFractionBytes(stdData.getNumBlinks(), Integer.BYTES);
                byte[] numBlinkBurstInteger = toIntegerBytes(stdData.getNumBlinkBurst(), Integer.BYTES);
                byte[] numBlinkBurstFraction = toFractionBytes(stdData.getNumBlinkBurst(), Integer.BYTES);
                byte[] blinkSpeedInteger = toIntegerBytes(stdData.getBlinkSpeed(), Integer.BYTES);
                byte[] blinkSpeedFraction = toFractionBytes(stdData.getBlinkSpeed(), Integer.BYTES);

                // Seventeen bytes in all. Each value sends its low integer byte and then its
                // fraction byte, except blinkSpeed, which sends two integer bytes, low byte first;
                // the other values therefore keep only their integer modulo 256. For example,
                // numBlinks 12.5f yields 0x0C, 0x7F.
                return new byte[]{(byte) 0x14, (byte) MemeCommand.ADN_SET_SAVED1.getCode(),
                        eyeMoveBigHorizontalInteger[3], eyeMoveBigHorizontalFraction[3],
                        eyeMoveBigVerticalInteger[3], eyeMoveBigVerticalFraction[3],
                        eyeMoveHorizontalInteger[3], eyeMoveHorizontalFraction[3],
                        eyeMoveVerticalInteger[3], eyeMoveVerticalFraction[3],
                        numBlinksInteger[3], numBlinksFraction[3],
                        numBlinkBurstInteger[3], numBlinkBurstFraction[3],
                        blinkSpeedInteger[3], blinkSpeedInteger[2], blinkSpeedFraction[3]};
            }

            @Override
            MemeCommand getRequest() { return MemeCommand.ADN_SET_SAVED1; }

            @Override
            MemeCommand getResponse() { return MemeCommand.AUP_REPORT_RESP; }
        };
    }

    static Command createSetSaved1WithListener(MemeStdDataAverage stdData, Listener listener) {
        Command command = createSetSaved1(stdData);
        command.setListener(listener);
        return command;
    }

    static Command createSetSaved2(final MemeStdDataAverage stdData) {
        return new Command() {
            @Override
            byte[] getPayload() {
                byte[] blinkStrengthInteger = toIntegerBytes(stdData.getBlinkStrength(), Integer.BYTES);
                byte[] blinkStrengthFraction = toFractionBytes(stdData.getBlinkStrength(), Integer.BYTES);
                byte[] blinkStrengthMaxInteger = toIntegerBytes(stdData.getBlinkStrengthMax(), Integer.BYTES);
                byte[] blinkStrengthMaxFraction = toFractionBytes(stdData.getBlinkStrengthMax(), Integer.BYTES);
                byte[] blinkStrengthMinInteger = toIntegerBytes(stdData.getBlinkStrengthMin(), Integer.BYTES);
                byte[] blinkStrengthMinFraction = toFractionBytes(stdData.getBlinkStrengthMin(), Integer.BYTES);
                byte[] blinkIntervalAvgInteger = toIntegerBytes(stdData.getBlinkIntervalAvg(), Integer.BYTES);
                byte[] blinkIntervalAvgFraction = toFractionBytes(stdData.getBlinkIntervalAvg(), Integer.BYTES);
                byte[] blinkIntervalMaxInteger = toIntegerBytes(stdData.getBlinkIntervalMax(), Integer.BYTES);
                byte[] blinkIntervalMaxFraction = toFractionBytes(stdData.getBlinkIntervalMax(), Integer.BYTES);

                // Seventeen bytes in all: each of the five values sends two integer bytes, low
                // byte first, then one fraction byte, so integer parts from 0 to 65535 pass
                // intact.
                return new byte[]{(byte) 0x14, (byte) MemeCommand.ADN_SET_SAVED2.getCode(),
                        blinkStrengthInteger[3], blinkStrengthInteger[2], blinkStrengthFraction[3],
                        blinkStrengthMaxInteger[3], blinkStrengthMaxInteger[2], blinkStrengthMaxFraction[3],
                        blinkStrengthMinInteger[3], blinkStrengthMinInteger[2], blinkStrengthMinFraction[3],
                        blinkIntervalAvgInteger[3], blinkIntervalAvgInteger[2], blinkIntervalAvgFraction[3],
                        blinkIntervalMaxInteger[3], blinkIntervalMaxInteger[2], blinkIntervalMaxFraction[3]};
            }

            @Override
            MemeCommand getRequest() { return MemeCommand.ADN_SET_SAVED2; }

            @Override
            MemeCommand getResponse() { return MemeCommand.AUP_REPORT_RESP; }
        };
    }

    static Command createSetSaved2WithListener(MemeStdDataAverage stdData, Listener listener){
        Command command = createSetSaved2(stdData);
        command.setListener(listener);
        return command;
    }

    static Command createSetStandardModeWithListener(Listener listener) {
        // Builds its subclass inline instead of wrapping a plain factory; it differs from
        // createSetRealtimeModeWithListener only in the argument byte, which is 0x03 here and 0x07
        // there.
        Command command = new Command() {
            @Override
            byte[] getPayload() {
                return new byte[] {(byte) 0x14, (byte) MemeCommand.ADN_SET_MODE.getCode(), (byte) 0x03};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_SET_MODE;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_RESP;
            }
        };
        command.setListener(listener);
        return command;
    }

    static Command createSetRealtimeModeWithListener(Listener listener) {
        Command command = new Command() {
            @Override
            byte[] getPayload() {
                return new byte[] {(byte) 0x14, (byte) MemeCommand.ADN_SET_MODE.getCode(), (byte) 0x07};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_SET_MODE;
            }

            @Override
            MemeCommand getResponse() {
                return MemeCommand.AUP_REPORT_RESP;
            }
        };
        command.setListener(listener);
        return command;
    }

    /**
     * sentAt must be non-null; its time is read when getPayload runs.
     */
    static Command createReport(final Timestamp sentAt) {
        return new Command() {
            @Override
            byte[] getPayload() {
                long timestamp = sentAt.getTime() / 1000;
                byte[] longBytes = ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array();

                // Unlike createSetTime, a zero byte sits between the request code and the five
                // little-endian seconds bytes, giving eight bytes in all.
                return new byte[]{(byte) 0x14, (byte) MemeCommand.ADN_REPORT_RESP.getCode(), (byte) 0x00,
                        longBytes[7], longBytes[6], longBytes[5], longBytes[4], longBytes[3]};
            }

            @Override
            MemeCommand getRequest() {
                return MemeCommand.ADN_REPORT_RESP;
            }

            @Override
            MemeCommand getResponse() {
                // The expected reply code equals the request code, so matches and respond accept
                // packets that carry ADN_REPORT_RESP.
                return MemeCommand.ADN_REPORT_RESP;
            }
        };
    }

    /**
     * The entry point for executing a command request to the BLE GATT port as connected.
     * The payload for request is framed and associated to the GATT write characteristic.
     * After that, it is executed the BLE GATT port writing via the write characteristic.
     * @param gatt the BLE GATT port for writing framed command request payload
     * @param txChara the target characteristic for writing GATT command
     */
    void execute(BluetoothGatt gatt, BluetoothGattCharacteristic txChara) {
        MemeLog.info("Cmd#execute, ----- " + getRequest().name() + " -----");
        // frame pads, checksums and encodes the payload using MemeState's key bytes, so those must
        // be set before any command is executed.
        txChara.setValue(frame(getPayload()));
        gatt.writeCharacteristic(txChara);
        // The state becomes EXECUTING after the write call whatever that call returns, and from
        // then on respond is open to incoming packets.
        state = CommandState.EXECUTING;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The entry point for handling response from the BLE GATT port.
     * @param packet the packet data to be handled as response
     * @return true if the response is handled (matched and frame-decoded), false for an unknown response
     */
    boolean respond(MemePacket packet) {
        // A command that has not been executed claims no packets, so the caller can offer the
        // packet elsewhere.
        if (isWaiting()) {
            return false;
        }
        // A finished command reports every later packet as handled, without checking its code or
        // calling the listener again.
        if (isCompleted()) {
            return true;
        }
        MemeLog.info("Cmd#respond, ----- " + getRequest().name() + " \u2192 " + getResponse().name() + " -----");
        // The packet's code is compared only with the expected response code, never with the
        // request code.
        if (getResponse().matchesCode(packet.getCommand())) {
            // With no listener, the first matching packet completes the command. With a listener,
            // the command completes only when onResponse returns true, so a listener can return
            // false to keep collecting later packets of a multi-part reply while the state stays
            // EXECUTING.
            if (listener == null) {
                state = CommandState.COMPLETED;
                return true;
            } else {
                if (listener.onResponse(packet)) {
                    state = CommandState.COMPLETED;
                    return true;
                }
            }
        }
        // Reached for a packet with a non-matching code, or for a matching one that the listener
        // declined.
        return false;
    }

    /**
     * A code-only check that ignores the state and never calls the listener, unlike respond.
     */
    boolean matches(MemePacket packet) {
        return getResponse().matchesCode(packet.getCommand());
    }

    boolean isWaiting() {
        return state == CommandState.WAITING;
    }

    boolean isCompleted() {
        return state == CommandState.COMPLETED;
    }

    /**
     * Frames a payload bytes according to a specified length, then adds the payload
     * checksum to the end of bytes.
     * <p/>
     * After framing, the each byte is encrypted with a device key, except the first 2 bytes.
     * @param payload payload bytes for transferring
     * @return framed and encrypted result byte array
     */
    static byte[] frame(byte[] payload) {
        // Must hold at least 18 entries, since bytes 2 through 19 each use key[i - 2]; the
        // elements are boxed Bytes, so a null entry throws when it is unboxed.
        final Byte[] key = MemeState.getKeyBytes();
        // Twenty bytes: nineteen payload-or-padding bytes and then one checksum byte.
        byte[] framed = new byte[PAYLOAD_LENGTH + 1];
        System.arraycopy(payload, 0, framed, 0, payload.length);
        for (int i = payload.length; i < PAYLOAD_LENGTH; i++) {
            framed[i] = (byte) 0x00;
        }
        // The checksum covers only the payload as passed in, not the zero padding.
        byte checksum = BleUtils.computeChecksum(payload);
        framed[framed.length - 1] = checksum;

        List<Byte> buffer = new ArrayList<>();
        for (int i = 0; i < framed.length; i++) {
            // The first two bytes, 0x14 and the request code in every factory here, are sent
            // unencoded.
            if (i <= 1) {
                buffer.add(framed[i]);
            } else {
                // Each later byte is XORed with its key byte and then offset by its distance from
                // index 2, wrapping at 8 bits; for example, a zero padding byte at i = 5 becomes
                // key[3] + 3, and the checksum at i = 19 becomes (checksum ^ key[17]) + 17.
                buffer.add((byte) ((framed[i] ^ key[i - 2]) + (i - 2)));
            }
        }

        byte[] encoded = new byte[buffer.size()];
        for (int i = 0; i < buffer.size(); i++) {
            encoded[i] = buffer.get(i);
        }
        return encoded;
    }
}
