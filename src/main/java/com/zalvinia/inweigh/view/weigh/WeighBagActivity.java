/*
 * Drives the bag-weighing screen. A weight comes either from a Bluetooth LE scale or from the
 * manual field. It is run through the bundled JavaScript function invoke together with the
 * server's weigh-bag configuration, and the returned charges, hint and dimension are shown and
 * posted back as a bag record. onCreate loads the script into a Rhino scope and requests the
 * configuration; handleMessage stores it in configJson, which the charge calculation and
 * startBleScan both depend on. In scale mode (scaleMode 1), onResume leads through device setup,
 * location, the Bluetooth-enable prompt and scanning; scanner callbacks end in
 * onCharacteristicRead, which decodes frames and locks the weight after five equal readings.
 * Manual mode (scaleMode 2) skips the scale, and there, as with a locked weight, each computed
 * result goes straight to saveBag(1).
 */
package com.zalvinia.inweigh.view.weigh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevo.custombehavior.DecimalInputFilter;
import com.elmevo.utils.SystemUtils;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.BleUuids;
import com.zalvinia.inweigh.common.BluetoothScanner;
import com.zalvinia.inweigh.common.CircularProgressBar;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.CustomRadioButton;
import com.zalvinia.inweigh.common.CustomScrollView;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.LocationHelper;
import com.zalvinia.inweigh.common.LocationProvider;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.listeners.BleScanListener;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.RoundTripDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.TravelDetailsActivity;
import com.zalvinia.inweigh.view.settings.AddDeviceActivity;
import com.zalvinia.inweigh.view.user.ReportActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * Implements the callbacks of WebServiceHandler (through Handler.Callback), BluetoothScanner
 * (BleScanListener), LocationHelper and ScaleController, so all of them report back into this one
 * object and work on its shared fields.
 */
public class WeighBagActivity extends InweighBaseActivity implements Handler.Callback, View.OnClickListener, BleScanListener, LocationHelper.Callback, ScaleController.ScaleListener {

    /**
     * Value of scaleMode while weighing with the Bluetooth scale; the code writes the literal 2
     * for manual entry, and the mode switch is checked exactly when scaleMode is 2.
     */
    private final int modeCode = 1;
    /**
     * Values of unitType; any value other than kgUnitCode is treated as pounds in the labels, the
     * input limit and the ring conversion.
     */
    private final int lbUnitCode = 2, kgUnitCode = 1;
    /**
     * Request code of AddDeviceActivity, answered in onActivityResult.
     */
    private final int addDeviceRequest = 4320;
    /**
     * scanning guards setScanning against starting or releasing twice. bluetoothOn is read only
     * inside setScanning, so it must be set before that call. enableRequested stops
     * requestBluetoothEnable from opening a second system prompt until the result for request 1
     * arrives.
     */
    private boolean scanning, connecting, stopBluetoothAlert = true, bluetoothOn, enableRequested;
    /**
     * weightLocked freezes a stable scale reading: onWeightReceived then saves, and resetWeight
     * and new readings leave it alone until Reset, a bag-kind change or a lost device clears it.
     * saveEnabled mirrors the script's save_enable and drives the save button.
     */
    private boolean weightLocked, saveEnabled;
    private RelativeLayout fullContainer, retryContainer;
    private CustomTextView errorText, statusText, hintText, actualChargesText, overChargesText, dimensionText, lockStatusText, deviceNameText;
    private CustomEditText bagNameField, bagNumberField, weightField;
    private CustomButton retryButton, calculateButton;
    private ProgressView loader;
    private CircularProgressBar progressBar;
    private Toolbar toolbar;
    private WebServiceHandler apiClient;
    private Baggage baggage;
    private CustomScrollView scrollView;
    /**
     * configJson stays empty until the configuration reply arrives; requestWeighBagConfig,
     * startBleScan and the script call all read it. weighResponse holds the last script result as
     * JSON text, is cleared for every new non-zero weight, and must be non-empty for Report and
     * saveBag. Charges are kept as strings because saveBag sends them as they are.
     */
    private String configJson = "", travelId, passengerId, jsScript = "", baggageId, baggageAlias, actualCharges = "0", overCharges = "0", chargeHint = "", bagDimension = "", weighResponse = "", routeId = "", routeType = "", currencyCode = "USD", deviceAddress = "";
    /**
     * bagType marks the record as new (newBagType) or as an update of the bag passed in
     * (savedBagType), while bagKind follows the carry-on/check-in radios. resetStability restores
     * stableCount, stableSample and retryCount to 3, 0 and 3; retryCount limits reconnects in
     * onStatusChanged. totalWeight is the allowance weight taken from the script result.
     */
    private int bagCount = 0, carryOnCount = 0, checkInCount = 0, savedBagType = 2, newBagType = 1, stableSample = 0, stableCount = 3, retryCount = 3, checkInType = 2, carryOnType = 1, unitType = 1, bagType, totalWeight = 0, bagKind = checkInType, weightType, scaleMode = 1;
    /**
     * lastWeight and previousWeight are the two newest scale readings compared in
     * onCharacteristicRead; latitude and longitude come from the location picker and are zero when
     * it returned no position.
     */
    private double bagWeight = 0.0d, lastWeight = 0.0d, previousWeight = 0.0d, latitude = 0.0d, longitude = 0.0d;
    private ScriptableObject jsScope;
    private Context jsContext;
    private ScaleController scaleController;
    /**
     * Sliding window of scale readings used by isWeightStable; it holds four values between calls
     * once filled.
     */
    private List<Double> weightHistory = new ArrayList<>();
    /**
     * Holds at most the one GATT service kept by onServiceFound; whether it is empty is how
     * several methods tell if a connection reached service discovery.
     */
    private ArrayList<BluetoothGattService> services = new ArrayList<>();
    private BluetoothScanner bleManager;
    private Animation spinAnimation;
    /**
     * Set from the script result when weight_type is 2; saveBag sends it as api_details in place
     * of the single start/end entry.
     */
    private JSONArray weightIds;
    private LocationHelper locationHelper;
    /**
     * Matching scale devices in the order found; reconnects use the first entry.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    // Fallback configuration used when the weigh-bag configuration request fails
    private String defaultResponse = "{\"success\": 1,\"message\": \"Success\",\"current_date\": \"2018-11-19\",\"data\": {\"currency_code\": \"" + UserPreferences.getInstance().getCurrencyCode() + "\",\"weight_type\": \"1\",\"bag_unit_type\": \"" + UserPreferences.getInstance().getUnitType() + "\",\"allowance\": [],\"carryonallowance\": [],\"excess\": []}}";
    private TextInputLayout bagNumberLayout, bagNameLayout;
    private SwitchCompat modeSwitch;
    private CustomRadioButton carryOnRadioBtn, checkinradioButton;

    /**
     * Follows adapter power changes while the screen is resumed (registered in onResume, removed
     * in onPause). Turning Bluetooth off drops the connection only while the ring is on screen in
     * scale mode; turning it on again restarts the flow through scanForDevices, which first asks
     * for a location.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as BluetoothAdapter.ERROR, which matches neither case and
                // is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothOn = false;
                        if (progressBar.isShown() && scaleMode == modeCode) {
                            disconnectBle();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothOn = true;
                        if (scaleMode == modeCode) {
                            scanForDevices();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Binds views and the toolbar, then runs initWeighBag before any listener is attached, so the
     * radio changes made while restoring a saved bag do not fire modeListener. The device,
     * location and scan flow starts later from onResume.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weigh_bag);
        trackScreen(getClass().getSimpleName());
        progressBar = findViewById(R.id.pbWeight);
        toolbar = findViewById(R.id.toolbar);
        fullContainer = findViewById(R.id.rlFullContainer);
        retryContainer = findViewById(R.id.rlRetryContainer);
        errorText = findViewById(R.id.tvErrorText);
        retryButton = findViewById(R.id.btnRetry);
        loader = findViewById(R.id.pb_loader);
        hintText = findViewById(R.id.tvUserHint);
        actualChargesText = findViewById(R.id.tvActualCharges);
        overChargesText = findViewById(R.id.tvOverCharges);
        dimensionText = findViewById(R.id.tvBagDimension);
        bagNumberField = findViewById(R.id.etBaggageNumber);
        bagNameField = findViewById(R.id.etBaggageName);
        weightField = findViewById(R.id.etWeight);
        bagNumberLayout = findViewById(R.id.tlBaggageNumber);
        bagNameLayout = findViewById(R.id.tlBaggageName);
        calculateButton = findViewById(R.id.btnCalculate);
        checkinradioButton = findViewById(R.id.rbCheckIn);
        carryOnRadioBtn = findViewById(R.id.rbCarryOn);
        scrollView = findViewById(R.id.svWeighBag);
        reportText = findViewById(R.id.tvReport);
        weightHintText = findViewById(R.id.tvWeightHint);
        statusText = findViewById(R.id.tvStatus);
        deviceNameText = findViewById(R.id.tvDeviceName);
        lockStatusText = findViewById(R.id.tvLockStatus);
        modeSwitch = findViewById(R.id.scMode);

        fullContainer.requestFocus();
        toolbar.setTitle(getString(R.string.str_weigh_bag));
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);

        // The back arrow is tinted black to match the toolbar text; without a drawable the default
        // indicator stays.
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (drawable != null) {
            drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without an intent nothing below runs, so apiClient, scaleController and all listeners
        // stay unset.
        if (getIntent() == null) return;

        // Replies to dispatchRequest reach handleMessage through this Handler, so it must be
        // registered before initWeighBag sends the configuration request.
        apiClient = new WebServiceHandler(this);
        apiClient.addHandler(new Handler(this));
        initWeighBag();

        // The scale/manual switch is offered only when both a device id and an address are stored.
        if (!UserPreferences.getInstance().getBluetoothId().isEmpty() && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
            findViewById(R.id.tvBluetoothMode).setVisibility(View.VISIBLE);
            findViewById(R.id.tvManualMode).setVisibility(View.VISIBLE);
            modeSwitch.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tvBluetoothMode).setVisibility(View.GONE);
            findViewById(R.id.tvManualMode).setVisibility(View.GONE);
            modeSwitch.setVisibility(View.GONE);
        }
        deviceNameText.setText(UserPreferences.getInstance().getBluetoothDeviceName());

        bagNameField.setOnFocusChangeListener(focusListener);
        // The controller is handed to the scanner in setScanning and holds the device flags (busy,
        // retrying, visible, connected, paused) read by the scan callbacks.
        scaleController = new ScaleController();
        scaleController.setListener(this);

        locationHelper = new LocationHelper(this);

        retryButton.setOnClickListener(this);
        calculateButton.setOnClickListener(this);
        reportText.setOnClickListener(this);
        checkinradioButton.setOnCheckedChangeListener(modeListener);
        carryOnRadioBtn.setOnCheckedChangeListener(modeListener);
        modeSwitch.setOnCheckedChangeListener(modeListener);

        // One full turn every 1200 ms around the view centre, repeated without end.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setDuration(1200);
    }

    /**
     * Reads the bag context from the intent extras, prepares the ring and the manual field, and
     * loads the charge script into a Rhino scope; only a loaded script leads to the configuration
     * request. A missing extra, such as a null routeType, throws and closes the screen through the
     * catch.
     */
    @SuppressLint("SetTextI18n")
    private void initWeighBag() {
        // Any exception in this block ends setup at that point with the load error, which closes
        // the screen. Later steps, including loading the script and requesting the configuration,
        // are then skipped.
        try {
            // Copies the bundled script from assets into the external cache through
            // writeEncryptedFile; below, readCachedFile is tried first and the asset is the
            // fallback.
            CommonUtils.getInstance().writeEncryptedFile(getExternalCacheDir().getAbsolutePath() + "/" + getString(R.string.prepare_inweigh), CommonUtils.getInstance().readAssetFile(WeighBagActivity.this, getString(R.string.weigh_bag_js)));
            bagType = newBagType;
            // getExtras() must be non-null here; without extras this throws and setup ends with
            // the load error.
            bagNumberField.setText(getIntent().getExtras().getString("baggageNo"));
            travelId = getIntent().getExtras().getString("travel_id");
            passengerId = getIntent().getExtras().getString("passenger_id");
            bagCount = getIntent().getExtras().getInt("bagCount");
            carryOnCount = getIntent().getExtras().getInt("carryOnCount");
            checkInCount = getIntent().getExtras().getInt("checkInCount");
            routeType = getIntent().getExtras().getString("routeType");
            // Route type 3 is the only one carrying a separate routeId, here and in every request
            // built later.
            if (routeType.equals(String.valueOf(3)))
                routeId = getIntent().getExtras().getString("routeId");

            // A baggage_id extra means an existing bag is being re-weighed: the record is later
            // sent as savedBagType with that id, and its stored name, kind and weights are shown.
            if (getIntent().getExtras().getString("baggage_id") != null) {
                bagType = savedBagType;
                baggageId = getIntent().getExtras().getString("baggage_id");
                baggageAlias = getIntent().getExtras().getString("baggageAlias");
                bagNameField.setText(baggageAlias);
                if (getIntent().getExtras().getString("baggageType").equalsIgnoreCase("Carry On")) {
                    carryOnRadioBtn.setChecked(true);
                    checkinradioButton.setChecked(false);
                } else {
                    carryOnRadioBtn.setChecked(false);
                    checkinradioButton.setChecked(true);
                }
                // Both weights are parsed as integers, so a value like "12.5" throws and ends
                // setup through the catch below.
                totalWeight = Integer.parseInt(getIntent().getExtras().getString("totalWeight"));
                bagWeight = Integer.parseInt(getIntent().getExtras().getString("bagWeight"));
                showWeightDelta(totalWeight, bagWeight);
            }
            calculateButton.setText(R.string.str_save_to_add_bag);
            reportText.setVisibility(View.VISIBLE);
            progressBar.setUnitType(unitType);
            progressBar.setProgressWidth((int) (getResources().getDimension(R.dimen.common_05dp)));
            progressBar.setMaxProgress(100.0);
            progressBar.setProgress(0.0);
            progressBar.setTextColor(getResources().getColor(R.color.green));
            progressBar.setTextVisible(true);
            progressBar.setInnerCircle(false);
            progressBar.setTextColor(Color.BLACK);
            progressBar.setArcBackground(true);
            progressBar.setUnitTypeHeight((int) getResources().getDimension(R.dimen.common_40dp));
            progressBar.setTextSize(getResources().getDimension(R.dimen.common_16sp));

            // Derived after the radios were set above, so a saved carry-on bag starts as carry-on;
            // updateBagNumber then overwrites the bag number taken from the intent, e.g.
            // carryOnCount 1 gives "Carry On 2".
            bagKind = carryOnRadioBtn.isChecked() ? carryOnType : checkInType;
            updateBagNumber();

            // The limit argument is 99 for kilograms and 999 otherwise; handleMessage installs the
            // filter again once the configured unit is known.
            weightField.setFilters(new InputFilter[]{new DecimalInputFilter(2, 0, unitType == kgUnitCode ? 99 : 999)});
            weightField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the field clears the result; resetWeight writes "0" back unless a
                    // weight is locked, and that "0" passes through this watcher unchanged.
                    if (s.toString().isEmpty()) {
                        resetWeight();
                    } else if (!s.toString().isEmpty() && s.toString().length() == 3 && s.toString().substring(0, 1).equals("0") && !s.toString().equals("0.0") && !s.toString().substring(0, 2).equals("0.")) {
                        // drop a leading zero such as "012"
                        weightField.setText(s.toString().substring(1));
                        // The cursor goes to the end after the trimmed text is written. Only
                        // three-character values are trimmed, so "012" becomes "12" while "05"
                        // stays.
                        weightField.setSelection(weightField.getText().toString().length());
                    }
                }
            });
            // Done on the keyboard commits the typed weight; returning false lets the default
            // handling of the action still run.
            weightField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitManualWeight();
                    }
                    return false;
                }
            });
            // Selection, long-press and the copy/paste action mode are blocked; onCreateActionMode
            // returning false keeps that mode from starting.
            weightField.setTextIsSelectable(false);
            weightField.setLongClickable(false);
            weightField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
            // Both charge labels start at the default price with the currency symbol, or the text
            // "USD" when the code is empty; currencyCode still holds its initial value because the
            // configuration has not arrived yet.
            actualChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble(getString(R.string.default_price)))));
            overChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble(getString(R.string.default_price)))));
            // The cached script wins; the asset copy is read only when the cached one is missing
            // or empty.
            jsScript = CommonUtils.getInstance().readCachedFile(this);
            if (jsScript == null || jsScript.isEmpty())
                jsScript = CommonUtils.getInstance().readAssetFile(this, getResources().getString(R.string.weigh_bag_js));

            if (jsScript != null && !jsScript.isEmpty()) {
                // Context.enter binds a Rhino context to the UI thread; onDestroy pairs it with
                // Context.exit, and onWeightReceived uses the same context and scope on that
                // thread. Optimization level -1 makes Rhino interpret the script instead of
                // generating bytecode.
                jsContext = Context.enter(Context.getCurrentContext());
                jsContext.setOptimizationLevel(-1);
                jsScope = jsContext.initSafeStandardObjects();
                // Evaluating the script defines the global function invoke that onWeightReceived
                // calls for each weight; an error in the script throws into the catch below.
                jsContext.evaluateString(jsScope, jsScript, "WeighBag", 1, null);
                resetWeightDisplay();
                // The configuration is fetched only after the script loaded; with no script the
                // error dialog closes the screen instead.
                requestWeighBagConfig();
            } else
                CommonUtils.getInstance().showErrorDialogWithListener(this, getString(R.string.msg_file_read_error), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
        } catch (Exception ex) {
            CommonUtils.getInstance().showErrorDialogWithListener(this, getString(R.string.msg_file_read_error), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Clears only the hint, the stored bagWeight and the ring; charges, limits and the manual
     * field stay as they are, unlike resetWeight.
     */
    private void resetWeightDisplay() {
        hintText.setText("");
        bagWeight = 0d;
        progressBar.setProgress(0.0);
    }

    /**
     * Numbering continues after the bags of the same kind already counted, e.g. checkInCount 2
     * gives "Check In 3".
     */
    private void updateBagNumber() {
        bagNumberField.setText(bagKind == carryOnType ? ("Carry On " + (carryOnCount + 1)) : ("Check In " + (checkInCount + 1)));
    }

    /**
     * Shows how a re-weighed bag compares with its stored allowance. When totalWeight is at least
     * bagWeight the hint is green "Add … More", e.g. 20 and 15.0 give "Add 5.0 More Kgs";
     * otherwise the primary colour and the "Remove" text built from the same difference are used.
     * The ring is cleared in both cases.
     */
    @SuppressLint("SetTextI18n")
    private void showWeightDelta(final int totalWeight, final double bagWeight) {
        if (totalWeight < bagWeight) {
            progressBar.setProgress(0.0);
            progressBar.setProgressColor(getResources().getColor(R.color.colorPrimary));
            hintText.setText("Remove " + (totalWeight - bagWeight) + " " + (unitType == kgUnitCode ? "Kgs" : "Lbs"));
        } else {
            progressBar.setProgress(0.0);
            progressBar.setProgressColor(getResources().getColor(R.color.green));
            hintText.setText("Add " + (totalWeight - bagWeight) + " More " + (unitType == kgUnitCode ? "Kgs" : "Lbs"));
        }
    }

    /**
     * Save calls saveBag(2) after isReadyToSave; Retry hides the form behind the loader before
     * asking for the configuration again; Report opens ReportActivity only once a weight has
     * produced a script result.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCalculate:
                if (isReadyToSave()) saveBag(2);
                break;
            case R.id.btnRetry:
                loader.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                retryContainer.setVisibility(View.GONE);
                requestWeighBagConfig();
                break;
            case R.id.tvReport:
                // weighResponse is empty until a non-zero weight has gone through the script, so
                // the report carries the last script answer.
                if (!weighResponse.isEmpty()) {
                    try {
                        Intent intent = new Intent(this, ReportActivity.class);
                        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
                        params.put("report_type", String.valueOf(2));
                        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
                        params.put("itinerary_id", travelId);
                        params.put("weight", String.valueOf(bagWeight));
                        params.put("unit_type", String.valueOf(unitType));
                        params.put("bag_type", String.valueOf(bagKind));
                        params.put("bag_count", String.valueOf(bagCount));
                        // The version falls back to the str_unknown text when the result has no
                        // version key; a result that is not JSON throws, and the empty catch then
                        // opens nothing.
                        params.put("weigh_bag_version", (weighResponse.isEmpty() ? "" : new JSONObject(weighResponse).optString("version", getString(R.string.str_unknown))));
                        params.put("weigh_bag_response", weighResponse);
                        params.put("route_type", routeType);
                        if (routeType.equals(String.valueOf(3)))
                            params.put("route_id", routeId);
                        intent.putExtra("params", params);
                        startActivityForResult(intent, 12);
                    } catch (Exception ex) {
                    }
                } else
                    CommonUtils.getInstance().showErrorDialog(this, getString(R.string.msg_weigh_bag_for_report_issue));
                break;
        }
    }

    /**
     * Once a configuration is stored this returns at once, so only one configuration is fetched
     * per screen. The reply arrives in handleMessage as message 21, or as 22, for which the
     * built-in default is used.
     */
    private void requestWeighBagConfig() {
        if (configJson != null && !configJson.isEmpty())
            return;
        HashMap<String, String> weighBagParams = CommonUtils.getInstance().getDeviceParams(this);
        weighBagParams.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        weighBagParams.put("travel_id", travelId);
        weighBagParams.put("passenger_id", passengerId);
        if (routeType.equals(String.valueOf(3)))
            weighBagParams.put("route_id", routeId);
        // The unit sent is the user's preference; bag_unit_type in the reply may later replace it
        // in unitType.
        weighBagParams.put("unit_type", String.valueOf(UserPreferences.getInstance().getUnitType()));
        apiClient.dispatchRequest(20, weighBagParams, null);
    }

    /**
     * Handles WebServiceHandler replies on the main thread; returning false lets the Handler's own
     * handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Errors go to a dialog when the form is already visible, otherwise to the full-screen
            // retry view that the Retry button leaves.
            case -1:
                if (scrollView.getVisibility() == View.VISIBLE)
                    CommonUtils.getInstance().showErrorDialog(this, (String) msg.obj);
                else
                    showError((String) msg.obj);
                break;
            case 22:
                // falls through with the default configuration
                msg.obj = defaultResponse;
            // Reading currency and unit from data switches labels, the ring and the input limit to
            // the configuration. A reply without data throws JSONException, which is ignored: the
            // defaults stay while configJson still keeps the text for the script.
            case 21:
                configJson = (String) msg.obj;
                try {
                    JSONObject data = new JSONObject(configJson).getJSONObject("data");
                    currencyCode = data.optString("currency_code", "USD");
                    unitType = data.optInt("bag_unit_type", UserPreferences.getInstance().getUnitType());
                    progressBar.setUnitType(unitType);
                    weightField.setFilters(new InputFilter[]{new DecimalInputFilter(2, 0, unitType == kgUnitCode ? 99 : 999)});
                } catch (JSONException jsonException) {
                }
                // The manual field gets focus only when no scale is stored at all; otherwise focus
                // stays on the container.
                if (weightField.getVisibility() == View.VISIBLE && UserPreferences.getInstance().getBluetoothId().isEmpty() && UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
                    weightField.requestFocus();
                } else
                    fullContainer.requestFocus();
                retryContainer.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                break;
            // On dismiss the screen closes and reports RESULT_OK to its caller.
            case 24:
                CommonUtils.getInstance().showErrorDialogWithListener(this, (String) msg.obj, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                    }
                });
                break;
            case 25:
                CommonUtils.getInstance().showErrorDialog(this, (String) msg.obj);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Starts or stops the scanner, creating it on first use with keep-scanning on and
     * scaleController as the weight callback. Both directions need bluetoothOn and the opposite
     * scanning state, so repeated calls change nothing; the display is zeroed first when unlocked,
     * and the status ends as invisible.
     */
    private void setScanning(boolean enable) {
        if (isWindowShown() && !weightLocked)
            onWeightReceived(0d);

        if (bleManager == null) {
            bleManager = new BluetoothScanner(this, this);
            bleManager.setKeepScanning(true);
            bleManager.setWeighCallback(scaleController);
        }

        if (bluetoothOn) {
            if (enable && !scanning) {
                scanning = true;
                bleManager.startScan();
            } else if (!enable && scanning) {
                scanning = false;
                bleManager.release();
            }
        }
        showStatus(R.string.str_invisible, false);
    }

    /**
     * Updates the status labels on the UI thread, so scanner callbacks on other threads may call
     * it. With no saved device the labels hide; in manual mode stringId is ignored and red text
     * reads disconnected if scaleController.hasConnected(), else invisible; otherwise enableAlpha
     * picks the active look (value shown, manual field hidden, orange for connecting, green else)
     * over plain red. The menu is rebuilt because Retry depends on this text.
     */
    private void showStatus(final int stringId, final boolean enableAlpha) {
        if (!isWindowShown()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((UserPreferences.getInstance().getBluetoothId().isEmpty() || UserPreferences.getInstance().getBluetoothAddress().isEmpty())) {
                    deviceNameText.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                } else if (scaleMode == 2) {
                    statusText.setTextColor(getResources().getColor(R.color.light_red));
                    if (scaleController.hasConnected()) {
                        statusText.setText(getString(R.string.str_disconnected));
                    } else {
                        statusText.setText(getString(R.string.str_invisible));
                    }

                    statusText.setVisibility(View.VISIBLE);
                    deviceNameText.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                    return;
                } else {
                    if (enableAlpha) {
                        progressBar.setValueHidden(false);
                        weightField.setVisibility(View.GONE);
                        weightHintText.setVisibility(View.GONE);
                        if (getString(stringId).equals(getString(R.string.str_connecting_status)))
                            statusText.setTextColor(getResources().getColor(R.color.orange));
                        else
                            statusText.setTextColor(getResources().getColor(R.color.green));
                    } else
                        statusText.setTextColor(getResources().getColor(R.color.light_red));

                    statusText.setText(getString(stringId));
                    statusText.setVisibility(View.VISIBLE);
                    deviceNameText.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Shared by both bag-kind radios and the mode switch. A newly checked kind unlocks the weight,
     * resubmits the manual field's value so the charges are recomputed for that kind, and
     * renumbers the bag; unchecking events are ignored. The switch's state goes to
     * setBluetoothMode.
     */
    private CompoundButton.OnCheckedChangeListener modeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                case R.id.rbCheckIn:
                    if (b) {
                        progressBar.setProgress(0.0);
                        bagKind = checkInType;
                        submitManualWeight();
                        resetStability();
                        weightLocked = false;
                        invalidateOptionsMenu();
                        lockStatusText.setVisibility(View.GONE);
                        updateBagNumber();
                    }
                    break;
                case R.id.rbCarryOn:
                    if (b) {
                        progressBar.setProgress(0.0);
                        bagKind = carryOnType;
                        resetStability();
                        lockStatusText.setVisibility(View.GONE);
                        submitManualWeight();
                        weightLocked = false;
                        invalidateOptionsMenu();
                        updateBagNumber();
                    }
                    break;
                case R.id.scMode:
                    setBluetoothMode(b);
                    break;
            }
        }
    };

    /**
     * false selects scale weighing: mode 1, scanning (or disconnect and device setup when
     * Bluetooth LE is off), manual field hidden and display zeroed. true selects manual entry:
     * notifications stop first because stopNotifications does nothing once the mode is 2, then the
     * mode changes and the field appears.
     */
    private void setBluetoothMode(boolean enable) {
        if (!enable) {
            setScaleMode(modeCode);
            if (CommonUtils.getInstance().isBluetoothLeEnabled(this)) {
                startBleScan();
            } else {
                disconnectBle();
            }
            weightLocked = false;
            CommonUtils.getInstance().hideKeyboardFromFocus(this);
            resetStability();
            fullContainer.requestFocus();
            weightField.setVisibility(View.GONE);
            weightHintText.setVisibility(View.GONE);
            progressBar.setValueHidden(false);
            onWeightReceived(0d);
        } else {
            stopNotifications();
            setScaleMode(2);
            showStatus(R.string.str_disconnected, false);
            showManualEntry();
        }
        invalidateOptionsMenu();
    }

    /**
     * Moving into the bag name field commits a typed weight, unless a locked scale weight is
     * shown.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            switch (view.getId()) {
                case R.id.etBaggageName:
                    if (hasFocus) {
                        if (!weightLocked)
                            submitManualWeight();
                    }
                    break;
            }
        }
    };

    /**
     * Switches to manual mode if needed and prepares the field with "0" and the cursor after it.
     * The save button stays disabled until a non-zero weight is computed, and the ring hides its
     * value while the field carries the number.
     */
    private void showManualEntry() {
        if (scaleMode == modeCode)
            setScaleMode(2);
        resetWeightDisplay();
        weightField.setVisibility(View.VISIBLE);
        weightHintText.setVisibility(View.VISIBLE);
        weightField.setText("0");
        if (weightField.getText().toString().length() != 0)
            weightField.setSelection(weightField.getText().toString().length());
        calculateButton.setEnabled(false);
        progressBar.setValueHidden(true);
        weightField.requestFocus();
        weightField.setCursorVisible(true);
    }

    private void submitManualWeight() {
        // complete a trailing decimal point, e.g. "12." becomes "12.0"
        if (weightField.getText().toString().contains(".") && weightField.getText().toString().substring(weightField.getText().toString().indexOf(".")).replace(".", "").isEmpty()) {
            weightField.setText(String.format("%s0", weightField.getText().toString()));
            weightField.setSelection(weightField.getText().toString().length());
        }

        // Only digits with an optional fraction pass: "12.0" and "0" go to onWeightReceived, where
        // zero clears the result, while ".5" or "" fall to resetWeight.
        if (weightField.getText().toString().matches("\\d+(\\.\\d+)?"))
            onWeightReceived(Double.parseDouble(weightField.getText().toString()));
        else
            resetWeight();
    }

    /**
     * Closes the GATT link only if service discovery had succeeded, then sends the flow back
     * through ensureDeviceSetup to the location picker or the add-device prompt.
     */
    private void disconnectBle() {
        if (bleManager != null) {
            if (services != null && !services.isEmpty()) {
                try {
                    bleManager.disconnect();
                    bleManager.closeGatt();
                } catch (Exception ex) {
                }
            }
        }
        scanning = false;
        ensureDeviceSetup();
    }

    /**
     * Keeps only the given service and turns on weight notifications for it; a null service is
     * ignored.
     */
    private void onServiceFound(BluetoothGattService service) {
        if (service == null) return;
        services.clear();
        services.add(service);
        enableNotify(services.get(0), true);
    }

    /**
     * Looks up the weight-measurement characteristic by UUID; on enable it also requests one read
     * of its current value.
     */
    private void enableNotify(BluetoothGattService service, boolean enable) {
        BluetoothGattCharacteristic chr;
        if (service.getCharacteristic(UUID.fromString(BleUuids.weightMeasurementUuid)).getUuid().toString().equals(BleUuids.weightMeasurementUuid)) {
            chr = service.getCharacteristic(UUID.fromString(BleUuids.weightMeasurementUuid));
            bleManager.setNotification(chr, enable);
            if (enable) bleManager.readCharacteristic(chr);
        }
    }

    // the XOR of all bytes but the last must equal the last (checksum) byte
    private boolean verifyChecksum(byte[] bytes) {
        // Each byte is formatted as two hex digits and parsed back, giving its unsigned value
        // 0–255, so negative Java bytes XOR correctly. Example: 01 02 03 passes because 0x01 ^
        // 0x02 = 0x03. The array needs at least one byte.
        int sum = 0;
        String byteHex = "", checksumHex = "";
        for (int i = 0; i < bytes.length - 1; i++) {
            byteHex = String.valueOf(String.format("%02X ", bytes[i])).trim();
            sum = sum ^ hexToInt(byteHex);
        }
        checksumHex = String.valueOf(String.format("%02X ", bytes[bytes.length - 1])).trim();
        return sum == hexToInt(checksumHex);
    }

    /**
     * Parses hex digits most significant first: "1F4" gives ((1×16)+15)×16+4 = 500. Input is
     * upper-cased first, so lower-case digits work too.
     */
    private int hexToInt(String s) {
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = "0123456789ABCDEF".indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }

    /**
     * Replaces the form with the retry view showing the message; Retry in onClick reverses this.
     */
    private void showError(String message) {
        errorText.setText(message);
        scrollView.setVisibility(View.GONE);
        retryContainer.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Does nothing in manual mode. With a service already discovered it only re-enables
     * notifications; otherwise it goes to device setup while the configuration is missing, or to
     * scanForDevices once configJson is set.
     */
    private void startBleScan() {
        if (scaleMode == 2) return;
        if (services != null && !services.isEmpty())
            setCharacteristicNotify(true);
        else {
            if (configJson.isEmpty()) ensureDeviceSetup();
            else {
                scanForDevices();
            }
        }
    }

    /**
     * With both id and address stored, or just one of them, the location picker opens; only when
     * both are empty is the user asked to add a device, and Cancel leaves the screen.
     */
    private void ensureDeviceSetup() {
        if (!UserPreferences.getInstance().getBluetoothId().isEmpty() && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
            startLocationPicker();
        } else if (UserPreferences.getInstance().getBluetoothId().isEmpty() && UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
            CommonUtils.getInstance().showAlertDialog(this, getString(R.string.str_configure),
                    getString(R.string.msg_device_not_configured), getString(R.string.str_add), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(WeighBagActivity.this, AddDeviceActivity.class), addDeviceRequest);
                        }
                    }, getString(R.string.str_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBackPressed();
                        }
                    });
        } else
            startLocationPicker();
    }

    /**
     * Request 633 returns to onActivityResult, which continues to the Bluetooth check or to manual
     * entry.
     */
    private void startLocationPicker() {
        loader.setVisibility(View.GONE);
        Intent intent = new Intent(this, LocationProvider.class);
        startActivityForResult(intent, 633);
    }

    /**
     * Manual mode returns early, so callers switching to manual must call this before
     * setScaleMode(2).
     */
    private void stopNotifications() {
        if (scaleMode == 2) return;
        if (services != null && !services.isEmpty())
            setCharacteristicNotify(false);
    }

    /**
     * Only the first weight-measurement characteristic of the scale service UUID in BleUuids is
     * switched; a read is requested whether enabling or disabling.
     */
    private void setCharacteristicNotify(boolean enable) {
        BluetoothGattCharacteristic chr;
        for (int j = 0; j < services.size(); j++) {
            if (services.get(j).getUuid().toString().equals(BleUuids.chipSeaServiceUuid)) {
                for (int i = 0; i < services.get(j).getCharacteristics().size(); i++) {
                    if (services.get(j).getCharacteristics().get(i).getUuid().toString().equals(BleUuids.weightMeasurementUuid)) {
                        chr = services.get(j).getCharacteristics().get(i);
                        bleManager.setNotification(chr, enable);
                        bleManager.readCharacteristic(chr);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Request 1 is the system Bluetooth-enable prompt, 4320 the add-device screen and 633 the
     * location picker; for 654, RESULT_OK counts as a successful onLocationResult and
     * RESULT_CANCELED leads to manual entry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Cleared first so a later requestBluetoothEnable can show the prompt again.
                enableRequested = false;
                // Accepted means scale mode with the manual field hidden, and bluetoothOn set
                // before setScanning, which starts the scanner only when it is true; declined
                // means manual entry.
                if (resultCode == RESULT_OK) {
                    scanning = false;
                    CustomInweighApplication.getApplicationInstance().setStartupDone(true);
                    weightField.setVisibility(View.GONE);
                    weightHintText.setVisibility(View.GONE);
                    progressBar.setValueHidden(false);
                    setScaleMode(modeCode);
                    resetWeightDisplay();
                    bluetoothOn = true;
                    setScanning(true);
                } else {
                    bluetoothOn = false;
                    showManualEntry();
                    setScaleMode(2);
                }
                showStatus(R.string.str_invisible, false);
                break;
            case addDeviceRequest:
                deviceNameText.setText(UserPreferences.getInstance().getBluetoothDeviceName());
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, LocationProvider.class);
                    startActivityForResult(intent, 633);
                } else
                    onBackPressed();
                break;
            case 633:
                // 454 and 565, the codes onLocationResult treats as failures, both drop the
                // position and switch to manual entry; 454 keeps the device labels visible when a
                // device is stored, 565 hides them.
                if (resultCode == 454) {
                    latitude = 0.0;
                    longitude = 0.0;
                    if (!UserPreferences.getInstance().getBluetoothAddress().isEmpty() && !UserPreferences.getInstance().getBluetoothId().isEmpty()) {
                        statusText.setVisibility(View.VISIBLE);
                        deviceNameText.setVisibility(View.VISIBLE);
                    }
                    showManualEntry();
                } else if (resultCode == 565) {
                    latitude = 0.0;
                    longitude = 0.0;
                    statusText.setVisibility(View.GONE);
                    deviceNameText.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    showManualEntry();
                } else {
                    // Only result 452 with extras brings coordinates; any other result keeps the
                    // old ones and continues the same way.
                    if (resultCode == 452 && data.getExtras() != null) {
                        latitude = data.getExtras().getDouble(getString(R.string.str_s_latitude));
                        longitude = data.getExtras().getDouble(getString(R.string.str_s_longitude));
                    }
                    scrollView.setVisibility(View.VISIBLE);
                    retryContainer.setVisibility(View.GONE);
                    // With Bluetooth LE present, or while the window is not shown, a stored device
                    // leads to checkBluetoothEnabled and no stored device to manual entry;
                    // otherwise a visible screen shows an alert whose OK leaves the screen.
                    if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || !isWindowShown()) {
                        if (!UserPreferences.getInstance().getBluetoothId().isEmpty() && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
                            scrollView.setVisibility(View.VISIBLE);
                            retryContainer.setVisibility(View.GONE);
                            checkBluetoothEnabled();
                        } else
                            showManualEntry();
                    } else {
                        if (isWindowShown())
                            CommonUtils.getInstance().showSimpleAlertDialog(this, getString(R.string.str_bluetooth_alert), getString(R.string.msg_unable_to_find_bluetooth_device), getString(R.string.str_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });
                    }
                }
                break;
            case 654:
                switch (resultCode) {
                    case RESULT_OK:
                        onLocationResult(true, 452);
                        break;
                    case RESULT_CANCELED:
                        showManualEntry();
                        break;
                }
                break;
        }
    }

    /**
     * A phone without an adapter is handled like Bluetooth being off and gets the enable prompt;
     * with Bluetooth on, scanning starts only if not already running.
     */
    private void checkBluetoothEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(android.content.Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            bluetoothOn = false;
            requestBluetoothEnable();
        } else {
            if (!scanning) {
                bluetoothOn = true;
                setScanning(true);
                resetWeightDisplay();
            }
        }
    }

    /**
     * The remembered device and services are cleared on every call, even when a prompt is already
     * pending and no new one is shown.
     */
    private void requestBluetoothEnable() {
        deviceAddress = "";
        services.clear();
        if (enableRequested)
            return;
        enableRequested = true;
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 1);
    }

    /**
     * stateReceiver acts only on ACTION_STATE_CHANGED; a broadcast of either of the other two
     * actions reaches it and is ignored.
     */
    private IntentFilter createStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bluetooth.broadcast.states");
        intentFilter.addAction("bluetooth_device_found");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Turns a weight into the displayed result on the UI thread. A non-zero weight goes through
     * invoke(config, weight, bags of this kind already counted, bagKind, unitType), whose JSON
     * answer fills charges, allowance weight, hint, dimension and save state; zero clears them.
     * Then the ring is scaled and, when locked or in manual mode, the bag is saved through
     * saveBag(1). Any exception stops the update silently where it happened.
     */
    @SuppressLint("SetTextI18n")
    private void onWeightReceived(final double weight) {
        if (progressBar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (weight != 0) {
                            weighResponse = "";
                            actualCharges = "0";
                            overCharges = "0";
                            totalWeight = 0;
                            bagDimension = "";
                            chargeHint = "";

                            // The script and saveBag both use this rounded value; it is not
                            // converted to pounds, unlike the ring progress below.
                            bagWeight = Double.parseDouble(CommonUtils.getInstance().formatDecimal(weight));
                            // the bundled script computes allowance and charges for this bag
                            Object result = ((Function) jsScope.get("invoke", jsScope)).call(jsContext, jsScope, jsScope, new Object[]{new JsonParser(jsContext, jsScope).parseValue(configJson), bagWeight, bagKind == carryOnType ? carryOnCount : checkInCount, bagKind, unitType});
                            // The result is used through its text form, which must be JSON;
                            // otherwise a JSONException shows the generic toast and the cleared
                            // values are displayed.
                            weighResponse = result.toString();

                            if (weighResponse != null) {
                                try {
                                    totalWeight = 0;
                                    JSONObject responseJson = new JSONObject(weighResponse);
                                    // saveEnabled and weightType are fields and are only
                                    // overwritten when the key exists with the expected type;
                                    // otherwise the value from an earlier weight stays.
                                    if (responseJson.has("save_enable") && responseJson.get("save_enable") instanceof Boolean)
                                        saveEnabled = responseJson.getBoolean("save_enable");
                                    if (responseJson.has("hint") && responseJson.get("hint") instanceof String)
                                        chargeHint = responseJson.getString("hint");
                                    if (responseJson.has("weight_type") && responseJson.get("weight_type") instanceof Integer)
                                        weightType = responseJson.getInt("weight_type");

                                    // With saving allowed, start and end describe allowance tiers
                                    // as objects (price, weight) or plain integers: actualCharges
                                    // comes from start, overCharges from end, and totalWeight from
                                    // start's weight, or end's when start gave none.
                                    if (saveEnabled) {
                                        JSONObject startJson = null;
                                        if (responseJson.has("start")) {
                                            if (responseJson.get("start") instanceof JSONObject) {
                                                startJson = responseJson.getJSONObject("start");
                                                actualCharges = startJson.getString("price");
                                                totalWeight = Integer.parseInt(startJson.getString("weight"));
                                            } else if (responseJson.get("start") instanceof Integer) {
                                                actualCharges = "0";
                                                totalWeight = 0;
                                            }
                                        }
                                        if (responseJson.has("end")) {
                                            if (responseJson.get("end") instanceof JSONObject) {
                                                JSONObject endJson = responseJson.getJSONObject("end");
                                                overCharges = endJson.getString("price");
                                                // A start weight of 0 also counts as none here, so
                                                // end's weight is taken.
                                                if (totalWeight == 0)
                                                    totalWeight = Integer.parseInt(endJson.getString("weight"));
                                                bagDimension = endJson.has("dimension") ? endJson.getString("dimension") : "";
                                                // The hint gains the tier limit, e.g. end weight
                                                // "23" in kilograms adds " (upto 23 KG)", and in
                                                // pounds the limit passes through formatDecimal;
                                                // weight -1 instead adds the per-unit price from
                                                // originalCost, as in " (… per KG)".
                                                if (!chargeHint.isEmpty() && Integer.parseInt(endJson.getString("weight")) != -1)
                                                    chargeHint += " (upto " + (unitType == kgUnitCode ? Integer.parseInt(endJson.getString("weight")) : CommonUtils.getInstance().formatDecimal(Integer.parseInt(endJson.getString("weight")))) + " " + (unitType == kgUnitCode ? "KG" : "Lbs") + ")";
                                                else if (!chargeHint.isEmpty() && Integer.parseInt(endJson.getString("weight")) == -1)
                                                    chargeHint += " (" + String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble(endJson.getString("originalCost")))) + " per " + (unitType == kgUnitCode ? "KG" : "Lbs") + ")";
                                            } else if (responseJson.get("end") instanceof Integer) {
                                                // An integer end is taken as the over-weight charge
                                                // itself, and the dimension then comes from a start
                                                // object if there is one.
                                                overCharges = responseJson.getString("end");
                                                if (responseJson.get("start") instanceof JSONObject) {
                                                    if (startJson == null)
                                                        startJson = responseJson.getJSONObject("start");
                                                    bagDimension = startJson.has("dimension") ? startJson.getString("dimension") : "";
                                                } else
                                                    bagDimension = "";
                                                if (actualCharges.isEmpty()) actualCharges = "0";
                                            }
                                        }
                                    } else {
                                        // Without save_enable, integers in start and end are shown
                                        // as charges, anything else as 0, and there is no
                                        // allowance weight.
                                        if (responseJson.has("start") && responseJson.get("start") instanceof Integer)
                                            actualCharges = String.valueOf(responseJson.getInt("start"));
                                        else
                                            actualCharges = "0";

                                        if (responseJson.has("end") && responseJson.get("end") instanceof Integer)
                                            overCharges = String.valueOf(responseJson.getInt("end"));
                                        else
                                            overCharges = "0";

                                        totalWeight = 0;
                                    }
                                    // Replaced only when weight_type is 2 and the key exists;
                                    // saveBag prefers this array over the single start/end entry.
                                    if (weightType == 2 && responseJson.has("weight_ids"))
                                        weightIds = responseJson.getJSONArray("weight_ids");
                                } catch (JSONException jsonException) {
                                    Toast.makeText(WeighBagActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(WeighBagActivity.this, getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT).show();

                            // parseDouble fails on a non-numeric price from the script, which ends
                            // the update in the outer catch before the labels below change.
                            actualChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble(actualCharges))));
                            overChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble(overCharges))));
                            hintText.setText(chargeHint);
                            dimensionText.setText(bagDimension);
                            calculateButton.setEnabled(saveEnabled);

                            // Green when the allowance covers the bag after both are formatted
                            // alike, e.g. 23 against 22.5; red when the bag is heavier, so
                            // totalWeight 0 with any non-zero bag is red. A disabled save also
                            // turns the hint red.
                            if (Double.parseDouble(CommonUtils.getInstance().formatDecimal(totalWeight)) >= Double.parseDouble(CommonUtils.getInstance().formatDecimal(bagWeight))) {
                                hintText.setTextColor(getResources().getColor(R.color.green));
                                progressBar.setProgressColor(getResources().getColor(R.color.green));
                            } else {
                                hintText.setTextColor(getResources().getColor(R.color.light_red));
                                progressBar.setProgressColor(getResources().getColor(R.color.light_red));
                            }
                            if (!saveEnabled)
                                hintText.setTextColor(getResources().getColor(R.color.light_red));
                        } else {
                            // For zero the totals are cleared and resetWeight restores the default
                            // labels, which it skips while a weight is locked.
                            totalWeight = 0;
                            bagWeight = 0.0;
                            resetWeight();
                        }
                        // 2.20462262 converts kilograms to pounds
                        progressBar.setMaxProgress(totalWeight == 0 ? Double.parseDouble(CommonUtils.getInstance().formatDecimal(unitType == kgUnitCode ? weight : weight * 2.20462262)) : totalWeight);
                        // Manual entries are already in the chosen unit, so only scale readings
                        // are converted when the unit is pounds.
                        if (scaleMode == 2)
                            progressBar.setProgress(Double.parseDouble(CommonUtils.getInstance().formatDecimal(weight)));
                        else
                            progressBar.setProgress(Double.parseDouble(CommonUtils.getInstance().formatDecimal(unitType == kgUnitCode ? weight : 2.20462262 * weight)));
                        // Locked scale weights and every manual weight are stored at once with
                        // can_save 1; saveBag ignores a zero bagWeight.
                        if (weightLocked || scaleMode == 2) {
                            saveBag(1);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    private boolean isReadyToSave() {
        return true;
    }

    /**
     * Sends the current result as request 23 with can_save set to canSave (2 from the button, 1
     * from automatic saves). A zero bagWeight only disables the button. type is bagType, new or
     * update with baggage_id, while bag_type comes from the carry-on radio as 1 or 2.
     */
    private void saveBag(int canSave) {
        if (bagWeight != 0.0) {
            HashMap<String, String> saveBagParams = CommonUtils.getInstance().getDeviceParams(this);
            saveBagParams.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
            saveBagParams.put("travel_id", travelId);
            saveBagParams.put("passenger_id", passengerId);
            saveBagParams.put("unit_type", String.valueOf(UserPreferences.getInstance().getUnitType()));
            saveBagParams.put("bag_weight", String.valueOf(bagWeight));
            saveBagParams.put("bag_name", bagNameField.getText().toString());
            saveBagParams.put("bag_no", bagNumberField.getText().toString());
            if (bagType == savedBagType)
                saveBagParams.put("baggage_id", baggageId);
            saveBagParams.put("type", String.valueOf(bagType));
            saveBagParams.put("total_weight", String.valueOf(totalWeight));
            saveBagParams.put("actual_charges", actualCharges);
            saveBagParams.put("over_weight_charges", overCharges);
            // Compared as strings, so a price of "0.00" counts as extra while "0" does not.
            saveBagParams.put("is_extra", String.valueOf(!overCharges.equals("0") || !actualCharges.equals("0")));
            saveBagParams.put("weight_type", String.valueOf(weightType));
            if (routeType.equals(String.valueOf(3)))
                saveBagParams.put("route_id", routeId);
            saveBagParams.put("bag_type", String.valueOf(carryOnRadioBtn.isChecked() ? 1 : 2));
            saveBagParams.put("latitude", String.valueOf(latitude));
            saveBagParams.put("longitude", String.valueOf(longitude));
            saveBagParams.put("can_save", String.valueOf(canSave));
            try {
                // weighResponse must be JSON; an empty or invalid one throws, is printed, and no
                // request is sent.
                final JSONObject weighBagResponseJson = new JSONObject(weighResponse);
                final JSONArray requestApiDetails = new JSONArray();
                // api_details names the tier behind the charge: end's id and type when end is an
                // object, else start's; with two integers it stays an empty array.
                if (weighBagResponseJson.has("end") && weighBagResponseJson.get("end") instanceof JSONObject) {
                    JSONObject singleApiObject = weighBagResponseJson.getJSONObject("end");
                    int id = singleApiObject.getInt("id");
                    int type = singleApiObject.getInt("type");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);
                    jsonObject.put("type", type);
                    requestApiDetails.put(jsonObject);
                } else if (weighBagResponseJson.has("start") && weighBagResponseJson.get("start") instanceof JSONObject) {
                    JSONObject singleApiObject = weighBagResponseJson.getJSONObject("start");
                    int id = singleApiObject.getInt("id");
                    int type = singleApiObject.getInt("type");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);
                    jsonObject.put("type", type);
                    requestApiDetails.put(jsonObject);
                }

                if (weighBagResponseJson.toString().isEmpty()) {
                    Toast.makeText(this, R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The id list from a weight_type 2 result takes precedence over the single tier
                // entry.
                if (weightType == 2 && weightIds != null && weightIds.length() > 0)
                    saveBagParams.put("api_details", weightIds.toString());
                else
                    saveBagParams.put("api_details", requestApiDetails.toString());

                apiClient.dispatchRequest(23, saveBagParams, null);
            } catch (final JSONException ex) {
                ex.printStackTrace();
            }
        } else
            calculateButton.setEnabled(false);
    }

    /**
     * Registers stateReceiver for the resumed period, which onPause undoes. With no stored device
     * it forces manual entry; in scale mode with a full device record it shows the scale labels
     * and restarts the flow through startBleScan. A record with only an id or only an address
     * matches neither branch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(stateReceiver, createStateFilter());
        if (UserPreferences.getInstance().getBluetoothId().isEmpty() && UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
            deviceNameText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            lockStatusText.setVisibility(View.GONE);
            modeSwitch.setVisibility(View.GONE);
            findViewById(R.id.tvBluetoothMode).setVisibility(View.GONE);
            findViewById(R.id.tvManualMode).setVisibility(View.GONE);
            showManualEntry();
        } else if (scaleMode == modeCode && !UserPreferences.getInstance().getBluetoothId().isEmpty() && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
            deviceNameText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            modeSwitch.setVisibility(View.VISIBLE);
            findViewById(R.id.tvBluetoothMode).setVisibility(View.VISIBLE);
            findViewById(R.id.tvManualMode).setVisibility(View.VISIBLE);
            startBleScan();
        }
    }

    /**
     * Coarse location is the permission checked before scanning; without it scanForDevices falls
     * back to manual entry.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Enters scale mode and asks LocationHelper for a position with timeout 1; the answer comes to
     * onLocationResult, which then checks Bluetooth and starts scanning.
     */
    private void scanForDevices() {
        if (hasLocationPermission()) {
            setScaleMode(modeCode);
            locationHelper.setCallback(this);
            locationHelper.setTimeout(1);
            locationHelper.requestLocation();
        } else {
            showManualEntry();
        }
    }

    /**
     * Stops weight notifications (scale mode only) and the adapter receiver while the screen is
     * not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(stateReceiver);
        stopNotifications();
    }

    /**
     * Context.exit balances the Context.enter from initWeighBag on the same thread and is skipped
     * when the script never loaded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleManager != null)
            bleManager.release();
        if (jsContext != null)
            Context.exit();
    }

    /**
     * When started with create_stack, rebuilds home, the itinerary list, round-trip details for
     * route type 3 and travel details (given routeId for type 3, else travelId) before this screen
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (getIntent() != null && getIntent().hasExtra("create_stack") && getIntent().getExtras().getBoolean("create_stack")) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(new Intent(this, HomeActivity.class));
            stackBuilder.addNextIntent(new Intent(this, MyItinerary.class));
            if (routeType.equals(String.valueOf(3))) {
                Intent intent = new Intent(this, RoundTripDetailsActivity.class);
                intent.putExtra("itinerary_id", travelId);
                intent.putExtra("from", 1);
                intent.putExtra("itineraryType", 1);
                stackBuilder.addNextIntent(intent);
            }
            Intent intent = new Intent(this, TravelDetailsActivity.class);
            intent.putExtra("route_type", routeType);
            if (routeType.equals(String.valueOf(3)))
                intent.putExtra("travelId", routeId);
            else
                intent.putExtra("travelId", travelId);
            intent.putExtra("itineraryType", 1);
            stackBuilder.addNextIntent(intent);
            stackBuilder.startActivities();
        }
        super.onBackPressed();
    }

    /**
     * Restores the empty state (field "0", empty ring, default prices, no dimension, save
     * disabled) unless a weight is locked, in which case the locked result stays on screen.
     */
    private void resetWeight() {
        if (!weightLocked) {
            weightField.setText("0");
            weightField.setSelection(1);
            progressBar.setMaxProgress(0.0);
            progressBar.setProgress(0.0);
            hintText.setText("");
            actualChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble(getString(R.string.default_price)))));
            overChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble(getString(R.string.default_price)))));
            dimensionText.setText("");
            calculateButton.setEnabled(false);
        }
    }

    /**
     * Rounds to two decimals with Locale.US so the decimal point is '.', which Double.parseDouble
     * needs; e.g. 50.04999 becomes 50.05.
     */
    private double roundWeight(double weight) {
        return Double.parseDouble(String.format(Locale.US, "%2.02f", weight));
    }

    // returns bytes 8 and 9 (the weight value) as a hex string
    private String weightBytesToHex(byte[] frame) {
        // Only bytes 8 and 9 make up the result, byte 8 first: 01 and F4 give "01F4", which
        // hexToInt turns into 500 and onCharacteristicRead into 50.0. The frame needs at least ten
        // bytes for both to be present.
        StringBuilder sb = new StringBuilder(frame.length);
        String weightHex = "00";
        for (int i = 0; i < frame.length; i++) {
            sb.append(String.format("%02X ", frame[i]));
            if (i == 8)
                weightHex = String.format("%02X ", frame[i]).trim();
            if (i == 9)
                weightHex += String.format("%02X ", frame[i]).trim();
        }
        return weightHex;
    }

    /**
     * Assigned in onCreate like the other views.
     */
    private CustomTextView weightHintText, reportText;

    /**
     * Restores the retry budget and counters; weightHistory is left untouched, so the stability
     * window keeps its earlier readings.
     */
    private void resetStability() {
        stableCount = 3;
        stableSample = 0;
        retryCount = 3;
    }

    /**
     * Connects only to the device whose address equals the saved one, ignoring case, and only
     * while deviceAddress is empty, so repeated scan results are ignored until a disconnect clears
     * it. The scan is released right after the connect call.
     */
    @Override
    public void onDeviceFound(Baggage deviceInfo) {
        scaleController.setRetrying(false);
        if (!isWindowShown()) return;
        scanning = true;
        if (deviceInfo != null && UserPreferences.getInstance().getBluetoothAddress().equalsIgnoreCase(deviceInfo.getDevice().getAddress())) {
            if (deviceAddress.isEmpty()) {
                foundDevices.add(deviceInfo.getDevice());
                deviceAddress = foundDevices.get(0).getAddress();
                bleManager.connect(deviceAddress);
                if (baggage == null) resetWeightDisplay();
                scaleController.setDeviceVisible(true);
                showStatus(R.string.str_visible, true);
                invalidateOptionsMenu();
                bleManager.release();
            }
        }
    }

    /**
     * Handles connection states from BluetoothScanner by code: 7388 and 7389 show connecting (7389
     * also marks the controller busy), 7393 forgets the device and rescans in scale mode, and 7391
     * handles the service result with a limited retry.
     */
    @Override
    public void onStatusChanged(int state) {
        scaleController.setRetrying(false);
        if (!isWindowShown()) return;
        switch (state) {
            case 7388:
                showStatus(R.string.str_connecting_status, true);
                break;
            case 7389:
                scanning = true;
                connecting = true;
                scaleController.setBusy(true);
                showStatus(R.string.str_connecting_status, true);
                break;
            case 7393:
                deviceAddress = "";
                services.clear();
                scanning = false;
                if (scaleMode == modeCode)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setScanning(true);
                        }
                    });
                break;
            case 7391:
                if (bleManager.getServices() != null) {
                    bleManager.getServices().clear();
                    if (bleManager.getServices().isEmpty()) {
                        // retryCount starts at 3, so three reconnects or rescans are made and the
                        // fourth 7391 before a resetStability ends with onScanFinished(7387).
                        if (retryCount == 0) {
                            onScanFinished(7387);
                            return;
                        }
                        retryCount--;
                        // Reconnects to the first found device, or scans again when none was
                        // found.
                        if (!foundDevices.isEmpty())
                            bleManager.connect(foundDevices.get(0).getAddress());
                        else
                            bleManager.startScan();
                        return;
                    }
                    onServiceFound(bleManager.getService(BleUuids.chipSeaServiceUuid));
                    showStatus(R.string.str_connecting_status, true);
                    break;
                }
                // Without a service list the status drops to disconnected and startBleScan picks
                // the next step.
                showStatus(R.string.str_disconnected, true);
                startBleScan();
                break;
            default:
                break;
        }
    }

    /**
     * Ends a scan or connection attempt by code. For 7383–7385, while the controller is not
     * paused, the status shows invisible or disconnected, and in scale mode when the device was
     * neither visible nor connected a dialog offers Retry or manual entry, with the controller
     * marked busy until a button is pressed.
     */
    @Override
    public void onScanFinished(int error) {
        scaleController.setRetrying(false);
        if (!isWindowShown()) return;
        scanning = false;
        switch (error) {
            case 7390:
                connecting = false;
                showStatus(R.string.str_disconnected, false);
                break;
            case 7392:
                showStatus(R.string.str_disconnected, false);
                break;
            case 7383:
            case 7384:
            case 7385:
                if (!scaleController.isPaused()) {
                    if (!scaleController.hasConnected()) showStatus(R.string.str_invisible, false);
                    else if (!deviceAddress.isEmpty())
                        showStatus(R.string.str_disconnected, false);
                    if (!scaleController.isDeviceVisible() && !scaleController.hasConnected() && scaleMode == modeCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.getInstance().showAlertDialogByResId(WeighBagActivity.this, R.string.str_alert, R.string.msg_unable_to_find_your_synced_device,
                                        R.string.str_retry, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                scaleController.setBusy(false);
                                                scanForDevices();
                                            }
                                        }, R.string.str_enter_weight, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                scaleController.setBusy(false);
                                                showManualEntry();
                                                onWeightReceived(0d);
                                            }
                                        });
                            }
                        });
                        scaleController.setBusy(true);
                    }
                    scaleController.setRetrying(false);
                }
                break;
            case 7386:
                showStatus(R.string.str_invisible, false);
                break;
            case 7387:
                showStatus(R.string.str_disconnected, false);
                break;
            default:
                break;
        }
        // For 7385 the flag is only written when it is already false, so it keeps its value; every
        // other code clears device visibility.
        if (error == 7385 && !scaleController.isDeviceVisible() && !scaleController.hasConnected() && scaleMode == modeCode && !statusText.getText().toString().equals(getString(R.string.str_connecting_status))) {
            scaleController.setDeviceVisible(false);
        } else if (error != 7385)
            scaleController.setDeviceVisible(false);
        invalidateOptionsMenu();
        // A device that is not visible in scale mode also unlocks the weight.
        if (!scaleController.isDeviceVisible() && scaleMode == modeCode)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    weightLocked = false;
                    resetStability();
                }
            });
    }

    /**
     * Decodes one scale reading from 11-byte frames whose first byte equals the protocol code and
     * whose checksum holds. A reading above 0.5 within 0.5 of the previous one feeds the stability
     * check, which locks after five equal readings; a jump resets the counters. While unlocked
     * each reading is displayed, and one of 0.5 or less clears the display. Every call shows
     * connected, even for rejected frames.
     */
    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic chr) {
        scanning = true;
        scaleController.setRetrying(false);
        scaleController.setDeviceVisible(false);
        scaleController.onDataReceived();
        showStatus(R.string.str_connected, true);
        if (BleUuids.weightMeasurementUuid.equals(chr.getUuid().toString())) {
            byte[] value = chr.getValue();
            if (value != null && value.length > 0 && value.length == 11) {
                String firstByteHex = String.valueOf(String.format("%02X ", value[0])).trim();
                if (firstByteHex.equals(getString(R.string.str_weigh_data_protocol_code))) {
                    if (verifyChecksum(value)) {
                        // the scale reports tenths of a unit
                        if (roundWeight(hexToInt(weightBytesToHex(value)) / 10d) > 0.5d) {
                            previousWeight = lastWeight;
                            lastWeight = roundWeight(hexToInt(weightBytesToHex(value)) / 10d);
                            double difference = roundWeight(lastWeight - previousWeight);

                            // Example: 50.0 after 49.8 differs by 0.2 and counts toward stability,
                            // while 50.0 after 48.0 resets the counters.
                            if (lastWeight >= 0.5d && (difference < 0.0d ? difference * -1d : difference) < 0.5d && !weightLocked) {
                                if (isWeightStable(lastWeight))
                                    showLockedWeight();
                                else resetStability();
                            } else {
                                resetStability();
                            }
                            if (!weightLocked)
                                onWeightReceived(lastWeight);
                        } else {
                            if (!weightLocked) {
                                resetStability();
                                onWeightReceived(0d);
                            }
                        }
                    }
                }
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Locks before showing the weight, so onWeightReceived sees weightLocked and saves the bag.
     */
    private void showLockedWeight() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playLockSound();
                lockStatusText.setVisibility(View.VISIBLE);
                weightLocked = true;
                onWeightReceived(lastWeight);
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * A new MediaPlayer is created for each lock and started once.
     */
    private void playLockSound() {
        MediaPlayer weightLockSound = MediaPlayer.create(this, R.raw.lock);
        weightLockSound.start();
    }

    /**
     * Changes scaleMode on the UI thread and moves the switch to match (checked means mode 2) with
     * its listener detached, so the move does not call setBluetoothMode again.
     */
    private void setScaleMode(final int mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The change runs on the UI thread, so callers on other threads can still
                // read the old scaleMode right after the call.
                if (scaleMode == mode) return;
                scaleMode = mode;
                modeSwitch.setOnCheckedChangeListener(null);
                modeSwitch.setChecked(scaleMode == 2);
                modeSwitch.invalidate();
                modeSwitch.setOnCheckedChangeListener(modeListener);
            }
        });
    }

    // the weight is stable once the last five readings are identical
    private boolean isWeightStable(double weight) {
        // The first four readings only fill the window; from the fifth on each reading is added,
        // all five compared, and the oldest dropped. Example: 50.0 five times returns true on the
        // fifth call.
        if (weightHistory.isEmpty())
            weightHistory.add(weight);
        else if (weightHistory.size() > 0 && weightHistory.size() < 4) {
            weightHistory.add(weight);
            return false;
        } else if (weightHistory.size() == 4) {
            weightHistory.add(weight);
            boolean stable = allHistoryEqual();
            weightHistory.remove(0);
            return stable;
        }
        return false;
    }

    /**
     * Compares neighbours in order and stops at the first difference; it reads indexes 0 to 4, so
     * the list must hold five values, as isWeightStable ensures.
     */
    private boolean allHistoryEqual() {
        double oldValue = 0.D;
        boolean allValuesEqual = true;
        for (int i = 0; i < 5; i++) {
            if (i == 0)
                oldValue = weightHistory.get(i);
            else {
                allValuesEqual = oldValue == weightHistory.get(i);
                if (!allValuesEqual)
                    return allValuesEqual;
                else
                    oldValue = weightHistory.get(i);
            }
        }
        return allValuesEqual;
    }

    /**
     * Clears the lock, the counters and all result labels (charges shown as 0), then shows
     * disconnected and marks the device not visible; does nothing when the window is not shown.
     */
    @Override
    public void onReset() {
        if (isWindowShown()) {
            progressBar.setProgress(0.0);
            resetStability();
            weightLocked = false;
            onWeightReceived(0d);
            hintText.setText("");
            lockStatusText.setVisibility(View.GONE);
            dimensionText.setText("");
            actualChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble("0"))));
            overChargesText.setText(String.format("%s %s", !currencyCode.isEmpty() ? SystemUtils.getCurrencySymbol(currencyCode) : "USD", CommonUtils.getInstance().formatTwoDecimals(Double.parseDouble("0"))));
            showStatus(R.string.str_disconnected, false);
            scaleController.setDeviceVisible(false);
            invalidateOptionsMenu();
        }
    }

    /**
     * Retry shows only while the status text reads disconnected and no weight is locked, Reset
     * only while one is locked; this is why status and lock changes call invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_retry, menu);
        menu.findItem(R.id.mRetry).setVisible(statusText.getText().toString().equalsIgnoreCase(getString(R.string.str_disconnected)) && !weightLocked);
        menu.findItem(R.id.mReset).setVisible(weightLocked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mRetry:
                if (scaleMode == 2) {
                    setBluetoothMode(false);
                } else {
                    deviceAddress = "";
                    scanForDevices();
                    setScanning(false);
                }
                showStatus(R.string.str_invisible, false);
                scaleController.setRetrying(true);
                invalidateOptionsMenu();
                break;
            case R.id.mReset:
                weightLocked = false;
                lockStatusText.setVisibility(View.GONE);
                resetStability();
                invalidateOptionsMenu();
                break;
        }
        return true;
    }

    /**
     * Codes 565 and 454 ask the user to retry location or enter the weight by hand. Any other
     * result with a stored device unlocks, clears the display, goes on to checkBluetoothEnabled
     * and detaches the location callback; without a stored device it switches to manual entry.
     */
    @Override
    public void onLocationResult(boolean success, int errorId) {
        if (565 == errorId || 454 == errorId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.getInstance().showAlertDialogByResId(WeighBagActivity.this, R.string.str_location_alert,
                            R.string.msg_location_desc, R.string.str_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    scanForDevices();
                                }
                            }, R.string.str_enter_weight, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showManualEntry();
                                }
                            });
                }
            });
        } else {
            if (!UserPreferences.getInstance().getBluetoothId().isEmpty() && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
                // scaleMode is set directly rather than through setScaleMode, so the switch's
                // checked state is not touched here.
                scaleMode = modeCode;
                weightLocked = false;
                resetStability();
                weightField.setVisibility(View.GONE);
                weightHintText.setVisibility(View.GONE);
                progressBar.setValueHidden(false);
                if (!weightLocked) {
                    onWeightReceived(0d);
                }
                checkBluetoothEnabled();
                invalidateOptionsMenu();
                locationHelper.setCallback(null);
            } else {
                scaleMode = 2;
                showManualEntry();
            }
        }
    }

}
