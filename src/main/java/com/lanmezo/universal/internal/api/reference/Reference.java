/*
 * Parses a reference body with org.json into immutable parts, then copies them onto a session
 * Configuration. valueOf() is the only way in: it picks out the reference object and hands it to
 * the private constructor, which builds each optional section. The constructor throws
 * JSONException where a section that is present lacks its required integer id. toConfiguration()
 * passes every part to the configuration's builder, null ones included.
 */
package com.lanmezo.universal.internal.api.reference;

import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.model.PropositionTemplate;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service reference, as GET attendee/references/{ref} describes it:
 * {"reference": {"acd": false, "usecase": {"id": 12, "propositionTemplate": {"title", "button",
 * "signature"}}, "product": {"id": 3}, "consent": {"id", "title", "message", "accept", "refuse",
 * "termsLabel", "termsUrl"}, "survey": {"title", "button", "url", "immediate"}, "buttons",
 * "buttonsRemote", "reportChatContent"}}. Every member of "reference" is optional.
 */
public final class Reference {

    public static final class Usecase {
        public final int id;
        public final PropositionTemplate propositionTemplate;

        Usecase(final int id, final PropositionTemplate propositionTemplate) {
            this.id = id;
            this.propositionTemplate = propositionTemplate;
        }

        @Override
        public String toString() {
            return "Usecase{id=" + id + '}';
        }
    }

    public static final class Product {
        public final int id;

        Product(final int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "Product{id=" + id + '}';
        }
    }

    /**
     * Parsed once in the constructor and never changed afterwards.
     */
    private final boolean acd;
    private final Usecase usecase;
    private final Product product;
    private final Consent consent;
    private final Survey survey;
    private final String buttons;
    private final String buttonsRemote;
    private final Boolean reportChatContent;

    private Reference(final JSONObject reference, final URI base) throws JSONException {
        // optBoolean yields false when acd is absent or not a boolean.
        acd = reference.optBoolean("acd");
        final JSONObject usecase = reference.optJSONObject("usecase");
        final JSONObject template = usecase != null ? usecase.optJSONObject("propositionTemplate") : null;
        // Once usecase is present, getInt makes its id mandatory: a usecase without an id throws
        // JSONException and no Reference is built. The template is optional, and its signature
        // flag defaults to false.
        this.usecase = usecase == null ? null : new Usecase(usecase.getInt("id"), template == null ? null
                : new PropositionTemplate(optString(template, "title"), optString(template, "button"), template.optBoolean("signature")));
        final JSONObject product = reference.optJSONObject("product");
        this.product = product == null ? null : new Product(product.getInt("id"));
        final JSONObject consent = reference.optJSONObject("consent");
        // The consent id is mandatory in the same way. termsUrl is resolved against the fetch
        // address, so a relative link such as "terms.html" resolves against the directory of that
        // address, while an absolute link is kept as it is.
        this.consent = consent == null ? null : new Consent(consent.getInt("id"),
                optString(consent, "title"), optString(consent, "message"),
                optString(consent, "accept"), optString(consent, "refuse"),
                optString(consent, "termsLabel"), resolve(base, optString(consent, "termsUrl")));
        final JSONObject survey = reference.optJSONObject("survey");
        // The survey url is resolved the same way, and immediate defaults to false when absent.
        this.survey = survey == null ? null : new Survey(optString(survey, "title"), optString(survey, "button"),
                resolve(base, optString(survey, "url")), survey.optBoolean("immediate"));
        buttons = optString(reference, "buttons");
        buttonsRemote = optString(reference, "buttonsRemote");
        // Boxed so that an absent key stays null, distinct from an explicit false. getBoolean
        // throws JSONException when the value is not boolean-like, and that includes an explicit
        // JSON null.
        reportChatContent = reference.has("reportChatContent") ? reference.getBoolean("reportChatContent") : null;
    }

    /**
     * Relative links in the body (terms, survey) are resolved against url, the address the body
     * was fetched from.
     */
    public static Reference valueOf(final String url, final String body) throws JSONException {
        // URI.create throws IllegalArgumentException for a malformed url, and getJSONObject throws
        // JSONException when the body has no reference object.
        return new Reference(new JSONObject(body).getJSONObject("reference"), URI.create(url));
    }

    /**
     * Adds the reference to configuration, in place, and returns it. A reference marked "acd"
     * makes a configuration that names no mode an ACD one.
     */
    public Configuration toConfiguration(final Configuration configuration) {
        final Configuration.Builder builder = configuration.edit()
                .usecase(usecase)
                .product(product)
                .consent(consent)
                .survey(survey)
                .buttons(buttons)
                .buttonsRemote(buttonsRemote)
                .reportChatContent(reportChatContent);
        // An explicit mode in the configuration wins; acd only sets the mode when mode() returns
        // null.
        if (acd && configuration.mode() == null) {
            builder.mode(Input.Mode.ACD_EXTERNAL);
        }
        return builder.build();
    }

    /**
     * A missing key or a JSON null gives null, where optString would give "" or "null".
     */
    private static String optString(final JSONObject object, final String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    private static String resolve(final URI base, final String link) {
        // A null link stays null instead of being resolved to the base address itself.
        return link == null ? null : base.resolve(link).toString();
    }
}
