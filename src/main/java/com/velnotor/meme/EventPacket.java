package com.velnotor.meme;

final class EventPacket extends Packet {
   EventPacket(MemePacket packet) {
      super(packet);
   }

   @Override
   boolean isValid() {
      // Only payloads whose data[2] is zero count as events.
      boolean result;
      if(this.data[2] == 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isSubtype3() {
      boolean result;
      if(this.data[4] == 3) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isSubtype7() {
      boolean result;
      if(this.data[4] == 7) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isSubtype8() {
      boolean result;
      if(this.data[4] == 8) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   int getEventCode() {
      // The code is a signed byte, so values above 127 come back negative and match none of the
      // listed codes.
      return this.data[3];
   }

   boolean isFlagSet5() {
      boolean result;
      if(this.data[5] == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isFlagClear5() {
      boolean result;
      if(this.data[5] == 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isFlagSet6() {
      boolean result;
      if(this.data[6] == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isFlagClear6() {
      boolean result;
      if(this.data[6] == 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   // Maps the device event code and flags to the library's packet type
   @Override
   int getPacketType() {
      // Event 32 needs subtype 3 or 7 in data[4] and a 0 or 1 in data[5]. Any other combination
      // falls through to the chain below, which has no case for 32 and so returns 0.
      if(this.getEventCode() == 32) {
         if(this.isSubtype3()) {
            if(this.isFlagSet5()) {
               return 1;
            }

            if(this.isFlagClear5()) {
               return 3;
            }
         }

         if(this.isSubtype7()) {
            if(this.isFlagSet5()) {
               return 2;
            }

            if(this.isFlagClear5()) {
               return 4;
            }
         }
      }

      // Event 37 with data[6] other than 0 or 1 falls through the same way and ends at 0.
      if(this.getEventCode() == 37) {
         if(this.isFlagSet6()) {
            return 48;
         }

         if(this.isFlagClear6()) {
            return 49;
         }
      }

      if(this.getEventCode() == 33) {
         return 5;
      } else if(this.getEventCode() == 34) {
         return 7;
      } else if(this.getEventCode() == 35) {
         return 8;
      } else if(this.getEventCode() == 36) {
         return 9;
      } else if(this.getEventCode() == 38) {
         return 15;
      } else if(this.getEventCode() == 39) {
         return 16;
      } else if(this.getEventCode() == 40) {
         return 18;
      } else if(this.getEventCode() == 56) {
         return 20;
      } else if(this.getEventCode() == 57) {
         return 21;
      } else if(this.getEventCode() == 58) {
         return 22;
      } else if(this.getEventCode() == 59) {
         return 23;
      } else if(this.getEventCode() == 60) {
         return 24;
      } else {
         // Every unlisted code maps to 0.
         return this.getEventCode() == 63?29:0;
      }
   }
}
