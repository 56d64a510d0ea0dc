/*
 * Turns a list of MemeStandardData samples into a sleepiness result. It needs at least five
 * entries, derives thirteen blink features from the entries at indices 0 to 4, and hands them to a
 * tree-ensemble model whose output MemeSleepyResult.valueOf maps to a result.
 */
package com.velnotor.meme;

import com.velnotor.meme.tree.TreeEnsemble;

import java.util.List;

class SleepClassifier {
   // Builds the 13 blink features from the last five samples and runs the tree model
   static MemeSleepyResult classify(TreeEnsemble model, List<MemeStandardData> samples) {
      // Fewer than five entries return MEME_SLP_NO_DATA without touching the model; entries past
      // index 4 are never read.
      if(samples.size() < 5) {
         return MemeSleepyResult.MEME_SLP_NO_DATA;
      } else {
         MemeStandardData data0 = samples.get(0);
         MemeStandardData data1 = samples.get(1);
         MemeStandardData data2 = samples.get(2);
         MemeStandardData data3 = samples.get(3);
         MemeStandardData data4 = samples.get(4);
         // Blink speed and its spread are divided by 1000 wherever they enter a feature, while
         // strength and burst counts are used as they are.
         float strength = data4.getBlinkStrength();
         float speed = data4.getBlinkSpeed() / 1000.0F;
         float speedStd = data4.getBlinkSpeedStd() / 1000.0F;
         float burst = data4.getNumBlinkBurst();
         // Linear weights 1 to 5 give index 4 the most weight and sum to 15, hence the divisor.
         // Speeds of 100, 200, 300, 400 and 500 give (100+400+900+1600+2500)/15/1000 = 0.367.
         float weightedSpeed0 = data0.getBlinkSpeed();
         float weightedSpeed1 = 2.0F * data1.getBlinkSpeed();
         float weightedSpeed2 = 3.0F * data2.getBlinkSpeed();
         float weightedSpeed3 = 4.0F * data3.getBlinkSpeed();
         float weightedSpeed4 = 5.0F * data4.getBlinkSpeed();
         float weightedSpeedAvg = (weightedSpeed0 + weightedSpeed1 + weightedSpeed2 + weightedSpeed3 + weightedSpeed4) / 15.0F / 1000.0F;
         float weightedBurst0 = data0.getNumBlinkBurst();
         float weightedBurst1 = 2.0F * data1.getNumBlinkBurst();
         float weightedBurst2 = 3.0F * data2.getNumBlinkBurst();
         float weightedBurst3 = 4.0F * data3.getNumBlinkBurst();
         float weightedBurst4 = 5.0F * data4.getNumBlinkBurst();
         float weightedBurstAvg = (weightedBurst0 + weightedBurst1 + weightedBurst2 + weightedBurst3 + weightedBurst4) / 15.0F;
         // The three-sample averages use indices 2 to 4 only.
         float strengthAvg3 = (data2.getBlinkStrength() + data3.getBlinkStrength() + data4.getBlinkStrength()) / 3.0F;
         float speedAvg3 = (data2.getBlinkSpeed() + data3.getBlinkSpeed() + data4.getBlinkSpeed()) / 3.0F / 1000.0F;
         float speedStdAvg3 = (data2.getBlinkSpeedStd() + data3.getBlinkSpeedStd() + data4.getBlinkSpeedStd()) / 3.0F / 1000.0F;
         float burstAvg3 = (data2.getNumBlinkBurst() + data3.getNumBlinkBurst() + data4.getNumBlinkBurst()) / 3.0F;
         float speedAvg5 = (data0.getBlinkSpeed() + data1.getBlinkSpeed() + data2.getBlinkSpeed() + data3.getBlinkSpeed() + data4.getBlinkSpeed()) / 5.0F / 1000.0F;
         float burstAvg5 = (data0.getNumBlinkBurst() + data1.getNumBlinkBurst() + data2.getNumBlinkBurst() + data3.getNumBlinkBurst() + data4.getNumBlinkBurst()) / 5.0F;
         // Each sample's speed is weighted by its blink count. Adding 0.0F makes the division
         // float, so when every count is zero the result is NaN instead of an ArithmeticException.
         float blinkWeightedSpeed = (data0.getBlinkSpeed() * (float)data0.getNumBlinks() + data1.getBlinkSpeed() * (float)data1.getNumBlinks() + data2.getBlinkSpeed() * (float)data2.getNumBlinks() + data3.getBlinkSpeed() * (float)data3.getNumBlinks() + data4.getBlinkSpeed() * (float)data4.getNumBlinks()) / (data0.getNumBlinks() + data1.getNumBlinks() + data2.getNumBlinks() + data3.getNumBlinks() + data4.getNumBlinks() + 0.0F) / 1000.0F;
         float[] features = new float[]{strength, speed, speedStd, burst, weightedSpeedAvg, weightedBurstAvg, strengthAvg3, speedAvg3, speedStdAvg3, burstAvg3, speedAvg5, burstAvg5, blinkWeightedSpeed};
         return MemeSleepyResult.valueOf(model.classify(features));
      }
   }
}
