/*
 * Shows a swipeable pager with one ThirdPartyFragment for each FindItem passed in the launching
 * Intent, opening at the index given by EXTRA_CURRENT_ITEM. onCreate builds every fragment up
 * front into the fragments list, and the inner adapter reads its count and its pages from that
 * list. Objects registered through addBackTouchListener get first say on back presses and touch
 * events. The activity finishes, or falls back to default touch handling, only when none of them
 * reports having handled the event.
 */
package com.obvetro.mythcall.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.FindItem;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.util.ArrayList;
import java.util.List;

public class BannersActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    public static final String EXTRA_FIND_ITEMS = "Extra_FindItems";
    public static final String EXTRA_CURRENT_ITEM = "Extra_CurrentItem";

    private List<FindItem> findItems = new ArrayList<>();
    /**
     * Filled once in onCreate in the same order as findItems, and indexed directly by the adapter,
     * so page n shows findItems.get(n).
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private ViewPager viewPager;
    private MyAdapter adapter;
    private int currentIndex;
    /**
     * Listeners are added by addBackTouchListener and are not removed in this class. They are
     * polled in list order by both onBackPressed and onTouchEvent.
     */
    private List<BackTouchListener> backTouchListeners = new ArrayList<>();

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        // Resets a fresh Configuration to defaults, font scale included, and applies it to the
        // shared Resources on every call. Any user-level configuration such as a larger font
        // therefore does not reach this screen.
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        return resources;
    }

    @Override
    public void onBackPressed() {
        boolean dealed = false;
        // Every listener is asked, even after an earlier one has returned true, so all of them see
        // the press. The activity finishes only when none of them handled it.
        for (int i = 0; i < backTouchListeners.size(); i++) {
            BackTouchListener btl = backTouchListeners.get(i);
            if (btl.onBackPressed()) {
                dealed = true;
            }
        }
        if (!dealed) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banners);
        Intent intent = getIntent();
        // The extra is read as a Serializable and cast unchecked to List<FindItem>.
        findItems = (List<FindItem>) intent.getSerializableExtra(EXTRA_FIND_ITEMS);
        // With no index extra the pager opens on the first page.
        currentIndex = intent.getIntExtra(EXTRA_CURRENT_ITEM, 0);
        for (int i = 0; i < findItems.size(); i++) {
            Fragment fragment = new ThirdPartyFragment();
            Bundle bd = new Bundle();
            // Each fragment receives its FindItem in its arguments under the key "finditem".
            bd.putSerializable("finditem", findItems.get(i));
            fragment.setArguments(bd);
            fragments.add(fragment);
        }
        viewPager = (ViewPager) findViewById(R.id.vp_banners);
        adapter = new MyAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps two pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(currentIndex);

        // The light-status-bar flag, which turns the icons dark on the white bar, exists only from
        // Android M.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UiStyleUtils.setStatusBarColor(this, Color.WHITE);
            UiStyleUtils.setLightStatusBar(this, true);
        }
    }


    public class MyAdapter extends FragmentPagerAdapter {

        Context context;

        public MyAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * Because super is not called, a page is never removed once it has been added. Together
         * with the fragments list holding every instance, all pages stay in memory.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // pages are kept alive instead of being destroyed
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean dealed = false;
        // Same polling as onBackPressed: every listener sees the event, and super runs only when
        // none of them claims it.
        for (int i = 0; i < backTouchListeners.size(); i++) {
            BackTouchListener btl = backTouchListeners.get(i);
            if (btl.onTouchEvent(event)) {
                dealed = true;
            }
        }
        if (!dealed) {
            super.onTouchEvent(event);
        }
        // Reports the event as consumed in every case, whether or not anything handled it.
        return true;
    }

    /**
     * Each method returns true when the listener has handled the event, which stops the activity's
     * default action.
     */
    public static interface BackTouchListener {
        public boolean onTouchEvent(MotionEvent event);

        public boolean onBackPressed();
    }

    public void addBackTouchListener(BackTouchListener listener) {
        backTouchListeners.add(listener);
    }


}
