package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tire positions: a moved tire swaps with the one at its new position; a reset unassigns every used slot. Limits:
 * pressures against the axles' targets, temperatures against the compound's window, batteries, worst reported last.
 */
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

    private static void tire(TPMSFixType fix, int slot, int position, int pressure100, int battery100, int... temperatures10) {
        fix.tires[slot].position = (short) position;
        fix.tires[slot].pressure100 = pressure100;
        fix.tires[slot].battery100 = battery100;
        fix.tires[slot].numTemperatures = (short) temperatures10.length;
        for (int i = 0; i < temperatures10.length; i++)
            fix.tires[slot].temperatures10[i] = (short) temperatures10[i];
    }

    @Test
    public void constraintsReportEachFailedTireWorstLast() {
        PoorMansPalmOS.setApplicationContext(RuntimeEnvironment.getApplication());
        // 2.0 bar (29.0 psi) on both axles, set in the user's units
        int target = Units.UseMetricUnits() ? 200 : 290;
        TPMSFixType.setLocalTargetPressureWithVariableFraction(true, target);
        TPMSFixType.setLocalTargetPressureWithVariableFraction(false, target);
        assertEquals(target, TPMSFixType.localTargetPressureWithVariableFraction(true));

        TPMSFixType fix = new TPMSFixType();
        tire(fix, 0, 2, 195, 80, 1000, 1250);  // front left: too hot for the medium compound
        tire(fix, 1, 3, 175, 80, 1100);        // front right: 12 % low, hot
        tire(fix, 2, 4, 140, 80, 450, 550);    // rear left: 30 % low, cold
        tire(fix, 3, 5, 240, 10, 800);         // rear right: 20 % high, battery low
        final List<String> failed = new ArrayList<>();
        TPMSFixType.CheckTireContraintsListener listener = (slot, kind, front) -> failed.add(slot + ":" + kind + ":" + front);
        fix.checkTiresConstraints(3, listener);
        assertEquals("[3:1:false, 1:2:true, 2:2:false, 1:3:true, 3:3:false, 0:4:true, 2:5:false]", failed.toString());

        // an unset hardness is the medium compound; for a harder one the front left's heat only warns
        failed.clear();
        fix.checkTiresConstraints(0, listener);
        assertEquals(7, failed.size());
        failed.clear();
        fix.checkTiresConstraints(5, listener);
        assertEquals("[3:1:false, 0:2:true, 2:2:false, 1:3:true, 3:3:false, 2:5:false]", failed.toString());
    }
}
