/*
 * Holds twelve float averages. It is built either from a JSON object keyed by eog column names or
 * by Gson through the no-argument constructor when DataRepository.load reads stored JSON.
 * DataRepository.setStdDataAverage writes it back with Gson, so the stored form uses the Java
 * field names, not the eog keys. reset returns all twelve fields to 0.
 */
package com.velnotor.meme;

import org.json.JSONObject;

import lombok.Getter;

/**
 * The averages of the standard values that setSaved1 and setSaved2 write to the device. The JSON
 * keys are the eog column names.
 */
@Getter
class MemeStdDataAverage {
    private float eyeMoveBigHorizontal;
    private float eyeMoveBigVertical;
    private float eyeMoveHorizontal;
    private float eyeMoveVertical;
    private float numBlinks;
    private float numBlinkBurst;
    private float blinkSpeed;
    private float blinkStrength;
    private float blinkStrengthMax;
    private float blinkStrengthMin;
    private float blinkIntervalAvg;
    private float blinkIntervalMax;

    /**
     * Gson uses this constructor when it rebuilds the object from stored JSON; the fields keep
     * their 0 defaults until Gson sets them.
     */
    MemeStdDataAverage() {
    }

    /**
     * A missing key reads as 0.
     */
    MemeStdDataAverage(JSONObject json) {
        // Casting the double to float can round it; for example, 0.1 is kept as the nearest float.
        eyeMoveBigHorizontal = (float) json.optDouble("eye_move_big_horizontal", 0);
        eyeMoveBigVertical = (float) json.optDouble("eye_move_big_vertical", 0);
        eyeMoveHorizontal = (float) json.optDouble("eye_move_horizontal", 0);
        eyeMoveVertical = (float) json.optDouble("eye_move_vertical", 0);
        numBlinks = (float) json.optDouble("num_blinks", 0);
        numBlinkBurst = (float) json.optDouble("num_blink_burst", 0);
        blinkSpeed = (float) json.optDouble("blink_speed", 0);
        blinkStrength = (float) json.optDouble("blink_strength", 0);
        blinkStrengthMax = (float) json.optDouble("blink_strength_max", 0);
        blinkStrengthMin = (float) json.optDouble("blink_strength_min", 0);
        blinkIntervalAvg = (float) json.optDouble("blink_interval_avg", 0);
        blinkIntervalMax = (float) json.optDouble("blink_interval_max", 0);
    }

    void reset() {
        eyeMoveBigHorizontal = eyeMoveBigVertical = eyeMoveHorizontal = eyeMoveVertical = 0;
        numBlinks = numBlinkBurst = blinkSpeed = 0;
        blinkStrength = blinkStrengthMax = blinkStrengthMin = blinkIntervalAvg = blinkIntervalMax = 0;
    }
}
