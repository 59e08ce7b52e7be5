/*
 * Sizes an image view to follow its drawable's aspect ratio. The constructor reads the flags,
 * ancestor id and two ratios once. Each onMeasure pass first takes the space the specs give minus
 * padding and may cap it by a chosen ancestor's size times the ratios. It then measures width,
 * height or both from the drawable's intrinsic proportions, with EXACTLY specs.
 */
package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor whose size caps the space; View.NO_ID turns the cap off.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute holds the operation mode flags: 1 adjusts width, 2 adjusts height
		adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_ratioHorizontal, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_ratioVertical, 1.0f);
		// Every attribute is read before this, since the array must not be used after it is
		// recycled.
		ta.recycle();
	}

	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Space for the image content, used by every sizing branch below in place of the raw spec
		// sizes.
		double tWidth = MeasureSpec.getSize(widthSpec) - horizontalPadding;
		double tHeight = MeasureSpec.getSize(heightSpec) - verticalPadding;
		// The ancestor search is skipped when both ratios are 1.0, even if an id is set.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Try fetch parent if specified
			View view = (View)getParent();
			while (view != null) {
				if (view.getId() == parentId) {
					final ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						// A fixed layout width is used when positive, otherwise the ancestor's
						// last measured width; e.g. width 400, ratio 0.5, padding 20 gives 180.
						final double parentWidth = (params.width > 0) ? (params.width * widthRatio - horizontalPadding) :
								(view.getMeasuredWidth() * widthRatio - horizontalPadding);
						final double parentHeight = (params.height > 0) ? (params.height * heightRatio - verticalPadding) :
								(view.getMeasuredHeight() * heightRatio - verticalPadding);
						// A non-positive result leaves that dimension uncapped.
						if (parentHeight > 0) {
							tHeight = tHeight > parentHeight ? parentHeight : tHeight;
						}
						if (parentWidth > 0) {
							tWidth = tWidth > parentWidth ? parentWidth : tWidth;
						}
					}
					// The search stops at the first matching ancestor, even one without layout
					// params.
					break;
				}
				view = (View)view.getParent();
			}
		}
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			// Scaling for larger image based on aspect ratio
			if (adjustWidth == true && adjustHeight == true) {
				final double dImgWidth = drawable.getIntrinsicWidth();
				final double dImgHeight = drawable.getIntrinsicHeight();
				if (dImgWidth > 0 && dImgHeight > 0) {
					// Example: space 300x200 and drawable 100x50 give scale min(3, 4) = 3, so
					// 300x150 plus padding.
					final double scale = Math.min(Math.abs(tWidth / dImgWidth), Math.abs(tHeight / dImgHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(dImgWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(dImgHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// A drawable with no positive intrinsic size is measured the default way.
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (adjustWidth) {
				final double dImgWidth = drawable.getIntrinsicWidth();
				if (dImgWidth > 0) {
					final double dImgHeight = drawable.getIntrinsicHeight();
					// The width spec is kept and the height is derived; e.g. tWidth 300 and
					// drawable 100x50 give height 150 plus padding.
					super.onMeasure(
							widthSpec,
							MeasureSpec.makeMeasureSpec((int)(tWidth * dImgHeight / dImgWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (adjustHeight) {
				final double dImgHeight = drawable.getIntrinsicHeight();
				if (dImgHeight > 0) {
					final double dImgWidth = drawable.getIntrinsicWidth();
					// The height spec is kept and the width is derived from tHeight in the same
					// way.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(dImgWidth * tHeight / dImgHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							heightSpec);
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else {
				super.onMeasure(widthSpec, heightSpec);
			}
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
