// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import net.midanex.sdk.event.call.RecordingEvent;

/**
 * Recording state of a call, started and stopped by the far side, paused and resumed by either
 * side; each change posts a RecordingEvent. Nothing is recorded.
 */
public final class RecordingModule {

    private enum State {
        NOT_STARTED,
        RECORDING,
        PAUSED,
        STOPPED
    }

    private final Call call;
    private volatile State state = State.NOT_STARTED;

    RecordingModule(final Call call) {
        this.call = call;
    }

    /**
     * Running now: started and not paused or stopped.
     */
    public boolean isRecording() {
        return state == State.RECORDING;
    }

    /**
     * Between start and stop, paused or not.
     */
    public boolean isStarted() {
        return state == State.RECORDING || state == State.PAUSED;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /**
     * Stopped after a start. A later start records again.
     */
    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * From any state but RECORDING; a paused recording resumes.
     */
    public boolean start() {
        return change(State.RECORDING, state != State.RECORDING);
    }

    public boolean pause() {
        return change(State.PAUSED, state == State.RECORDING);
    }

    boolean stop() {
        return change(State.STOPPED, isStarted());
    }

    private boolean change(final State next, final boolean allowed) {
        if (!allowed) {
            return false;
        }
        state = next;
        call.rtcc.bus().post(new RecordingEvent(call));
        return true;
    }
}
