/*
 * Drives the record builders directly, with no Bluetooth involved. addRecord feeds
 * StandardDataBuilder the four packets 0x10 to 0x13 that make up one standard record. The tests
 * check when a builder reports complete, what build returns, and that build empties the builder
 * again. The standard test also passes build a tree model and a shared history list, then checks
 * that the list holds at most five records. The calibration test does the same for
 * CalibDataBuilder and its two saved-data packets.
 */
package com.velnotor.meme;

import static com.velnotor.meme.EyewearStandIn.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rallalin.meme.library4cloud.AppHttpClientTestRunner;
import com.velnotor.meme.tree.TreeEnsemble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

@RunWith(AppHttpClientTestRunner.class)
public class DataBuilderTest {

    private static void addRecord(StandardDataBuilder builder, long capturedAt, int strength) {
        // capturedAt is split into four bytes, lowest first, each shifted down by a further 8
        // bits. Only its low 32 bits reach the packet.
        builder.add(new MemePacket(packet(0x10, 0, (int) capturedAt, (int) (capturedAt >> 8), (int) (capturedAt >> 16), (int) (capturedAt >> 24), 0)));
        builder.add(new MemePacket(packet(0x11)));
        builder.add(new MemePacket(packet(0x12)));
        // Three of the four parts are not enough. Checking before the last add means every caller
        // also proves that the 0x13 packet is what closes the record.
        assertFalse(builder.isComplete());
        // 10 blinks, 3 bursts, speed 200, strength as given
        builder.add(new MemePacket(packet(0x13, 10, 3, 200, 0, strength, 0)));
    }

    @Test
    public void standardRecordNeedsAllFourPartsAndKeepsFiveInHistory() {
        TreeEnsemble model = new TreeEnsemble();
        model.loadTrees(RuntimeEnvironment.getApplication());
        StandardDataBuilder builder = new StandardDataBuilder();
        LinkedList<MemeStandardData> history = new LinkedList<>();

        addRecord(builder, 1700000000L, 50);
        assertTrue(builder.isComplete());
        MemeStandardData first = builder.build(model, history, "1.0.0");
        // build resets the builder, so the next record needs four fresh packets.
        assertFalse(builder.isComplete());
        // The packet carries seconds and the record a Date in milliseconds: 1700000000 × 1000.
        assertEquals(1700000000000L, first.getCapturedAt().getTime());
        assertEquals(10, first.getNumBlinks());
        assertEquals(3, first.getNumBlinkBurst());
        assertEquals(200, first.getBlinkSpeed());
        // With an empty history the model gives no result.
        assertEquals(MemeSleepyResult.MEME_SLP_NO_DATA, first.getSleepyResult());

        MemeStandardData last = null;
        // Six records are built in all, so the history passes its limit and the oldest is dropped
        // from the front.
        for (int i = 0; i < 5; i++) {
            addRecord(builder, 1700000060L + i, 50);
            last = builder.build(model, history, "1.0.0");
        }
        assertEquals(5, history.size());
        assertSame(last, history.getLast());
        assertFalse(history.contains(first));
        // Two of the three trees vote move and one, on the weak strength, still.
        assertEquals(MemeSleepyResult.MEME_SLP_MOVE, last.getSleepyResult());
    }

    @Test
    public void calibrationStatusNeedsBothSavedReports() {
        CalibDataBuilder builder = new CalibDataBuilder();
        // The 0x19 packet alone leaves the builder incomplete.
        builder.add(new MemePacket(packet(0x19)));
        assertFalse(builder.isComplete());
        // The 0x1A payload is 17 values whose last is 3; with it the builder reports both
        // calibrations finished.
        int[] saved2 = new int[17];
        saved2[16] = 3;
        builder.add(new MemePacket(packet(0x1A, saved2)));
        assertTrue(builder.isComplete());
        assertEquals(MemeCalibStatus.CALIB_BOTH_FINISHED, builder.build());
        // build clears both parts, as it does for standard records.
        assertFalse(builder.isComplete());
    }
}
