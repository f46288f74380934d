/*
 * Checks that Type.valuesOf turns a separator-terminated list of ordinals into button types in
 * order, keeping repeats and giving null for entries that are out of range or not numeric. Null or
 * empty input yields an empty array.
 */
package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanmezo.universal.internal.view.CallButtonImageView.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallButtonImageViewTest {

    @Test
    public void valuesOfKeepsOrderAndRepeatsAndGivesNullForUnknownOrdinals() {
        // Every entry, the last one included, ends with SEPARATOR; "99" and "x" take the third and
        // fourth slots.
        final String buttons = Type.HANGUP.ordinal() + Type.SEPARATOR + Type.MICRO.ordinal() + Type.SEPARATOR
                + "99" + Type.SEPARATOR + "x" + Type.SEPARATOR + Type.HANGUP.ordinal() + Type.SEPARATOR;
        assertArrayEquals(new Type[]{Type.HANGUP, Type.MICRO, null, null, Type.HANGUP}, Type.valuesOf(buttons));
        assertEquals(0, Type.valuesOf(null).length);
        assertEquals(0, Type.valuesOf("").length);
    }
}
