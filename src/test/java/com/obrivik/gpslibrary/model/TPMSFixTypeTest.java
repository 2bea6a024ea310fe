package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tire positions: a moved tire swaps with the one at its new position; a reset unassigns every used slot. */
@RunWith(RobolectricTestRunner.class)
public class TPMSFixTypeTest {
    @Test
    public void movingOntoATakenPositionSwapsBothTires() {
        TPMSFixType fix = new TPMSFixType();
        fix.tires[0].position = 2;
        fix.tires[1].position = 3;
        final List<String> updates = new ArrayList<>();
        fix.moveTireAtIndexToTirePosition(0, 3, new TPMSFixType.UpdateMoveTireListener() {
            @Override
            public boolean handleUpdate(int tireIndex, int tirePosition) {
                updates.add(tireIndex + ":" + tirePosition);
                return true;
            }
        });
        assertEquals(3, fix.tires[0].position);
        assertEquals(2, fix.tires[1].position);
        assertEquals("[0:3, 1:2]", updates.toString());
    }

    @Test
    public void resetUnassignsUsedSlotsOnly() {
        TPMSFixType fix = new TPMSFixType();
        fix.tires[0].position = 6;
        fix.resetTirePositions();
        assertEquals(1, fix.tires[0].position);
        assertEquals(0, fix.tires[1].position);
    }
}
