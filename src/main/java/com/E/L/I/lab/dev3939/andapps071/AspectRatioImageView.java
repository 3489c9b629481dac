/*
 * An ImageView that sizes itself to keep its drawable's proportions, optionally within a fraction
 * of a chosen ancestor's size. The constructor reads two follow flags, an ancestor id and two
 * ratios from styled attributes. onMeasure subtracts padding to get the space available for
 * content and, if the ancestor is found, may lower it. Then, depending on the flags, it derives
 * one or both dimensions from the drawable's intrinsic size and passes them on as EXACTLY specs.
 * If no flag is set, there is no drawable, or it has no intrinsic size, ImageView measures
 * normally.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: 0x01 sets heightFollowsWidth and 0x02 sets
        // widthFollowsHeight, so a value of 3 sets both; the default 0 leaves measuring to
        // ImageView.
        heightFollowsWidth = (ta.getInt(0, 0) & 0x01) == 0x01;
        widthFollowsHeight = (ta.getInt(0, 0) & 0x02) == 0x02;
        // The default NO_ID turns off the ancestor limit in onMeasure.
        parentViewId = ta.getResourceId(2, View.NO_ID);
        // Both ratios default to 1.0, and when both stay 1.0 the ancestor search is skipped even
        // if an id is set.
        widthRatio = ta.getFloat(3, 1.0f);
        heightRatio = ta.getFloat(1, 1.0f);
        // All values are read before recycle, because the TypedArray must not be used after it is
        // recycled.
        ta.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int extraWidth = getPaddingLeft() + getPaddingRight();
        final int extraHeight = getPaddingTop() + getPaddingBottom();

        // These are content sizes without padding; padding is added back when the exact specs are
        // built below.
        double expectedWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        double expectedHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;

        // Limit the available size to a fraction of the given ancestor's size
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walks up the parent chain and stops at the first View whose id matches, or when the
            // chain reaches a parent that is not a View.
            ViewParent parent = getParent();
            View parentView;
            while ((parentView = (parent instanceof View) ? (View) parent : null) != null)
            {
                if (parentView.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null)
                    {
                        double width;
                        // A positive layout width is a fixed pixel size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's measured
                        // width is used instead. Example: measured width 1000, widthRatio 0.5,
                        // horizontal padding 20 gives a limit of 480.
                        if (params.width > 0)
                            width = params.width *  widthRatio - extraWidth;
                        else
                            width = parentView.getMeasuredWidth() * widthRatio - extraWidth;
                        double height;
                        if (params.height > 0)
                            height = params.height * heightRatio - extraHeight;
                        else
                            height = parentView.getMeasuredHeight() * heightRatio - extraHeight;
                        // The limit can only shrink the available size, and a non-positive limit,
                        // such as one from an ancestor not yet measured, is ignored.
                        if (width > 0 && expectedWidth > width)
                            expectedWidth = width;
                        if (height > 0 && expectedHeight > height)
                            expectedHeight = height;
                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }

        final Drawable d = this.getDrawable();
        if (d != null)
        {
            if (heightFollowsWidth && widthFollowsHeight)
            {
                double dIntWidth = d.getIntrinsicWidth();
                double dIntHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so they fall through to the default
                // measuring.
                if (dIntWidth > 0 && dIntHeight > 0)
                {
                    // With both flags set, the image must fit inside the box, so the smaller scale
                    // wins. Example: drawable 200x100 and space 300x300 give min(1.5, 3) = 1.5, so
                    // the content is 300x150 plus padding.
                    double scaleFactor = Math.min(Math.abs(expectedWidth/dIntWidth), Math.abs(expectedHeight/dIntHeight));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int width = ((int)((dIntWidth * scaleFactor) + 0.5)) + extraWidth;
                    int height = ((int)((dIntHeight * scaleFactor) + 0.5)) + extraHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightFollowsWidth)
            {
                double dIntWidth = d.getIntrinsicWidth();
                if (dIntWidth > 0)
                {
                    // The height follows the drawable's proportions at the available width, and
                    // the width spec is passed on unchanged. Example: width 300 and a 200x100
                    // drawable give a height of 150 plus vertical padding.
                    int height = ((int)((expectedWidth * d.getIntrinsicHeight() / dIntWidth) + 0.5)) + extraHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthFollowsHeight)
            {
                double dIntHeight = d.getIntrinsicHeight();
                if (dIntHeight > 0)
                {
                    // This mirrors the height-follows-width case: the width is derived from the
                    // available height, and the height spec is left as given.
                    int width = ((int)((expectedHeight * d.getIntrinsicWidth() / dIntHeight) + 0.5)) + extraWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
