/*
 * Stand-in for the CSipSimple SIP stack service (com.csipsimple.service.SipService): a telephony
 * host with no SIP, network or audio. It "registers" the active account row of DBProvider, places
 * calls as SipCallSession objects that go CALLING -> EARLY -> CONFIRMED and end on hangup, and
 * reports everything through the broadcasts the app listens for:
 *   <package>.receiver.ReceiverForSipService.ACTION_SERVICE_START_SUCCESS after every start,
 *   ...ACTION_REGISTERED / ACTION_REGISTERE_FAILED / ACTION_UNREGISTERED when the active account
 *   changes (and ACTION_REGISTERED again after a start while registered),
 *   ...ACTION_RESSTART_SIPSTACK_SUCCESS after com.csipsimple.service.ACTION_SIP_REQUEST_RESTART,
 *   <package>.CALL_CHANGED (extra "call_info") on every call state change.
 * On a new call it also opens the in-call screen: the app's activity for ACTION_SIP_CALL_UI, if
 * one is declared, with extras call_info, registering=false and call_number, NEW_TASK|SINGLE_TOP.
 * A recording (there is no audio: an empty WAV) ends with its call or stopRecording; its file
 * goes to the records folder and its row to the app's CallDatabase, as the SIP host hands it on.
 */
package com.csipsimple.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.csipsimple.db.DBProvider;
import com.csipsimple.utils.PreferencesProviderWrapper;
import com.obvetro.mythcall.db.CallDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SipService extends Service {

    public static final String ACTION_SIP_REQUEST_RESTART = "com.csipsimple.service.ACTION_SIP_REQUEST_RESTART";
    /** Action of the in-call screen the service opens for a new call. */
    public static final String ACTION_SIP_CALL_UI = "com.csipsimple.phone.action.INCALL";
    public static final String EXTRA_CALL_INFO = "call_info";
    public static final String EXTRA_REGISTERING = "registering";
    public static final String EXTRA_CALL_NUMBER = "call_number";

    /** Delay from placing a call to the far end ringing, then to the far end answering. */
    public static final long RING_DELAY_MS = 1000;
    public static final long ANSWER_DELAY_MS = 2000;

    /** SIP status of a call refused because its account is not registered. */
    public static final int STATUS_NOT_REGISTERED = 403;
    public static final int STATUS_NORMAL_CLEARING = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SipCallSession> calls = new ArrayList<>();
    /** Call id -> when its recording started. */
    private final Map<Integer, Long> recordingCalls = new HashMap<>();
    private final ISipService.Stub binder = new LocalBinder();

    private long registeredAccountId = SipProfile.INVALID_ID;
    private int nextCallId = 1;
    private boolean loopbackRunning;
    private boolean speakerOn;
    private boolean microphoneMuted;

    private ContentObserver accountObserver;
    private BroadcastReceiver restartReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        accountObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                updateRegistration(false);
            }
        };
        getContentResolver().registerContentObserver(SipProfile.ACCOUNT_URI, true, accountObserver);
        restartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restartStack();
            }
        };
        registerReceiver(restartReceiver, new IntentFilter(ACTION_SIP_REQUEST_RESTART));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reported after the caller's current work, so receivers it registers next still hear it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendState("ACTION_SERVICE_START_SUCCESS");
                updateRegistration(true);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (accountObserver != null) {
            getContentResolver().unregisterContentObserver(accountObserver);
        }
        if (restartReceiver != null) {
            unregisterReceiver(restartReceiver);
        }
        synchronized (calls) {
            calls.clear();
            recordingCalls.clear();
        }
        super.onDestroy();
    }

    /** The id of the registered account, or SipProfile.INVALID_ID. */
    public synchronized long getRegisteredAccountId() {
        return registeredAccountId;
    }

    private void sendState(String name) {
        sendBroadcast(new Intent(getPackageName() + ".receiver.ReceiverForSipService." + name));
    }

    /** The first active account row, or null. */
    private SipProfile findActiveAccount() {
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
                SipProfile.FIELD_ACTIVE + "=1", null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? new SipProfile(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Registers the active account (one with a user name and a registrar) and reports a change;
     * with announceCurrent it reports a registration that already holds, too.
     */
    private void updateRegistration(boolean announceCurrent) {
        SipProfile account = findActiveAccount();
        String report = null;
        synchronized (this) {
            if (account == null) {
                if (registeredAccountId != SipProfile.INVALID_ID) {
                    registeredAccountId = SipProfile.INVALID_ID;
                    report = "ACTION_UNREGISTERED";
                }
            } else if (TextUtils.isEmpty(account.username) || TextUtils.isEmpty(account.reg_uri)) {
                registeredAccountId = SipProfile.INVALID_ID;
                report = "ACTION_REGISTERE_FAILED";
            } else if (registeredAccountId != account.id || announceCurrent) {
                registeredAccountId = account.id;
                report = "ACTION_REGISTERED";
            }
        }
        if (report != null) {
            sendState(report);
        }
    }

    private void restartStack() {
        synchronized (this) {
            registeredAccountId = SipProfile.INVALID_ID;
        }
        sendState("ACTION_RESSTART_SIPSTACK_SUCCESS");
        updateRegistration(false);
    }

    private void callChanged(SipCallSession call) {
        Intent intent = new Intent(getPackageName() + ".CALL_CHANGED");
        intent.putExtra(EXTRA_CALL_INFO, new SipCallSession(call));
        sendBroadcast(intent);
    }

    private void openCallUi(SipCallSession call, String callee) {
        Intent ui = new Intent(ACTION_SIP_CALL_UI);
        ui.setPackage(getPackageName());
        if (getPackageManager().resolveActivity(ui, 0) == null) {
            return;
        }
        ui.putExtra(EXTRA_CALL_INFO, new SipCallSession(call));
        ui.putExtra(EXTRA_REGISTERING, false);
        ui.putExtra(EXTRA_CALL_NUMBER, callee);
        ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(ui);
    }

    private SipCallSession findCall(int callId) {
        for (SipCallSession s : calls) {
            if (s.callId == callId) {
                return s;
            }
        }
        return null;
    }

    /** Moves a call from one state to the next, unless it has left the expected state. */
    private void advance(final int callId, final int from, final int to, long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SipCallSession changed = null;
                synchronized (calls) {
                    SipCallSession s = findCall(callId);
                    if (s != null && s.callState == from) {
                        s.callState = to;
                        if (to == SipCallSession.InvState.CONFIRMED) {
                            s.connectStart = SystemClock.elapsedRealtime();
                            s.mediaStatus = SipCallSession.MediaState.ACTIVE;
                        }
                        changed = new SipCallSession(s);
                    }
                }
                if (changed != null) {
                    callChanged(changed);
                }
            }
        }, delayMs);
    }

    private void placeCall(String callee, int accountId) {
        SipProfile account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        SipCallSession call = new SipCallSession();
        call.accId = accountId;
        call.incoming = false;
        call.callStart = System.currentTimeMillis();
        String domain = account.getSipDomain();
        call.remoteContact = "<sip:" + callee + (TextUtils.isEmpty(domain) ? "" : "@" + domain) + ">";
        boolean registered = getRegisteredAccountId() == accountId && accountId != SipProfile.INVALID_ID;
        synchronized (calls) {
            // Ended calls are dropped when a new one starts.
            for (Iterator<SipCallSession> it = calls.iterator(); it.hasNext(); ) {
                if (it.next().isAfterEnded()) {
                    it.remove();
                }
            }
            call.callId = nextCallId++;
            if (registered) {
                call.callState = SipCallSession.InvState.CALLING;
            } else {
                call.callState = SipCallSession.InvState.DISCONNECTED;
                call.lastStatusCode = STATUS_NOT_REGISTERED;
                call.lastStatusComment = "Account not registered";
            }
            calls.add(call);
        }
        callChanged(call);
        if (registered) {
            openCallUi(call, callee);
            advance(call.callId, SipCallSession.InvState.CALLING, SipCallSession.InvState.EARLY, RING_DELAY_MS);
            advance(call.callId, SipCallSession.InvState.EARLY, SipCallSession.InvState.CONFIRMED,
                    RING_DELAY_MS + ANSWER_DELAY_MS);
        }
    }

    private int endCall(int callId, int statusCode) {
        SipCallSession changed;
        synchronized (calls) {
            SipCallSession s = findCall(callId);
            if (s == null || s.isAfterEnded()) {
                return -1;
            }
            s.callState = SipCallSession.InvState.DISCONNECTED;
            s.mediaStatus = SipCallSession.MediaState.NONE;
            s.lastStatusCode = statusCode > 0 ? statusCode : STATUS_NORMAL_CLEARING;
            saveRecording(s);
            changed = new SipCallSession(s);
        }
        callChanged(changed);
        return 0;
    }

    /** Ends the call's recording, if any: an empty WAV and its CallDatabase row. */
    private void saveRecording(SipCallSession s) {
        Long start = s == null ? null : recordingCalls.remove(s.callId);
        if (start == null) {
            return;
        }
        long end = System.currentTimeMillis();
        String number = s.remoteContact.replaceAll("^<?sip:|@.*$|>$", "");
        File file = new File(PreferencesProviderWrapper.getRecordsFolder(this), number + "_" + start + ".wav");
        byte[] header = new byte[44];
        System.arraycopy("RIFF\0\0\0\0WAVEfmt ".getBytes(), 0, header, 0, 16);
        header[4] = 36; header[16] = 16; header[20] = 1; header[22] = 1;
        header[24] = 0x40; header[25] = 0x1f; header[28] = (byte) 0x80; header[29] = 0x3e; header[32] = 2; header[34] = 16;
        System.arraycopy("data".getBytes(), 0, header, 36, 4);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
        } catch (IOException e) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("path", file.getAbsolutePath());
        row.put("startTime", "new" + start);
        row.put("endTime", "new" + end);
        new CallDatabase(this).insertRecord(row);
    }

    private boolean isConfirmed(int callId) {
        SipCallSession s = findCall(callId);
        return s != null && s.callState == SipCallSession.InvState.CONFIRMED;
    }

    private final class LocalBinder extends ISipService.Stub {

        @Override
        public void makeCall(String callee, int accountId) {
            placeCall(callee, accountId);
        }

        @Override
        public SipCallSession[] getCalls() {
            synchronized (calls) {
                SipCallSession[] copy = new SipCallSession[calls.size()];
                for (int i = 0; i < copy.length; i++) {
                    copy[i] = new SipCallSession(calls.get(i));
                }
                return copy;
            }
        }

        @Override
        public int hangup(int callId, int statusCode) {
            return endCall(callId, statusCode);
        }

        @Override
        public int sendDtmf(int callId, int keyCode) {
            synchronized (calls) {
                return isConfirmed(callId) ? 0 : -1;
            }
        }

        @Override
        public boolean canRecord(int callId) {
            synchronized (calls) {
                return isConfirmed(callId);
            }
        }

        @Override
        public boolean isRecording(int callId) {
            synchronized (calls) {
                return recordingCalls.containsKey(callId);
            }
        }

        @Override
        public void startRecording(int callId, int way) {
            synchronized (calls) {
                if (isConfirmed(callId)) {
                    recordingCalls.put(callId, System.currentTimeMillis());
                }
            }
        }

        @Override
        public void stopRecording(int callId) {
            synchronized (calls) {
                saveRecording(findCall(callId));
            }
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            speakerOn = on;
        }

        @Override
        public void setMicrophoneMute(boolean mute) {
            microphoneMuted = mute;
        }

        @Override
        public int startLoopbackTest() {
            loopbackRunning = true;
            return 0;
        }

        @Override
        public int stopLoopbackTest() {
            loopbackRunning = false;
            return 0;
        }

        /** No audio runs here, so every level reads 0. */
        @Override
        public long confGetRxTxLevel(int port) {
            return 0;
        }
    }
}
