// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * One party of a call. The callee is always participants()[0]; others join through
 * {@link FarSide#addParticipant(String)}.
 */
public final class Participant {

    private final String uid;
    private volatile VideoConsumer videoConsumer;

    Participant(final String uid) {
        this.uid = uid;
    }

    public String uid() {
        return uid;
    }

    /**
     * Null until a consumer is set, and again once the call has ended.
     */
    public VideoConsumer videoConsumer() {
        return videoConsumer;
    }

    public void videoConsumer(final VideoConsumer videoConsumer) {
        this.videoConsumer = videoConsumer;
    }

    @Override
    public String toString() {
        return "Participant{" +
                "uid='" + uid + '\'' +
                '}';
    }
}
