package com.melberex.utils.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * A 3-D card flip between the children of a ViewAnimator.
 */
public class AnimationFactory {

    /** Which way the card turns: its left edge moving right, or its right edge moving left. */
    public enum FlipDirection {
        LEFT_RIGHT, RIGHT_LEFT
    }

    /**
     * Turns the shown child away through 90 degrees, then turns the next one in from the other
     * side, each half taking duration ms.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, long duration) {
        // Out turns from 0 to ±90 and in from ∓90 to 0, so both halves rotate the same way and the
        // cards meet edge-on at 90 degrees.
        float angle = direction == FlipDirection.LEFT_RIGHT ? 90 : -90;
        Animation out = new FlipAnimation(0, angle);
        out.setDuration(duration);
        out.setInterpolator(new AccelerateInterpolator());
        Animation in = new FlipAnimation(-angle, 0);
        in.setDuration(duration);
        // In starts only once out has finished, so a single card is visible at any moment of the
        // flip.
        in.setStartOffset(duration);
        in.setInterpolator(new DecelerateInterpolator());
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    /** Rotates a view about its vertical centre line from one angle to another. */
    private static class FlipAnimation extends Animation {

        private final float fromDegrees, toDegrees;
        private final Camera camera = new Camera();
        private float centerX, centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            // Keeps the end angle when the animation ends, so the view does not snap back to its
            // start.
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Rotation is about the view's own centre, taken from its size when the animation
            // starts.
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix matrix = t.getMatrix();
            // The camera is reused across frames; save and restore keep the rotations from adding
            // up.
            camera.save();
            // Linear in interpolatedTime, which already carries the accelerate or decelerate
            // curve.
            camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
            camera.getMatrix(matrix);
            camera.restore();
            // The camera rotates about the origin: move the centre there first, then back.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
