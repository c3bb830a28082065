package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

/**
 * AspectRatioImageView made from its styleable attributes (read through
 * R.styleable.AspectRatioImageView) sizes a 200x100 image to the ratio given.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * setup() takes the activity to resumed, so its window can host the content view used in the
     * last test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the fixed sides and, when given, ratios of the ancestor with id scrollview. */
    private AspectRatioImageView view(String fixedSides, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedSides, fixedSides);
        if (widthRatio != null) {
            // Ratios only apply together with a reference view, so all three attributes are added
            // as a set.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.referenceView, "@id/scrollview");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** Measured width and height for the given room (AT_MOST, or EXACTLY when exact). */
    private static int[] measure(AspectRatioImageView view, int width, boolean exactWidth, int height, boolean exactHeight) {
        view.measure(MeasureSpec.makeMeasureSpec(width, exactWidth ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, exactHeight ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void fixedSidesSetTheOtherSideByTheImageRatio() {
        // Width fixed: 300 wide gives 150 high; with padding 10/5 the 280 of content gives 140, plus 10.
        AspectRatioImageView byWidth = view("width", null, null);
        // Width fixed at 300 on a 2:1 image: 300 * 100 / 200 = 150 high.
        assertArrayEquals(new int[] {300, 150}, measure(byWidth, 300, true, 1000, false));
        byWidth.setPadding(10, 5, 10, 5);
        assertArrayEquals(new int[] {300, 150}, measure(byWidth, 300, true, 1000, false));
        // Height fixed: 100 high gives 200 wide.
        assertArrayEquals(new int[] {200, 100}, measure(view("height", null, null), 1000, false, 100, true));
        // Both fixed: the image fits the room both ways, 300x300 gives 300x150.
        assertArrayEquals(new int[] {300, 150}, measure(view("width|height", null, null), 300, false, 300, false));
    }

    @Test
    public void referenceAncestorLimitsTheRoomByItsRatios() {
        // Half the width and a quarter of the height of a 400x400 ancestor: 200x100, not 300x150.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.scrollview);
        // A fixed layout size is used first: 400 * 0.5 = 200 wide and 400 * 0.25 = 100 high, which
        // a 2:1 image fills exactly.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5", "0.25");
        parent.addView(view);
        assertArrayEquals(new int[] {200, 100}, measure(view, 300, false, 300, false));
        // Without a fixed layout size the measured size counts: half of 240 wide gives 120x60.
        reference.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // With MATCH_PARENT the measured 240x1000 counts: room 120 x 250, so the 2:1 image gives
        // 120x60.
        reference.measure(MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertArrayEquals(new int[] {120, 60}, measure(view, 300, false, 300, false));
        // A reference that is no ancestor (here a sibling) leaves the room as it is, also when the
        // search reaches the root of the screen's window.
        FrameLayout root = new FrameLayout(activity);
        FrameLayout sibling = new FrameLayout(activity);
        sibling.setId(R.id.scrollview);
        root.addView(sibling);
        AspectRatioImageView attached = view("width|height", "0.5", "0.25");
        root.addView(attached);
        // Attached to a window, so the search for the ancestor climbs to the window's root before
        // it gives up.
        activity.setContentView(root);
        assertArrayEquals(new int[] {300, 150}, measure(attached, 300, false, 300, false));
    }
}
