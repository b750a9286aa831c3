// Stand-in for the Spotlight tour library: a full-screen layer over the activity that dims the
// screen, cuts the current target's shape out around its anchor and shows the target's overlay.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public final class Spotlight {
    private final Activity activity;
    private final List<Target> targets;
    private final long duration;
    private final TimeInterpolator animation;
    private final OnSpotlightListener listener;
    private final SpotlightView view;
    private int index;

    private Spotlight(Builder b) {
        activity = b.activity;
        targets = b.targets;
        duration = b.duration;
        animation = b.animation;
        listener = b.listener;
        view = new SpotlightView(activity, b.backgroundColor);
    }

    /** Adds the layer (fading in) and shows the first target. */
    public void start() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAlpha(0f);
        // Only the layer's fade uses the duration and interpolator in this stub; Spotlight also
        // animates each target's shape open and closed, which this stub draws at full size at
        // once.
        view.animate().alpha(1f).setDuration(duration).setInterpolator(animation);
        if (listener != null) listener.onStarted();
        show(0);
    }

    /** Ends the current target and shows the next; after the last one the tour ends. */
    public void next() {
        if (view.getParent() == null) return;
        endTarget();
        if (index + 1 < targets.size()) show(index + 1);
        else end();
    }

    /** Ends the tour at once; does nothing when it is not running. */
    public void finish() {
        if (view.getParent() == null) return;
        endTarget();
        end();
    }

    private void show(int i) {
        index = i;
        Target t = targets.get(i);
        view.target = t;
        view.removeAllViews();
        // The same overlay view may serve several targets or sit in another parent.
        if (t.overlay.getParent() != null) ((ViewGroup) t.overlay.getParent()).removeView(t.overlay);
        view.addView(t.overlay);
        view.invalidate();
        if (t.listener != null) t.listener.onStarted();
    }

    private void endTarget() {
        Target t = targets.get(index);
        if (t.listener != null) t.listener.onEnded();
    }

    private void end() {
        // The layer is removed at once in this stub, where Spotlight fades it out over the
        // duration before removing it.
        view.removeAllViews();
        ((ViewGroup) view.getParent()).removeView(view);
        if (listener != null) listener.onEnded();
    }

    private static final class SpotlightView extends FrameLayout {
        private final int color;
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] anchorPos = new int[2], ownPos = new int[2];
        Target target;

        SpotlightView(Context context, int color) {
            super(context);
            this.color = color;
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setWillNotDraw(false);
            // Own layer, so CLEAR cuts through the dimming only.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(color);
            if (target == null) return;
            target.anchor.getLocationInWindow(anchorPos);
            getLocationInWindow(ownPos);
            float cx = anchorPos[0] - ownPos[0] + target.anchor.getWidth() / 2f;
            float cy = anchorPos[1] - ownPos[1] + target.anchor.getHeight() / 2f;
            target.shape.draw(canvas, cx, cy, clear);
        }
    }

    public static final class Builder {
        private final Activity activity;
        private List<Target> targets;
        private int backgroundColor;
        private long duration;
        private TimeInterpolator animation;
        private OnSpotlightListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTargets(List<Target> targets) {
            this.targets = targets;
            return this;
        }

        public Builder setBackgroundColorRes(int colorRes) {
            backgroundColor = activity.getColor(colorRes);
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setAnimation(TimeInterpolator animation) {
            this.animation = animation;
            return this;
        }

        public Builder setOnSpotlightListener(OnSpotlightListener listener) {
            this.listener = listener;
            return this;
        }

        public Spotlight build() {
            return new Spotlight(this);
        }
    }
}
