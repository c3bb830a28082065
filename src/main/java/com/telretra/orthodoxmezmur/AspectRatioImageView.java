package com.telretra.orthodoxmezmur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension of {@link android.widget.ImageView} which scales the drawable while maintaining its
 * aspect ratio based on available space.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * Whether the width is fixed, so that the height follows the drawable's aspect ratio.
   */
  private final boolean widthFixed;

  /**
   * Whether the height is fixed, so that the width follows the drawable's aspect ratio.
   */
  private final boolean heightFixed;

  /**
   * An ID of a reference view to use when constraining the measured size.  If not specified,
   * then the available client area of the parent view will be used.
   */
  private final int referenceViewId;

  /**
   * A percentage value of the available width which this drawable will be constrained to.
   */
  private final double widthRatio;

  /**
   * A percentage value of the available height which this drawable will be constrained to.
   */
  private final double heightRatio;


  //////////////////
  // Constructors //
  //////////////////

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Load the configured attributes
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of the mode attribute marks the width as fixed and bit 2 the height, so a value of 3
    // fixes both and 0 fixes neither.
    widthFixed = (a.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 1) == 1;
    heightFixed = (a.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 2) == 2;
    // -1 means no reference view was given, which turns off the ancestor search in onMeasure.
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    // A ratio defaults to 1.0, meaning the full size of the reference view.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    // The TypedArray must be recycled once all values are read, and no value can be read after
    // this.
    a.recycle();
  }


  ///////////////////////
  // View Overrides    //
  ///////////////////////

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode   = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode  = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize   = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize  = MeasureSpec.getSize(heightMeasureSpec);
    final int xpadding    = getPaddingLeft() + getPaddingRight();
    final int ypadding    = getPaddingTop() + getPaddingBottom();
    // The padding is taken off so that the drawable scaling works on the content area only; it is
    // added back before each call to super.onMeasure.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - xpadding;
    double availableHeight= MeasureSpec.getSize(heightMeasureSpec) - ypadding;
    double customWidth = -1;
    double customHeight = -1;

    // If a reference view was specified, constrain the size of this drawable to the
    // size and size percentage of that view
    if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

      // Find the specfied reference view somewhere in the ancestor hierarchy and if found calculate
      // the expected width and height of a drawable constrained by that view
      View v = (getParent() instanceof View) ? (View)getParent() : null;
      // Only ancestors are searched, and the search stops at the first match or at the root, so a
      // sibling with the same ID is never used.
      while (v != null) {
        if (v.getId() == referenceViewId) {
          ViewGroup.LayoutParams lp = v.getLayoutParams();
          if (lp != null) {
            // A positive layout width is preferred over the measured width because a parent may
            // not be measured yet during this pass. For example, a 400px wide reference, a ratio
            // of 0.5 and 20px of padding give 180.
            customWidth = (lp.width > 0) ? ((lp.width
                                             * widthRatio)
                                             - xpadding)
                                             : ((v.getMeasuredWidth()
                                             * widthRatio)
                                             - xpadding);
            customHeight = (lp.height > 0) ? ((lp.height
                                             * heightRatio)
                                             - ypadding)
                                             : ((v.getMeasuredHeight()
                                                * heightRatio)
                                                - ypadding);
            // The reference can only shrink the space the spec offers and never enlarge it; a
            // non-positive result is ignored.
            if (customWidth > 0 && availableWidth > customWidth) {
              availableWidth = customWidth;
            }
            if (customHeight > 0 && availableHeight > customHeight) {
              availableHeight = customHeight;
            }
          }
          // The search ends at the matching view even when it has no layout params.
          break;
        }
        v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
      }
    }
    Drawable d = getDrawable();
    if (d != null) {
      if (widthFixed && heightFixed) {

        // Force to fit the drawable into the available space
        double widthOrig = d.getIntrinsicWidth();
        double heightOrig = d.getIntrinsicHeight();
        // A drawable without an intrinsic size, such as a plain color, reports -1, so scaling is
        // skipped and normal measuring is used.
        if (widthOrig > 0 && heightOrig > 0) {
          double scale = Math.abs((double)availableWidth / (double)widthOrig);
          // The smaller of the two scales is used so the drawable fits both ways. For example, a
          // 200x100 image in 300x300 space gets scales 1.5 and 3, uses 1.5 and comes out as
          // 300x150.
          scale = Math.min(scale, Math.abs((double)availableHeight / (double)heightOrig));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          int newWidth = (int)(widthOrig * scale + 0.5) + xpadding;
          int newHeight = (int)(heightOrig * scale + 0.5) + ypadding;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (widthFixed) {
        double original = d.getIntrinsicWidth();
        if (original > 0) {
          double height = d.getIntrinsicHeight();
          // The width spec passes through unchanged and only the height is forced. For example,
          // 300px of space with a 200x100 image gives 150 plus vertical padding.
          super.onMeasure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int)(availableWidth * height / original + 0.5) + ypadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (heightFixed) {
        double image = d.getIntrinsicHeight();
        if (image > 0) {
          double width = d.getIntrinsicWidth();
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(availableHeight * width / image + 0.5) + xpadding, MeasureSpec.EXACTLY),
                  heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
