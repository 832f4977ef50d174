/*
 * Stand-in for the headset service app's data class (com.gnnetcom.jabraservice, another app on
 * the phone; no registry serves it). It carries the state of one headset, as the service sends
 * it with every reply. Only the members that the app reads and writes are here.
 */
package com.gnnetcom.jabraservice;

import java.io.Serializable;

public class Headset implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ConnectStatus { CONNECTED, CONNECTING, NOTCONNECTED }

    public enum Supported { YES, NO, UNKNOWN }

    public ConnectStatus connected = ConnectStatus.NOTCONNECTED;
    public ConnectStatus connectedRemote = ConnectStatus.NOTCONNECTED;
    public String bluetoothAddress = "";
    public String version = "";
    public int pid;
    public int batteryPercent;
    /** 3 bonded, 2 bonding, 1 removing the bond, anything else not bonded */
    public int bonded;

    public Supported soundModeSupport = Supported.UNKNOWN;
    /** sound profile 1..3 minus one; valid when soundModeNumberParam is 1 */
    public int soundMode;
    public int soundModeNumberParam;

    public Supported activeNoiseCancellationSupport = Supported.UNKNOWN;
    public int activeNoiseCancellationMin;
    public int activeNoiseCancellationGain;
    public int activeNoiseCancellationMax;

    /** 0 idle, 1 active, 2 or 3 held, 4 or 5 ringing */
    public int callStatus;
    public int callStatusRemote;
    public String callCallerId = "";
    public String callCallerIdRemote = "";
    /** the phone with the focus: 3 is this phone, else the second device's type */
    public int targetPhone = 3;
    /** type of the second device: 0 a PC, else a phone */
    public int deviceTypeRemote = 1;

    public Supported intellitoneSupport = Supported.UNKNOWN;
    public int intelliTone;
    public Supported muteReminderSupport = Supported.UNKNOWN;
    public int muteReminder;
    public Supported busylightSupport = Supported.UNKNOWN;
    public int busylight;
    public Supported autoRejectBgWaitingSupport = Supported.UNKNOWN;
    public int autoRejectBgWaiting;
    public Supported voicepromptsSupport = Supported.UNKNOWN;
    public int voiceprompts;
    public Supported motionsensorSupport = Supported.UNKNOWN;
    public int motionsensorAnswercall;
    public int motionsensorEcoMode;
    public int motionsensorEnvironmentalMode;

    @Override
    public String toString() {
        return "Headset " + bluetoothAddress + " pid " + pid + " version " + version + " " + connected
                + " battery " + batteryPercent + " call " + callStatus + "/" + callStatusRemote;
    }
}
