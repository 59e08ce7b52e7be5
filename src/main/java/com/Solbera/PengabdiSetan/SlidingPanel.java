/*
 * A LinearLayout that reads a slide duration from its XML attributes and loads a fade animation
 * once, at construction. The listener sets the view to GONE when an animation it is attached to
 * ends. SavedState carries one int through a Parcel so that view state can be saved and restored.
 */
package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	/**
	 * Setting GONE in onAnimationEnd, rather than before the animation starts, lets the animation
	 * play out on a visible view.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		public final void onAnimationEnd(Animation animation)
		{
			setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation animation)
		{
		}

		public final void onAnimationStart(Animation animation)
		{
		}
	};

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		// Without a value from XML the duration stays at 300.
		this.duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);

		// The TypedArray must be recycled after the last read; by this point the duration has
		// already been copied into the field.
		a.recycle();

		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

	}

	static class SavedState extends BaseSavedState {
		int value ;

		/**
		 * Reads in the same order that writeToParcel writes: the superclass state first, then the
		 * int.
		 */
		private SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};

	}
}
