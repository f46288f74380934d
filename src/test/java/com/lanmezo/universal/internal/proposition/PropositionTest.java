/*
 * Checks when Proposition.fromJson gives a proposition: it needs a configuration whose reference
 * has a usecase with a propositionTemplate, and readable JSON. configuration builds that from a
 * reference body through Reference.valueOf and toConfiguration on an empty Configuration.
 */
package com.lanmezo.universal.internal.proposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.model.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropositionTest {
    private static final String JSON = "{\"id\":\"p-1\",\"state\":\"created\"}";

    private static Configuration configuration(final String reference) throws Exception {
        return Reference.valueOf("https://x.lanmezo.com/", "{\"reference\":" + reference + "}")
                .toConfiguration(new Configuration.Builder().build());
    }

    @Test
    public void fromJsonNeedsAConfigurationWithAUsecaseTemplateAndValidJson() throws Exception {
        // A null configuration, a reference without usecase, and a usecase without template each
        // give null.
        assertNull(Proposition.fromJson(JSON, null));
        assertNull(Proposition.fromJson(JSON, configuration("{}")));
        assertNull(Proposition.fromJson(JSON, configuration("{\"usecase\":{\"id\":12}}")));

        final Configuration templated = configuration("{\"usecase\":{\"id\":12,\"propositionTemplate\":{\"title\":\"Offer\"}}}");
        // Truncated and empty JSON also give null, with no exception reaching the caller.
        assertNull(Proposition.fromJson("{\"id\":", templated));
        assertNull(Proposition.fromJson("", templated));
        final Proposition proposition = Proposition.fromJson(JSON, templated);
        assertEquals("p-1", proposition.id());
        assertTrue(proposition.is(Proposition.State.CREATED));
        // The template comes from the configuration, not from the proposition JSON, which holds
        // only id and state.
        assertEquals("Offer", proposition.template.title);
    }
}
