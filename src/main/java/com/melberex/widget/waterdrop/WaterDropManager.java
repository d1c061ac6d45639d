/*
 * Holds one shared instance through which one WaterDrop at a time is dragged. startDrag adds a
 * full-window DragLayer to the decor view of the activity set by init and hides the real badge;
 * dragTo moves the layer's finger point; release removes the layer and shows the badge again
 * unless it broke. Within maxDistance of the badge's centre the layer draws a neck and a shrinking
 * circle at the origin; beyond it only the badge under the finger is drawn. Both distances are in
 * pixels and 150 by default.
 */
package com.melberex.widget.waterdrop;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws a dragged WaterDrop above the whole window of the activity given to init: the badge
 * under the finger, tied to its place by a neck that thins over the radius and breaks beyond the
 * max distance.
 */
public class WaterDropManager {
    /**
     * Created on first use by getInstance.
     */
    private static WaterDropManager instance;

    private Activity activity;
    /**
     * maxDistance is the break distance; radius is the distance over which the neck's base shrinks
     * to its floor.
     */
    private int maxDistance = 150, radius = 150;
    private DragLayer layer;

    public static WaterDropManager getInstance() {
        if (instance == null) {
            instance = new WaterDropManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    void startDrag(WaterDrop drop, float rawX, float rawY) {
        // Without an activity no drag starts, and a second start while a drag is live is ignored.
        if (activity == null || layer != null) {
            return;
        }
        layer = new DragLayer(drop);
        // The position is set before the layer is added so its first draw is already at the
        // finger.
        layer.moveTo(rawX, rawY);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The real badge is hidden so only the dragged copy is seen.
        drop.setVisibility(View.INVISIBLE);
    }

    void dragTo(float rawX, float rawY) {
        if (layer != null) {
            layer.moveTo(rawX, rawY);
        }
    }

    /** Ends the drag; true when the drop broke off, else it is shown in place again. */
    boolean release(boolean up) {
        if (layer == null) {
            return false;
        }
        // Only an actual lift can break; a cancel always restores the badge.
        boolean broken = up && layer.broken();
        ((ViewGroup) layer.getParent()).removeView(layer);
        if (!broken) {
            layer.drop.setVisibility(View.VISIBLE);
        }
        layer = null;
        return broken;
    }

    private class DragLayer extends View {
        final WaterDrop drop;
        private final int[] origin = new int[2], offset = new int[2];
        private final Path neck = new Path();
        private float x, y;

        DragLayer(WaterDrop drop) {
            super(drop.getContext());
            this.drop = drop;
            // The origin is the badge's centre on screen, fixed for the whole drag.
            drop.getLocationOnScreen(origin);
            origin[0] += drop.getWidth() / 2;
            origin[1] += drop.getHeight() / 2;
        }

        void moveTo(float rawX, float rawY) {
            x = rawX;
            y = rawY;
            invalidate();
        }

        boolean broken() {
            return Math.hypot(x - origin[0], y - origin[1]) > maxDistance;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Finger and origin are screen coordinates, so the canvas is shifted by the layer's
            // own screen position.
            getLocationOnScreen(offset);
            canvas.translate(-offset[0], -offset[1]);
            if (!broken()) {
                double d = Math.hypot(x - origin[0], y - origin[1]), angle = Math.atan2(y - origin[1], x - origin[0]);
                // The base shrinks with distance but keeps at least 30% of the badge radius: with
                // r = 20 and radius 150, d = 75 gives 20 * 0.5 = 10, and from d = 105 on it stays
                // at 6.
                float r = drop.radius(), r0 = (float) (r * Math.max(0.3, 1 - d / radius));
                float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
                float mx = (x + origin[0]) / 2, my = (y + origin[1]) / 2;
                neck.reset();
                // Outline: points at ±r0 across the drag line at the origin and ±r at the finger,
                // joined by curves bent through the midpoint, so the sides pinch in the middle.
                neck.moveTo(origin[0] - r0 * sin, origin[1] + r0 * cos);
                neck.quadTo(mx, my, x - r * sin, y + r * cos);
                neck.lineTo(x + r * sin, y - r * cos);
                neck.quadTo(mx, my, origin[0] + r0 * sin, origin[1] - r0 * cos);
                neck.close();
                canvas.drawPath(neck, drop.circlePaint);
                canvas.drawCircle(origin[0], origin[1], r0, drop.circlePaint);
            }
            // The badge is drawn at the finger in every case, also once the neck has broken.
            drop.drawBadge(canvas, x, y);
        }
    }
}
