/*
 * Checks how WheelType parses size strings with wheelFromWheelString, how wheelString writes them
 * back in notation 0 or 1, and how it derives diameter and circumference.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.primitives.out_boolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tyre sizes: the car, kart and bicycle notations and the circumference. */
@RunWith(RobolectricTestRunner.class)
public class WheelTypeTest {
    @Test
    public void carSizeIsReadAndWrittenBack() {
        WheelType wheel = WheelType.wheelFromWheelString("225/45 R17 91Y");
        assertTrue(wheel.isValid());
        assertEquals(225, wheel.width1000);
        assertEquals(45, wheel.ratioHeightWidth100);
        assertEquals(17, wheel.rimDiameterInches);
        // The load index 91 is not written back, but the speed letter Y is.
        assertEquals("225/45 R17 Y", wheel.wheelString(0));
        // 17 in rim plus two sidewalls of 45 % of 225 mm
        assertEquals(634.3, wheel.tireDiameter1000(), 1e-6);
    }

    @Test
    public void kartSizeKeepsItsNotation() {
        // Notation 1 writes the kart form, and the width comes back as 4.49 rather than the 4.50
        // that was read.
        assertEquals("11x4.49-5", WheelType.wheelFromWheelString("11x4.50-5").wheelString(1));
    }

    @Test
    public void circumferenceIsApproximatedOnlyWithoutAMeasuredOne() {
        WheelType wheel = WheelType.wheelFromWheelString("225/45 R17 91Y");
        out_boolean approximated = new out_boolean(false);
        // With no measured circumference, 1993 matches π × 634.3 ≈ 1992.7 and approximated is set.
        // A measured value in _circumference1000 is returned as it is, with the flag cleared.
        assertEquals(1993, wheel.tireCircumference1000(approximated));
        assertTrue(approximated.value);
        wheel._circumference1000 = 1950;
        assertEquals(1950, wheel.tireCircumference1000(approximated));
        assertFalse(approximated.value);
    }

    @Test
    public void unreadableSizeGivesNoWheel() {
        WheelType wheel = WheelType.wheelFromWheelString("size unknown");
        assertFalse(wheel.isValid());
        // An unreadable string still yields a WheelType; it is invalid, and its written form is
        // null.
        assertNull(wheel.wheelString(0));
    }
}
