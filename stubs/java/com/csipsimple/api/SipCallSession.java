/*
 * Stand-in for the CSipSimple call record (com.csipsimple.api.SipCallSession): one call's id,
 * state, media state, remote party and times, parcelable so it travels in intents ("call_info").
 */
package com.csipsimple.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ten fields, all public and writable, go into the parcel in one fixed order that createFromParcel
 * reads back in the same order. CSipSimple's own record keeps its fields protected and parcels
 * more call state than this stub.
 */
public class SipCallSession implements Parcelable {

    /** Call states, in the numbering the in-call screen reads. */
    public static final class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;

        private InvState() {
        }
    }

    /** Media states. */
    public static final class MediaState {
        public static final int NONE = 0;
        public static final int ACTIVE = 1;
        public static final int LOCAL_HOLD = 2;
        public static final int REMOTE_HOLD = 3;
        public static final int ERROR = 4;

        private MediaState() {
        }
    }

    public static final int INVALID_CALL_ID = -1;

    public int callId = INVALID_CALL_ID;
    public int callState = InvState.NULL;
    public int mediaStatus = MediaState.NONE;
    public String remoteContact;
    public boolean incoming;
    public int accId = -1;
    /** Wall-clock time (ms) the call was created; the app compares it between sessions. */
    public long callStart;
    /** SystemClock.elapsedRealtime() when the call was confirmed (a Chronometer base), else 0. */
    public long connectStart;
    public int lastStatusCode;
    public String lastStatusComment = "";

    public SipCallSession() {
    }

    /** A copy, as a remote caller would receive it. */
    public SipCallSession(SipCallSession o) {
        callId = o.callId;
        callState = o.callState;
        mediaStatus = o.mediaStatus;
        remoteContact = o.remoteContact;
        incoming = o.incoming;
        accId = o.accId;
        callStart = o.callStart;
        connectStart = o.connectStart;
        lastStatusCode = o.lastStatusCode;
        lastStatusComment = o.lastStatusComment;
    }

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public int getAccId() {
        return accId;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public boolean isLocalHeld() {
        return mediaStatus == MediaState.LOCAL_HOLD;
    }

    /** Set up but not yet answered. */
    public boolean isBeforeConfirmed() {
        return callState >= InvState.CALLING && callState < InvState.CONFIRMED;
    }

    public boolean isAfterEnded() {
        return callState == InvState.DISCONNECTED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeInt(mediaStatus);
        dest.writeString(remoteContact);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeInt(accId);
        dest.writeLong(callStart);
        dest.writeLong(connectStart);
        dest.writeInt(lastStatusCode);
        dest.writeString(lastStatusComment);
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            SipCallSession s = new SipCallSession();
            s.callId = in.readInt();
            s.callState = in.readInt();
            s.mediaStatus = in.readInt();
            s.remoteContact = in.readString();
            s.incoming = in.readInt() != 0;
            s.accId = in.readInt();
            s.callStart = in.readLong();
            s.connectStart = in.readLong();
            s.lastStatusCode = in.readInt();
            s.lastStatusComment = in.readString();
            return s;
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    @Override
    public String toString() {
        return "SipCallSession[" + callId + " state=" + callState + " media=" + mediaStatus + " to=" + remoteContact + "]";
    }
}
