package com.dalrenor.model;

/**
 * The phone's motion state at a moment: the kind of activity (type), its description (state),
 * how sure the detection is (confidence, 0 to 100) and when it was taken. Written to a session
 * node as a bean, through its getters.
 */
public class MotionSensor {

    int confidence;
    String state;
    int type;
    long timestamp;

    public MotionSensor() {
    }

    public int getConfidence() {
        return confidence;
    }

    public String getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
