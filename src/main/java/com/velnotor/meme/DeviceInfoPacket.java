/*
 * Reads a device-information report from the inherited data bytes: a model number and sub-category
 * packed into twelve bits, a three-part firmware version, a hardware version and a calibration
 * status. It always counts as valid.
 */
package com.velnotor.meme;

final class DeviceInfoPacket extends Packet {
   DeviceInfoPacket(MemePacket packet) {
      super(packet);
   }

   @Override
   boolean isValid() {
      return true;
   }

   @Override
   int getPacketType() {
      return MemeMessageType.AUP_REPORT_DEV_INFO.getCode();
   }

   int getModelNo() {
      // data[3] gives the high bits and data[2] the low byte; the top six of the twelve bits are
      // the model and the bottom six the sub-category. For example, 0x01 and 0x45 give 0x145 =
      // 325, so the model is 5 and the sub-category 5.
      int value = this.read12BitValue(this.data[3], this.data[2]);
      return value >> 6;
   }

   int getSubCategory() {
      return 63 & this.read12BitValue(this.data[3], this.data[2]);
   }

   String getFirmwareVersion() {
      return String.format("%d.%d.%d", this.data[6], this.data[5], this.data[4]);
   }

   int getHwVersion() {
      return this.data[7];
   }

   MemeCalibStatus getCalibStatus() {
      // Any value outside 0..3 falls to the default and reads as not finished.
      switch (this.data[18]) {
      case 0:
      default:
         return MemeCalibStatus.CALIB_NOT_FINISHED;
      case 1:
         return MemeCalibStatus.CALIB_BODY_FINISHED;
      case 2:
         return MemeCalibStatus.CALIB_EYE_FINISHED;
      case 3:
         return MemeCalibStatus.CALIB_BOTH_FINISHED;
      }
   }

   private int read12BitValue(byte high, byte low) {
      return 4095 & (high << 8) + (255 & low);
   }
}
