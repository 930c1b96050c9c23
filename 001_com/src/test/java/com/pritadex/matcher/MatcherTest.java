/*
 * Checks that Matcher scores a synthetic fingerprint higher against its own template than against
 * a moved one. It also checks the negative codes for a too-narrow image and a missing template.
 */
package com.pritadex.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritadex.utils.Util;

import org.junit.jupiter.api.Test;

class MatcherTest {

    /** Spiral ridges whose spacing widens downwards; seed moves the core. */
    static byte[] finger(int seed) {
        // A 300 by 400 grey image built from a cosine of the distance to the core plus an angle
        // term. The ridge period grows from 7 to nearly 11 pixels down the image, and values map
        // to 128 plus or minus 100.
        byte[] b = new byte[300 * 400];
        double cx = 130 + seed * 15, cy = 180 + seed * 10;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 300; x++) {
                double dx = x - cx, dy = y - cy;
                double v = Math.cos(2 * Math.PI * Math.sqrt(dx * dx + dy * dy) / (7 + 4 * y / 400.0) + (2 + seed) * Math.atan2(dy, dx));
                b[y * 300 + x] = (byte) (128 + 100 * v);
            }
        return b;
    }

    static String[] args(int width, byte[] image, byte[] template) {
        return new String[] {"width", "" + width, "height", "400", "dpi", "500",
            "image", Util.byte2hex(image), "template", template == null ? null : Util.byte2hex(template)};
    }

    @Test
    void ownImageScoresHigherThanAnotherAndSmallImageIsRefused() {
        byte[] template = Matcher.enroll(args(300, finger(0), null));
        assertNotNull(template);

        long own = Matcher.verify(args(300, finger(0), template));
        long other = Matcher.verify(args(300, finger(1), template));
        assertTrue(own > other, own + " <= " + other);

        // The 5-pixel width comes with a matching 5*400 buffer, so only the size check can fail.
        assertEquals(-1, Matcher.verify(args(5, new byte[5 * 400], template)));
        assertEquals(-2, Matcher.verify(args(300, finger(0), null)));
    }
}
