/*
 * Provides a shared activity base that reports soft keyboard changes from layout passes, hides the
 * keyboard when a touch lands outside a registered view, logs screen events to Firebase Analytics
 * and turns Bluetooth off when the app is paused by something other than its own navigation. The
 * launchingActivity flag is set by the four start overrides, onBackPressed and finish, and cleared
 * by onActivityResult and at the end of onPause, so it covers only the next pause. The keyboard
 * listener is attached once a subclass calls setupLayoutListener and is removed in onDestroy.
 * Subclasses react by overriding onKeyboardHidden and onKeyboardHeightChanged.
 */
package com.zalvinia.inweigh.view;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomInweighApplication;

/**
 * An abstract base activity used to implement functionality common to all the activities of the
 * application for sake of easy access.
 */
@SuppressLint("Registered")
public abstract class InweighBaseActivity extends AppCompatActivity {

    /**
     * A global layout listener used to notify of changes in the layout such as keyboard open/hidden
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver
            .OnGlobalLayoutListener() {
        // Runs on every layout pass of the observed tree, so the keyboard callbacks may fire
        // repeatedly with the same value.
        @Override
        public void onGlobalLayout() {
            getWindow().findViewById(android.R.id.content).getTop();

            //Height difference between the root view and the content container
            int heightDiff = contentContainer.getRootView().getHeight() - contentContainer
                    .getHeight();

            // Visibility is decided by the window frame test in isKeyboardVisible; heightDiff is
            // only the value passed on.
            if (!isKeyboardVisible(contentContainer.getRootView())) {
                //The keyboard is most likely hidden
                onKeyboardHidden();
            } else {
                // Example: a root height of 1920 and a container height of 1100 give 820, reported
                // as 720 after the 100 px deduction.
                heightDiff -= 100;
                //The keyboard is now visible
                onKeyboardHeightChanged(heightDiff);
            }
        }
    };
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * The on-screen rectangle of this view is the area inside which touches do not hide the
     * keyboard; null turns the outside-touch check off.
     */
    private View dismissibleView;
    private boolean layoutListenerAdded = false;
    private boolean launchingActivity = false;
    private boolean dismissOnOutsideTouch = false;
    private FirebaseAnalytics firebaseAnalytics;
    private ViewGroup contentContainer;

    static {
        // Runs once when the class loads, before any instance exists, so every subclass can
        // inflate vector drawables from resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * isShown is true only when the root view and all its ancestors are visible and attached to a
     * window.
     */
    public boolean isWindowShown() {
        View decorView = getWindow().getDecorView();
        View rootView = decorView.getRootView();
        return rootView.isShown();
    }

    /**
     * Builds the rectangle in screen coordinates, e.g. a 300x100 view at (40, 200) gives left 40,
     * top 200, right 340, bottom 300.
     */
    protected Rect getViewRect(View v) {
        Rect viewRect = new Rect();
        int[] viewCoordinates = new int[2];
        v.getLocationOnScreen(viewCoordinates);
        viewRect.left = viewCoordinates[0];
        viewRect.top = viewCoordinates[1];
        viewRect.right = viewCoordinates[0] + v.getWidth();
        viewRect.bottom = viewCoordinates[1] + v.getHeight();
        return viewRect;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //dismiss keyboard if user touches outside the view
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Only ACTION_DOWN is checked, so one tap triggers the dismissal at most once.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (dismissibleView != null) {
                    Rect modalRect = getViewRect(dismissibleView);
                    if (!modalRect.contains(x, y) && dismissOnOutsideTouch) {
                        CommonUtils.getInstance().hideKeyboardFromFocus(this);
                        // The listener receives null instead of a dialog, so listeners must not
                        // use the argument.
                        if (dismissListener != null)
                            this.dismissListener.onDismiss(null);
                    }
                }
                break;
        }
        // The event is always passed on, so the touched view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(event);
    }

    private boolean isKeyboardVisible(View rootView) {
        // The threshold is in dp and scaled by density; at density 3 it is 300 px, so a root
        // bottom of 1920 and a visible frame bottom of 1100 give 820 and count as visible.
        final int SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD * dm.density;
    }

    /**
     * Set up layout listener
     *
     * @param contentID id of the view group whose layout changes are observed
     */
    protected void setupLayoutListener(int contentID) {
        // Repeated calls do nothing, so the listener is never added twice and the container set by
        // the first call is kept.
        if (layoutListenerAdded) {
            return;
        }
        // contentID must name a ViewGroup already in the content view, so this is called after
        // setContentView.
        contentContainer = findViewById(contentID);
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutListenerAdded = true;
    }


    protected void onKeyboardHidden() {
    }

    protected void onKeyboardHeightChanged(int heightDifference) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (firebaseAnalytics == null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    public void trackScreen(String title) {
        if (title == null) return;

        // trackScreen may run before onCreate, so the instance is created here too if still
        // missing.
        if (firebaseAnalytics == null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        Bundle bundle = new Bundle();
        bundle.putString("type", "Activity");
        // An empty title falls back to the class name with "Activity" removed, e.g. HomeActivity
        // logs "Home"; a null title logs nothing.
        bundle.putString("name", (title.isEmpty()) ? this.getClass().getSimpleName().replace("Activity", "") :
                                 title.replace("Activity", ""));
        firebaseAnalytics.logEvent("screen", bundle);
    }

    @Override
    protected void onPause() {
        //hide keyboard.
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        // Bluetooth is turned off only when all of these hold: the pause is not app navigation,
        // startup is done, no seek is running and Bluetooth LE is on.
        if (!launchingActivity && CustomInweighApplication.getApplicationInstance().getStartupDone() &&
            !CustomInweighApplication.getApplicationInstance().isSeeking() && isBluetoothLeOn()) {
            disableBluetooth();
        }
        // Reset after the check so one navigation protects only the pause it causes.
        this.launchingActivity = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        super.onDestroy();
        // contentContainer is set only when the flag is true, so the removal never runs without a
        // container.
        if (layoutListenerAdded)
            contentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    @Override
    public void startActivity(@android.support.annotation.NonNull Intent intent) {
        // Marks in-app navigation so the pause this start causes keeps Bluetooth on.
        this.launchingActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        this.launchingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(@android.support.annotation.NonNull Intent intent,
                              @android.support.annotation.Nullable Bundle options) {
        this.launchingActivity = true;
        super.startActivity(intent, options);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        this.launchingActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning result ends the navigation, so later pauses may turn Bluetooth off again.
        this.launchingActivity = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        // Leaving by back counts as app navigation, so the following pause keeps Bluetooth on.
        this.launchingActivity = true;
        super.onBackPressed();
    }

    /**
     * Lets callers mark or clear navigation for pauses that do not pass through these overrides.
     */
    public void setLaunchingActivity(boolean launchingActivity) {
        this.launchingActivity = launchingActivity;
    }


    /**
     * disable blue tooth
     */
    public void disableBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth service the method returns before clearing startupDone.
        if (bluetoothManager == null) return;

        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null || (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())) {
            mBluetoothAdapter.disable();
        }
        // Clearing startupDone makes later pauses skip disabling until startup is marked done
        // again.
        CustomInweighApplication.getApplicationInstance().setStartupDone(false);
    }

    public boolean isBluetoothLeOn() {
        return CommonUtils.getInstance().isBluetoothLeEnabled(this);
    }

    @Override
    public void finish() {
        // Finishing counts as navigation, so the closing pause keeps Bluetooth on.
        launchingActivity = true;
        super.finish();

    }
}
