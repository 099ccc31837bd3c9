/*
 * An ImageView that, while being measured, sizes itself so its content keeps the drawable's
 * intrinsic aspect ratio within the space the parent offers. Styled attributes are read once in
 * the constructor. They choose which dimensions may change, and they can name an ancestor view
 * whose size, scaled by widthRatio and heightRatio, further caps the available space. onMeasure
 * finds the limits first, then picks a case from the flags and passes exact specs, with padding
 * added back, to ImageView.onMeasure.
 */
package id.norlavan.kacapisuling;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When set alone, onMeasure keeps the width spec and computes an exact height from the
     * available width.
     */
    private final boolean adjustWidth;
    /**
     * When set alone, the height spec is kept and an exact width is computed from the available
     * height; with both flags, the drawable is scaled to fit both limits.
     */
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size caps the available space; it is matched by walking up the
     * parent chain.
     */
    private final int targetViewId;
    /**
     * Fractions of the target ancestor's size used as caps; both default to 1.0, and the ancestor
     * is ignored when both are 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // adjust is a bit flag: bit 1 adjusts the width and bit 2 the height. A value of 3
        // adjusts both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap. onMeasure checks for that value.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every value is already copied into final fields, so the TypedArray can be recycled here.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int wpadding = getPaddingLeft() + getPaddingRight();
        final int hpadding = getPaddingTop() + getPaddingBottom();

        // This is the space left for content once padding is removed, never below zero. An
        // unspecified spec sets no limit.
        double maxWidth = specWidthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                : Math.max(0, specWidthSize - wpadding);
        double maxHeight = specHeightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                : Math.max(0, specHeightSize - hpadding);

        // If a target ancestor view was supplied, limit the size by its ratio measurements
        if (targetViewId != View.NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0)) {
            View target = null;
            // If no ancestor has the matching id, target stays null and no cap is applied.
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == targetViewId) {
                    target = parent;
                    break;
                }
                parent = (View) parent.getParent();
            }
            if (target != null) {
                final ViewGroup.LayoutParams params = target.getLayoutParams();
                if (params != null) {
                    // MATCH_PARENT and WRAP_CONTENT are negative and a zero width is excluded, so
                    // those fall back to the measured width. Example: a 400 px ancestor with
                    // widthRatio 0.5 and 20 px of horizontal padding gives 400 * 0.5 - 20 = 180.
                    double maxWidthExt = (params.width > 0 ? params.width : target
                            .getMeasuredWidth())
                            * widthRatio - wpadding;
                    double maxHeightExt = (params.height > 0 ? params.height : target
                            .getMeasuredHeight())
                            * heightRatio - hpadding;
                    // The cap can only narrow the limit, and a non-positive cap, such as when
                    // padding exceeds the scaled size, is ignored.
                    if (maxWidthExt > 0 && maxWidth > maxWidthExt) {
                        maxWidth = maxWidthExt;
                    }
                    if (maxHeightExt > 0 && maxHeight > maxHeightExt) {
                        maxHeight = maxHeightExt;
                    }
                }
            }
        }

        // Size the view to the drawable's aspect ratio
        final Drawable d = getDrawable();
        // Without a drawable there is no aspect ratio, so the incoming specs pass through
        // unchanged.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (adjustWidth && adjustHeight) {
            final double drawableWidth = d.getIntrinsicWidth();
            final double drawableHeight = d.getIntrinsicHeight();
            // Without any limit there is nothing to fit, so default ImageView measuring applies.
            if (drawableWidth > 0 && drawableHeight > 0
                    && !(Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight))) {
                // The smaller factor makes the drawable fit inside both limits, and an infinite
                // limit never wins the minimum. Example: a 200x100 drawable with limits of 300x90
                // gives min(1.5, 0.9) = 0.9, so the content is 180x90.
                final double factor = Math.min(Math.abs(maxWidth / drawableWidth),
                        Math.abs(maxHeight / drawableHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
                // back because an EXACTLY spec covers the whole view.
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        (int) (drawableWidth * factor + 0.5) + wpadding,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                        (int) (drawableHeight * factor + 0.5) + hpadding,
                        MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustWidth) {
            final double drawableWidth = d.getIntrinsicWidth();
            if (drawableWidth > 0 && !Double.isInfinite(maxWidth)) {
                // Example: an available width of 300 with a 200x100 drawable gives a height of 300
                // * 100 / 200 = 150, plus vertical padding.
                double height = maxWidth * d.getIntrinsicHeight()
                        / drawableWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        (int) (0.5 + height) + hpadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustHeight) {
            final double drawableHeight = d.getIntrinsicHeight();
            if (drawableHeight > 0 && !Double.isInfinite(maxHeight)) {
                // Mirrors the width case: an available height of 90 with a 200x100 drawable gives
                // a width of 90 * 200 / 100 = 180, plus horizontal padding.
                double width = maxHeight
                        * d.getIntrinsicWidth() / drawableHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + width) + wpadding,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
