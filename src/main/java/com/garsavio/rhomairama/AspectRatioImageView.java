package com.garsavio.rhomairama;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable.
 * The available size can be limited to a ratio of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

  private final int parentId;
  private final boolean adjustWidth, adjustHeight;
  private final double widthRatio, heightRatio;
  
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  public AspectRatioImageView(Context context,
                              AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);
    // A parentId of View.NO_ID and ratios of 1 are the defaults that turn the ancestor limit off.
    TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
    // mode flags: 1 = adjust width, 2 = adjust height
    adjustWidth = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    adjustHeight = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
    parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    styledAttributes.recycle();
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    double fixedWidth, fixedHeight;
    int vertPadding, horizPadding;
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int maxInternalWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int maxInternalHeight = MeasureSpec.getSize(heightMeasureSpec);
    horizPadding = getPaddingLeft() + getPaddingRight();
    vertPadding = getPaddingTop() + getPaddingBottom();
    // Available content size is the spec size minus padding. Padding is added back when the exact
    // specs are built below.
    fixedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
    fixedHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

    // limit the available size to a ratio of the given ancestor's size
    if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
        View theParent;
        // Walks up the ancestors until one has the id. theParent ends as null if none matches: the
        // root's parent is not a View.
        for (theParent = (View) this.getParent(); theParent != null;
                theParent = theParent.getParent() instanceof View ? (View) theParent.getParent() : null) {
            if (theParent.getId() == parentId) {
                break;
            }
        }
        if (theParent != null) {
            ViewGroup.LayoutParams vlp = theParent.getLayoutParams();

            if (vlp != null) {
                    // fixed layout dimension times ratio, else measured dimension times ratio
                double internalWidthLessMargins
                        = vlp.width > 0 ?
                            widthRatio * vlp.width - horizPadding
                            : theParent.getMeasuredWidth() * widthRatio - horizPadding
                        , internalHeightLessMargins
                        = vlp.height > 0 ?
                            heightRatio * vlp.height - vertPadding
                            : theParent.getMeasuredHeight() * heightRatio - vertPadding
                        ;

                // A limit applies only when it is positive and smaller than the spec size.
                // Example: layout width 400, widthRatio 0.5 and padding 20 give 180. An ancestor
                // with a measured size of 0 gives 0 minus padding, which is not positive, so no
                // limit applies.
                fixedHeight = internalHeightLessMargins > 0 && fixedHeight > internalHeightLessMargins ? internalHeightLessMargins : fixedHeight;
                fixedWidth = internalWidthLessMargins > 0 && fixedWidth > internalWidthLessMargins ? internalWidthLessMargins : fixedWidth;
            }
        }
    }

    final Drawable d = getDrawable();
    if (d != null) {
        if (adjustWidth &&
            adjustHeight) {
            double iWidth = d.getIntrinsicWidth();
            double iHeight = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1 and fall back to default measuring.
            if (iWidth > 0 &&
                iHeight > 0) {
                // scale to fit inside the available size, keeping the aspect ratio
                double ascpectNormalization = Math.min(Math.abs(fixedWidth / iWidth), Math.abs(fixedHeight / iHeight));  // abs in case of negatives

                // Example: with 300×300 available and an intrinsic size of 600×400, the scale is
                // min(0.5, 0.75) = 0.5, giving content of 300×200. Adding 0.5 rounds to the
                // nearest pixel before padding is added.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (iWidth * ascpectNormalization + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (ascpectNormalization * iHeight + 0.5) + vertPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }

        if (adjustWidth) {
            //fix image width, make height default
            double iWidth = d.getIntrinsicWidth();
            if (iWidth > 0) {
                // The width spec is kept. Height is fixedWidth × intrinsic height / intrinsic
                // width, e.g. 300 × 400 / 600 = 200, plus vertical padding.
                super.onMeasure(
                        widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (fixedWidth * d.getIntrinsicHeight() / iWidth + 0.5)
                        + vertPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }

        if (adjustHeight) {
            //fix image height, make width default
            double iHeight = d.getIntrinsicHeight();
            if (iHeight > 0) {
                // Mirrors the width case: width is derived from fixedHeight and the height spec is
                // kept.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * fixedHeight / iHeight + 0.5)
                                + horizPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }


}
