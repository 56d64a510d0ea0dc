package com.velnotor.meme;

final class StatePacket extends Packet {
   StatePacket(MemePacket packet) {
      super(packet);
   }

   @Override
   boolean isValid() {
      // Every state payload is accepted without inspection.
      return true;
   }

   @Override
   int getPacketType() {
      // data[2] values 3, 7 and 8 map to 11, 12 and 13, and every other value maps to 10.
      return this.isType3()?11:(this.isType7()?12:(this.isType8()?13:10));
   }

   boolean isType3() {
      boolean result;
      if(this.data[2] == 3) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isType7() {
      boolean result;
      if(this.data[2] == 7) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isType8() {
      boolean result;
      if(this.data[2] == 8) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isFlag6() {
      boolean result;
      if(this.data[6] == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   boolean isFlag7() {
      boolean result;
      if(this.data[7] == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
