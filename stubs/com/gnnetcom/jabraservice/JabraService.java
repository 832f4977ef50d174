/*
 * Stand-in for the headset service of the headset service app (com.gnnetcom.jabraservice): that
 * app and the headset device are not to be had here, and no registry serves them. A Service whose
 * Messenger answers the app's requests (Message what, arg1, arg2, replyTo) with what + 1 and a
 * fresh copy of the one headset it serves, every answer computed from that headset's state and
 * the requests. Whoever plays the phone sets the headset (serve), brings calls (incomingCall),
 * takes the headset out of reach (linkLost) and reports other changes of its state (changed).
 */
package com.gnnetcom.jabraservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class JabraService extends Service {

    public static final String KEY_HEADSET = "com.gnnetcom.jabraservice.headset";
    public static final String KEY_ADDRESS = "com.gnnetcom.jabraservice.headsetaddress";
    public static final String KEY_ACL_CONNECTED = "com.gnnetcom.jabraservice.headset_acl_connected";
    /** the device argument of a call action that means this phone */
    public static final int DEVICE_THIS_PHONE = 3;

    private Headset mHeadset = new Headset();
    private boolean mAclConnected;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answer(msg);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /** The headset in reach of the phone; aclConnected: its Bluetooth link is up. */
    public void serve(Headset headset, boolean aclConnected) {
        mHeadset = headset;
        mAclConnected = aclConnected;
    }

    /** A call rings on this phone, as the phone network brings it. */
    public void incomingCall(String callerId) {
        mHeadset.callStatus = 4;
        mHeadset.callCallerId = callerId;
        mHeadset.targetPhone = DEVICE_THIS_PHONE;
        changed();
    }

    /** The served headset's state was changed from outside (a second phone, a call there): tell the app. */
    public void changed() {
        if (mClient != null) {
            reply(mClient, 601, null);
        }
    }

    /** The headset goes out of reach (or is switched off): the link is lost. */
    public void linkLost() {
        mHeadset.connected = Headset.ConnectStatus.NOTCONNECTED;
        mAclConnected = false;
        changed();
    }

    private void answer(Message msg) {
        Bundle in = msg.getData();
        Headset h = mHeadset;
        switch (msg.what) {
            case 300:
                mClient = msg.replyTo;
                return;
            case 502:
            case 506:
                return;
            case 500: {
                String address = in.getString(KEY_ADDRESS);
                boolean reachable = h.bluetoothAddress.equals(address) && h.bonded == 3;
                h.connected = reachable ? Headset.ConnectStatus.CONNECTED : Headset.ConnectStatus.NOTCONNECTED;
                reply(msg.replyTo, 601, null);
                return;
            }
            case 508: {
                ArrayList<String> acl = new ArrayList<String>();
                if (mAclConnected) {
                    acl.add(h.bluetoothAddress);
                }
                Bundle b = new Bundle();
                b.putStringArrayList(KEY_ACL_CONNECTED, acl);
                send(msg.replyTo, 509, b);
                return;
            }
            case 510:
                h.bonded = 3;
                break;
            case 512:
                h.bonded = 0;
                h.connected = Headset.ConnectStatus.NOTCONNECTED;
                break;
            case 200: {
                Headset wanted = (Headset) in.getSerializable(KEY_HEADSET);
                if (wanted != null && wanted.soundModeNumberParam == 1) {
                    h.soundMode = wanted.soundMode;
                    h.soundModeNumberParam = 1;
                }
                break;
            }
            case 202:
                h.intelliTone = msg.arg1;
                break;
            case 204:
                h.muteReminder = msg.arg1;
                break;
            case 208:
                h.activeNoiseCancellationGain = msg.arg1;
                break;
            case 210:
                h.busylight = msg.arg1;
                break;
            case 212:
                h.voiceprompts = msg.arg1;
                break;
            case 214:
                // arg1 names the motion setting (1 answer, 2 eco, 4 environment), arg2 is on or 0
                if ((msg.arg1 & 1) != 0) h.motionsensorAnswercall = (msg.arg2 & 1) != 0 ? 1 : 0;
                if ((msg.arg1 & 2) != 0) h.motionsensorEcoMode = (msg.arg2 & 2) != 0 ? 1 : 0;
                if ((msg.arg1 & 4) != 0) h.motionsensorEnvironmentalMode = (msg.arg2 & 4) != 0 ? 1 : 0;
                break;
            case 216:
                h.autoRejectBgWaiting = msg.arg1;
                break;
            default:
                if (msg.what >= 400 && msg.what <= 412) {
                    callAction(msg.what, msg.arg1);
                    reply(msg.replyTo, 601, null);
                }
                if (msg.what < 102 || msg.what > 216 || msg.what % 2 != 0) {
                    return;
                }
        }
        reply(msg.replyTo, msg.what + 1, null);
    }

    private void callAction(int action, int device) {
        Headset h = mHeadset;
        if (action == 406) {
            boolean remote = h.connectedRemote == Headset.ConnectStatus.CONNECTED;
            h.targetPhone = (h.targetPhone == DEVICE_THIS_PHONE && remote) ? h.deviceTypeRemote : DEVICE_THIS_PHONE;
            return;
        }
        if (action == 408 || action == 410 || device < 0) {
            return;
        }
        boolean local = device == DEVICE_THIS_PHONE;
        int status = local ? h.callStatus : h.callStatusRemote;
        boolean ringing = (status & 4) != 0;
        if (action == 400 && ringing) {
            status = 1;
        } else if ((action == 402 && ringing) || (action == 404 && status >= 1 && status <= 3)) {
            status = 0;
        } else if (action == 412 && status >= 1 && status <= 3) {
            status = status == 1 ? 2 : 1;
        }
        if (local) {
            h.callStatus = status;
            if (status == 0) h.callCallerId = "";
        } else {
            h.callStatusRemote = status;
            if (status == 0) h.callCallerIdRemote = "";
        }
    }

    private void reply(Messenger to, int what, Bundle b) {
        if (b == null) {
            b = new Bundle();
        }
        b.putSerializable(KEY_HEADSET, copy(mHeadset));
        send(to, what, b);
    }

    private void send(Messenger to, int what, Bundle b) {
        if (to == null) {
            return;
        }
        Message m = Message.obtain(null, what, 0, 0);
        m.setData(b);
        try {
            to.send(m);
        } catch (RemoteException e) {
            mClient = null;
        }
    }

    /** The app changes the headset it gets, so each answer carries its own copy. */
    private static Headset copy(Headset h) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(h);
            out.close();
            return (Headset) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
