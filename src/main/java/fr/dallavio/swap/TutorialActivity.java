package fr.dallavio.swap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.dallavio.swap.utils.MetricsTools;

public class TutorialActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Pages 0 to 6; selecting page 6 finishes the activity, so only pages 0 to 5 show content with
     * a dot.
     */
    private static final int NUM_PAGES=7;

    public static final String PAGER_POSITION_INT = "PAGER_POSITION";
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private boolean isFirstTimeShow = true;

    private ImageView[] dots;
    private LinearLayout dotsContainer;
    private static final int DOT_DIAMETER_DP = 15;
    private static final int DOT_MARGIN_HORIZONTAL_DP = 3;

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        // After a stay in the background the splash screen is started on top; this activity is not
        // finished.
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this,SplashScreenActivity.class);
            startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        // Paired with stopActivityTransitionTimer in onResume.
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mPager = (ViewPager) findViewById(R.id.pagerTutorial);
        mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(this);

        dotsContainer = (LinearLayout) findViewById(R.id.dotsContainer);
        // Six dots, one for each of pages 0 to 5; page 6 closes the activity and has no dot.
        dots = new ImageView[6];
        for (int i = 0; i < dots.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setBackgroundResource(R.drawable.dot_shape_off);
            MetricsTools metricsTools = new MetricsTools(getApplicationContext());
            // Dot size and margins are given in dp and converted to pixels for the screen.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(metricsTools.dpToPx(DOT_DIAMETER_DP), metricsTools.dpToPx(DOT_DIAMETER_DP));
            lp.setMargins(metricsTools.dpToPx(DOT_MARGIN_HORIZONTAL_DP), 0, metricsTools.dpToPx(DOT_MARGIN_HORIZONTAL_DP), 0);
            iv.setLayoutParams(lp);
            dotsContainer.addView(iv);
        }
    }

    @Override
    public void onBackPressed() {
        // If the user is currently looking at the first step, allow the system to handle the
        // Back button. This calls finish() on this activity and pops the back stack.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Updates the colors of the dots reflecting the current pager position
     *
     * @param position the current position of the pager
     */
    @Override
    public void onPageSelected(int position) {

        Log.d("########", "" + position + " selected");



        if (position == NUM_PAGES-1) {
            finish();
        }

        // Guards against positions with no dot, such as the last page.
        if ((dotsContainer != null) && (position < dotsContainer.getChildCount())) {

            // On the selected dot we put 'dot_shape_on' as background image
            dotsContainer.getChildAt(position).setBackgroundResource(R.drawable.dot_shape_on);

            // On the other dots we put 'dot_shape_off' as background image
            for (int i = 0; i < dotsContainer.getChildCount(); i++) {
                if (i != position) {
                    dotsContainer.getChildAt(i).setBackgroundResource(R.drawable.dot_shape_off);
                }
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do
    }

    /**
     * Draw the first dot turned on
     * isFirstTimeShow is a boolean flag to prevent method redundant calls
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // The first callback lights the first dot before any page has been selected; later changes
        // are handled in onPageSelected.
        if (isFirstTimeShow) {

            Log.d("######## s", ""+ position);

            dotsContainer.getChildAt(position).setBackgroundResource(R.drawable.dot_shape_on);
            isFirstTimeShow = false;
        }
    }


    /**
     * Adapter which manage the tutorial pages
     */
    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Log.d("######## a", ""+ position);

            // The position is passed in the arguments so it is still there when the pager
            // recreates the fragment from saved state.
            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt(PAGER_POSITION_INT, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
