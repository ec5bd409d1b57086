package com.belvalia.ringtonesofnaruto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends ImageView to resize to the aspect ratio of its drawable 
 * using whatever dimensions are available. Additional parameters let you 
 * control whether this resizing covers width or height or both. 
 * You can use ratioParent to constrain this view to a ratio of 
 * an ancestor view container. This view will shrink to fit within 
 * that container.
 */
public class AspectRatioImageView extends ImageView {
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioParentId;
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Ratio part flags (1 = width, 2 = height)
		int ratioPart = a.getInt(R.styleable.AspectRatioImageView_aspectRatioPart, 0);
		// Bit 0 enables width-driven sizing and bit 1 enables height-driven sizing, so a value of
		// 3 turns on both.
		useWidthRatio = (ratioPart & 1) == 1;
		useHeightRatio = (ratioPart & (1 << 1)) == 2;
		
		// Id of the ancestor view to take the ratio from
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
				
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// Every value is read into a final field before recycling, because the TypedArray must not
		// be used after recycle().
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Getting the layout parameters
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horiztonalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		int outerWidth = MeasureSpec.getSize(widthMeasureSpec) - horiztonalPadding;
		int outerHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Maximum dimensions for the drawable
		double drawableMaxWidth = outerWidth;
		double drawableMaxHeight = outerHeight;
		// The ancestor is only searched when a ratio differs from 1.0. With both ratios at 1.0 the
		// limits stay at the spec size minus padding.
		if(ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Getting the resized dimensions of the parent
			ViewParent viewParent = getParent();
			View containerView = null;
			// Walks up until the id matches. The loop stops at the first parent that is not a
			// View, such as the root of the window, and leaves containerView null.
			while(viewParent != null && containerView == null) {
				if(!(viewParent instanceof View)) {
					break;
				} else {
					View tmpParentView = (View) viewParent;
					if(tmpParentView.getId() == ratioParentId) {
						containerView = tmpParentView;
					} else
						viewParent = viewParent.getParent();
				}
			}
			if(containerView != null) {
				// Resizing the parent dimensions by the desired ratio
				double containerWidth = 0;
				double containerHeight = 0;
				ViewGroup.LayoutParams parentLayoutParams = containerView.getLayoutParams();
				if(parentLayoutParams != null) {				
					// A fixed layout size is used when positive. MATCH_PARENT and WRAP_CONTENT are
					// negative, so the code falls back to the measured size, which is 0 before the
					// container's first measure.
					if(parentLayoutParams.width > 0)
				    	containerWidth = parentLayoutParams.width;
				    else
				    	containerWidth = containerView.getMeasuredWidth();
				    containerWidth *= widthRatio;
				    
				    if(parentLayoutParams.height > 0)
				    	containerHeight = parentLayoutParams.height;
				    else
				    	containerHeight = containerView.getMeasuredHeight();
				    containerHeight *= heightRatio;
				    
				    // Example: a container 400 wide, widthRatio 0.5 and padding 20 give a cap of
				    // 400 * 0.5 - 20 = 180.
				    containerWidth -= horiztonalPadding;
				    containerHeight -= verticalPadding;
				    
					// Non-positive results are ignored, and the container can only shrink the
					// limits, never enlarge them.
					if(containerWidth > 0 && drawableMaxWidth > containerWidth)
						drawableMaxWidth = containerWidth;
					if(containerHeight > 0 && drawableMaxHeight > containerHeight)
						drawableMaxHeight = containerHeight;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			double drawableWidth;
			double drawableHeight;
			// Example: a 200x100 drawable with limits 300x300 scales by min(1.5, 3) = 1.5 to
			// 300x150, and padding is added afterwards.
			if (useWidthRatio && useHeightRatio) {
				// Scaling the drawable's original size to fit both dimensions
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					double scale = Math.min(Math.abs(drawableMaxWidth / drawableWidth), Math.abs(drawableMaxHeight / drawableHeight));
					drawableWidth *= scale;
					drawableHeight *= scale;
					drawableWidth += horiztonalPadding;
	                drawableHeight += verticalPadding;
	                // Adding 0.5 before the int cast rounds to the nearest pixel instead of
	                // truncating.
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + drawableWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (0.5 + drawableHeight), MeasureSpec.EXACTLY));
	    			return;
				}
			// Measured height according to the drawable's original ratio
			} else if (useWidthRatio) {
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report a non-positive value and fall through
				// to the default measure.
				if (drawableWidth > 0) {
					double scale = drawableMaxWidth / drawableWidth;
					drawableHeight *= scale;
	                // The incoming width spec is kept. Example: a 200x100 drawable with a width
	                // limit of 300 gets height 150 plus padding.
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + drawableHeight) + verticalPadding, MeasureSpec.EXACTLY));
	    			return;
				}
			// Measured width according to the drawable's original ratio
			} else if (useHeightRatio) {
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double scale = drawableMaxHeight / drawableHeight;
					drawableWidth *= scale;
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + drawableWidth) + horiztonalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	    			return;
				}
			}
		}
		// Reached when there is no drawable, no ratio flag is set, or the intrinsic size is
		// unknown.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
