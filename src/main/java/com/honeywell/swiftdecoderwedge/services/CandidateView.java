/*
 * Horizontal strip of word candidates that measures, draws and hit-tests words in one pass inside
 * onDraw and lets the user drag it sideways or tap a word. setCandidates copies a list and resets
 * scrolling. Each onDraw lays words left to right, works out which word lies under the last touch
 * position, and eases the scroll offset towards targetScrollX. onTouchEvent first hands events to
 * the gesture detector for drags. On a tap release, or on a drag above the view's top edge, it
 * passes the pressed word's index to the SoftKeyboard set through setService, which must be set
 * before touches arrive.
 */
package com.honeywell.swiftdecoderwedge.services;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.honeywell.swiftdecoderwedge.R;

import java.util.ArrayList;
import java.util.List;

public final class CandidateView extends View {

    /**
     * Shared empty list that clear() installs, so onDraw can iterate with no null check after any
     * clear.
     */
    private static final List<String> emptyList = new ArrayList<>();
    private List<String> candidates;
    private Rect padding;
    private int contentWidth;
    /**
     * When true the first word is drawn bold; when false the second word is.
     */
    private boolean boldFirst;
    /**
     * Set by the gesture detector when a drag happens; while set, a release picks no word and
     * onDraw keeps pressedIndex as it is.
     */
    private boolean scrolled;
    /**
     * Scroll position that onDraw steps towards; onScroll sets it equal to the position it jumps
     * to, so a drag causes no extra animation.
     */
    private int targetScrollX;
    /**
     * Last touch x in view coordinates; 10 is the resting value, so after a reset the hit test in
     * onDraw lands on the first word.
     */
    private int touchX = 10;
    /**
     * Per-candidate widths and left offsets written by onDraw, one slot per candidate, sized for
     * up to 32 candidates.
     */
    private int[] itemWidths = new int[32];
    private int[] itemOffsets = new int[32];
    private SoftKeyboard keyboardService;
    private final Paint paint;
    private int textColor;
    private int boldColor;
    private int backgroundColor;
    private int vPadding;
    /**
     * Index of the word under touchX as of the last onDraw, or -1 for none.
     */
    private int pressedIndex;
    private GestureDetector gestureDetector;

    public CandidateView(Context context) {
        super(context);
        Resources res = context.getResources();
        setBackgroundColor(res.getColor(R.color.candidate_background));
        textColor = res.getColor(android.R.color.black);
        boldColor = res.getColor(android.R.color.black);
        backgroundColor = res.getColor(R.color.candidate_background);
        vPadding = res.getDimensionPixelSize(R.dimen.candidate_vertical_padding);
        paint = new Paint();
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        paint.setTextSize(res.getDimensionPixelSize(R.dimen.candidate_font_height));
        paint.setStrokeWidth(10);
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolled = true;
                int sx = getScrollX();
                sx += distanceX;
                // Clamps at the left edge. On the right it keeps the current offset instead of
                // clamping: with scrollX 100, distanceX 30, width 300 and contentWidth 420, 130 +
                // 300 > 420, so it stays at 100.
                if (sx < 0) {
                    sx = 0;
                }
                if (sx + getWidth() > contentWidth) {
                    sx = getScrollX();
                }
                targetScrollX = sx;
                scrollTo(sx, getScrollY());
                invalidate();
                return true;
            }


        });
        setHorizontalFadingEdgeEnabled(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Drops all words and pressed state; the caller still has to trigger layout if the size
     * matters.
     */
    public void clear() {
        candidates = emptyList;
        touchX = 10;
        pressedIndex = -1;
        invalidate();
    }

    public void setCandidates(List<String> candidates, boolean bold) {
        clear();
        if (candidates != null) {
            // Copies the list so later changes by the caller don't alter what is drawn; a null
            // list leaves the empty list from clear().
            this.candidates = new ArrayList<>(candidates);
        }
        boldFirst = bold;
        scrollTo(0, 0);
        targetScrollX = 0;
        invalidate();
        requestLayout();
    }

    public int computeHorizontalScrollRange() {
        return contentWidth;
    }

    /**
     * Also runs with a null canvas, in which case it only measures words, fills the offset and
     * width tables and updates pressedIndex without drawing.
     */
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            super.onDraw(canvas);
        }
        // contentWidth is rebuilt from scratch each pass and stays 0 when there are no candidates.
        contentWidth = 0;

        if (candidates == null) {
            return;
        }
        if (padding == null) {
            padding = new Rect(0, 0, 0, 0);
            if (getBackground() != null) {
                getBackground().getPadding(padding);
            }
        }
        int x = 0;
        final int count = candidates.size();
        final int height = getHeight();
        final Paint paint = this.paint;
        // Each word takes its text width plus 40 pixels; drawText insets it by 20, so the text
        // sits centred in its cell.
        int pad = 40;
        final int touchX = this.touchX;
        final int scrollX = getScrollX();
        final boolean scrolled = this.scrolled;
        final boolean bound = boldFirst;
        // A touch that hits no word leaves nothing pressed; while dragging the index is kept.
        if (!scrolled) {
            pressedIndex = -1;
        }
        // Baseline that centres the text vertically; ascent is negative, so for height 60, text
        // size 30 and ascent -28 it gives 15 + 28 = 43.
        final int y = (int) (((height - this.paint.getTextSize()) / 2) - this.paint.ascent());
        for (int i = 0; i < count; i++) {
            String candidate = candidates.get(i);
            paint.setColor(textColor);
            final float textWidth = paint.measureText(candidate);
            final int textWidthFloor = (int) textWidth;
            final int wordWidth = textWidthFloor + pad;

            itemOffsets[i] = x;
            x += wordWidth;
            itemWidths[i] = wordWidth;

            // Hit test in content coordinates: with cells of 100 pixels at offsets 0, 100 and 200,
            // touchX 150 and scrollX 0 select index 1.
            if (touchX + scrollX >= x - wordWidth && touchX + scrollX < x && !scrolled) {
                if (canvas != null) {
                    canvas.translate(x - wordWidth, 0);
                    canvas.translate(-(x - wordWidth), 0);
                }
                pressedIndex = i;
            }

            if (canvas != null) {
                // Bold applies to index 0 when boldFirst is set, otherwise to index 1; the colour
                // and bold flag are reset after each word so they don't carry over.
                if ((i == 1 && !bound) || (i == 0 && bound)) {
                    paint.setFakeBoldText(true);
                    paint.setColor(boldColor);
                } else if (i != 0) {
                    paint.setColor(textColor);
                }
                canvas.drawText(candidate, x - wordWidth + 20, y, paint);
                paint.setColor(textColor);
                paint.setFakeBoldText(false);
            }
        }
        // The total width sets both the scroll range and the right-hand limit in onScroll.
        contentWidth = x;
        if (targetScrollX != getScrollX()) {
            final int scrollTo = targetScrollX;
            int newOffset;

            // Step towards the target scroll position by 20 pixels per frame
            if (scrollTo > scrollX) {
                // invalidate() below schedules the next frame, so a target 50 pixels away is
                // reached as 20, 40, 50 over three draws.
                newOffset = scrollX + 20;
                if (newOffset >= scrollTo) {
                    // Once the target is reached, a layout pass is requested.
                    requestLayout();
                    newOffset = scrollTo;
                }
            } else {
                newOffset = scrollX - 20;
                if (newOffset <= scrollTo) {
                    requestLayout();
                    newOffset = scrollTo;
                }
            }
            scrollTo(newOffset, getScrollY());
            invalidate();
        }
    }

    /**
     * Width resolves 50 pixels against the parent's spec; height comes from the candidate_height
     * dimension.
     */
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize(50, widthSpec), resolveSize(((int) getResources().getDimension(R.dimen.candidate_height)), heightSpec));
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The listener only reports handling a drag, so drag moves end here and taps fall through
        // to the switch below.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Stored before the switch so the invalidate in each case lets onDraw hit-test at this
        // position.
        touchX = x;

        switch (action) {
            // A new touch clears the drag flag so the next onDraw can set pressedIndex.
            case MotionEvent.ACTION_DOWN:
                scrolled = false;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release after a drag picks nothing; in every case the pressed state and touch
                // position are reset.
                if (!scrolled) {
                    if (pressedIndex >= 0) {
                        keyboardService.pickCandidate(pressedIndex);
                    }
                }
                pressedIndex = -1;
                touchX = 10;
                invalidate();
                requestLayout();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging a finger up past the top edge picks the pressed word at once and clears
                // it so it isn't picked again on release.
                if (y <= 0) {
                    if (pressedIndex >= 0) {
                        keyboardService.pickCandidate(pressedIndex);
                        pressedIndex = -1;
                    }
                }
                invalidate();
                break;
        }


        return true;
    }


    /**
     * Set service for this candidate view.
     */
    public void setService(SoftKeyboard softKeyboard) {
        keyboardService = softKeyboard;
    }

}
