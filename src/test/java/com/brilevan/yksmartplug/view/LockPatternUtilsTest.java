/*
 * A Robolectric test of LockPatternUtils on the application context: it saves one four-cell
 * pattern, checks that only the identical sequence matches, then clears it. Fresh getInstance
 * calls are made between steps, so the outcome must not depend on which instance is asked.
 */
package com.brilevan.yksmartplug.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.view.LockPatternView.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The gesture lock: a saved pattern matches only itself, and clearLock removes it. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternUtilsTest {

    @Test
    public void savedPatternMatchesOnlyItselfUntilCleared() {
        ApplicationManager app = ApplicationManager.getInstance();
        assertFalse(LockPatternUtils.getInstance(app).savedPatternExists());
        LockPatternUtils.getInstance(app).saveLockPattern(cells(0, 0, 0, 1, 0, 2, 1, 1));
        LockPatternUtils utils = LockPatternUtils.getInstance(app);
        assertTrue(utils.savedPatternExists());
        assertTrue(utils.checkPattern(cells(0, 0, 0, 1, 0, 2, 1, 1)));
        // The same cells with the first and third swapped fail, so order counts and not just the
        // set of cells.
        assertFalse(utils.checkPattern(cells(0, 2, 0, 1, 0, 0, 1, 1)));
        // A prefix of the pattern, the pattern plus one more cell, and the same shape one row
        // lower all fail as well.
        assertFalse(utils.checkPattern(cells(0, 0, 0, 1, 0, 2)));
        assertFalse(utils.checkPattern(cells(0, 0, 0, 1, 0, 2, 1, 1, 2, 2)));
        assertFalse(utils.checkPattern(cells(1, 0, 1, 1, 1, 2, 2, 1)));
        utils.clearLock();
        assertFalse(LockPatternUtils.getInstance(app).savedPatternExists());
        assertFalse(LockPatternUtils.getInstance(app).checkPattern(cells(0, 0, 0, 1, 0, 2, 1, 1)));
    }

    /**
     * Reads the arguments as row, column pairs, so cells(0, 0, 1, 2) gives the cells at (0, 0) and
     * (1, 2); an odd last value is dropped by the integer halving.
     */
    private static List<Cell> cells(int... rowColumn) {
        Cell[] cells = new Cell[rowColumn.length / 2];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = Cell.of(rowColumn[2 * i], rowColumn[2 * i + 1]);
        }
        return Arrays.asList(cells);
    }
}
