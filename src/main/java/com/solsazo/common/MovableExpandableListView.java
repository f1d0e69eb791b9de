package com.solsazo.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose rows can be reordered by dragging. While a DropListener is set, a
 * touch that goes down on a row's dragger (R.id.draggerImageView) drags that row; releasing it
 * reports the flat list positions of the dragged row and of the row under the release point to
 * the listener. Every other touch is handled as usual.
 */
public class MovableExpandableListView extends ExpandableListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private boolean dragging = false;
    private int dragFromPosition = INVALID_POSITION;
    private final Rect draggerRect = new Rect();

    public MovableExpandableListView(Context context) {
        super(context);
    }

    public MovableExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns dragging on with the listener, or off with null.
     */
    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
        if (dropListener == null) {
            stopDrag();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the DOWN here keeps the row's own views from a gesture that starts on the
        // dragger. The rest of the gesture comes to onTouchEvent.
        if (dropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dropListener == null) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        // With no drag under way, only a DOWN on the dragger starts one. Every other touch gets
        // the list's usual handling.
        if (!dragging && !(action == MotionEvent.ACTION_DOWN && startDrag(ev))) {
            return super.onTouchEvent(ev);
        }
        // During a drag every event is consumed, so the list neither scrolls under the finger nor
        // clicks a row.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                scrollNearEdges((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                int from = dragFromPosition;
                int to = positionAt((int) ev.getX(), (int) ev.getY());
                // Cleared before the listener runs, so a listener that changes the list or the
                // drop listener finds no drag in progress.
                stopDrag();
                if (from != INVALID_POSITION && to != INVALID_POSITION && from != to) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a drag when the touch is on the visible dragger of a row.
     */
    private boolean startDrag(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // pointToPosition gives a flat list position, while getChildAt counts only the rows on
        // screen.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View dragger = row.findViewById(R.id.draggerImageView);
        if (dragger == null || !dragger.isShown()) {
            return false;
        }
        dragger.getDrawingRect(draggerRect);
        // The drawing rect is in the dragger's own coordinates. It is moved into the list's
        // coordinates so it can be compared with the touch.
        offsetDescendantRectToMyCoords(dragger, draggerRect);
        if (!draggerRect.contains(x, y)) {
            return false;
        }
        dragging = true;
        dragFromPosition = position;
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps enclosing views from taking the rest of the gesture, for instance to scroll.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void stopDrag() {
        dragging = false;
        dragFromPosition = INVALID_POSITION;
    }

    /**
     * The flat position under the point; outside the rows, the nearest end of what is shown:
     * the first visible row above them, the last one below them.
     */
    private int positionAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (position != INVALID_POSITION) {
            return position;
        }
        int childCount = getChildCount();
        if (childCount == 0) {
            return INVALID_POSITION;
        }
        View first = getChildAt(0);
        if (y < first.getTop()) {
            return getFirstVisiblePosition();
        }
        View last = getChildAt(childCount - 1);
        if (y >= last.getBottom()) {
            return getLastVisiblePosition();
        }
        // Between rows (a divider) or beside them: the row whose band holds y.
        for (int i = 0; i < childCount; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getLastVisiblePosition();
    }

    /**
     * While dragging near the top or bottom edge, scrolls the list so rows out of view can be
     * reached.
     */
    private void scrollNearEdges(int y) {
        int height = getHeight();
        if (height <= 0) {
            return;
        }
        // The band is a sixth of the height, and the step grows with depth. Height 600 gives a 100
        // px band, and y = 40 scrolls up 20 px per move. The max keeps at least 1 px at the band's
        // inner edge.
        int edge = height / 6;
        if (y < edge && canScrollList(-1)) {
            scrollListBy(-Math.max(1, (edge - y) / 3));
        } else if (y > height - edge && canScrollList(1)) {
            scrollListBy(Math.max(1, (y - (height - edge)) / 3));
        }
    }
}
