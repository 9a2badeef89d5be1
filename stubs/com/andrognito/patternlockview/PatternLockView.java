/*
 * Stand-in written for this project: the pattern lock library is served by no registry reached
 * here. A 3x3 grid of dots that a finger joins; only the members the app calls.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    /**
     * The grid is fixed at three dots a side in this stub, unlike the library, which takes its dot
     * count from a layout attribute, so ids from getId and patternToString always fall in 0 to 8.
     */
    public static final int SIZE = 3;

    /** How the drawn pattern shows. */
    public static class PatternViewMode {
        public static final int CORRECT = 0;
        public static final int AUTO_DRAW = 1;
        public static final int WRONG = 2;
    }

    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getId() {
            return row * SIZE + column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode = PatternViewMode.CORRECT;
    private boolean inStealthMode;
    private float touchX = -1, touchY = -1;

    public PatternLockView(Context context) {
        this(context, null);
    }

    /**
     * The attribute set goes only to View in this stub: unlike the library, which reads its layout
     * attributes here (dot count, dot sizes, path width, the colours of each state), this stub
     * ignores them, so sizes and colours in layout files have no effect.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    public int getPatternViewMode() {
        return viewMode;
    }

    /** Stealth mode draws the dots but not the path a finger takes. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = PatternViewMode.CORRECT;
        touchX = touchY = -1;
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    private float cellWidth() {
        return getWidth() / (float) SIZE;
    }

    private float cellHeight() {
        return getHeight() / (float) SIZE;
    }

    /** The dot under a point: within 40% of a cell of the dot's centre. */
    private Dot hit(float x, float y) {
        int column = (int) (x / cellWidth());
        int row = (int) (y / cellHeight());
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        float dx = x - (column + 0.5f) * cellWidth();
        float dy = y - (row + 0.5f) * cellHeight();
        float radius = 0.4f * Math.min(cellWidth(), cellHeight());
        if (dx * dx + dy * dy > radius * radius) {
            return null;
        }
        for (Dot dot : pattern) {
            if (dot.row == row && dot.column == column) {
                return null;
            }
        }
        return new Dot(row, column);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = PatternViewMode.CORRECT;
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDot(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addDot(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addDot(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addDot(event.getX(), event.getY());
                touchX = touchY = -1;
                List<Dot> done = getPattern();
                // A lifted finger that joined no dot completes no pattern.
                for (PatternLockViewListener listener : listeners) {
                    if (!done.isEmpty()) {
                        listener.onComplete(done);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void addDot(float x, float y) {
        touchX = x;
        touchY = y;
        Dot dot = hit(x, y);
        if (dot != null) {
            pattern.add(dot);
            List<Dot> progress = getPattern();
            for (PatternLockViewListener listener : listeners) {
                listener.onProgress(progress);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = viewMode == PatternViewMode.WRONG ? Color.rgb(229, 57, 53) : Color.WHITE;
        float radius = 0.12f * Math.min(cellWidth(), cellHeight());
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = false;
                for (Dot dot : pattern) {
                    selected |= dot.row == row && dot.column == column;
                }
                paint.setColor(selected && !inStealthMode ? color : Color.LTGRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth(), (row + 0.5f) * cellHeight(),
                        selected && !inStealthMode ? radius * 1.5f : radius, paint);
            }
        }
        if (inStealthMode || pattern.isEmpty()) {
            return;
        }
        paint.setColor(color);
        paint.setStrokeWidth(radius * 0.6f);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1);
            Dot b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cellWidth(), (a.row + 0.5f) * cellHeight(),
                    (b.column + 0.5f) * cellWidth(), (b.row + 0.5f) * cellHeight(), paint);
        }
        if (touchX >= 0) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine((last.column + 0.5f) * cellWidth(), (last.row + 0.5f) * cellHeight(), touchX, touchY, paint);
        }
    }
}
