/*
 * Feeds join links to ConfigurationParser.parse and checks the Configuration that comes out,
 * including Environment.with, which derives the environment from it. Parameters the parser cannot
 * read are left unset instead of failing the parse.
 */
package com.lanmezo.universal.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationParserTest {

    @Test
    public void linkParametersBecomeTheConfiguration() {
        final Configuration configuration = ConfigurationParser.parse(
                "https://x.lanmezo.com//qualif/join?lanmezo=REF1&mode=join&role=host&uid=u1&suffix=s1"
                        + "&calleeid=_u1_s1&caseId=c1&pin=123456&acdmask=ff&acdvalue=7fffffffffffffff0&timeout=soon");

        // The doubled slash after the host is reduced to a single one in the stored path, and that
        // path yields QUALIF.
        assertEquals("/qualif/join", configuration.path());
        assertEquals(Environment.QUALIF, Environment.with(configuration));
        // mode=join is read as JOIN_EXTERNAL, and acdmask ff is read as hexadecimal, giving 255.
        assertEquals(Input.Mode.JOIN_EXTERNAL, configuration.mode());
        assertEquals(Input.Role.HOST, configuration.role());
        assertEquals("REF1", configuration.lanmezo());
        assertEquals("_u1_s1", configuration.calleeId());
        assertEquals("c1", configuration.caseId());
        assertEquals(Long.valueOf(255), configuration.acdMask());
        // Above the largest long: logged and left unset.
        assertNull(configuration.acdValue());
    }

    @Test
    public void numericInvitationMakesAnAttendeeWhateverElseTheLinkSays() {
        // A numeric invitation forces the attendee role and JOIN_EXTERNAL mode even though the
        // link asks for host, and env=dev-eu gives DEV.
        final Configuration attendee = ConfigurationParser.parse("https://x/?invitation=42&role=host&mode=host&env=dev-eu");
        assertEquals(Integer.valueOf(42), attendee.invitation());
        assertEquals(Input.Role.ATTENDEE, attendee.role());
        assertEquals(Input.Mode.JOIN_EXTERNAL, attendee.mode());
        assertEquals(Environment.DEV, Environment.with(attendee));

        // A non-numeric invitation is left null, so the link's own role applies; an unknown mode
        // is null, and with no env the environment falls back to PROD even though the path is
        // developer.
        final Configuration guest = ConfigurationParser.parse("https://x/developer?invitation=soon&role=guest&mode=later");
        assertNull(guest.invitation());
        assertEquals(Input.Role.GUEST, guest.role());
        assertNull(guest.mode());
        assertEquals(Environment.PROD, Environment.with(guest));
    }
}
