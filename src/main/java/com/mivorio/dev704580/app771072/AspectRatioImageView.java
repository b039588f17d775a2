/*
 * Sizes an ImageView so its drawable fills as much of the available space as it can. The
 * constructor reads from XML which sides to adjust, an optional ancestor view id and width and
 * height fractions of that ancestor. In onMeasure, the limit is the spec size minus padding, and
 * it can be lowered to a fraction of the named ancestor's size. The drawable's intrinsic size is
 * then scaled to that limit, padding is added back, and the result goes to ImageView as EXACTLY
 * specs. Without a drawable, without a usable intrinsic size or with no adjust flag, measuring is
 * left to ImageView.
 */
package com.mivorio.dev704580.app771072;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView tries to size the drawable so that it is 
 * as large as possible in the space available.
 * <p>XML attributes</p>
 * <p>
 * See {@link com.mivorio.dev704580.app771072.R.styleable#AspectRatioImageView Attributes}, 
 * </p>
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Fractions of the ancestor's height and width used to cap the limit. Both default to 1.0, and
	 * the ancestor lookup only runs when at least one of them differs from 1.0.
	 */
	private final double heightRatio;
	private final double widthRatio;
	/**
	 * Id of the ancestor whose size caps the limit, or NO_ID when none is set.
	 */
	private final int parentViewId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The TypedArray must be recycled once all values are read, which is done below.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so 3 adjusts
		// both. The default 0 turns both off.
		this.adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor id is set, and the ancestor lookup in onMeasure is skipped.
		this.parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// All attribute reads must come before this call, because the array cannot be used after
		// recycling.
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Padding is taken off the limits so the drawable fits the content area, and it is added
		// back to the final sizes.
		final int paddingW = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingH = this.getPaddingTop() + this.getPaddingBottom();  
		
    	// The spec size is used whatever the mode is. Under UNSPECIFIED it may be 0, which is why
    	// the scale choice below checks the modes.
    	double maxWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - paddingW);
    	double maxHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - paddingH);
    		  
    	// Once the lookup runs, both sides are capped by the ancestor, even if only one ratio
    	// differs from 1.0.
    	if (this.parentViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
    		
    		// Walks up the view parents until the id matches or the parent is not a View.
    		View parent = getParent() instanceof View ? (View)getParent() : null;
    	    
    	    while (parent != null) {
    	        
    	        if (parent.getId() == this.parentViewId) {
	        		double w, h;
	    	        ViewGroup.LayoutParams p = parent.getLayoutParams();
	    	        
	    	        if (p != null) {  	        	
		    	        // A fixed pixel size is positive, while MATCH_PARENT and WRAP_CONTENT are
		    	        // negative and fall back to the ancestor's measured width. That width may
		    	        // still be 0 before the ancestor has been measured. Example: p.width 400,
		    	        // widthRatio 0.5 and paddingW 20 give w = 180.
		    	        if (p.width > 0) {
		    	        	w = (double)p.width * this.widthRatio - paddingW;
		    	        }
		    	        else {
		    	        	w = (double)parent.getMeasuredWidth() * this.widthRatio - paddingW;
		    	        }
		    	        
		    	        if (p.height > 0) {
		    	        	h = (double)p.height * this.heightRatio - paddingH;
		    	        }
		    	        else {
		    	        	h = (double)parent.getMeasuredHeight() * this.heightRatio - paddingH;
		    	        }
		    	        
		    	        // The ancestor can only lower the limit, never raise it, and a result of 0
		    	        // or less is ignored.
		    	        if (w > 0.0 && maxWidth > w) {
		    	        	maxWidth = w;
		    	        }
		    	        
		    	        if (h > 0.0 && maxHeight > h) {
		    	        	maxHeight = h;
		    	        }
	    	        }
    	        	
    	            // The search stops at the first matching ancestor, even when it has no layout
    	            // params.
    	            break;
    	        }
    	        
    	        parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
    	    }
    	}
    
        final Drawable d = getDrawable();        
        
        if (d != null) {
	        // Both sides are adjusted by scaling uniformly to fit. Example: a 200x100 drawable
	        // with both sides limited to 300 gives scaleX 1.5 and scaleY 3. The smaller scale,
	        // 1.5, is used, giving 300x150 before padding.
	        if (this.adjustWidth && adjustHeight) {
	        	double dWidth = d.getIntrinsicWidth();
	        	double dHeight = d.getIntrinsicHeight();
	        	
	        	if (dWidth > 0.0 && dHeight > 0.0) {
		        	// Math.abs keeps the scale positive when padding is larger than the spec size
		        	// and the limit is negative.
		        	double scaleX = Math.abs(maxWidth / dWidth);
		        	double scaleY = Math.abs(maxHeight / dHeight);
		        	// A side measured UNSPECIFIED (in a scrolling parent or a list row) sets no limit;
		        	// with neither side limited the drawable keeps its own size.
		        	double scale = hMode == MeasureSpec.UNSPECIFIED ? (wMode == MeasureSpec.UNSPECIFIED ? 1.0 : scaleX) : (wMode == MeasureSpec.UNSPECIFIED ? scaleY : Math.min(scaleX, scaleY));
		        	
		        	// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
		        	// pixel.
		        	int intWidth = (int)(dWidth * scale + 0.5);
		        	int intHeight = (int)(dHeight * scale + 0.5);
	
			    	intWidth = intWidth + paddingW;
					intHeight = intHeight + paddingH;

			    	// EXACTLY specs make ImageView's own measuring take these sizes as given.
			    	widthMeasureSpec = MeasureSpec.makeMeasureSpec(intWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(intHeight, MeasureSpec.EXACTLY);
			        
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        	else {
			        // Drawables that report no intrinsic size, such as -1 for a plain color, are
			        // measured normally.
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        }
	        else {
	        	if (this.adjustWidth) {
	        		double dWidth = d.getIntrinsicWidth();
	        		
	        		if (dWidth > 0.0) {
			        	// Only the width is adjusted: the width spec passes through unchanged, and
			        	// the height follows the drawable's aspect at maxWidth. Example: maxWidth
			        	// 300 and a 200x100 drawable give height 150 plus paddingH.
			        	int intHeight = (int)(maxWidth * (double) d.getIntrinsicHeight() / dWidth + 0.5);
				    	
			        	intHeight = intHeight + paddingH;
				    	
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(intHeight, MeasureSpec.EXACTLY);
				        
				        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        		}
	        		else {
	        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        		}
	        	}
	        	else if (this.adjustHeight) {
	        		double dHeight = d.getIntrinsicHeight();
	        		
	        		if (dHeight > 0.0) {
		        		// Only the height is adjusted: the width follows the drawable's aspect at
		        		// maxHeight. Example: maxHeight 100 and a 200x100 drawable give width 200
		        		// plus paddingW.
		        		int intWidth = (int)(maxHeight * (double) d.getIntrinsicWidth() / dHeight + 0.5);
				    	
		        		intWidth = intWidth + paddingW;
				    	
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(intWidth, MeasureSpec.EXACTLY);
				        
				        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        		}
	        		else {
	        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        		}
	        	}
	        	else {
			        // With adjust set to 0, the ancestor cap computed above has no effect.
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        }
       }
       else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       }
	}
}
