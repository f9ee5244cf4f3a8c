/*
 * Shows the user's itineraries in three TravelsFragment tabs (all, upcoming and old) in a
 * ViewPager linked to a TabLayout, opening on the upcoming tab. The add menu item opens
 * AddItineraryDetails with request 77. An OK result makes refreshFragments call onAction on each
 * pager fragment that implements Callback. The pager adapter swaps restored fragments into its
 * list, so those calls reach the fragments on screen.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.listeners.Callback;

import java.util.ArrayList;
import java.util.List;

public class MyItinerary extends AppCompatActivity {

    private Toolbar toolbar;
    private ViewPager viewPager;
    public TabLayout tabLayout;
    public AppBarLayout appBarLayout;
    private MyItineraryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_itinerary);
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_import);
        appBarLayout = findViewById(R.id.abMyItinerary);
        toolbar.setTitle(R.string.str_my_itineraries);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);

        setSupportActionBar(toolbar);
        Drawable backArrow = android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (backArrow != null) {
            backArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewPager = findViewById(R.id.vpMyItinerary);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tlMyItinerary);
        tabLayout.setupWithViewPager(viewPager);
        applyTabFont();
        // The limit equals the adapter count (3), so all three pages stay created and attached.
        // That lets refreshFragments reach every tab through the pager's child count.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());
        // Index 1 is the upcoming tab, given the order in setupViewPager.
        viewPager.setCurrentItem(1);
    }

    /**
     * Restyles each tab label to regular case, the asset font and a 12dp pixel size. It must run
     * after setupWithViewPager has created the tabs. It casts the TabLayout's first child, and
     * each of that child's children, to ViewGroup, so a different tab view structure throws
     * ClassCastException.
     */
    public void applyTabFont() {
        final Typeface typeface = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.regular_font_file_name));
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setAllCaps(false);
                    ((TextView) tabViewChild).setTypeface(typeface, Typeface.NORMAL);
                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_12dp));
                }
            }
        }
    }

    /**
     * The order of the addFragment calls fixes the tab indexes: 0 is all, 1 is upcoming and 2 is
     * old. Each title is used both for the fragment and for the tab label.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new MyItineraryPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(TravelsFragment.newInstance(3, getString(R.string.str_all)), getString(R.string.str_all));
        pagerAdapter.addFragment(TravelsFragment.newInstance(1, getString(R.string.str_up_coming)), getString(R.string.str_up_coming));
        pagerAdapter.addFragment(TravelsFragment.newInstance(2, getString(R.string.str_old_travels)), getString(R.string.str_old_travels));
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuAddItinerary) {
            Intent intent = new Intent(this, AddItineraryDetails.class);
            startActivityForResult(intent, 77);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 77:
                if (resultCode == RESULT_OK) {
                    refreshFragments();
                }
                break;
        }
    }

    /**
     * The loop bound is the pager's attached child count, not the adapter count. Index i is taken
     * as a fragment position, and only fragments that implement Callback are told to act.
     */
    public void refreshFragments() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            if (pagerAdapter.getItem(i) instanceof Callback) {
                ((Callback) pagerAdapter.getItem(i)).onAction();
            }
        }
    }

    /**
     * Keeps fragments and titles in parallel lists. getItem returns the fragment at an index,
     * getCount the count and getPageTitle the title; an index past the end throws.
     */
    private class MyItineraryPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled in step with titles by addFragment, so index i in both lists describes the same
         * tab.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public MyItineraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * After the activity is recreated the pager shows the fragments the system restored, not
         * the new ones in the list, so the list is pointed at the ones shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // set replaces the entry at position, so addFragment must already have filled that
            // index, or set throws.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
