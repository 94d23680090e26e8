/*
 * Opens the tutorial and checks each of the first six pages against the parallel drawable, title
 * and text arrays, and the row of dots against the current page. The pager has seven pages but
 * only six dots, and reaching the seventh, index 6, closes the screen.
 */
package fr.dallavio.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void sevenPagesWithTheirDotBackGoesBackAndTheLastPageCloses() {
        Activity tutorial = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class));
        ViewPager pager = tutorial.findViewById(R.id.pagerTutorial);
        LinearLayout dots = tutorial.findViewById(R.id.dotsContainer);
        TypedArray images = tutorial.getResources().obtainTypedArray(R.array.tutorial_drawables);
        TypedArray titles = tutorial.getResources().obtainTypedArray(R.array.tutorial_titles);
        TypedArray texts = tutorial.getResources().obtainTypedArray(R.array.tutorial_texts);
        // Seven pages and six dots: the last page has no dot and serves to close.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());

        for (int page = 0; page < 6; page++) {
            // The page is set without animation, and the looper is drained so the dots are updated
            // before they are read.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 6; i++) {
                // Only the dot at the current index uses the on shape; on page 2, dots 0, 1, 3, 4
                // and 5 are off.
                assertEquals(i == page ? R.drawable.dot_shape_on : R.drawable.dot_shape_off,
                        shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
            }
            // the page shown and the next one, made ahead by the pager
            for (int p = page; p <= page + 1; p++) {
                // instantiateItem returns the fragment the adapter already holds for a page it has
                // made; at page 5 this reaches index 6, the closing page.
                View v = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, p)).getView();
                assertEquals(images.getResourceId(p, 0),
                        shadowOf(((ImageView) v.findViewById(R.id.tutorialImage)).getDrawable()).getCreatedFromResId());
                assertEquals(titles.getString(p), ((TextView) v.findViewById(R.id.tutorialTitle)).getText().toString());
                assertEquals(texts.getString(p), ((TextView) v.findViewById(R.id.tutorialText)).getText().toString());
            }
        }

        // Back from page 5 goes one page back, to 4, instead of closing.
        tutorial.onBackPressed();
        assertEquals(4, pager.getCurrentItem());
        assertFalse(tutorial.isFinishing());
        // Moving to the dotless last page finishes the activity.
        pager.setCurrentItem(6, false);
        assertTrue(tutorial.isFinishing());
    }
}
