// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;

/**
 * A call made by {@link CallModule#create(String, Parameters)}. It goes PROCEEDING, then ACTIVE
 * when the far side answers, then ENDED; each change posts a StatusEvent.
 */
public final class Call {

    /**
     * Only PROCEEDING, ACTIVE and ENDED are reached here.
     */
    public enum Status {
        INCOMING,
        RINGING,
        PROCEEDING,
        ACTIVE,
        PAUSED,
        ENDED
    }

    public enum EndReason {
        LOCAL_HANGUP,
        REMOTE_HANGUP,
        DISCONNECTED
    }

    final Rtcc rtcc;
    private final String calleeId;
    private final Parameters parameters;
    private final AudioModule audio = new AudioModule();
    private final VideoModule video;
    private final ScreenshareModule screenshare;
    private final Conference conference;
    private final List<Participant> participants = new CopyOnWriteArrayList<>();

    private volatile Status status = Status.PROCEEDING;
    private volatile EndReason endReason;

    Call(final Rtcc rtcc, final String calleeId, final Parameters parameters) {
        this.rtcc = rtcc;
        this.calleeId = calleeId;
        this.parameters = parameters;
        this.video = new VideoModule(this);
        this.screenshare = new ScreenshareModule(this);
        this.conference = new Conference(new RecordingModule(this));
        participants.add(new Participant(calleeId));
        parameters.call = this;
    }

    public Status status() {
        return status;
    }

    public AudioModule audio() {
        return audio;
    }

    public VideoModule video() {
        return video;
    }

    public ScreenshareModule screenshare() {
        return screenshare;
    }

    public Conference conference() {
        return conference;
    }

    /**
     * True once the far side has added a participant beyond the callee.
     */
    public boolean isConference() {
        return participants.size() > 1;
    }

    /**
     * Null until the call has ended.
     */
    public EndReason endReason() {
        return endReason;
    }

    /**
     * The live parameters given to create; changes made through them apply to this call.
     */
    public Parameters parameters() {
        return parameters;
    }

    /**
     * The callee first, then the participants added by the far side, in order.
     */
    public Participant[] participants() {
        return participants.toArray(new Participant[0]);
    }

    /**
     * Ends the call locally (LOCAL_HANGUP). Does nothing once the call has ended.
     */
    public void hangup() {
        end(EndReason.LOCAL_HANGUP);
    }

    /**
     * PROCEEDING becomes ACTIVE and the bound producers start. False in any other status.
     */
    boolean activate() {
        if (status != Status.PROCEEDING) {
            return false;
        }
        status = Status.ACTIVE;
        video.startProducer();
        screenshare.startProducer();
        rtcc.bus().post(new StatusEvent(this));
        return true;
    }

    /**
     * Releases the producers (onStop if started, then onUnbind) and the video consumers. False
     * when already ended.
     */
    boolean end(final EndReason reason) {
        if (status == Status.ENDED) {
            return false;
        }
        status = Status.ENDED;
        endReason = reason;
        video.releaseProducer();
        screenshare.producer(null);
        for (final Participant participant : participants) {
            participant.videoConsumer(null);
        }
        rtcc.bus().post(new StatusEvent(this));
        return true;
    }

    Participant addParticipant(final String uid) {
        final Participant participant = new Participant(uid);
        participants.add(participant);
        rtcc.bus().post(new ParticipantEvent(this, participant));
        return participant;
    }

    /**
     * The callee stays; another participant leaves, its consumer released. False for the callee
     * or a participant not in the call.
     */
    boolean removeParticipant(final Participant participant) {
        if (participant == participants.get(0) || !participants.remove(participant)) {
            return false;
        }
        participant.videoConsumer(null);
        rtcc.bus().post(new ParticipantEvent(this, participant));
        return true;
    }

    @Override
    public String toString() {
        return "Call{" +
                "callee='" + calleeId + '\'' +
                ", status=" + status +
                ", endReason=" + endReason +
                '}';
    }

    /**
     * Conference features of a call; only recording is kept here.
     */
    public static final class Conference {
        private final RecordingModule recording;

        Conference(final RecordingModule recording) {
            this.recording = recording;
        }

        public RecordingModule recording() {
            return recording;
        }
    }

    /**
     * Call settings. A new instance holds the defaults: empty extras, zoom 0, autofocus on, no
     * video profile. Once given to create, the instance is the call's live parameters.
     */
    public static final class Parameters {
        private final Bundle extras = new Bundle();
        private volatile float cameraZoom;
        private volatile boolean cameraAutofocus = true;
        private volatile VideoModule.Profile videoProfile;
        /**
         * The call these parameters were given to, if any.
         */
        private volatile Call call;

        public Parameters() {
        }

        /**
         * The live bundle: changes made to it are kept.
         */
        public Bundle extras() {
            return extras;
        }

        /**
         * A fraction, 0 meaning no zoom.
         */
        public float cameraZoom() {
            return cameraZoom;
        }

        public void cameraZoom(final float cameraZoom) {
            this.cameraZoom = cameraZoom;
        }

        public boolean cameraAutofocus() {
            return cameraAutofocus;
        }

        public void cameraAutofocus(final boolean cameraAutofocus) {
            this.cameraAutofocus = cameraAutofocus;
        }

        /**
         * Null until set.
         */
        public VideoModule.Profile videoProfile() {
            return videoProfile;
        }

        /**
         * Posts a VideoProfileEvent when these parameters belong to a call, even if the profile
         * is unchanged.
         */
        public void videoProfile(final VideoModule.Profile videoProfile) {
            this.videoProfile = videoProfile;
            final Call bound = call;
            if (bound != null) {
                bound.rtcc.bus().post(new VideoProfileEvent(bound, videoProfile));
            }
        }
    }
}
