/*
 * A RelativeLayout that overlays the insetForeground drawable from the ScrimInsetsFrameLayout
 * styleable on the system window inset areas. Construction reads the drawable. fitSystemWindows
 * records a copy of the insets and schedules a redraw. draw then paints four edge strips on top of
 * the children, provided both the drawable and the insets have been set.
 */
package com.mivorio.dev137436.app235593;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Paints a scrim drawable over the areas covered by system window insets. It reuses the
 * ScrimInsetsFrameLayout styleable and takes its insetForeground attribute.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Drawable scrimDrawable;

	private Rect insets;
	/**
	 * Shared scratch Rect for the strip bounds, so drawing allocates nothing.
	 */
	private Rect tempBounds = new Rect();

	private ScrimInsetsRelativeLayout.InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (array == null) {
			return;
		}

		scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();
		// Turns off this view's own draw pass; it comes back on in fitSystemWindows only if the
		// drawable is non-null.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Translating by the current scroll keeps the strips pinned to the visible edges;
			// restoreToCount returns the canvas to its prior state.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Right
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is kept so the caller's Rect can change without affecting drawing. Returning true
		// consumes the insets so children do not apply them.
		this.insets = new Rect(insets);

		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Attaching the callback lets drawable changes invalidate this view; it is cleared on
			// detach so the drawable does not hold on to the view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(ScrimInsetsRelativeLayout.InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {

	}

}
