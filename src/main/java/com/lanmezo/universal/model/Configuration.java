/*
 * Holds one session's settings in mutable private fields that only the nested Builder writes and
 * the getters read. new Builder() wraps a fresh instance, while edit() wraps the existing one, so
 * setters called later through either path alter the object every holder already has; build()
 * hands back that same object rather than a copy. Unset object fields stay null, which lets
 * callers tell an option that was left out from one given as false or zero. Nothing is
 * synchronized, so concurrent edits and reads need their own ordering.
 */
package com.lanmezo.universal.model;

import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.model.Survey;

/**
 * Everything a session needs: what the link gave (mode, role, ids, media options) and what the
 * service reference added (usecase, product, consent, survey, buttons). Built with Builder; edit()
 * changes the same instance, so every holder of it sees the change.
 */
public final class Configuration {

    /* From the link */
    private String rawReferrer;
    private String rawUri;
    private String host;
    private String path;
    private Input.Mode mode;
    private String appid;
    private String uid;
    private String pin;
    private String token;
    private String suffix;
    private String hash;
    private String displayName;
    private String lanmezo;
    private String calleeId;
    /**
     * Boxed types such as this Integer and the Boolean and Long fields below stay null when the
     * option is omitted, a third state a primitive could not hold.
     */
    private Integer calleeType;
    private String externalToken;
    private String extraData;
    private String mpid;
    private Integer timeout;
    /**
     * The two ACD fields are stored boxed, but their setters take a primitive long, so once either
     * setter runs that field can no longer be null.
     */
    private Long acdMask;
    private Long acdValue;
    private String tokenLiveSight;
    private String envLiveSight;
    /**
     * VideoProfile, VideoOut and Role come from Input's enums, so only the constants listed there
     * can be stored besides null.
     */
    private Input.VideoProfile videoProfile;
    private Input.VideoOut videoOut;
    private Boolean videoOutStartup;
    private Boolean videoOutPointer;
    private Boolean mute;
    private String sharedUrl;
    private String caseId;
    private Input.Role role;
    private String customerId;
    private String phoneNumber;
    private Integer invitation;

    /* From the service reference */
    private Reference.Usecase usecase;
    private Reference.Product product;
    private Consent consent;
    /**
     * Primitive, so it starts false, and consent() returns the stored consent until
     * ignoreConsent(true) is called.
     */
    private boolean ignoreConsent;
    private Survey survey;
    /**
     * The buttons values are kept as plain strings; this class never parses them.
     */
    private String buttons;
    private String buttonsRemote;
    /**
     * Boolean rather than boolean, so it can be null when no value was given.
     */
    private Boolean reportChatContent;

    /* From the remote side during the call */
    private RemoteState remoteState;

    /**
     * Private, so instances only come from Builder, whose public constructor is the single place a
     * new Configuration is made.
     */
    private Configuration() {
    }

    /**
     * Returns a Builder over this very object, not a copy: each setter on it writes straight into
     * the fields every other holder reads, and build() on it returns this.
     */
    public Builder edit() {
        return new Builder(this);
    }

    public String path() {
        return path;
    }

    public Input.Mode mode() {
        return mode;
    }

    public String uid() {
        return uid;
    }

    public String pin() {
        return pin;
    }

    public String suffix() {
        return suffix;
    }

    public String displayName() {
        return displayName;
    }

    public String lanmezo() {
        return lanmezo;
    }

    public String calleeId() {
        return calleeId;
    }

    public String mpid() {
        return mpid;
    }

    /**
     * Null when acdMask was never set; unboxing it straight into a long would then throw a
     * NullPointerException.
     */
    public Long acdMask() {
        return acdMask;
    }

    public Long acdValue() {
        return acdValue;
    }

    public String envLiveSight() {
        return envLiveSight;
    }

    public Input.VideoProfile videoProfile() {
        return videoProfile;
    }

    public Input.VideoOut videoOut() {
        return videoOut;
    }

    /**
     * Null means the option was not given, so callers must compare against Boolean.TRUE or check
     * for null before unboxing.
     */
    public Boolean videoOutStartup() {
        return videoOutStartup;
    }

    public Boolean mute() {
        return mute;
    }

    /**
     * The page to co-browse from the start of the call (link parameter sharedurl), or null.
     */
    public String sharedUrl() {
        return sharedUrl;
    }

    public String caseId() {
        return caseId;
    }

    public Input.Role role() {
        return role;
    }

    public Integer invitation() {
        return invitation;
    }

    public Reference.Usecase usecase() {
        return usecase;
    }

    public Reference.Product product() {
        return product;
    }

    /**
     * Null when the reference asks for no consent, or when the server said it may be skipped.
     */
    public Consent consent() {
        // The stored consent is kept even while ignoreConsent is true, so a later
        // ignoreConsent(false) makes consent() return it again.
        return ignoreConsent ? null : consent;
    }

    public Survey survey() {
        return survey;
    }

    public String buttons() {
        return buttons;
    }

    public String buttonsRemote() {
        return buttonsRemote;
    }

    public Boolean reportChatContent() {
        return reportChatContent;
    }

    /**
     * The remote side's last known state, kept from the first read on: the state of a remote
     * that reported nothing yet.
     */
    public RemoteState remoteStateOrDefault() {
        // Lazy creation: the first call stores a new RemoteState, and every later call returns
        // that same object, so all callers after the first share one instance.
        if (remoteState == null) {
            remoteState = new RemoteState();
        }
        return remoteState;
    }

    @Override
    public String toString() {
        // Lists only a subset of the fields; pin, token, hash, externalToken and the other fields
        // not named here are left out of the text.
        return "Configuration{" +
                "host='" + host + '\'' +
                ", path='" + path + '\'' +
                ", mode=" + mode +
                ", role=" + role +
                ", lanmezo='" + lanmezo + '\'' +
                ", uid='" + uid + '\'' +
                ", suffix='" + suffix + '\'' +
                ", calleeId='" + calleeId + '\'' +
                ", caseId='" + caseId + '\'' +
                ", invitation=" + invitation +
                ", mpid='" + mpid + '\'' +
                ", usecase=" + usecase +
                ", product=" + product +
                ", consent=" + consent +
                ", survey=" + survey +
                '}';
    }

    /**
     * new Builder() starts a new configuration; Configuration.edit() returns a Builder over an
     * existing one, whose setters change it in place.
     */
    public static final class Builder {
        /**
         * The object under construction or edit; final, so one Builder always writes into the same
         * Configuration.
         */
        private final Configuration configuration;

        /**
         * Starts from a Configuration with every field at its default: null for the object fields,
         * and false for ignoreConsent.
         */
        public Builder() {
            this(new Configuration());
        }

        /**
         * Private: only edit() can wrap an existing instance, which is how in-place changes are
         * made.
         */
        private Builder(final Configuration configuration) {
            this.configuration = configuration;
        }

        /**
         * Like every setter below, this stores its argument unchecked, null included, and returns
         * the same Builder so calls can be chained.
         */
        public Builder rawReferrer(final String rawReferrer) {
            configuration.rawReferrer = rawReferrer;
            return this;
        }

        public Builder rawUri(final String rawUri) {
            configuration.rawUri = rawUri;
            return this;
        }

        public Builder host(final String host) {
            configuration.host = host;
            return this;
        }

        public Builder path(final String path) {
            configuration.path = path;
            return this;
        }

        public Builder mode(final Input.Mode mode) {
            configuration.mode = mode;
            return this;
        }

        public Builder appid(final String appid) {
            configuration.appid = appid;
            return this;
        }

        public Builder uid(final String uid) {
            configuration.uid = uid;
            return this;
        }

        public Builder pin(final String pin) {
            configuration.pin = pin;
            return this;
        }

        public Builder token(final String token) {
            configuration.token = token;
            return this;
        }

        public Builder suffix(final String suffix) {
            configuration.suffix = suffix;
            return this;
        }

        public Builder hash(final String hash) {
            configuration.hash = hash;
            return this;
        }

        public Builder displayName(final String displayName) {
            configuration.displayName = displayName;
            return this;
        }

        public Builder lanmezo(final String lanmezo) {
            configuration.lanmezo = lanmezo;
            return this;
        }

        public Builder calleeId(final String calleeId) {
            configuration.calleeId = calleeId;
            return this;
        }

        public Builder calleeType(final Integer calleeType) {
            configuration.calleeType = calleeType;
            return this;
        }

        public Builder externalToken(final String externalToken) {
            configuration.externalToken = externalToken;
            return this;
        }

        public Builder extraData(final String extraData) {
            configuration.extraData = extraData;
            return this;
        }

        public Builder mpid(final String mpid) {
            configuration.mpid = mpid;
            return this;
        }

        public Builder timeout(final Integer timeout) {
            configuration.timeout = timeout;
            return this;
        }

        /**
         * The primitive argument is boxed into the Long field, so this setter cannot clear acdMask
         * back to null.
         */
        public Builder acdMask(final long acdMask) {
            configuration.acdMask = acdMask;
            return this;
        }

        /**
         * Same boxing as acdMask: acdValue cannot be reset to null through here.
         */
        public Builder acdValue(final long acdValue) {
            configuration.acdValue = acdValue;
            return this;
        }

        public Builder tokenLiveSight(final String tokenLiveSight) {
            configuration.tokenLiveSight = tokenLiveSight;
            return this;
        }

        public Builder envLiveSight(final String envLiveSight) {
            configuration.envLiveSight = envLiveSight;
            return this;
        }

        public Builder videoProfile(final Input.VideoProfile videoProfile) {
            configuration.videoProfile = videoProfile;
            return this;
        }

        public Builder videoOut(final Input.VideoOut videoOut) {
            configuration.videoOut = videoOut;
            return this;
        }

        public Builder videoOutStartup(final Boolean videoOutStartup) {
            configuration.videoOutStartup = videoOutStartup;
            return this;
        }

        public Builder videoOutPointer(final Boolean videoOutPointer) {
            configuration.videoOutPointer = videoOutPointer;
            return this;
        }

        public Builder mute(final Boolean mute) {
            configuration.mute = mute;
            return this;
        }

        public Builder sharedUrl(final String sharedUrl) {
            configuration.sharedUrl = sharedUrl;
            return this;
        }

        public Builder caseId(final String caseId) {
            configuration.caseId = caseId;
            return this;
        }

        public Builder role(final Input.Role role) {
            configuration.role = role;
            return this;
        }

        public Builder customerId(final String customerId) {
            configuration.customerId = customerId;
            return this;
        }

        public Builder phoneNumber(final String phoneNumber) {
            configuration.phoneNumber = phoneNumber;
            return this;
        }

        public Builder invitation(final Integer invitation) {
            configuration.invitation = invitation;
            return this;
        }

        public Builder usecase(final Reference.Usecase usecase) {
            configuration.usecase = usecase;
            return this;
        }

        public Builder product(final Reference.Product product) {
            configuration.product = product;
            return this;
        }

        /**
         * Stores the consent even when ignoreConsent is set; consent() decides at read time what
         * callers see.
         */
        public Builder consent(final Consent consent) {
            configuration.consent = consent;
            return this;
        }

        /**
         * Set when the server says consent may be skipped; consent() then returns null.
         */
        public Builder ignoreConsent(final boolean ignoreConsent) {
            // The order of this call against consent(...) does not matter, because the flag is
            // checked on each read, not applied when it is set.
            configuration.ignoreConsent = ignoreConsent;
            return this;
        }

        public Builder survey(final Survey survey) {
            configuration.survey = survey;
            return this;
        }

        public Builder buttons(final String buttons) {
            configuration.buttons = buttons;
            return this;
        }

        public Builder buttonsRemote(final String buttonsRemote) {
            configuration.buttonsRemote = buttonsRemote;
            return this;
        }

        public Builder reportChatContent(final Boolean reportChatContent) {
            configuration.reportChatContent = reportChatContent;
            return this;
        }

        /**
         * Returns the wrapped instance itself, so calling build() twice yields the same object,
         * and setters called after build() still change it.
         */
        public Configuration build() {
            return configuration;
        }
    }
}
