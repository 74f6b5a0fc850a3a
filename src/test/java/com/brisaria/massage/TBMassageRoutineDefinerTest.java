/*
 * Checks the text form of massage routines: a two-character slot, then the routine body. The 12
 * picker entries must carry codes 0 to 11 in order and yield 12 different bodies, and codes
 * outside that range must give the same string as code 0.
 */
package com.brisaria.massage;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class TBMassageRoutineDefinerTest {
    private final TBMassageRoutineDefiner definer = TBMassageRoutineDefiner.getInstance();

    /** Slot byte, then the routine's (code, value) byte pairs; each picker code has its own routine. */
    @Test
    public void routineStringIsSlotByteThenItsOwnRoutine() {
        // Code 9 in slot 3 must give exactly this string.
        assertEquals("03" + "030a01460a0a040f8309", definer.getStringOfMassageRoutine(9, 3));
        List<TBMassageActionList> picker = definer.getDefaultActions();
        assertEquals(12, picker.size());
        Set<String> bodies = new HashSet<>();
        for (int i = 0; i < picker.size(); i++) {
            int code = picker.get(i).getActions().get(0).getMassageAction();
            assertEquals(i, code);
            String s = definer.getStringOfMassageRoutine(code, 4);
            assertEquals("04", s.substring(0, 2));
            // The body length must be a multiple of four, one four-character group for each (code,
            // value) pair.
            assertEquals(0, (s.length() - 2) % 4);
            bodies.add(s.substring(2));
        }
        // Twelve distinct entries in the set means no two picker codes share a body.
        assertEquals(12, bodies.size());
    }

    @Test
    public void unknownRoutineFallsBackToTheFirst() {
        // 12 is one past the last picker code, and -1 is one below the first.
        assertEquals(definer.getStringOfMassageRoutine(0, 1), definer.getStringOfMassageRoutine(12, 1));
        assertEquals(definer.getStringOfMassageRoutine(0, 1), definer.getStringOfMassageRoutine(-1, 1));
    }
}
