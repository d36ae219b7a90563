/*
 * Turns touch events into an ordered list of cells: onTouchEvent feeds every touch point,
 * historical ones included, to detect, which hit-tests the dot circles and appends new cells
 * through addCell, filling in a skipped middle cell. mPattern holds the order and mUsed the same
 * cells as a grid for quick checks; clearPattern resets both together. Listeners get copies of the
 * pattern, so they may keep them. onDraw reads the same state plus the last finger position to
 * draw the line and dots.
 */
package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3×3 gesture pattern view. A stroke over the dots builds the pattern; lifting the finger reports
 * it. Cells are shared instances, so patterns can be compared with equals.
 */
public class LockPatternView extends View {

    public static class Cell {
        /**
         * Built once in the static block; of hands out only these nine objects, so two patterns
         * with the same cells in the same order are equal lists even though Cell keeps
         * Object.equals.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        private final int row, column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            // Out-of-range values throw rather than return null; hit only passes 0 to 2.
            if (row < 0 || row > 2 || column < 0 || column > 2) {
                throw new IllegalArgumentException("row and column must be in 0..2");
            }
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternDetected(List<Cell> pattern);

        void onPatternCellAdded(List<Cell> pattern);
    }

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
    private final boolean[][] mUsed = new boolean[3][3];
    /**
     * Only Wrong changes the drawing, to red; Correct and Animate both use the normal color.
     */
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    /**
     * True from the first cell until the finger lifts; while true, onDraw extends the line to mX,
     * mY.
     */
    private boolean mInProgress = false;
    private boolean mTactileFeedback = false;
    private float mX, mY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        for (boolean[] row : mUsed) {
            java.util.Arrays.fill(row, false);
        }
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Forces a square, taking the smaller of the offered sizes, so cells are square when there
        // is no padding.
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** The cell whose dot (a circle of 0.35 cell) contains the point, or null. */
    private Cell hit(float x, float y) {
        // The hit radius is 0.35 of the smaller cell side, larger than the 0.3 ring drawn: in a
        // 300 px view with no padding a cell is 100 px, the ring 30 px and the hit circle 35 px.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(r, c);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        mUsed[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mTactileFeedback) {
            // These flags make the vibration happen even when the view or system has haptics
            // turned off.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mListener != null) {
            // A copy, so the listener cannot alter the view's own list.
            mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    private void detect(float x, float y) {
        Cell cell = hit(x, y);
        // A cell can appear only once; passing over a used dot is ignored.
        if (cell == null || mUsed[cell.row][cell.column]) {
            return;
        }
        if (mPattern.isEmpty()) {
            // The first cell starts a new attempt and resets the mode, so an earlier Wrong display
            // turns normal.
            mInProgress = true;
            mDisplayMode = DisplayMode.Correct;
            if (mListener != null) {
                mListener.onPatternStart();
            }
        } else {
            // A straight jump over a cell (two rows and/or two columns away) takes that cell too.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            // In Java -2 % 2 is 0, so this holds in both directions: (0,0) to (2,2) adds (1,1),
            // (0,0) to (0,2) adds (0,1), while a knight move of one row and two columns adds
            // nothing.
            if (dr % 2 == 0 && dc % 2 == 0) {
                Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                if (!mUsed[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        mX = event.getX();
        mY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts from an empty pattern; no onPatternCleared is sent here.
                clearPattern();
                detect(mX, mY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical points are checked first so a fast swipe does not skip dots between
                // two events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detect(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detect(mX, mY);
                break;
            case MotionEvent.ACTION_UP:
                // Touches that never hit a dot report nothing.
                if (!mPattern.isEmpty()) {
                    mInProgress = false;
                    if (mListener != null) {
                        mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (mListener != null) {
                    mListener.onPatternCleared();
                }
                break;
            default:
                // Other actions, such as extra pointers, are not consumed and do not redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(cellWidth(), cellHeight());
        int color = mDisplayMode == DisplayMode.Wrong ? 0xffff4040 : 0xff00c6b2;
        // the stroke through the chosen cells, and on to the finger while drawing
        if (!mPattern.isEmpty()) {
            mPath.reset();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell c = mPattern.get(i);
                if (i == 0) {
                    mPath.moveTo(centerX(c.column), centerY(c.row));
                } else {
                    mPath.lineTo(centerX(c.column), centerY(c.row));
                }
            }
            if (mInProgress) {
                mPath.lineTo(mX, mY);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            // Widths scale with cell size: for a 100 px cell, a 5 px line, a 3 px ring stroke and
            // a 10 px filled centre.
            mPaint.setStrokeWidth(size * 0.05f);
            mPaint.setColor(color);
            canvas.drawPath(mPath, mPaint);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean used = mUsed[r][c];
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(size * 0.03f);
                mPaint.setColor(used ? color : 0xffcccccc);
                canvas.drawCircle(centerX(c), centerY(r), size * 0.3f, mPaint);
                if (used) {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(c), centerY(r), size * 0.1f, mPaint);
                }
            }
        }
    }
}
