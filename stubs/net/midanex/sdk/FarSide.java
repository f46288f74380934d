// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import java.util.List;

import net.midanex.sdk.event.call.InBandMessageEvent;
import net.midanex.sdk.util.Input;

/**
 * What the other end of the current call, and the ACD server, would do; for runs and tests.
 * Each method returns false (or null) when there is nothing to act on, and posts the events the
 * engine would post.
 */
public final class FarSide {

    private final Rtcc rtcc;

    FarSide(final Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * The PROCEEDING call becomes ACTIVE: its bound producers start and a StatusEvent is posted.
     */
    public boolean answer() {
        final Call call = rtcc.call().get();
        return call != null && call.activate();
    }

    /**
     * Ends a live call with REMOTE_HANGUP: producers are stopped and unbound and a StatusEvent
     * is posted.
     */
    public boolean endCall() {
        final Call call = rtcc.call().get();
        return call != null && call.end(Call.EndReason.REMOTE_HANGUP);
    }

    /**
     * Posts an InBandMessageEvent with a copy of data. Needs an ACTIVE call.
     */
    public boolean deliverInBand(final byte[] data) {
        final Call call = activeCall();
        if (call == null || data == null) {
            return false;
        }
        rtcc.bus().post(new InBandMessageEvent(call, data.clone()));
        return true;
    }

    /**
     * Sends a pointer event to the screenshare's pointer receiver: x and y are fractions of the
     * shared area, action 0 pointer, 1 draw, 2 drop, 14 remote location, 15 erase. Needs an
     * ACTIVE call and a receiver.
     */
    public boolean pointer(final float x, final float y, final int action) {
        final Call call = activeCall();
        return call != null && call.screenshare().deliverPointer(x, y, action);
    }

    /**
     * The far side starts, or stops, sharing its screen with the ACTIVE call, and a
     * ScreenshareEvent is posted. False without an ACTIVE call or when nothing changes.
     */
    public boolean shareScreen(final boolean sharing) {
        final Call call = activeCall();
        return call != null && call.screenshare().receive(sharing);
    }

    /**
     * What the far side receives of the local screenshare: the sink the current call's
     * screenshare producer pushes its frames to, null without a producer.
     */
    public Sink.Screenshare screenshare() {
        final Call call = rtcc.call().get();
        return call == null ? null : call.screenshare().sink();
    }

    /**
     * What the far side receives of the local video: the sink the current call's video producer
     * pushes its frames to, null without a producer.
     */
    public Sink.Video video() {
        final Call call = rtcc.call().get();
        return call == null ? null : call.video().sink();
    }

    /**
     * Adds a participant to a call that has not ended and posts a ParticipantEvent. Returns null
     * without a live call.
     *
     * @throws IllegalArgumentException when uid is not a valid {@link Input#UID}
     */
    public Participant addParticipant(final String uid) {
        if (!Input.UID.isValid(uid)) {
            throw new IllegalArgumentException(
                    String.format("[uid] must be [%s] but is [%s]", Input.UID, uid));
        }
        final Call call = rtcc.call().get();
        if (call == null || call.status() == Call.Status.ENDED) {
            return null;
        }
        return call.addParticipant(uid);
    }

    /**
     * A participant added by the far side leaves a call that has not ended, and a
     * ParticipantEvent is posted. False for the callee, or without a live call.
     */
    public boolean removeParticipant(final Participant participant) {
        final Call call = rtcc.call().get();
        return call != null && call.status() != Call.Status.ENDED && call.removeParticipant(participant);
    }

    /**
     * Moves the current ACD request to index of length and posts an AcdQueueEvent. False without
     * a request or when it is cancelled.
     */
    public boolean queue(final int index, final int length) {
        return rtcc.acd().queue(index, length);
    }

    /**
     * Makes the current ACD request ready and posts an AcdReadyEvent. False without a request,
     * when it is cancelled or already ready.
     */
    public boolean ready() {
        return rtcc.acd().ready();
    }

    /**
     * Starts, or resumes, recording the ACTIVE call.
     */
    public boolean startRecording() {
        final Call call = activeCall();
        return call != null && call.conference().recording().start();
    }

    public boolean pauseRecording() {
        final Call call = activeCall();
        return call != null && call.conference().recording().pause();
    }

    public boolean stopRecording() {
        final Call call = activeCall();
        return call != null && call.conference().recording().stop();
    }

    /**
     * The in-band messages the library sent during the current call, oldest first.
     */
    public List<byte[]> inBand() {
        return rtcc.dataChannel().sentInBand();
    }

    private Call activeCall() {
        final Call call = rtcc.call().get();
        return call != null && call.status() == Call.Status.ACTIVE ? call : null;
    }
}
