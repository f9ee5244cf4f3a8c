/*
 * Hosts a two-tab file picker and returns the chosen URIs to its caller. onCreate sets the layout,
 * requests external storage read and write permission, and builds an indefinite snackbar. The
 * pager, tabs and per-tab FileListFragments are built only in onActivityResult, once the returned
 * data lists both permissions and flags them as already held. The snackbar's text selects all
 * valid entries in the current tab, and its action finishes with that tab's selected URIs. Each
 * fragment hands this activity to its list adapter as the ChooserCallbacks.
 */
package com.elmevo.filechooser;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.elmevo.custombehavior.SnackbarMoveUpwardBehavior;
import com.elmevo.customview.NonSwipeableViewPager;
import com.elmevo.utils.SystemUtils;
import com.elmevo.servicelibrary.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileChooserActivity extends AppCompatActivity implements ChooserCallbacks {
    private NonSwipeableViewPager viewPager;
    private StoragePagerAdapter pagerAdapter;
    /**
     * These option fields stay at their defaults until onActivityResult reads the launch intent.
     * StoragePagerAdapter copies them when constructed, so they must be set before it is built.
     */
    private int maxFileSize;
    private String[] allowedMimeTypes;
    /**
     * Null when the layout lacks main_content; the show and hide methods check for that.
     */
    private Snackbar snackbar;
    private int maxFileCount;
    private View snackbarText;
    private boolean folderSelectable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_chooser);
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // The pager is not built here. onActivityResult reads the granted permissions from the
        // returned data and builds it then.
        SystemUtils.getInstance().requestPermissions(this, permissions,
                new String[]{"External Storage Read", "External Storage Write"});

        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        if (coordinatorLayout != null) {
            setupSnackbar(coordinatorLayout);
        }
    }

    private void setupSnackbar(CoordinatorLayout coordinatorLayout) {
        // LENGTH_INDEFINITE keeps the bar up until hideSnackbar dismisses it or the done action
        // finishes the activity.
        snackbar = Snackbar.make(coordinatorLayout,
                getString(R.string.select_all), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done returns only the selection of the tab that is visible when it is tapped.
                FileListFragment fragmentWithInfo = (FileListFragment) pagerAdapter.getItem(
                        viewPager.getCurrentItem());
                // The launch intent itself becomes the result, so the caller gets back every
                // launch extra alongside the selected URIs.
                Intent resultIntent = getIntent();
                // The cast requires getSelectedUris to return a Serializable object, such as an
                // ArrayList, or tapping Done throws ClassCastException.
                resultIntent.putExtra("EXTRA_FILES_TO_UPLOAD", (Serializable) fragmentWithInfo.getAdapter().getSelectedUris());
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Runs after layout. It forces full width and installs a SwipeDismissBehavior whose
        // canSwipeDismissView(View) always returns false.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams lp = snackbarLayout.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    SwipeDismissBehavior behavior = new SwipeDismissBehavior() {
                        @Override
                        public boolean canSwipeDismissView(View view) {
                            return false;
                        }
                    };

                    ((CoordinatorLayout.LayoutParams) lp).setBehavior(behavior);
                    // Setting the params again makes the width change and the new behavior take
                    // effect on the next layout.
                    snackbarLayout.setLayoutParams(lp);

                }

                // The listener removes itself, so the width and behavior are applied only once,
                // after the first layout. The older removal method is needed below API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    snackbarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    snackbarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        };
        snackbarLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // Looks up the design library's text view inside the snackbar so the activity can make it
        // tappable and toggle its visibility.
        snackbarText = snackbarLayout.findViewById(android.support.design.R.id.snackbar_text);

        snackbarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileListFragment fragmentWithInfo = (FileListFragment) pagerAdapter.getItem(
                        viewPager.getCurrentItem());
                // Acts on the visible tab's adapter only; the other tab keeps its own selection.
                fragmentWithInfo.getAdapter().selectAllValid();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Before the permission result the pager is not built yet, so Back simply leaves.
        if (pagerAdapter == null) {
            super.onBackPressed();
            return;
        }
        FileListFragment fragmentWithInfo = (FileListFragment) pagerAdapter.getItem(
                viewPager.getCurrentItem());
        // Back leaves the activity only when the current tab's adapter cannot go up a folder;
        // otherwise the press goes up one folder.
        if (fragmentWithInfo.getAdapter().navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data the grant state cannot be read, so the chooser finishes.
        if (data == null) {
            finish();
            return;
        }
        String[] permissions = data.getStringArrayExtra("EXTRA_ACTIVITY_RESULT_GRANTED_PERMISSIONS");
        boolean permissionPresent = data.getBooleanExtra(
                "EXTRA_ACTIVITY_RESULT_ALREADY_HAS_PERMISSION", false);
        // Both read and write must appear in the granted list, or the activity finishes. If both
        // are listed but the already-has-permission flag is false, the activity is recreated so
        // the fresh grant is checked again.
        if (SystemUtils.getInstance().containsIgnoreCase(
                Manifest.permission.READ_EXTERNAL_STORAGE, permissions) &&
                SystemUtils.getInstance().containsIgnoreCase(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions)) {
            if (permissionPresent) {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    // Missing extras fall back to 0, null or false, and these values are passed
                    // unchanged to each fragment.
                    maxFileSize = launchIntent.getIntExtra("max_file_size", 0);
                    allowedMimeTypes = launchIntent.getStringArrayExtra("allowed_mime_type");
                    maxFileCount = launchIntent.getIntExtra("EXTRA_MAX_NO_OF_FILES", 0);
                    folderSelectable = launchIntent.getBooleanExtra("isFolderSelectable",
                            false);
                }

                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                // Built only after the fields above are read, because its constructor copies them
                // into the two fragments.
                pagerAdapter = new StoragePagerAdapter(getSupportFragmentManager());

                viewPager = findViewById(R.id.view_pager_container);
                if (viewPager != null) {
                    viewPager.setAdapter(pagerAdapter);
                    // On a page change, the snackbar is shown when the new page's adapter reports
                    // hasSelection, and hidden otherwise.
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // getItem returns the instance stored in the adapter's list, so the
                            // same fragment's adapter is checked each time.
                            FileListFragment currentFragment = (FileListFragment)
                                    pagerAdapter.getItem(position);
                            if (currentFragment != null) {
                                if (currentFragment.getAdapter().hasSelection()) {
                                    showSnackbar();
                                } else {
                                    hideSnackbar();
                                }
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    TabLayout tabLayout = findViewById(R.id.view_tab_layout_storage_type);
                    if (tabLayout != null) {
                        // The tabs take their titles from getPageTitle and follow the pager.
                        tabLayout.setupWithViewPager(viewPager);
                    }

                    // This view's layout params must be CoordinatorLayout.LayoutParams holding a
                    // SnackbarMoveUpwardBehavior, or the casts throw ClassCastException.
                    View behaviorHolder = findViewById(R.id.behavior_holder);
                    if (behaviorHolder != null) {
                        ((SnackbarMoveUpwardBehavior) ((CoordinatorLayout.LayoutParams) behaviorHolder.getLayoutParams())
                                .getBehavior()).setViews(findViewById(R.id.appBar), viewPager);
                    }
                }
            } else {
                recreate();
            }
        } else {
            finish();
        }
    }

    @Override
    public void showSnackbar() {
        if (snackbar != null) {
            snackbar.show();
        }
    }

    @Override
    public void hideSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void showSnackbarText() {
        if (snackbarText != null) {
            snackbarText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideSnackbarText() {
        if (snackbarText != null) {
            // INVISIBLE, unlike GONE, keeps the text's layout space, so the snackbar's layout is
            // unchanged while the text is hidden.
            snackbarText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isSnackbarShown() {
        return snackbar.isShown();
    }

    @Override
    public Context getContext() {
        // The activity serves as its own Context for callers that hold only ChooserCallbacks.
        return this;
    }

    /**
     * Exactly two pages: storage type 0 at index 0 and storage type 1 at index 1. getCount() returns 2 to
     * match the list size.
     */
    public class StoragePagerAdapter extends FragmentPagerAdapter {

        /**
         * Both fragments are created once in the constructor and kept, so getItem hands out the
         * same instances rather than new ones.
         */
        private List<FileListFragment> fragments = new ArrayList<>();

        public StoragePagerAdapter(FragmentManager fm) {
            super(fm);

            // storage type 0 is internal, 1 is external
            fragments.add(FileListFragment.newInstance(0, maxFileSize, allowedMimeTypes,
                    maxFileCount, folderSelectable));
            fragments.add(FileListFragment.newInstance(1, maxFileSize, allowedMimeTypes,
                    maxFileCount, folderSelectable));
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 is titled External.
            return position == 0 ? "Internal" : "External";
        }
    }
}
