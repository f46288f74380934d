/*
 * Holds a survey's prompt texts and address, and checks whether the prompt can be shown. It
 * rewrites the address in two steps: update() permanently appends session query parameters to the
 * stored url, while uri() adds the device language to a fresh Uri and leaves the stored url
 * unchanged. It is Parcelable so it can pass between Android components, with the Parcel
 * constructor reading fields in the order writeToParcel writes them.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ConfigurationCompat;
import android.text.TextUtils;

import com.lanmezo.universal.model.Configuration;

/**
 * The survey offered after a call, from the service reference: a prompt (title as the message,
 * button as the label that opens it) and the survey's url. An immediate survey opens at once,
 * without the prompt.
 */
public class Survey implements Parcelable {

    public final String title;
    public final String button;
    public final boolean immediate;
    /**
     * Not final because update() replaces it. A url that comes from Reference is already absolute.
     */
    private String url;

    public Survey(final String title, final String button, final String url, final boolean immediate) {
        this.title = title;
        this.button = button;
        this.url = url;
        this.immediate = immediate;
    }

    /**
     * A url is required; title and button too, unless the survey is immediate.
     */
    public boolean isValid() {
        // For example, an immediate survey with a url but no title is valid, while a prompted
        // survey with an empty button is not.
        return !TextUtils.isEmpty(url)
                && (immediate || !TextUtils.isEmpty(title) && !TextUtils.isEmpty(button));
    }

    /**
     * Adds the session's case id and reference to the url as the query parameters "caseId" and
     * "reference", each only when the configuration has it. Each call adds them again, so it is
     * meant to run once, when the session ends.
     */
    public void update(final Context context, final Configuration configuration) {
        // Query parameters already in the url are kept, and new ones are appended after them.
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        // For example, a url ending in /s, with case id 42 and reference R, becomes
        // /s?caseId=42&reference=R.
        if (!TextUtils.isEmpty(configuration.caseId())) {
            builder.appendQueryParameter("caseId", configuration.caseId());
        }
        if (!TextUtils.isEmpty(configuration.lanmezo())) {
            builder.appendQueryParameter("reference", configuration.lanmezo());
        }
        url = builder.build().toString();
    }

    /**
     * The url with the device language added as the query parameter "lang", for example
     * https://survey.example/s?lang=fr.
     */
    public Uri uri(final Context context) {
        // Takes the first locale of the current resources configuration, so the survey follows the
        // app's display language.
        final String language = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage();
        // Built on a new Uri each time, so repeated calls never stack lang parameters in the
        // stored url.
        return Uri.parse(url).buildUpon().appendQueryParameter("lang", language).build();
    }

    @Override
    public String toString() {
        return "Survey{" +
                "title='" + title + '\'' +
                ", button='" + button + '\'' +
                ", url='" + url + '\'' +
                ", immediate=" + immediate +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The read order in Survey(Parcel) must match this write order exactly.
        dest.writeString(title);
        dest.writeString(button);
        dest.writeString(url);
        // The flag is written as the int 1 or 0, and reading treats any non-zero value as true.
        dest.writeInt(immediate ? 1 : 0);
    }

    protected Survey(final Parcel in) {
        title = in.readString();
        button = in.readString();
        url = in.readString();
        immediate = in.readInt() != 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild a Survey from a Parcel.
     */
    public static final Creator<Survey> CREATOR = new Creator<Survey>() {
        @Override
        public Survey createFromParcel(final Parcel in) {
            return new Survey(in);
        }

        @Override
        public Survey[] newArray(final int size) {
            return new Survey[size];
        }
    };
}
