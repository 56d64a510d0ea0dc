/*
 * Interprets an event report from the device. data[2] must be zero for the packet to be valid,
 * data[3] holds the event code, data[4] the mode, data[5] the send start/stop flag and data[6] the
 * calibration start/stop flag. getPacketType folds these into one MemeMessageType code by checking
 * start/stop send, then calibration, then a chain of plain command codes where the first match
 * wins.
 */
package com.velnotor.meme;

final class EventPacket extends Packet {
   EventPacket(MemePacket packet) {
      super(packet);
   }

   @Override
   boolean isValid() {
      return this.data[2] == 0;
   }

   /**
    * Mode codes 3, 7 and 8 are the same ones that StatePacket reads from data[2].
    */
   boolean isStandardMode() {
      return this.data[4] == 3;
   }

   boolean isRealtimeMode() {
      return this.data[4] == 7;
   }

   boolean isCalibrationMode() {
      return this.data[4] == 8;
   }

   int getEventCode() {
      return this.data[3];
   }

   /**
    * Only exactly 0 or 1 counts, so any other value makes both isStarted and isStopped false; the
    * calibration pair on data[6] behaves the same way.
    */
   boolean isStarted() {
      return this.data[5] == 1;
   }

   boolean isStopped() {
      return this.data[5] == 0;
   }

   boolean isCalibStarted() {
      return this.data[6] == 1;
   }

   boolean isCalibStopped() {
      return this.data[6] == 0;
   }

   // Maps the device event code and flags to the library's packet type
   @Override
   int getPacketType() {
      // ADN_START_STOP_SEND needs the standard or realtime mode in data[4] and a 0 or 1 in
      // data[5]. Any other combination falls through to the chain below, which has no case for it
      // and so returns 0.
      if(MemeCommand.ADN_START_STOP_SEND.matchesCode(this.getEventCode())) {
         if(this.isStandardMode()) {
            if(this.isStarted()) {
               return MemeMessageType.ADN_START_STOP_SEND_STD_START.getCode();
            }

            if(this.isStopped()) {
               return MemeMessageType.ADN_START_STOP_SEND_STD_STOP.getCode();
            }
         }

         // Also reached when standard mode carried neither flag; data[4] is then 3, so this block
         // does nothing.
         if(this.isRealtimeMode()) {
            if(this.isStarted()) {
               return MemeMessageType.ADN_START_STOP_SEND_RT_START.getCode();
            }

            if(this.isStopped()) {
               return MemeMessageType.ADN_START_STOP_SEND_RT_STOP.getCode();
            }
         }
      }

      // ADN_START_STOP_CALIB with data[6] other than 0 or 1 falls through the same way and ends at 0.
      if(MemeCommand.ADN_START_STOP_CALIB.matchesCode(this.getEventCode())) {
         if(this.isCalibStarted()) {
            return MemeMessageType.ADN_START_CALIB.getCode();
         }

         if(this.isCalibStopped()) {
            return MemeMessageType.ADN_STOP_CALIB.getCode();
         }
      }

      // Codes 38, 39, 59 and 60 are compared as literal numbers instead of through MemeCommand; if
      // two tests accepted the same code, the earlier branch would win.
      if(MemeCommand.ADN_GET_DEV_INFO.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_GET_DEV_INFO.getCode();
      } else if(MemeCommand.ADN_SET_TIME.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_SET_TIME.getCode();
      } else if(MemeCommand.ADN_GET_MODE.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_GET_MODE.getCode();
      } else if(MemeCommand.ADN_SET_MODE.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_SET_MODE.getCode();
      } else if(this.getEventCode() == 38) {
         return MemeMessageType.ADN_GET_PER_INFO.getCode();
      } else if(this.getEventCode() == 39) {
         return MemeMessageType.ADN_SET_PER_INFO.getCode();
      } else if(MemeCommand.ADN_CLR_PARAMS.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_CLR_PARAMS.getCode();
      } else if(MemeCommand.ADN_GET_SAVED.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_GET_SAVED.getCode();
      } else if(MemeCommand.ADN_SET_SAVED1.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_SET_SAVED1.getCode();
      } else if(MemeCommand.ADN_SET_SAVED2.matchesCode(this.getEventCode())) {
         return MemeMessageType.ADN_SET_SAVED2.getCode();
      } else if(this.getEventCode() == 59) {
         return MemeMessageType.ADN_SET_SAVED3.getCode();
      } else if(this.getEventCode() == 60) {
         return MemeMessageType.ADN_SET_SAVED4.getCode();
      } else {
         // Every unlisted code maps to UNKNOWN.
         return MemeCommand.ADN_REPORT_RESP.matchesCode(this.getEventCode())
               ?MemeMessageType.ADN_REPORT_RESP.getCode():MemeMessageType.UNKNOWN.getCode();
      }
   }
}
