/*
 * Holds one proposition parsed from server JSON by Gson and passed between components as a
 * Parcelable. fromJson attaches the template from the configuration's usecase, which the dialog
 * needs in order to render it. The template and the two flags are transient, so neither Gson nor
 * writeToParcel carries them. A copy rebuilt from a Parcel therefore starts with a null template
 * and both flags false.
 */
package com.lanmezo.universal.internal.proposition;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.model.PropositionTemplate;
import com.lanmezo.universal.model.Configuration;

public class Proposition implements Parcelable {

    /**
     * Returns null when the configuration, its usecase or that usecase's template is null, or when
     * parsing throws. If Gson yields null, the template assignment throws and the catch turns that
     * into null as well.
     */
    public static Proposition fromJson(String json, Configuration configuration) {
        if (configuration == null) {
            return null;
        }
        Reference.Usecase usecase = configuration.usecase();
        if (usecase == null) {
            return null;
        }
        PropositionTemplate template = usecase.propositionTemplate;
        if (template == null) {
            return null;
        }
        try {
            Proposition proposition = new Gson().fromJson(json, Proposition.class);
            proposition.template = template;
            return proposition;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Gson reads the lowercase JSON names shown here. The parcel form stores ordinals instead, so
     * reordering these constants changes what a parcel decodes to.
     */
    public enum State {
        @SerializedName("created")  CREATED,
        @SerializedName("accepted")  ACCEPTED,
        @SerializedName("canceled")  CANCELED,
        @SerializedName("deleted")  DELETED
    }

    @SerializedName("id") String id;
    /**
     * This is an int, so Gson leaves it at 0 when the JSON has no such key.
     */
    @SerializedName("usecase_proposition") int parentId;
    @SerializedName("guest_uid") String guestUid;

    @SerializedName("regular_fields") KeyValuePair[] fields;
    @SerializedName("extra_fields") KeyValuePair[] extras;

    @SerializedName("state") State state;

    static class KeyValuePair implements Parcelable {
        @SerializedName("name")  String key;
        @SerializedName("value") String value;

        public KeyValuePair() {}

        protected KeyValuePair(Parcel in) {
            key = in.readString();
            value = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<KeyValuePair> CREATOR = new Creator<KeyValuePair>() {
            @Override
            public KeyValuePair createFromParcel(Parcel in) {
                return new KeyValuePair(in);
            }

            @Override
            public KeyValuePair[] newArray(int size) {
                return new KeyValuePair[size];
            }
        };
    }

    /**
     * Set by fromJson, while isAccepted and isDenied are set by the dialog. None of them is
     * serialized, so each exists only on the instance it was set on.
     */
    transient PropositionTemplate template;
    transient boolean isAccepted;
    transient boolean isDenied;

    public boolean is(State state) {
        return this.state == state;
    }

    public String id() {
        return id;
    }

    public Proposition() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(parentId);
        dest.writeString(guestUid);
        dest.writeTypedArray(fields, flags);
        dest.writeTypedArray(extras, flags);
        // Writes -1 for a null state and the ordinal otherwise; for example, ACCEPTED writes 1.
        // The Parcel constructor below must read the values in exactly this order.
        dest.writeInt(state == null ? -1 : state.ordinal());
    }

    protected Proposition(Parcel in) {
        id = in.readString();
        parentId = in.readInt();
        guestUid = in.readString();
        fields = in.createTypedArray(KeyValuePair.CREATOR);
        extras = in.createTypedArray(KeyValuePair.CREATOR);
        int index = in.readInt();
        // Maps the ordinal back through values(), and -1 restores null.
        state = index == -1 ? null : State.values()[index];
    }

    public static final Creator<Proposition> CREATOR = new Creator<Proposition>() {
        @Override
        public Proposition createFromParcel(Parcel in) {
            return new Proposition(in);
        }

        @Override
        public Proposition[] newArray(int size) {
            return new Proposition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
