/*
 * Stand-in for WatchViewStub of Google's wearable support library, which no registry here
 * serves: a FrameLayout that inflates its rect or round layout into itself once its window's
 * insets tell the screen's shape, then calls the listener. Only what the app calls is here.
 */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int rectLayout;
    private final int roundLayout;
    private boolean inflated;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchViewStub);
        rectLayout = a.getResourceId(R.styleable.WatchViewStub_rectLayout, 0);
        roundLayout = a.getResourceId(R.styleable.WatchViewStub_roundLayout, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowInsets insets = getRootWindowInsets();
        if (!inflated && insets != null) {
            inflated = true;
            LayoutInflater.from(getContext()).inflate(insets.isRound() ? roundLayout : rectLayout, this);
            if (listener != null) listener.onLayoutInflated(this);
        }
    }
}
