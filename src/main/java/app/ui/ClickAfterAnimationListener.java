/*
 * Delays a click until an animation finishes. When the animation ends it calls the wrapped
 * listener with the stored view, and it ignores animation start and repeat.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

public final class ClickAfterAnimationListener implements Animation.AnimationListener {

    public final View.OnClickListener listener;
    public final View view;

    public ClickAfterAnimationListener(View.OnClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animation a) {}

    @Override
    public final void onAnimationRepeat(Animation a) {}

    @Override
    public final void onAnimationEnd(Animation a) {
        // A null listener makes the animation purely visual.
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
