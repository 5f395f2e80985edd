/*
 * Checks two helper results that screens show unchanged: a file size given in bytes, and the
 * fallback avatar color for a missing name.
 */
package com.brirorix.instateam.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Helper rules whose results the screens show as they come: attachment sizes and avatar colors. */
@RunWith(RobolectricTestRunner.class)
public class ShownValuesTest {

    @Test
    public void fileOfSomeGigabytesIsShownInGigabytes() {
        // 3L * 1024 * 1024 * 1024 is 3221225472, past the int range, so the long literal keeps the
        // product from overflowing; it is expected as "3.00 GB".
        assertEquals(String.format("%.2f GB", 3.0f), UiUtils.formatFileSize(3L * 1024 * 1024 * 1024, 0));
        assertEquals(String.format("%.2f MB", 2.0f), UiUtils.formatFileSize(2L * 1024 * 1024, 0));
    }

    @Test
    public void avatarOfBlankNameKeepsOpaqueGray() {
        // An empty first character and two null names both give the same fully opaque gray.
        assertEquals(0xFF999999, AvatarColors.getFirstCharColor(""));
        assertEquals(0xFF999999, AvatarColors.getColorForNames(null, null));
    }
}
