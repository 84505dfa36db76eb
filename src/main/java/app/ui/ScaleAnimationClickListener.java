/*
 * Wraps another click listener with a 100 ms shrink to 90% about the view's centre. Kind 0 holds
 * the wrapped click until the animation ends. Any other kind plays the shrink and its spring back,
 * 200 ms in all, while calling the wrapped listener immediately.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public final class ScaleAnimationClickListener implements View.OnClickListener {

    public final int kind;
    public final View.OnClickListener listener;

    public ScaleAnimationClickListener(View.OnClickListener listener, int code) {
        this.kind = code;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ScaleAnimation anim = new ScaleAnimation(1.0F, 0.9F, 1.0F, 0.9F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                anim.setDuration(100);
                // The wrapped click fires from onAnimationEnd, about 100 ms after the tap rather
                // than at once.
                ClickAfterAnimationListener animListener = new ClickAfterAnimationListener(this.listener, v);
                anim.setAnimationListener(animListener);
                v.startAnimation(anim);
                break;
            }
            default: {
                ScaleAnimation anim = new ScaleAnimation(1.0F, 0.9F, 1.0F, 0.9F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                anim.setDuration(100);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(1);
                v.startAnimation(anim);
                // Here the action does not wait for the animation, and a null listener leaves only
                // the visual press.
                if (listener != null) listener.onClick(v);
                break;
            }
        }
    }
}
