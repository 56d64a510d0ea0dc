/*
 * Static helpers for the BLE code. They pick out wanted devices from connected GATT devices and
 * from scan results, by name pattern and by the service UUID in the scan record. They also turn
 * raw bytes into numbers and hex or binary strings and back, compute the one-byte packet checksum,
 * and supply the GATT UUIDs. Last, they reach the app's activities by reflection on ActivityThread
 * so work can be posted to the UI thread. The class keeps no state, and isMemeName underlies both
 * the connected-device filter and the scan match.
 */
package com.velnotor.meme;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.ArrayMap;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

final class BleUtils {
    /**
     * checkBleSupported turns a false result here into an unchecked RuntimeException, so callers
     * that must not go on without BLE use that one instead.
     */
    static boolean isBleSupported(Context context) {
      return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
   }

   static void checkBleSupported(Context context) {
      if(!isBleSupported(context)) {
         throw new RuntimeException("BLE Not Supported.");
      }
   }

   /**
    * Throws unchecked, so callers need no throws clause; any non-null MemeLib passes.
    */
   static void checkInitialized(MemeLib lib) {
      if(lib == null) {
         throw new RuntimeException("Not initialized.");
      }
   }

   static BluetoothManager getBluetoothManager(Context context) {
      return (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
   }

   /**
    * Keeps only the GATT-connected devices whose name passes isMemeName; the list is built fresh
    * on each call and is empty when none match.
    */
   static List<BluetoothDevice> getConnectedMemeDevices(BluetoothManager manager) {
      List<BluetoothDevice> devices = new ArrayList<>();

      for(BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) {
         // A device with no name is not a MEME device.
         if(isMemeName(device.getName())) {
            devices.add(device);
         }
      }

      return devices;
   }

   /**
    * A scan result qualifies only when the advertised UUID matches and the name's flag digit is 0,
    * so a device named with flag 1 is skipped while scanning even though getConnectedMemeDevices
    * would still accept it once connected.
    */
   static boolean isMatchingDevice(BluetoothDevice device, byte[] scanRecord) {
      return matchesServiceData(scanRecord) && isNameWithZeroFlag(device.getName());
   }

   // Bytes 5..20 of the record hold the service UUID in little-endian order
   static boolean matchesServiceData(byte[] scanRecord) {
      // Dashes are stripped so the 32 hex digits line up with toHexString output; equalsIgnoreCase
      // bridges the lowercase constant and the uppercase hex.
      String expected = "d6f25bd1-5b54-4360-96d8-7aa62e04c7ef".replaceAll("-", "");

      try {
         // subBytes clamps end to the record length, so a record shorter than 21 bytes gives a hex
         // string too short to match. A null record passes through to toHexString, whose
         // NullPointerException the catch turns into false.
         byte[] uuidBytes = subBytes(scanRecord, 5, 21);
         // Reversing in place puts the little-endian bytes into the order in which the UUID string
         // is written.
         reverseBytes(uuidBytes);
         return expected.equalsIgnoreCase(toHexString(uuidBytes));
      } catch (Exception e) {
         return false;
      }
   }

   static boolean isMemeName(String name) {
      // find with both anchors still has to match the whole name: any prefix, a hyphen, flag digit
      // 0 or 1, then three uppercase hex digits. For example "AB-0F12" passes, while "AB-0f12",
      // "AB-2F12" and "AB-0F1" fail; null is rejected before the pattern is compiled.
      return name != null && Pattern.compile("^.*-(0|1)[0-9A-F][0-9A-F]{2}$").matcher(name).find();
   }

   /**
    * For "AB-0F12" the length is 7, substring(3, 4) is "0" and the result is true, while "AB-1F12"
    * gives false. Testing isMemeName first keeps null out and the substring bounds valid.
    */
   static boolean isNameWithZeroFlag(String name) {
      // isMemeName requires the name to end in a hyphen, the flag digit and three more
      // characters, so the flag digit is the fourth character from the end.
      return isMemeName(name) && "0".equals(name.substring(name.length() - 4, name.length() - 3));
   }

   /**
    * Uppercase hex, two characters per byte in array order; for example {0x0F, (byte)0xA1} gives
    * "0FA1", and an empty array gives an empty string.
    */
   static String toHexString(byte[] bytes) {
      char[] digits = "0123456789ABCDEF".toCharArray();
      char[] chars = new char[bytes.length * 2];

      for(int i = 0; i < bytes.length; ++i) {
         // Masking with 255 drops the sign extension of negative bytes, so both nibble indexes
         // stay within 0..15.
         int value = bytes[i] & 255;
         chars[i * 2] = digits[value >>> 4];
         chars[i * 2 + 1] = digits[value & 15];
      }

      return new String(chars);
   }

   // Eight binary digits with leading zeros, e.g. 5 gives "00000101" and -1 gives "11111111"
   static String toBinaryString(byte value) {
      String binary = Integer.toBinaryString(value & 255);
      // Integer.toBinaryString omits leading zeros, so the prefix supplies 8 minus that length
      // zeros; the mask keeps the length at most 8, so the substring index never passes the
      // prefix's end.
      return "00000000".substring(binary.length()) + binary;
   }

   /**
    * Big-endian: each byte shifts the running value left by 8, so {0x01, 0x02} gives 258. With
    * more than four bytes the earliest ones shift out, and four bytes led by 0x80 or above give a
    * negative int.
    */
   static int bytesToInt(byte... bytes) {
      int result = 0;

      for(int i = 0; i < bytes.length; ++i) {
         result = (result << 8) + (bytes[i] & 255);
      }

      return result;
   }

   /**
    * Same big-endian fold as bytesToInt, then the short cast keeps the low 16 bits and
    * sign-extends them: {(byte)0xFF, (byte)0xFE} gives -2, and {0x01, 0x02} gives 258.
    */
   static int bytesToShort(byte... bytes) {
      int result = 0;

      for(int i = 0; i < bytes.length; ++i) {
         result = (result << 8) + (bytes[i] & 255);
      }

      return (short)result;
   }

   /**
    * & binds tighter than |, so low's bottom nibble sits under high shifted left by 4; high 3 and
    * low 0x2A give 0x3A = 58. Because high is sign-extended first, a negative high gives a
    * negative result.
    */
   static int packNibbles(byte high, byte low) {
      return (short)(high << 4 | low & 15);
   }

   /**
    * Big-endian like bytesToInt but in 64 bits, so up to eight bytes fit before earlier ones shift
    * out.
    */
   static long bytesToLong(byte... bytes) {
      long result = 0L;

      for(int i = 0; i < bytes.length; ++i) {
         result = (result << 8) + (bytes[i] & 255);
      }

      return result;
   }

   /**
    * Anything other than a string of binary digits throws NumberFormatException; "10000001" parses
    * to 129 and is stored as -127.
    */
   static byte parseBinaryByte(String binary) {
      // Eight binary digits parse to 0..255; the cast keeps the low eight bits, so 128..255 give
      // the negative bytes -128..-1.
      return (byte) Integer.parseInt(binary, 2);
   }

   /**
    * Copies source[start..end) into a new array after clamping start to 0 and end to the length.
    * Null stays null, and an empty, inverted or wholly out-of-range span gives a zero-length
    * array, so the bounds never throw.
    */
   static byte[] subBytes(byte[] source, int start, int end) {
      if(source == null) {
         return null;
      } else {
         if(start < 0) {
            start = 0;
         }

         if(end > source.length) {
            end = source.length;
         }

         int length = end - start;
         if(length <= 0) {
            return new byte[0];
         } else {
            byte[] result = new byte[length];
            System.arraycopy(source, start, result, 0, length);
            return result;
         }
      }
   }

   /**
    * Swaps from both ends toward the middle in place; an odd-length array keeps its middle byte,
    * and null or a length under two leaves nothing to do.
    */
   static void reverseBytes(byte[] bytes) {
      if(bytes == null) {
         return;
      }

      int front = 0;

      for(int back = bytes.length - 1; back > front; --back) {
         byte tmp = bytes[back];
         bytes[back] = bytes[front];
         bytes[front] = tmp;
         ++front;
      }

   }

   /**
    * These tests ignore case, so both UUID.toString output and uppercase text match; getNotifyUuid
    * parses the same literal that isNotifyUuid tests.
    */
   static boolean isServiceUuid(String uuid) {
      return "d6f25bd1-5b54-4360-96d8-7aa62e04c7ef".equalsIgnoreCase(uuid);
   }

   static boolean isNotifyUuid(String uuid) {
      return "d6f25bd4-5b54-4360-96d8-7aa62e04c7ef".equalsIgnoreCase(uuid);
   }

   static UUID getCommandUuid() {
      return UUID.fromString("d6f25bd2-5b54-4360-96d8-7aa62e04c7ef");
   }

   static UUID getNotifyUuid() {
      return UUID.fromString("d6f25bd4-5b54-4360-96d8-7aa62e04c7ef");
   }

   // Sum of all bytes after the two-byte header, truncated to one byte
   static byte computeChecksum(byte[] packet) {
      // Index 2 starts the sum after the two header bytes. Bytes add as signed values, but the low
      // eight bits equal those of the unsigned sum: trailing bytes 0x01 and (byte)0xFF sum to 0
      // either way and give 0. A packet of two bytes or fewer gives 0.
      long sum = 0L;

      for(int i = 2; i < packet.length; ++i) {
         sum += packet[i];
      }

      sum = sum & 255L;
      return (byte)sum;
   }

   static String formatTimestamp(Timestamp timestamp) {
      // A formatter is built per call, so no SimpleDateFormat instance, which is not thread-safe,
      // is shared. The English names and UTC zone make the output, ending in +0000, independent of
      // the device's locale and zone.
      SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(timestamp);
   }

   /**
    * Both foreground checks rest on getResumedActivity, so a reflection failure, which it reports
    * as null, reads as no foreground activity.
    */
   static boolean hasForegroundActivity() {
      return getResumedActivity() != null;
   }

   static boolean hasNoForegroundActivity() {
      return getResumedActivity() == null;
   }

   /**
    * getCurrentActivity may return a paused activity, which still posts to the UI thread. If there
    * is no activity record it returns null, and this call then throws NullPointerException.
    */
   static void runOnUiThread(Runnable runnable) {
      getCurrentActivity().runOnUiThread(runnable);
   }

   // Looks up the first non-paused activity through ActivityThread internals
   static Activity getResumedActivity() {
      // Any failure in the reflective lookup prints a stack trace and returns null, which callers
      // cannot tell apart from every activity being paused.
      try {
         Class threadClass = Class.forName("android.app.ActivityThread");
         Object activityThread = threadClass.getMethod("currentActivityThread").invoke(null);
         Field activitiesField = threadClass.getDeclaredField("mActivities");
         // setAccessible lifts the language access check so that the non-public field can be read.
         activitiesField.setAccessible(true);
         Iterator iterator = ((ArrayMap)activitiesField.get(activityThread)).values().iterator();

         while(iterator.hasNext()) {
            Object record = iterator.next();
            Class recordClass = record.getClass();
            Field pausedField = recordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if(!pausedField.getBoolean(record)) {
               Field activityField = recordClass.getDeclaredField("activity");
               activityField.setAccessible(true);
               return (Activity)activityField.get(record);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   // Returns the first activity record's activity, paused or not
   static Activity getCurrentActivity() {
      try {
         Class threadClass = Class.forName("android.app.ActivityThread");
         Object activityThread = threadClass.getMethod("currentActivityThread").invoke(null);
         Field activitiesField = threadClass.getDeclaredField("mActivities");
         activitiesField.setAccessible(true);
         Iterator iterator = ((ArrayMap)activitiesField.get(activityThread)).values().iterator();

         // The loop returns on its first pass, so only the map's first record is looked at; an
         // empty map skips the loop and yields null.
         while(iterator.hasNext()) {
            Object record = iterator.next();
            Class recordClass = record.getClass();
            Field activityField = recordClass.getDeclaredField("activity");
            activityField.setAccessible(true);
            return (Activity)activityField.get(record);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Writes target's own declared fields, static ones included and inherited ones left out, as
    * name=value each followed by ", ", between a leading and a trailing newline. An object with
    * int x = 1 and int[] y = {2, 3} gives "\nx=1, y=[2, 3], \n". Field order is whatever
    * getDeclaredFields returns, and target must not be null.
    */
   static String dumpFields(Object target) {
      StringBuilder builder = new StringBuilder();
      builder.append("\n");

      for(Field field : target.getClass().getDeclaredFields()) {
         try {
            builder.append(field.getName()).append("=");
            Object value = field.get(target);
            if(value != null) {
               if(value.getClass().isArray()) {
                  int length = Array.getLength(value);
                  builder.append("[");
                  StringBuilder elements = new StringBuilder();

                  for(int j = 0; j < length; ++j) {
                     if(elements.length() != 0) {
                        elements.append(", ");
                     }

                     // Array.get boxes primitive elements, so primitive and object arrays both
                     // print each element's toString.
                     elements.append(Array.get(value, j));
                  }

                  builder.append(elements);
                  builder.append("]");
               } else {
                  builder.append(value);
               }
            } else {
               builder.append("null");
            }

            builder.append(", ");
         } catch (IllegalAccessException e) {
            // For an unreadable field the stack trace is printed, the already appended name and
            // "=" stay with no value or separator, and the loop moves on.
            e.printStackTrace();
         }
      }

      builder.append("\n");
      return builder.toString();
   }
}
