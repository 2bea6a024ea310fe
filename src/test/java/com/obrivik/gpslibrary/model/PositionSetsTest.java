/*
 * Follows a group through the online position sets. Refreshing details for group 4007 creates an
 * entry without joining it, and setting a nickname clears a prerequisite bit. The group's PNG is
 * checked against its MD5, and deleting temporaries removes the unjoined entry.
 */
package com.obrivik.gpslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.laptimer.activities.LapTimerTiledActivity;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Online position sets: a group looked at waits for its details, needs a nickname, and goes when left unjoined. */
@RunWith(RobolectricTestRunner.class)
public class PositionSetsTest {

    @Test
    public void lookedAtGroupNeedsANicknameAndIsDroppedUnjoined() throws Exception {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        PositionSets sets = Globals.getLaps().getPositionSets();
        sets.refreshGroupDetails(4007);
        int index = sets.getPositionSetIndexForGroupOrTrackID(4007);
        // 65535 is what the lookup returns when no set holds the ID, as the final assertion shows.
        assertTrue(index != 65535);
        assertEquals(4007, sets.getGroupOrTrackID(index));
        assertFalse(sets.isGroupSet(4007));
        // Bit 0 of the prerequisite result stays set until a nickname is given; the other bits are
        // masked off.
        assertEquals(1, sets.validateGroupPrerequisits(4007) & 1);
        sets.setNickname(4007, "Max");
        assertEquals("Max", sets.getNickname(4007));
        assertEquals(0, sets.validateGroupPrerequisits(4007) & 1);

        MD5Type md5 = new MD5Type();
        // No file exists yet at the group's PNG path, so nothing counts as loaded.
        assertFalse(sets.hasGroupPNGLoaded(4007, md5));
        byte[] image = { (byte)0x89, 'P', 'N', 'G' };
        try (FileOutputStream png = new FileOutputStream(sets.pngPathForGroup(4007))) {
            png.write(image);
        }
        // With the four bytes written, the check passes and fills md5 with the file's digest. That
        // digest must equal the MD5 of those bytes, written as 32 lowercase hex digits.
        assertTrue(sets.hasGroupPNGLoaded(4007, md5));
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image))), md5.toString());

        sets.deleteTemporaryAndDeleted();
        assertEquals(65535, sets.getPositionSetIndexForGroupOrTrackID(4007));
    }
}
