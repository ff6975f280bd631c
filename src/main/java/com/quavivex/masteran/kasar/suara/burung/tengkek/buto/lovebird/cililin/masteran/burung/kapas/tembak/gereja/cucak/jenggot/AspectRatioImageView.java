package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. The available space can be further
 * capped by an ancestor's size times widthRatio or heightRatio.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of the aspect attribute; when set alone, the height is derived
	 * from the width to keep the drawable's aspect ratio.
	 */
	private final boolean adjustWidth;
	
	/**
	 * Bit 2 of the aspect attribute; when set alone, the width is derived
	 * from the height to keep the drawable's aspect ratio.
	 */
	private final boolean adjustHeight;

	/**
	 * The ID of the reference layout for adjusting width/height.
	 */
	private final int referenceId;
	
	/**
	 * The multiplier to use for width, relative to the reference layout.
	 * Default is 1.
	 */
	private final double widthRatio;
	
	/**
	 * The multiplier to use for height, relative to the reference layout.
	 * Default is 1.
	 */
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.Attributes.AspectRatioImageView, defStyle, 0);
		// The aspect attribute is a bit set: 1 derives height from width, 2 derives width from
		// height, and 3 fits both. The default 0 keeps plain ImageView measuring.
		adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
		adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
		// -1 means no reference ancestor, and the constraint search below is skipped.
		referenceId = ta.getResourceId(R.styleable.AspectRatioImageView_reference, -1);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Constraints exclude padding. Padding is added back when the exact measure specs are
		// built.
		double widthConstraint = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double heightConstraint = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// check if there's a referenceId and ratio defined
		if ( referenceId != -1 && ( widthRatio != 1 || heightRatio != 1 ) ) {
			// climb up the view heirarchy looking for the reference
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// Walks up the ancestors and stops at the first one whose id matches referenceId.
			while ( parent != null ) {
				if ( parent.getId() == referenceId ) {
					// found the reference, now set the constraints
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if ( params != null ) {
						// A fixed layout size takes precedence over the measured size. For
						// example, width 400, widthRatio 0.5 and padding 20 give 180. Non-positive
						// layout values such as match_parent fall back to the measured size.
						double candidateWidth = params.width > 0 ? (params.width * widthRatio) - paddingWidth : (parent.getMeasuredWidth() * widthRatio) - paddingWidth; 
						double candidateHeight = params.height > 0 ? (params.height * heightRatio) - paddingHeight : (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
						// A candidate can only tighten a constraint, never widen it. Non-positive
						// candidates are ignored.
						if ( candidateHeight > 0 && heightConstraint > candidateHeight ) {
							// the reference height is smaller, use that as the height constraint
							heightConstraint = candidateHeight;
						}
						if ( candidateWidth > 0 && widthConstraint > candidateWidth ) {
							// the reference width is smaller, use that as the width constraint
							widthConstraint = candidateWidth;
						}
					}
					// break out of the loop and do the measurements
					break;
				} else 
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		// figure out the correction factor from the source drawable
		Drawable source = getDrawable();
		if ( source != null ) {
			if ( adjustWidth && adjustHeight ) {
				// height and width
				double sourceWidth = source.getIntrinsicWidth();
				double sourceHeight = source.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report non-positive values, so they fall
				// back to default measuring.
				if ( sourceWidth > 0 && sourceHeight > 0 ) {
					// scale by the smaller factor so the drawable fits both constraints
					double factor = Math.min(Math.abs(widthConstraint / sourceWidth), Math.abs(heightConstraint / sourceHeight));
					
					// Example: a 200x100 source with 300x300 constraints gives factor min(1.5, 3)
					// = 1.5, so 300x150 plus padding. The + 0.5 rounds to the nearest pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((sourceWidth * factor) + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int) ((factor * sourceHeight) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if ( adjustWidth ) {
				// just width
				double sourceWidth = source.getIntrinsicWidth();

				if ( sourceWidth > 0 ) {
					// Height follows the width constraint. For example, width 300 with a 200x100
					// source gives height 150.
					double dividerHeight = widthConstraint * source.getIntrinsicHeight() / sourceWidth;
					
					super.onMeasure(
						widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int) (dividerHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if ( adjustHeight ) {
				// just height
				double sourceHeight = source.getIntrinsicHeight();

				if ( sourceHeight > 0 ) {
					// Width follows the height constraint. For example, height 300 with a 200x100
					// source gives width 600.
					double dividerWidth = source.getIntrinsicWidth() * heightConstraint / sourceHeight;
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (dividerWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// neither width nor height
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
