/*
 * Replaces the native call and media functions with Java code that works on the static state kept
 * in SipStack: the call table, microphone mute, volume, recording flags, hold player and tones,
 * conference members and transmit levels. Methods that touch that state lock SipStack.class, and
 * call state changes and callbacks go through SipStack helpers such as end, state, connect and
 * deliver. Audio levels and packet statistics are worked out from how long a call's media has been
 * flowing, not measured.
 */
package sipstack;

import static sipstack.SipStack.CONFIRMED;
import static sipstack.SipStack.CONNECTING;
import static sipstack.SipStack.INCOMING;

import com.lanvino.common.suainterface.jni.CallManager_swigJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Stand-in for the native call and media natives (not the real stack): a Robolectric shadow of
 * CallManager_swigJNI working on the call table in SipStack and answering through CallManager's
 * callbacks.
 */
@Implements(value = CallManager_swigJNI.class, isInAndroidSdk = false)
public class ShadowCallManager_swigJNI {

    @Implementation
    protected static void setNoDevice() {
        synchronized (SipStack.class) {
            SipStack.device = "none";
        }
    }

    @Implementation
    protected static boolean setDevice() {
        synchronized (SipStack.class) {
            SipStack.device = "device";
        }
        return true;
    }

    @Implementation
    protected static void setNullDevice() {
        synchronized (SipStack.class) {
            SipStack.device = "null";
        }
    }

    @Implementation
    protected static boolean sendRinging(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            return c != null && c.state == INCOMING;
        }
    }

    @Implementation
    protected static boolean answer(int callId, boolean video, boolean voicemail) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null || c.state != INCOMING) {
                return false;
            }
            String codec = SipStack.codec();
            if (codec == null) {
                SipStack.end(c, 488);
                return false;
            }
            c.codec = codec;
            c.video = video;
            SipStack.state(c, CONNECTING, 200, SipStack.reason(200));
            SipStack.connect(c);
            return true;
        }
    }

    @Implementation
    protected static boolean hold(int callId, int music) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null || c.localHold) {
                return false;
            }
            c.localHold = true;
            SipStack.media(c);
            return true;
        }
    }

    @Implementation
    protected static boolean resume(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null || !c.localHold) {
                return false;
            }
            c.localHold = false;
            // Resuming re-opens the audio device, which starts unmuted.
            SipStack.micMute = false;
            SipStack.media(c);
            return true;
        }
    }

    @Implementation
    protected static int makeCall(String target, String accountName, boolean video) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(accountName);
            return a == null || target == null ? -1 : SipStack.startCall(a, target, video, a.srtp > 0);
        }
    }

    /** Like makeCall, but the call offers plain RTP whatever the account's SRTP setting. */
    @Implementation
    protected static int makeCallAsAVP(String target, String accountName, boolean video) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(accountName);
            return a == null || target == null ? -1 : SipStack.startCall(a, target, video, false);
        }
    }

    @Implementation
    protected static int CallManager_hangup(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null) {
                return -1;
            }
            SipStack.hangup(c, true);
            return 0;
        }
    }

    @Implementation
    protected static boolean hangupBusy(int callId) {
        return rejectCall(callId, 486, null);
    }

    /** pushCell passes the target, where the call is redirected; without one it goes to voicemail as busy. */
    @Implementation
    protected static boolean callDisposition(int callId, int mode, String target) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null || c.state != INCOMING) {
                return false;
            }
            c.disposition = mode + ":" + target;
            SipStack.end(c, target != null ? 302 : 486);
            return true;
        }
    }

    @Implementation
    protected static boolean hangupAll() {
        synchronized (SipStack.class) {
            for (SipStack.Call c : SipStack.calls.clone()) {
                if (c != null) {
                    SipStack.hangup(c, true);
                }
            }
            return true;
        }
    }

    /** Blind transfer: the far end reports the REFER's progress, then the call ends unless the target refused. */
    @Implementation
    protected static boolean transfer(int callId, String target) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null || target == null) {
                return false;
            }
            c.transferTarget = target;
            Integer answer = SipStack.autoAnswer.get(SipStack.key(target, c.account.domain));
            int code = answer != null && answer >= 300 ? answer : 200;
            transferStatus(callId, 100);
            transferStatus(callId, code);
            if (code == 200) {
                SipStack.end(c, 200, "Normal call clearing");
            }
            return true;
        }
    }

    @Implementation
    protected static boolean transferReplaces(int callId, int replacedCallId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            SipStack.Call other = SipStack.confirmed(replacedCallId);
            if (c == null || other == null || c == other) {
                return false;
            }
            c.transferTarget = other.remoteUri;
            transferStatus(callId, 200);
            SipStack.end(c, 200, "Normal call clearing");
            SipStack.end(other, 200, "Normal call clearing");
            return true;
        }
    }

    private static void transferStatus(int callId, int code) {
        SipStack.deliver("CallManager", "OnTransferStatus", "(II)V", callId, code);
    }

    @Implementation
    protected static int connectConference(int callId, int otherCallId) {
        synchronized (SipStack.class) {
            if (callId == otherCallId || SipStack.confirmed(callId) == null || SipStack.confirmed(otherCallId) == null) {
                return -1;
            }
            SipStack.conference.add(callId);
            SipStack.conference.add(otherCallId);
            return 0;
        }
    }

    @Implementation
    protected static int disconnectFromConference(int callId, int remainingCallId) {
        synchronized (SipStack.class) {
            if (!SipStack.conference.remove(callId)) {
                return -1;
            }
            if (SipStack.conference.size() < 2) {
                SipStack.conference.clear();
            }
            return 0;
        }
    }

    @Implementation
    protected static boolean sendDtmf2833(int callId, String digits) {
        return dtmf(callId, digits, 'R');
    }

    @Implementation
    protected static boolean sendDtmfInfo(int callId, String digits) {
        return dtmf(callId, digits, 'I');
    }

    @Implementation
    protected static boolean send_DtmfInband(int callId, String digits) {
        return dtmf(callId, digits, 'B');
    }

    private static boolean dtmf(int callId, String digits, char method) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null || digits == null) {
                return false;
            }
            c.dtmfSent.append(digits);
            for (int i = 0; i < digits.length(); i++) {
                c.dtmfMethods.append(method);
            }
            return true;
        }
    }

    @Implementation
    protected static void setMicMute(boolean mute) {
        synchronized (SipStack.class) {
            SipStack.micMute = mute;
        }
    }

    @Implementation
    protected static void toggleMicMute() {
        synchronized (SipStack.class) {
            SipStack.micMute = !SipStack.micMute;
        }
    }

    @Implementation
    protected static boolean isMicMute() {
        synchronized (SipStack.class) {
            return SipStack.micMute;
        }
    }

    /** Each step scales the playback volume up (direction > 0) or down by a tenth. */
    @Implementation
    protected static void changeVolume(float direction) {
        synchronized (SipStack.class) {
            SipStack.volume = Math.max(0f, Math.min(2f, SipStack.volume + Math.signum(direction) * 0.1f));
        }
    }

    @Implementation
    protected static void setRecordingFileName(String fileName) {
        synchronized (SipStack.class) {
            SipStack.recordingFile = fileName;
        }
    }

    @Implementation
    protected static void startRecording() {
        synchronized (SipStack.class) {
            SipStack.recording = SipStack.recordingFile != null;
            SipStack.recordingPaused = false;
        }
    }

    @Implementation
    protected static void stopRecording() {
        synchronized (SipStack.class) {
            SipStack.recording = SipStack.recordingPaused = false;
        }
    }

    @Implementation
    protected static void pauseRecording() {
        synchronized (SipStack.class) {
            SipStack.recordingPaused = SipStack.recording;
        }
    }

    @Implementation
    protected static void resumeRecording() {
        synchronized (SipStack.class) {
            SipStack.recordingPaused = false;
        }
    }

    @Implementation
    protected static boolean isRecordingActive() {
        synchronized (SipStack.class) {
            return SipStack.recording;
        }
    }

    @Implementation
    protected static boolean isRecordingPaused() {
        synchronized (SipStack.class) {
            return SipStack.recordingPaused;
        }
    }

    /** Speech level while some call's media flows both ways, silence otherwise; a muted microphone is silent. */
    @Implementation
    protected static int getMicrophoneLevelDb() {
        synchronized (SipStack.class) {
            return flowing() && !SipStack.micMute ? -20 : -90;
        }
    }

    @Implementation
    protected static int getSpeakerLevelDb() {
        synchronized (SipStack.class) {
            return flowing() ? -20 + Math.round(20 * (float) Math.log10(Math.max(SipStack.volume, 0.01f))) : -90;
        }
    }

    @Implementation
    protected static int getMicrophoneMaxLevelDb() {
        return 0;
    }

    @Implementation
    protected static int getSpeakerMaxLevelDb() {
        return 0;
    }

    private static boolean flowing() {
        for (SipStack.Call c : SipStack.calls) {
            if (c != null && c.state == CONFIRMED && c.mediaStatus() == 1) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static boolean initCallStat(int callId) {
        synchronized (SipStack.class) {
            SipStack.statCall = SipStack.confirmed(callId) != null ? callId : -1;
            return SipStack.statCall >= 0;
        }
    }

    @Implementation
    protected static boolean getRxProcessed() {
        synchronized (SipStack.class) {
            return received(SipStack.call(SipStack.statCall), false) > 0;
        }
    }

    @Implementation
    protected static boolean initVideoStat(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            SipStack.statCall = c != null && c.videoActive ? callId : -1;
            return SipStack.statCall >= 0;
        }
    }

    /** TX packets, loss, reorder, jitter, then the same for RX, counted since connect (20 ms audio frames, video at the capture rate). */
    @Implementation
    protected static int[] getCallStatParams(boolean video) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(SipStack.statCall);
            return new int[] {packets(c, video), 0, 0, 0, received(c, video), 0, 0, 0};
        }
    }

    @Implementation
    protected static boolean getVideoRxProcessed() {
        synchronized (SipStack.class) {
            return packets(SipStack.call(SipStack.statCall), true) > 0;
        }
    }

    private static int received(SipStack.Call c, boolean video) {
        return c != null && c.silent ? 0 : packets(c, video);
    }

    private static int packets(SipStack.Call c, boolean video) {
        if (c == null || (video && !c.videoActive)) {
            return 0;
        }
        return (int) (video ? c.mediaMillis() * SipStack.capture[2] / 1000 : c.mediaMillis() / 20);
    }

    @Implementation
    protected static boolean setCodecMode(int callId, int mode) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c != null) {
                c.codecMode = mode;
            }
            return c != null;
        }
    }

    @Implementation
    protected static void confConnect(int slot, int otherSlot) {
        synchronized (SipStack.class) {
            SipStack.confSlots.add(slot + ">" + otherSlot);
        }
    }

    @Implementation
    protected static void confDisconnect(int slot, int otherSlot) {
        synchronized (SipStack.class) {
            SipStack.confSlots.remove(slot + ">" + otherSlot);
        }
    }

    @Implementation
    protected static boolean setTxLevel(int slot, int level) {
        synchronized (SipStack.class) {
            SipStack.txLevels.put(slot, level);
            return true;
        }
    }

    @Implementation
    protected static int getCurrentTxLevel(int slot) {
        synchronized (SipStack.class) {
            Integer level = SipStack.txLevels.get(slot);
            return level == null ? 0 : level;
        }
    }

    @Implementation
    protected static String getCallStats(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null) {
                return "";
            }
            int packets = packets(c, false);
            return "Codec: " + c.codec + "\nDuration: " + c.mediaMillis() / 1000 + " s\nTX packets: " + packets
                    + "\nRX packets: " + packets + "\nLoss: 0\nJitter: 0 ms";
        }
    }

    @Implementation
    protected static String getVqmonFinalReprot(int callId) {
        return getCallStats(callId);
    }

    @Implementation
    protected static void callFailedStart() {
        synchronized (SipStack.class) {
            SipStack.failTone = true;
        }
    }

    @Implementation
    protected static void callFailedStop() {
        synchronized (SipStack.class) {
            SipStack.failTone = false;
        }
    }

    @Implementation
    protected static boolean recoverCall(int callId, int accountId, int state, int mediaState, boolean dropAllowed) {
        synchronized (SipStack.class) {
            return SipStack.call(callId) != null;
        }
    }

    @Implementation
    protected static boolean rejectCall(int callId, int code, String reason) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null || c.state != INCOMING) {
                return false;
            }
            SipStack.end(c, code, reason);
            return true;
        }
    }

    @Implementation
    protected static boolean isAudioMediaActiveForCall(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            return c != null && c.mediaStatus() == 1;
        }
    }

    /** announcement: the file plays once and the player calls back when it ends; otherwise it loops. */
    @Implementation
    protected static boolean initOnHoldPlayer(String fileName, boolean announcement) {
        synchronized (SipStack.class) {
            SipStack.holdFile = fileName != null && new File(fileName).isFile() ? fileName : null;
            SipStack.holdAnnouncement = announcement;
            return SipStack.holdFile != null;
        }
    }

    @Implementation
    protected static boolean startOnHoldPlayer(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            long millis = SipStack.holdFile == null ? -1 : wavMillis(SipStack.holdFile);
            if (c == null || millis < 0) {
                return false;
            }
            c.holdPlayer = true;
            if (SipStack.holdAnnouncement) {
                SipStack.deliverAfter(millis, "CallManager", "OnHoldPlayerCallback", "(I)V", callId);
            }
            return true;
        }
    }

    /** Play time of a PCM WAV file from its byte rate, -1 when it is no WAV file. */
    private static long wavMillis(String fileName) {
        try (RandomAccessFile f = new RandomAccessFile(fileName, "r")) {
            byte[] header = new byte[44];
            f.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (long) (header[31] & 0xff) << 24;
            return byteRate <= 0 ? -1 : (f.length() - 44) * 1000 / byteRate;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static boolean stopOnHoldPlayer(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            boolean playing = c != null && c.holdPlayer;
            if (playing) {
                c.holdPlayer = false;
            }
            return playing;
        }
    }

    @Implementation
    protected static boolean terminateOnHoldPlayer(int callId) {
        synchronized (SipStack.class) {
            stopOnHoldPlayer(callId);
            boolean had = SipStack.holdFile != null;
            SipStack.holdFile = null;
            return had;
        }
    }

    @Implementation
    protected static void initOnHoldTones() {
        synchronized (SipStack.class) {
            SipStack.tonesReady = true;
        }
    }

    @Implementation
    protected static boolean startCallOnHoldTones(int callId, int freq1, int freq2, int onMillis, int offMillis) {
        synchronized (SipStack.class) {
            if (!SipStack.tonesReady || SipStack.call(callId) == null) {
                return false;
            }
            SipStack.tonesCall = callId;
            SipStack.set("startCallOnHoldTones", callId, freq1, freq2, onMillis, offMillis);
            return true;
        }
    }

    @Implementation
    protected static boolean stopOnHoldTones() {
        synchronized (SipStack.class) {
            boolean playing = SipStack.tonesCall >= 0;
            SipStack.tonesCall = -1;
            return playing;
        }
    }

    @Implementation
    protected static void terminateOnHoldTones() {
        synchronized (SipStack.class) {
            SipStack.tonesCall = -1;
            SipStack.tonesReady = false;
        }
    }
}
