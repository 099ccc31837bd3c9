/*
 * Measures AspectRatioImageView under Robolectric with hand-made measure specs and checks the size
 * it settles on. Every view comes from the view helper: a 200x100 drawable, adjust flags given as
 * text, and ratios of 0.5 wide by 1.0 high against the view with id content. Each case calls
 * measure directly and compares the measured width and height. Across the cases the adjusted side,
 * the padding, unspecified specs and whether the named ancestor is present are varied.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with a 200x100 drawable and the adjust flags, capped by @android:id/content. */
    private AspectRatioImageView view(int padding, String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.targetView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * makeMeasureSpec takes the size first and the mode second; this helper takes the mode first
     * so calls read like the spec.
     */
    private static int spec(int mode, int size) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    private static void assertSize(AspectRatioImageView view, int width, int height) {
        assertEquals("width", width, view.getMeasuredWidth());
        assertEquals("height", height, view.getMeasuredHeight());
    }

    @Test
    public void adjustWidthTakesTheHeightFromTheWidth() {
        AspectRatioImageView view = view(0, "width");
        view.measure(spec(MeasureSpec.EXACTLY, 300), spec(MeasureSpec.AT_MOST, 1000));
        // The drawable is 2:1, so an exact width of 300 gives a height of 300 / 2 = 150, well
        // inside the 1000 limit.
        assertSize(view, 300, 150);
    }

    @Test
    public void adjustHeightTakesTheWidthFromTheHeight() {
        AspectRatioImageView view = view(0, "height");
        view.measure(spec(MeasureSpec.AT_MOST, 1000), spec(MeasureSpec.EXACTLY, 50));
        // An exact height of 50 on a 2:1 drawable gives a width of 50 * 2 = 100.
        assertSize(view, 100, 50);
    }

    @Test
    public void adjustBothFitsTheDrawableInBothLimits() {
        AspectRatioImageView view = view(0, "width|height");
        view.measure(spec(MeasureSpec.AT_MOST, 300), spec(MeasureSpec.AT_MOST, 300));
        // Width binds here: 300 wide gives 150 high, which fits under 300.
        assertSize(view, 300, 150);
        view.measure(spec(MeasureSpec.AT_MOST, 600), spec(MeasureSpec.AT_MOST, 100));
        // Height binds here: 100 high gives 200 wide, which fits under 600.
        assertSize(view, 200, 100);
    }

    @Test
    public void paddingIsLeftOutOfTheRatioAndAddedBack() {
        AspectRatioImageView view = view(10, "width");
        view.measure(spec(MeasureSpec.EXACTLY, 320), spec(MeasureSpec.AT_MOST, 1000));
        // 320 less 20 of padding leaves 300 for content, which gives 150 high; adding the 20 back
        // gives 170.
        assertSize(view, 320, 170);
        // Padding wider than the width leaves no room for content, not a negative height.
        view.measure(spec(MeasureSpec.EXACTLY, 10), spec(MeasureSpec.AT_MOST, 1000));
        // 10 less 20 of padding is below zero, so the content is 0 high and only the 20 of padding
        // is left.
        assertSize(view, 10, 20);
    }

    @Test
    public void anUnspecifiedSideSetsNoLimit() {
        AspectRatioImageView view = view(0, "width|height");
        // In a vertical scroll the width alone limits the picture.
        view.measure(spec(MeasureSpec.EXACTLY, 300), spec(MeasureSpec.UNSPECIFIED, 0));
        assertSize(view, 300, 150);
        // With no limit at all the drawable keeps its own size.
        view.measure(spec(MeasureSpec.UNSPECIFIED, 0), spec(MeasureSpec.UNSPECIFIED, 0));
        assertSize(view, 200, 100);
    }

    @Test
    public void theNamedAncestorCapsTheSizeByItsRatio() {
        AspectRatioImageView view = view(10, "width|height");
        FrameLayout target = new FrameLayout(context);
        target.setId(android.R.id.content);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        target.addView(middle);
        middle.addView(view);
        // The view sits one FrameLayout below the target, so the ancestor with the content id is
        // found through more than one parent.
        view.measure(spec(MeasureSpec.AT_MOST, 1000), spec(MeasureSpec.AT_MOST, 1000));
        // 400 * 0.5 - 20 = 180 wide for the 200x100 drawable: 180x90, plus the padding.
        assertSize(view, 200, 110);
        // Without that ancestor the same view fills the limits: 980x490, plus the padding.
        target.setId(android.R.id.list);
        view.measure(spec(MeasureSpec.AT_MOST, 1000), spec(MeasureSpec.AT_MOST, 1000));
        assertSize(view, 1000, 510);
    }
}
