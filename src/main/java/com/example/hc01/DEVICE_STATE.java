/*
 * Holds a device's time and temperature values, enable flags and fault and heater bit masks.
 */
package com.example.hc01;

public class DEVICE_STATE {
    public int timeSet;
    public int timeLeft;
    public int tempSet;
    public int tempCurr;
    public boolean timeEn;
    public boolean tempEn;
    public int faultMask;
    public int heaterMask;
}
