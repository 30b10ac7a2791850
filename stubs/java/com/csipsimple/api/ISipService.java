/*
 * Stand-in for the CSipSimple SIP service interface (com.csipsimple.api.ISipService), written as a
 * plain Java interface instead of AIDL: only the calls the app makes, served in-process by
 * com.csipsimple.service.SipService.
 */
package com.csipsimple.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {

    /** Places a call to callee through the registered account accountId. */
    void makeCall(String callee, int accountId) throws RemoteException;

    /** A snapshot of every call the service knows, ended calls included; never null. */
    SipCallSession[] getCalls() throws RemoteException;

    /** Ends the call; returns 0 on success, -1 for an unknown or already ended call. */
    int hangup(int callId, int statusCode) throws RemoteException;

    /** Sends one DTMF key on a confirmed call; returns 0 on success, -1 otherwise. */
    int sendDtmf(int callId, int keyCode) throws RemoteException;

    boolean canRecord(int callId) throws RemoteException;

    boolean isRecording(int callId) throws RemoteException;

    void startRecording(int callId, int way) throws RemoteException;

    void stopRecording(int callId) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void setMicrophoneMute(boolean mute) throws RemoteException;

    /** Starts the echo test; 0 means it runs. */
    int startLoopbackTest() throws RemoteException;

    int stopLoopbackTest() throws RemoteException;

    /** Levels of a conference port: rx in bits 8-15, tx in bits 0-7. */
    long confGetRxTxLevel(int port) throws RemoteException;

    /** Base of a local implementation; the binder it returns from onBind. */
    abstract class Stub extends Binder implements ISipService {
        public static final String DESCRIPTOR = "com.csipsimple.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The in-process implementation behind the binder, or null. There is no cross-process
         * proxy: this stand-in runs in the app's own process only.
         */
        public static ISipService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISipService) {
                return (ISipService) local;
            }
            return binder instanceof ISipService ? (ISipService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
