/*
 * Hosts the main screen: a bottom navigation bar whose tabs swap a home or a settings fragment
 * into R.id.content, or open a logout confirmation. currentType records the shown tab (1 home, 2
 * settings); it is saved in onSaveInstanceState and restored in onCreate. The logout tab never
 * changes it, so cancelling can restore the check marks. Incoming intents, at creation or through
 * onNewIntent, either rebuild a task stack toward travel details or open settings with a
 * baggage-tracking tag. Permission and activity results whose request codes are not handled here
 * are passed to the current fragment.
 */
package com.zalvinia.inweigh.view.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.View;

import com.elmevo.config.EncryptedKeyStore;
import com.elmevo.utils.SystemUtils;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.TravelDetailsActivity;
import com.zalvinia.inweigh.view.settings.SettingsFragment;
import com.zalvinia.inweigh.view.user.LoginActivity;

public class HomeActivity extends InweighBaseActivity {

    private BottomNavigationView bottomNav;
    /**
     * The fragment last placed in R.id.content; back handling and result forwarding depend on it.
     */
    private Fragment currentFragment;
    public FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Stays 0 until a tab or the settings intent sets it; after onCreate it is 1 or 2.
     */
    private int currentType;
    private String[] requiredPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate creates the analytics instance.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // bottomNav must be found before handleIntent, which sets its check marks.
        bottomNav = findViewById(R.id.navigation);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        requiredPermissions = new String[]{getString(R.string.str_external_storage_read),
                                           getString(R.string.str_external_storage_write),
                                           getString(R.string.str_access_location),
                                           getString(R.string.str_access_fine_location),
                                           getString(R.string.str_camera)};


        // handleIntent runs before tab selection because its settings branch sets currentType to 2
        // and shows settings, and the check below then skips home so that screen is not replaced.
        if (getIntent() != null) {
            handleIntent(getIntent());
        }


        // A recreated activity restores the saved tab; a fresh start opens home unless the intent
        // already opened settings.
        if (savedInstanceState == null) {
            if (currentType != 2)
                selectTab(1);
        } else {
            // Only selectTab cases 1 and 2 and the settings intent assign currentType, so the
            // saved value is 1 or 2 and the tab's fragment is shown again.
            selectTab(savedInstanceState.getInt("currentType"));
        }

        //elevation is only supported from Lollipop onwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation takes pixels, so this is 20 px.
            bottomNav.setElevation(20);
        }
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.nHome:
                                selectTab(1);
                                return true;

                            case R.id.nSettings:
                                selectTab(2);
                                return true;
                            case R.id.nLogout:
                                selectTab(3);
                                return true;
                        }
                        // Returning false for other items keeps them from being shown as selected.
                        return false;
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab type is saved, not the settings tag, so a recreated settings tab shows
        // default settings through selectTab(2).
        outState.putInt("currentType", currentType);
    }

    //show HomeFragment
    private void showHomeFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        currentFragment = HomeFragment.newInstance();
        // replace removes whatever fragment was in R.id.content, so only one tab fragment is shown
        // at a time.
        fragmentTransaction.replace(R.id.content, currentFragment, "HomeFragment").commit();
    }

    /**
     * Show default SettingsFragment
     */
    private void showDefaultSettings() {
        showSettingsFragment("");
    }

    /**
     * Show settings with a fragment opened/included
     *
     * @param tag the fragment tag to bring when fragment is opened
     */
    private void showSettingsFragment(String tag) {
        fragmentTransaction = fragmentManager.beginTransaction();
        // An empty tag gives default settings; any other tag is handed to the fragment.
        currentFragment = (tag.isEmpty()) ? SettingsFragment.newInstance() : SettingsFragment.newInstance(tag);
        fragmentTransaction.replace(R.id.content, currentFragment, "SettingsFragment").commit();
    }


    //confirm logout dialog if user click logout
    private void confirmLogout() {
        CommonUtils.getInstance().showAlertDialog(HomeActivity.this,
                                                  getString(R.string.str_logout_alert), getString(R.string.msg_logout),
                                                  getString(R.string.str_logout), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomInweighApplication.getApplicationInstance().setLogoutAlertShown(false);
                        // The encryption key, unit type and device token are read before
                        // clearPreferences and written back after, so these survive logout.
                        byte[] userEncryptedKey = EncryptedKeyStore.getInstance().getKey();

                        int unitType = UserPreferences.getInstance().getUnitType();
                        String deviceToken = UserPreferences.getInstance().getDeviceToken();

                        UserPreferences.getInstance().clearPreferences();
                        UserPreferences.getInstance().setDeviceToken(deviceToken);
                        UserPreferences.getInstance().setUnitType(unitType);
                        // Clearing seeking lets later pauses pass the not-seeking check in the
                        // base onPause.
                        CustomInweighApplication.getApplicationInstance().setSeeking(false);

                        if (userEncryptedKey != null)
                            EncryptedKeyStore.getInstance().saveKey(userEncryptedKey);

                        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every activity of the task, so back
                        // from login cannot return here; the startActivity override marks
                        // navigation, so this pause keeps Bluetooth on.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }, getString(R.string.str_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectTab(3) checked logout without changing currentType, so cancelling
                        // re-checks the tab that was shown before.
                        switch (currentType) {
                            case 1: {
                                bottomNav.getMenu().findItem(R.id.nLogout).setChecked(false);
                                bottomNav.getMenu().findItem(R.id.nSettings).setChecked(false);
                                bottomNav.getMenu().findItem(R.id.nHome).setChecked(true);
                            }
                            break;

                            case 2: {
                                bottomNav.getMenu().findItem(R.id.nHome).setChecked(false);
                                bottomNav.getMenu().findItem(R.id.nLogout).setChecked(false);
                                bottomNav.getMenu().findItem(R.id.nSettings).setChecked(true);
                            }
                            break;
                        }
                    }
                }
                                                 );
    }

    /**
     * Select bottom navigation tab by type (1 home, 2 settings, 3 logout)
     *
     * @param position type of tab
     */
    private void selectTab(int position) {
        switch (position) {
            case 1: {

                // The shown type is stored before the fragment swap so saved state and back
                // handling see it.
                currentType = position;
                bottomNav.getMenu().findItem(R.id.nLogout).setChecked(false);
                bottomNav.getMenu().findItem(R.id.nSettings).setChecked(false);
                bottomNav.getMenu().findItem(R.id.nHome).setChecked(true);
                showHomeFragment();
            }
            break;
            case 2: {
                currentType = position;
                bottomNav.getMenu().findItem(R.id.nHome).setChecked(false);
                bottomNav.getMenu().findItem(R.id.nLogout).setChecked(false);
                bottomNav.getMenu().findItem(R.id.nSettings).setChecked(true);
                showDefaultSettings();

            }
            break;
            case 3: {
                // The logout case shows the dialog without changing currentType or the fragment;
                // the tab is only checked while the dialog is open.
                confirmLogout();
                bottomNav.getMenu().findItem(R.id.nHome).setChecked(false);
                bottomNav.getMenu().findItem(R.id.nSettings).setChecked(false);
                bottomNav.getMenu().findItem(R.id.nLogout).setChecked(true);
            }
            break;
        }

    }

    @Override
    public void onBackPressed() {
        // Calling onPause directly runs the base pause steps while launchingActivity is still
        // false, so Bluetooth may be turned off; the base onBackPressed then sets the flag, and
        // the real pause that follows skips it.
        if (currentFragment instanceof HomeFragment) {
            onPause();
        }
        // From settings, back returns to the home tab instead of leaving.
        if (currentType == 2) {
            selectTab(1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running instance gets the same routing as one received at
        // creation.
        handleIntent(intent);
    }

    private void navigateFromIntent(Intent intent) {
        if (UserPreferences.getInstance().isLoggedIn()) {
            // When logged in, the stack is Home, then MyItinerary, then travel details if present;
            // startActivities shows the last one on top with the others behind it.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            taskStackBuilder.addNextIntent(new Intent(this, HomeActivity.class));
            taskStackBuilder.addNextIntent(new Intent(this, MyItinerary.class));
            // Without both extras the stack ends at MyItinerary.
            if (intent != null && intent.hasExtra("route_type") && intent.hasExtra("travel_id")) {
                Intent travelIntent = new Intent(this, TravelDetailsActivity.class);
                travelIntent.putExtra("route_type", intent.getExtras().getString("route_type"));
                // The incoming travel_id extra is passed on under the key travelId, with
                // itineraryType fixed at 1.
                travelIntent.putExtra("travelId", intent.getExtras().getString("travel_id"));
                travelIntent.putExtra("itineraryType", 1);
                taskStackBuilder.addNextIntent(travelIntent);

            }
            taskStackBuilder.startActivities();

        } else {
            Intent i = new Intent(HomeActivity.this, LoginActivity.class);
            // When called from onCreate, currentType is still 0, so the following onBackPressed
            // closes this activity; with settings shown it switches to home instead.
            startActivity(i);
            onBackPressed();
        }
    }

    /**
     * handle the extras of an incoming intent
     *
     * @param intent the intent carrying travel or settings extras
     */
    private void handleIntent(Intent intent) {
        // Routes to travel details only when both extras are present and non-empty; the hasExtra
        // checks run before each getString.
        if (intent.getExtras() != null && intent.hasExtra("route_type") &&
            !intent.getExtras().getString("route_type").isEmpty() &&
            intent.hasExtra("travel_id") && !intent.getExtras().getString("travel_id").isEmpty()) {
            navigateFromIntent(intent);
        } else if (intent.getExtras() != null && intent.hasExtra("open_settings_track_baggage") &&
                   intent.getExtras().getString("open_settings_track_baggage").equals("settings")) {
            // Sets the type directly instead of calling selectTab(2), which would show default
            // settings without the tag.
            currentType = 2;
            bottomNav.getMenu().findItem(R.id.nHome).setChecked(false);
            bottomNav.getMenu().findItem(R.id.nLogout).setChecked(false);
            bottomNav.getMenu().findItem(R.id.nSettings).setChecked(true);
            showSettingsFragment("retry_track_baggage");
        }


    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 666 is handled here and never forwarded to the fragment.
            case 666:
                // stops at the first permission that was not granted; the result is not used
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                }
                break;

            default:
                // Other codes are forwarded only once a fragment has been shown.
                if (currentFragment != null)
                    currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base onActivityResult clears launchingActivity before the request code is examined.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1102:
                // Both arrays are read from the result data; the loop runs only when at least one
                // permission was granted and fewer than all were rejected, e.g. 2 granted and 1
                // rejected out of 3.
                String[] grantedPermissions =
                        data.getStringArrayExtra("EXTRA_ACTIVITY_RESULT_GRANTED_PERMISSIONS");
                String[] rejectedPermissions =
                        data.getStringArrayExtra("EXTRA_ACTIVITY_RESULT_REJECTED_PERMISSIONS");
                if (grantedPermissions.length != 0 &&
                    rejectedPermissions.length != CommonUtils.getInstance().permissions.length) {
                    for (int i = 0; i < CommonUtils.getInstance().permissions.length; i++) {
                        // Stops at the first CommonUtils permission missing from the granted list,
                        // compared ignoring case.
                        if (!SystemUtils.getInstance()
                                .containsIgnoreCase(CommonUtils.getInstance().permissions[i],
                                                    grantedPermissions)) {
                            break;
                        }
                    }
                }
                break;

            // Other request codes go to the current fragment, if one has been shown.
            default:
                if (currentFragment != null)
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }


}
