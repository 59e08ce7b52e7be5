/*
 * An ImageView that tints its image from a tintColor attribute, which may be a color resource or
 * an inline color. The attribute is read once at construction into a ColorStateList. applyTint
 * sets a SRC_IN color filter using the color for the current drawable state, and
 * drawableStateChanged applies it again when the list varies by state, such as pressed versus
 * normal.
 */
package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint(){
		// With no tint list, any color filter already set stays in place; 0 is the fallback color
		// when no state in the list matches.
		if(tintList != null)
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}
	
	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr){
		// A Resources.NotFoundException is swallowed: tintList stays null, applyTint is not
		// reached, and the view is left untinted.
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				
				final int tintResId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
				// A nonzero resource id is resolved through AppCompatResources; otherwise the
				// attribute is read directly as a color state list.
				if(tintResId != 0){
					tintList = AppCompatResources.getColorStateList(context, tintResId);
				} else {
					tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
				}
				
				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException ex) {}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		// A list that is not stateful gives the same color in every state, so the filter set at
		// construction stays valid.
		if(tintList != null && tintList.isStateful())
			applyTint();
	}
}
