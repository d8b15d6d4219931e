/*
 * Checks that appendPlaceholders writes count question marks joined by commas with none trailing,
 * and appends nothing when count is zero.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaceholderUtilsTest {
    @Test
    public void appendsCommaSeparatedMarksAndNothingForZero() {
        StringBuilder builder = PlaceholderUtils.newStringBuilder();
        PlaceholderUtils.appendPlaceholders(builder, 3);
        assertEquals("?,?,?", builder.toString());
        // A plain builder is used here, so the zero case does not depend on anything
        // newStringBuilder puts in its builder.
        StringBuilder empty = new StringBuilder();
        PlaceholderUtils.appendPlaceholders(empty, 0);
        assertEquals("", empty.toString());
    }
}
