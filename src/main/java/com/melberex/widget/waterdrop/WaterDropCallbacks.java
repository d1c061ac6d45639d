package com.melberex.widget.waterdrop;

/**
 * Callbacks of the water-drop badge.
 */
public interface WaterDropCallbacks {

    /** Called once a dragged badge is pulled past the break distance and let go. */
    interface DragCompleteListener {
        /**
         * Runs after the overlay is removed; the badge stays hidden.
         */
        void onDragComplete();
    }
}
