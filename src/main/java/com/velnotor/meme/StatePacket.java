/*
 * Decodes a mode report. data[2] holds the mode code (3 standard, 7 realtime, 8 calibration) that
 * selects the reported message type, while data[6] and data[7] flag whether the run and the
 * calibration are going; it always counts as valid.
 */
package com.velnotor.meme;

final class StatePacket extends Packet {
   StatePacket(MemePacket packet) {
      super(packet);
   }

   @Override
   boolean isValid() {
      return true;
   }

   @Override
   int getPacketType() {
      // Any mode other than standard, realtime or calibration reports as unknown.
      return this.isStandardMode()?MemeMessageType.AUP_REPORT_MODE_STD.getCode()
            :(this.isRealtimeMode()?MemeMessageType.AUP_REPORT_MODE_RT.getCode()
            :(this.isCalibrationMode()?MemeMessageType.AUP_REPORT_MODE_CALIB.getCode()
            :MemeMessageType.AUP_REPORT_MODE_UNKNOWN.getCode()));
   }

   boolean isStandardMode() {
      return this.data[2] == 3;
   }

   boolean isRealtimeMode() {
      return this.data[2] == 7;
   }

   boolean isCalibrationMode() {
      return this.data[2] == 8;
   }

   /**
    * Only the exact value 1 counts as running, for both flags.
    */
   boolean isRunning() {
      return this.data[6] == 1;
   }

   boolean isCalibRunning() {
      return this.data[7] == 1;
   }
}
