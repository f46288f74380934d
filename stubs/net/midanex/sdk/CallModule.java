// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

/**
 * Holds the current call, one at a time. An ended call stays current until the next create.
 */
public final class CallModule {

    private final Rtcc rtcc;
    private volatile Call call;

    CallModule(final Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * Null until the first call is created.
     */
    public Call get() {
        return call;
    }

    /**
     * Creates a PROCEEDING call to calleeId and posts its StatusEvent. The far side answers it
     * through {@link FarSide#answer()}. The parameters become the call's live parameters; null
     * means defaults.
     * <p>Returns null when not connected, when calleeId is not a valid {@link Input#UID}, or when
     * the current call has not ended. Any in-band messages kept from the previous call are
     * dropped.
     */
    public Call create(final String calleeId, final Call.Parameters parameters) {
        if (rtcc.user() == null) {
            Logger.ENGINE.w("create: not connected");
            return null;
        }
        if (!Input.UID.isValid(calleeId)) {
            Logger.ENGINE.e("[calleeId] must be [%s] but is [%s]", Input.UID, calleeId);
            return null;
        }
        final Call current = call;
        if (current != null && current.status() != Call.Status.ENDED) {
            Logger.ENGINE.w("create: a call is already " + current.status());
            return null;
        }
        final Call created = new Call(rtcc, calleeId,
                parameters != null ? parameters : new Call.Parameters());
        call = created;
        rtcc.dataChannel().clear();
        rtcc.bus().post(new StatusEvent(created));
        return created;
    }
}
