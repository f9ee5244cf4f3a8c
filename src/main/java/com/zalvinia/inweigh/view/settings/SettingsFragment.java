/*
 * Loads the user's profile and paired baggage devices through a web-service client and shows them.
 * It lets the user change the unit and currency settings, open profile editing, device and web
 * pages, and switch baggage tracking on or off. Server replies arrive as Handler messages in
 * handleMessage, which binds the profile, fills the paired-device list and resumes a pending
 * action. Turning tracking on runs a chain of steps: a battery warning, location permission, a
 * LocationHelper check and a Bluetooth enable request, ending in syncTrackingService, which
 * schedules a seek job or starts a seek service. A broadcast receiver, registered in onResume and
 * unregistered in onStop, updates device rows and the refresh spinner as scan broadcasts arrive.
 */
package com.zalvinia.inweigh.view.settings;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elmevo.view.CircleImageView;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.CustomRadioButton;
import com.zalvinia.inweigh.common.CustomScrollView;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.JobIds;
import com.zalvinia.inweigh.common.LocationHelper;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.services.BluetoothSeekJobService;
import com.zalvinia.inweigh.services.BluetoothSeekService;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.InweighBaseFragment;
import com.zalvinia.inweigh.view.itineraries.WebActivity;
import com.zalvinia.inweigh.view.user.EditProfileActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings screen: user profile, units, currency and paired baggage devices.
 */
public class SettingsFragment extends InweighBaseFragment implements
    Handler.Callback,
    LocationHelper.Callback {
  /**
   * Never null: stays empty unless the "key" argument is present. Checked after the settings load
   * to resume an action such as "retry_track_baggage", and emptied once that is done.
   */
  private String pendingAction = "";
  /**
   * Request codes matched in onActivityResult; on RESULT_OK, the edit-profile, device-info and
   * device-refresh results each reload the settings from the server.
   */
  private final int EDIT_PROFILE_REQUEST = 320;
  private final int DEVICE_INFO_REQUEST = 3622;
  private final int DEVICE_REFRESH_REQUEST = 54632;

  private CustomEditText nameEditText;
  private CustomEditText mobileEditText;
  private CustomEditText emailEditText;
  private CustomEditText stateEditText;
  private CustomEditText cityEditText;
  private CustomEditText countryEditText;
  private CircleImageView profilePicView;
  private ImageView editProfileButton;
  private ImageView refreshDeviceView;
  private ImageView addDeviceView;
  private SwitchCompat trackBaggageSwitch;
  private CustomTextView versionText;
  private CustomTextView currencyCodeText;
  private View pairDeviceView;
  private CustomTextView contactUsText;
  private CustomScrollView settingsScrollView;
  private RelativeLayout retryContainer;
  private CustomTextView errorText;
  private CustomButton retryButton;
  private WebServiceClient apiRequester;
  private ProgressView progressView;
  /**
   * Positional profile record from the settings reply. Indexes 0-5 are name, mobile, email,
   * country, state and city, 6 is the picture URL, 7-9 the country, state and city ids, 10 the
   * gender and 11 the paired-device list. bindSettingsData and openEditProfile read it by these
   * indexes.
   */
  private List<Object> profileData;
  /**
   * Copied from profile index 10 in bindSettingsData and passed on to the edit-profile screen.
   */
  private String gender;
  private LinearLayout pairedDevicesLayout;
  /**
   * Built once in onCreate and reused each time the refresh icon starts spinning.
   */
  private Animation spinAnimation;
  /**
   * Device list from the application instance. It is refilled only while empty, and each row built
   * by refreshDeviceList uses its position in this list.
   */
  private ArrayList<PairedDevice> pairedDevices;
  /**
   * Devices reported by the current scan, one entry per address. The refresh spinner stops once
   * its size equals the size of pairedDevices.
   */
  private List<Baggage> scanResults;
  private CustomRadioButton kgsRadio;
  private CustomRadioButton lbsRadio;
  private RelativeLayout trackBaggageLayout;

  /**
   * Besides matching results, these two codes tell ensureBluetoothEnabled which step to run when
   * Bluetooth is already on.
   */
  private final int ENABLE_BLUETOOTH_REQUEST = 32;
  private final int START_TRACK_REQUEST = 33;
  private LocationHelper locationHelper;
  /**
   * Matched in onRequestPermissionsResult to continue the location check.
   */
  private int LOCATION_PERMISSION_REQUEST = 886;

  /**
   * Default constructor
   */
  public SettingsFragment() {
    // Default Constructor
  }

  /**
   * New instance of the settings fragment
   *
   * @return new Settings Fragent
   */
  public static SettingsFragment newInstance() {
    return new SettingsFragment();
  }

  /**
   * Stores the key as the "key" argument; onCreateView copies it into pendingAction, which is
   * acted on after the first settings reply.
   */
  public static SettingsFragment newInstance(String key) {
    SettingsFragment settingsFragment = new SettingsFragment();
    Bundle bundle = new Bundle();
    bundle.putString("key", key);
    settingsFragment.setArguments(bundle);
    return settingsFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    trackScreen(getString(R.string.settings));
    // The pivot of 0.5f relative to the view itself is its center, so the icon turns one full
    // circle every 1200 ms, repeating until clearAnimation is called.
    spinAnimation =
        new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f);
    spinAnimation.setRepeatCount(Animation.INFINITE);
    spinAnimation.setDuration(1200);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
    nameEditText = rootView.findViewById(R.id.etUserName);
    mobileEditText = rootView.findViewById(R.id.etMobileNo);
    emailEditText = rootView.findViewById(R.id.etEmailId);
    stateEditText = rootView.findViewById(R.id.etState);
    cityEditText = rootView.findViewById(R.id.etCity);
    countryEditText = rootView.findViewById(R.id.etCountry);
    profilePicView = rootView.findViewById(R.id.ivUserPic);
    settingsScrollView = rootView.findViewById(R.id.svSettings);
    retryContainer = rootView.findViewById(R.id.rlRetryContainer);
    errorText = rootView.findViewById(R.id.tvErrorText);
    retryButton = rootView.findViewById(R.id.btnRetry);
    progressView = rootView.findViewById(R.id.pb_loader);
    editProfileButton = rootView.findViewById(R.id.ivEdit);
    refreshDeviceView = rootView.findViewById(R.id.ivRefreshDevice);
    addDeviceView = rootView.findViewById(R.id.ivAddDevice);
    pairedDevicesLayout = rootView.findViewById(R.id.llPariedDevices);
    kgsRadio = rootView.findViewById(R.id.rbKGS);
    lbsRadio = rootView.findViewById(R.id.rbLBS);
    trackBaggageSwitch = rootView.findViewById(R.id.scTrackBaggage);
    versionText = rootView.findViewById(R.id.tvVersion);
    pairDeviceView = rootView.findViewById(R.id.vPairDevice);
    currencyCodeText = rootView.findViewById(R.id.tvCurrencyCode);
    contactUsText = rootView.findViewById(R.id.tvContactus);
    trackBaggageLayout = rootView.findViewById(R.id.rlTrackBaggage);
    locationHelper = new LocationHelper(getActivity());
    profileData = new ArrayList<>();
    // Both lists come from the application instance rather than being created here, so devices
    // known before this screen opened are listed at once.
    scanResults = CustomInweighApplication.getApplicationInstance().getEntries();
    pairedDevices = CustomInweighApplication.getApplicationInstance().getDevices();
    apiRequester = new WebServiceClient(getActivity());
    // A Handler built without a Looper uses the calling thread's Looper, here the main thread, so
    // replies reach handleMessage on the UI thread.
    apiRequester.addHandler(new Handler(this));
    if (getArguments() != null && getArguments().getString("key") != null) {
      pendingAction = getArguments().getString("key");
    }
    // Only sends the request. Fields filled below come from UserPreferences, and the profile is
    // bound later when the reply arrives.
    loadSettings();
    // Unit type 1 checks the kg radio and any other value checks lbs. The radio listeners are
    // attached further down, so these calls send no update to the server.
    if (UserPreferences.getInstance().getUnitType() == 1) {
      kgsRadio.setChecked(true);
    } else {
      lbsRadio.setChecked(true);
    }
    versionText.setText(
        String.format("%s %s", getString(R.string.str_version), CommonUtils.getInstance().getAppVersion(getActivity())));
    currencyCodeText.setText(UserPreferences.getInstance().getCurrencyCode());

    // The tracking row and refresh icon appear only when both a Bluetooth id and an address are
    // stored. onResume repeats the same check.
    if (!UserPreferences.getInstance().getBluetoothId().isEmpty() && !UserPreferences.getInstance()
        .getBluetoothAddress()
        .isEmpty()) {
      trackBaggageLayout.setVisibility(View.VISIBLE);
      refreshDeviceView.setVisibility(View.VISIBLE);
    } else {
      trackBaggageLayout.setVisibility(View.GONE);
      refreshDeviceView.setVisibility(View.GONE);
    }

    if (CustomInweighApplication.getApplicationInstance().isSeeking()) {
      // setTrackBaggageChecked also attaches trackBaggageListener, so from this point user toggles
      // start or stop tracking.
      setTrackBaggageChecked(true);
    }

    editProfileButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openEditProfile();
      }
    });

    refreshDeviceView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Clears the scan results and marks every device with status "2". The list then shows them
        // all as invisible, with their battery, until the new scan reports each one again.
        CustomInweighApplication.getApplicationInstance().getEntries().clear();
        scanResults.clear();
        for (int i = 0; i < pairedDevices.size(); i++) {
          pairedDevices.get(i).setStatus("2");
        }
        refreshDeviceList();
        checkLocationAndScan();
      }
    });

    addDeviceView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Pairing is refused only when the seek flag and the switch are both on. Either one alone
        // still opens the add-device screen.
        if (CustomInweighApplication.getApplicationInstance().isSeeking()
            && trackBaggageSwitch.isChecked()) {
          CommonUtils.getInstance()
              .showErrorDialog(getActivity(),
                  getString(R.string.msg_turn_off_track_baggage_to_pair_device));
        } else {
          Intent deviceListRequest = new Intent(getActivity(), AddDeviceActivity.class);
          deviceListRequest.putExtra("deviceList", pairedDevices);
          // Request code 343; onActivityResult reloads the settings when this screen returns
          // RESULT_OK.
          startActivityForResult(deviceListRequest, 343);
        }
      }
    });

    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Shows only the loader until handleMessage either binds the data or calls showError
        // again.
        progressView.setVisibility(View.VISIBLE);
        retryContainer.setVisibility(View.GONE);
        settingsScrollView.setVisibility(View.GONE);
        loadSettings();
      }
    });

    kgsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          // The unit type is saved locally first and then sent as category 1 with the stored
          // value, "1" for kg here and "2" for lbs below.
          UserPreferences.getInstance().setUnitType(1);
          updateSetting(1, String.valueOf(UserPreferences.getInstance().getUnitType()));
        }
      }
    });

    lbsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          UserPreferences.getInstance().setUnitType(2);
          updateSetting(1, String.valueOf(UserPreferences.getInstance().getUnitType()));
        }
      }
    });

    currencyCodeText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(getActivity(), SelectActivity.class);
        // Opens country selection with currencies shown. onActivityResult reads the chosen "code"
        // extra under request code 523.
        intent.putExtra("type", SelectActivity.SelectType.COUNTRY);
        intent.putExtra("query", currencyCodeText.getText().toString());
        intent.putExtra("showCurrency", true);
        startActivityForResult(intent, 523);
      }
    });

    contactUsText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The user id is appended as a query value. The last argument goes to WebActivity as the
        // "type" extra: 5 for contact and 6 for about.
        openWebPage(
            "https://staging.service.example/contact-us?id=" + UserPreferences.getInstance().getUserId(),
            getString(R.string.str_contact_us), 5);
      }
    });

    versionText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openWebPage("https://staging.service.example/about", getString(R.string.str_about_us), 6);
      }
    });

    return rootView;
  }

  /**
   * Without coarse location permission it explains the need and asks; "not now" unchecks the
   * switch. With permission it requests a location and registers this fragment as the callback, so
   * onLocationResult carries the flow on to the Bluetooth check.
   */
  private void checkLocationAndScan() {
    if (!hasCoarseLocationPermission()) {
      CommonUtils.getInstance()
          .showAlertDialogByResId(getActivity(), R.string.str_location_alert, R.string.msg_location_desc,
              R.string.str_ok, new View.OnClickListener() {
                @Override public void onClick(View v) {
                  requestFineLocationPermission();
                }
              }, R.string.str_not_now, new View.OnClickListener() {
                @Override public void onClick(View view) {
                  setTrackBaggageChecked(false);
                }
              });
    } else {
      locationHelper.requestLocation();
      locationHelper.setCallback(this);
      // Sets a timeout of 1 on LocationHelper for this request.
      locationHelper.setTimeout(1);
    }
  }

  private void requestLocationPermissions() {
    // Requests fine and coarse location together. The answer arrives in onRequestPermissionsResult
    // under LOCATION_PERMISSION_REQUEST.
    ActivityCompat.requestPermissions(getActivity(), new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    }, LOCATION_PERMISSION_REQUEST);
  }

  private void requestFineLocationPermission() {
    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
    requestLocationPermissions();
  }

  /**
   * Only coarse location is checked, and it gates both the scan and updateTrackingState.
   */
  private boolean hasCoarseLocationPermission() {
    return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void openWebPage(String url, String title, int sourceKey) {
    Intent web = new Intent(getActivity(), WebActivity.class);
    // The page URL travels as the "oauth_url" extra, and sourceKey travels as "type".
    web.putExtra("oauth_url", url);
    web.putExtra("title", title);
    web.putExtra("type", sourceKey);
    startActivity(web);
  }

  /**
   * update Settings details to  server
   *
   * @param category category of the setting
   * @param value value which needs to sent
   */
  public void updateSetting(int category, String value) {
    // Starts from the device parameters and adds the user id, category and value. In this file,
    // category 1 is the unit type and category 2 is the currency code.
    HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(getActivity());
    params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
    params.put("category", String.valueOf(category));
    params.put("value", value);
    apiRequester.dispatch(24, params, null);
  }

  /**
   * Needs profileData filled by a settings reply: on an empty list, get(7) throws
   * IndexOutOfBoundsException.
   */
  private void openEditProfile() {
    Intent editProfile = new Intent(getActivity(), EditProfileActivity.class);
    editProfile.putExtra("name", nameEditText.getText().toString());
    editProfile.putExtra("phone", mobileEditText.getText().toString());
    editProfile.putExtra("city", cityEditText.getText().toString());
    editProfile.putExtra("state", stateEditText.getText().toString());
    editProfile.putExtra("country", countryEditText.getText().toString());
    editProfile.putExtra("country_id", String.valueOf(profileData.get(7)));
    editProfile.putExtra("state_id", String.valueOf(profileData.get(8)));
    editProfile.putExtra("city_id", String.valueOf(profileData.get(9)));
    editProfile.putExtra("gender", gender);
    startActivityForResult(editProfile, EDIT_PROFILE_REQUEST);
  }

  /**
   * The search round is 180 with the switch on. With it off, it is 178 and the refresh icon
   * starts spinning until a scan result or Bluetooth-off stops it.
   */
  private void applyTrackBaggageState() {
    if (trackBaggageSwitch.isChecked()) {
      CustomInweighApplication.getApplicationInstance().setSearchRound(180);
    } else {
      CustomInweighApplication.getApplicationInstance().setSearchRound(178);
      setRefreshSpinning(true);
    }
    // syncTrackingService then starts or leaves the seek job based on the switch and the stored
    // device.
    syncTrackingService();
  }

  /**
   * The icon is not clickable while spinning, so a second refresh cannot start during a scan.
   * Stopping it makes the icon clickable again.
   */
  private void setRefreshSpinning(boolean isSpinning) {
    if (!isSpinning) {
      refreshDeviceView.clearAnimation();
      refreshDeviceView.setClickable(true);
    } else {
      refreshDeviceView.startAnimation(spinAnimation);
      refreshDeviceView.setClickable(false);
    }
  }

  private void loadSettings() {
    // Reply codes come back to handleMessage through the Handler added in onCreateView.
    HashMap<String, String> apiParams = CommonUtils.getInstance().getDeviceParams(getActivity());
    apiParams.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
    apiRequester.dispatch(9, apiParams, null);
  }

  private void loadPairedDevices() {
    // Asks the server only when no devices are known, and without a progress bar. Otherwise it
    // goes straight to updateTrackingState. For example, after a settings reply binds two devices
    // from profile index 11, no request is sent.
    if (pairedDevices == null || pairedDevices.isEmpty()) {
      CommonUtils.getInstance().hideKeyboardFromFocus(getActivity());
      HashMap<String, String> apiParams = CommonUtils.getInstance().getDeviceParams(getActivity());
      apiParams.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
      apiParams.put("is_progressbar_require", "false");
      apiRequester.dispatch(21, apiParams, null);
    } else {
      updateTrackingState();
    }
  }

  private void bindSettingsData() {
    // Does nothing while profileData is empty, for example when onResume runs before the first
    // reply.
    if (profileData != null) {
      if (profileData == null || !profileData.isEmpty()) {
        nameEditText.setText(String.valueOf(profileData.get(0)));
        mobileEditText.setText(String.valueOf(profileData.get(1)));
        emailEditText.setText(String.valueOf(profileData.get(2)));
        countryEditText.setText(String.valueOf(profileData.get(3)));
        stateEditText.setText(String.valueOf(profileData.get(4)));
        cityEditText.setText(String.valueOf(profileData.get(5)));
        gender = (String) profileData.get(10);
        // Empty optional fields are hidden, so a profile with no mobile number shows no mobile
        // row.
        if (mobileEditText.getText().toString().isEmpty()) {
          mobileEditText.setVisibility(View.GONE);
        } else {
          mobileEditText.setVisibility(View.VISIBLE);
        }
        if (countryEditText.getText().toString().isEmpty()) {
          countryEditText.setVisibility(View.GONE);
        } else {
          countryEditText.setVisibility(View.VISIBLE);
        }
        if (stateEditText.getText().toString().isEmpty()) {
          stateEditText.setVisibility(View.GONE);
        } else {
          stateEditText.setVisibility(View.VISIBLE);
        }
        if (cityEditText.getText().toString().isEmpty()) {
          cityEditText.setVisibility(View.GONE);
        } else {
          cityEditText.setVisibility(View.VISIBLE);
        }

        UserPreferences.getInstance().setGender(gender);

        // Devices are taken from profile index 11 only when the list is empty. If the list already
        // has entries and Bluetooth LE is off, each device is marked battery "-1" and status "2",
        // which shows as "-1%" and invisible.
        if (pairedDevices.isEmpty()) {
          pairedDevices.addAll(((ArrayList<PairedDevice>) profileData.get(11)));
        } else if (!CommonUtils.getInstance().isBluetoothLeEnabled(getActivity())) {
          for (int i = 0; i < pairedDevices.size(); i++) {
            pairedDevices.get(i).setPercentage("-1");
            pairedDevices.get(i).setStatus("2");
          }
        }

        // Stores the id, address and name of a device whose current-device flag is "1"; if several
        // are flagged, the last one wins. A non-empty list with no flagged device leaves the
        // stored values as they were; only an empty list clears them.
        boolean isCurrentDeviceFound = false;
        if (pairedDevices != null && !pairedDevices.isEmpty()) {
          for (int i = 0; i < pairedDevices.size(); i++) {
            if ("1".equals(pairedDevices.get(i).getCurrentDevice())) {
              UserPreferences.getInstance().setBluetoothId(pairedDevices.get(i).getId());
              UserPreferences.getInstance().setBluetoothAddress(pairedDevices.get(i).getAddress());
              UserPreferences.getInstance().setBluetoothDeviceName(pairedDevices.get(i).getName());
              isCurrentDeviceFound = true;
            }
          }
        } else {
          UserPreferences.getInstance().setBluetoothAddress("");
          UserPreferences.getInstance().setBluetoothId("");
          UserPreferences.getInstance().setBluetoothDeviceName("");
        }
        if (pairedDevices.isEmpty()) {
          refreshDeviceView.setVisibility(View.GONE);
          trackBaggageLayout.setVisibility(View.GONE);
        } else {
          refreshDeviceView.setVisibility(View.VISIBLE);
          trackBaggageLayout.setVisibility(View.VISIBLE);
        }

        // This overrides the row visibility set just above: the tracking row shows only when a
        // current device was found, while the refresh icon follows only whether the list is empty.
        if (isCurrentDeviceFound) {
          trackBaggageLayout.setVisibility(View.VISIBLE);
        } else {
          trackBaggageLayout.setVisibility(View.GONE);
        }

        try {
          // Spaces become %20 because java.net.URI rejects them. A URL that still fails to parse
          // throws into the empty catch, and no picture is loaded.
          URI userPicURI =
              new URI(String.valueOf(profileData.get(6)).replace(" ", "%20"));
          Picasso.with(getActivity())
              .load(String.valueOf(userPicURI.normalize()))
              .placeholder(CommonUtils.getInstance().getGenderIcon(getActivity()))
              .error(CommonUtils.getInstance().getGenderIcon(getActivity()))
              .into(profilePicView);
        } catch (Exception ignorable) {
        }

        refreshDeviceList();
        retryContainer.setVisibility(View.GONE);
        settingsScrollView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        // The raw URL from the reply is stored, not the encoded one.
        UserPreferences.getInstance().setUserPic(String.valueOf(profileData.get(6)));
      }
    }
  }

  /**
   * Rebuilds the rows from pairedDevices on every call. It does nothing when getActivity() returns null,
   * since inflation and drawable lookup below need it.
   */
  private void refreshDeviceList() {
    if (getActivity() == null) {
      return;
    }
    // All rows are removed first, so repeated calls never duplicate devices.
    pairedDevicesLayout.removeAllViews();
    if (pairedDevices.size() > 0) {
      for (int i = 0; i < pairedDevices.size(); i++) {
        View pairedDeviceListView =
            LayoutInflater.from(getActivity()).inflate(R.layout.extra_paried_device_list_layout, null, false);
        CustomTextView deviceNameTv =
            pairedDeviceListView.findViewById(R.id.tvDeviceName);
        CustomTextView deviceStatusTv =
            pairedDeviceListView.findViewById(R.id.tvDeviceStatus);
        CustomTextView deviceBatteryPercentage = pairedDeviceListView.findViewById(
            R.id.tvDeviceBatteryPercentage);
        ImageView deviceInfo = pairedDeviceListView.findViewById(R.id.ivDeviceInfo);
        RelativeLayout rlDeviceLayout =
            pairedDeviceListView.findViewById(R.id.rlDeviceList);
        deviceNameTv.setText(pairedDevices.get(i).getName());
        // The stored percentage string is shown with a literal percent sign, so "85" shows as
        // "85%" and "-1" as "-1%".
        deviceBatteryPercentage.setText(String.format("%s%%", pairedDevices.get(i).getPercentage()));
        // Only the device flagged "1" shows the connected icon; every other row hides it.
        if ("1".equals(pairedDevices.get(i).getCurrentDevice())) {
          deviceInfo.setImageResource(R.drawable.connected);
          deviceInfo.setVisibility(View.VISIBLE);
        } else {
          deviceInfo.setVisibility(View.GONE);
        }

        // Status "1" shows as visible with the active icon; any other value, such as "2" after a
        // refresh or Bluetooth off, shows as invisible.
        if (pairedDevices.get(i).getStatus().equals("1")) {
          deviceStatusTv.setText(getString(R.string.str_visible_no_dot));
          deviceStatusTv.setCompoundDrawablesWithIntrinsicBounds(
              AppCompatResources.getDrawable(getActivity(), R.drawable.active), null, null, null);
        } else {
          deviceStatusTv.setCompoundDrawablesWithIntrinsicBounds(
              AppCompatResources.getDrawable(getActivity(), R.drawable.inactive), null, null, null);
          deviceStatusTv.setText(getString(R.string.str_invisible_no_dot));
        }

        // The index is captured for the click listener, which reads the device from the list when
        // clicked, not when the row is built.
        final int position = i;
        rlDeviceLayout.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            Intent deviceInfoIntent = new Intent(getActivity(), DeviceInfoDialog.class);
            deviceInfoIntent.putExtra("id", pairedDevices.get(position).getId());
            deviceInfoIntent.putExtra("name", pairedDevices.get(position).getName());
            deviceInfoIntent.putExtra("address", pairedDevices.get(position).getAddress());
            deviceInfoIntent.putExtra("last_paired", pairedDevices.get(position).getLastPaired());
            deviceInfoIntent.putExtra("percentage", pairedDevices.get(position).getPercentage());
            deviceInfoIntent.putExtra("status", pairedDevices.get(position).getStatus());
            deviceInfoIntent.putExtra("current_device", pairedDevices.get(position).getCurrentDevice());
            // On RESULT_OK, onActivityResult clears the list and reloads the settings, so changes
            // made in the dialog show up.
            startActivityForResult(deviceInfoIntent, DEVICE_INFO_REQUEST);
          }
        });

        pairedDevicesLayout.addView(pairedDeviceListView);
      }

      // The pair-device prompt shows only when the list is empty, together with a centered "no
      // devices" text.
      pairDeviceView.setVisibility(View.GONE);
    } else {
      CustomTextView textView = new CustomTextView(getActivity());
      textView.setText(R.string.no_devices_found);
      textView.setPadding(0, 30, 0, 0);
      textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.regular_font_file_name)));
      textView.setGravity(Gravity.CENTER);
      pairedDevicesLayout.addView(textView);
      pairDeviceView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Messages are dropped while isAdded() is false. Returning false lets the Handler also run its own
   * handleMessage.
   */
  @Override public boolean handleMessage(Message msg) {
    if (!isAdded()) {
      return false;
    }
    switch (msg.what) {
      // The paired list is cleared so bindSettingsData refills it from profile index 11.
      // loadPairedDevices then sees a filled list and only updates the tracking state; it asks the
      // server only if index 11 held no devices.
      case 10:
        profileData.clear();
        profileData = (List<Object>) msg.obj;
        if (pairedDevices != null) {
          pairedDevices.clear();
        }
        bindSettingsData();
        loadPairedDevices();

        if (!pendingAction.isEmpty() && pendingAction.equals("retry_track_baggage")) {
          // Acted on once; later reloads of the settings do not start the flow again.
          pendingAction = "";
          checkLocationAndScan();
        }
        break;
      // Settings load failures replace the content with the retry screen showing the message text.
      case 11:
      case -1:
        showError(String.valueOf(msg.obj));
        break;
      case 22:
        // The fetched devices are added only if the list is still empty, so a list already bound
        // from the profile is kept as is.
        if (pairedDevices.isEmpty()) {
          pairedDevices.addAll(((ArrayList<PairedDevice>) msg.obj));
        }

        if (trackBaggageSwitch.isChecked()) {
          setTrackBaggageChecked(true);
        }
        updateTrackingState();
        break;
      case 23:
        // A reply whose text equals the "no devices found" string is ignored, so an empty device
        // list raises no dialog.
        if (String.valueOf(msg.obj).equalsIgnoreCase(getString(R.string.no_devices_found))) {
          break;
        }
        // any other error falls through to the error dialog
      case 25:
      case 26:
        // Dismissing the error dialog unchecks the switch without running trackBaggageListener.
        if (isAdded() && getActivity() != null) {
          CommonUtils.getInstance()
              .showErrorDialogWithListener(getActivity(), String.valueOf(msg.obj),
                  new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialogInterface) {
                      setTrackBaggageChecked(false);
                    }
                  });
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Nothing happens while Bluetooth LE is off. The seek flag is cleared when GPS is off, when no
   * device id or address is stored, or when coarse location is not granted; otherwise tracking is
   * applied.
   */
  private void updateTrackingState() {
    if (CommonUtils.getInstance().isBluetoothLeEnabled(getActivity())) {
      if (!locationHelper.isGpsEnabled()
          || UserPreferences.getInstance().getBluetoothId().isEmpty()
          || UserPreferences.getInstance().getBluetoothAddress().isEmpty()
          || !hasCoarseLocationPermission()) {
        CustomInweighApplication.getApplicationInstance().setSeeking(false);
      } else {
        applyTrackBaggageState();
      }
    }
  }

  /**
   * Hides the content and the loader, leaving only the error text and retry button.
   */
  private void showError(String error) {
    errorText.setText(error);
    retryContainer.setVisibility(View.VISIBLE);
    settingsScrollView.setVisibility(View.GONE);
    progressView.setVisibility(View.GONE);
  }

  /**
   * Set while the system enable-Bluetooth prompt is open, so a second call does not open another
   * one. Cleared when the result arrives or when Bluetooth is found on.
   */
  private boolean requestingBluetooth = false;

  /**
   * With Bluetooth off, it opens the system prompt under requestCode and onActivityResult
   * continues from there. With Bluetooth on, it continues directly: ENABLE_BLUETOOTH_REQUEST
   * applies the tracking state and START_TRACK_REQUEST loads devices; other codes do nothing.
   */
  private void ensureBluetoothEnabled(int requestCode) {
    if (!CommonUtils.getInstance().isBluetoothLeEnabled(getActivity())) {
      if (requestingBluetooth) return;
      requestingBluetooth = true;
      startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    } else {
      requestingBluetooth = false;
      switch (requestCode) {
        case ENABLE_BLUETOOTH_REQUEST:
          applyTrackBaggageState();
          break;
        case START_TRACK_REQUEST:
          loadPairedDevices();
          break;
      }
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case EDIT_PROFILE_REQUEST:
      case 343:
        if (resultCode == Activity.RESULT_OK) {
          loadSettings();
        }
        // -1 : RESULT_OK 0 : RESULT_CANCEL
        break;
      case 523:
        // A missing or empty "code" extra changes nothing. Otherwise the code is saved, sent as
        // category 2 and shown.
        if (data != null
            && data.hasExtra("code")
            && !data.getExtras().getString("code").isEmpty()) {
          UserPreferences.getInstance()
              .setCurrencyCode(data.getExtras().getString("code"));
          updateSetting(2, String.valueOf(UserPreferences.getInstance().getCurrencyCode()));
          currencyCodeText.setText(UserPreferences.getInstance().getCurrencyCode());
        }
        break;
      case ENABLE_BLUETOOTH_REQUEST:
        requestingBluetooth = false;
        if (resultCode == Activity.RESULT_OK) {
          // When the user enabled Bluetooth with the switch on, the tracking and seek flags are
          // set before tracking is applied.
          CustomInweighApplication.getApplicationInstance().setStartupDone(true);
          if (trackBaggageSwitch.isChecked()) {
            CustomInweighApplication.getApplicationInstance().setBaggageTracking(true);
            CustomInweighApplication.getApplicationInstance().setSeeking(true);
          }
          // applyTrackBaggageState runs 2000 ms later on a Handler bound to the main thread.
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              applyTrackBaggageState();
            }
          }, 2000);
        } else {
          // Declining Bluetooth turns off both flags and the switch.
          CustomInweighApplication.getApplicationInstance().setSeeking(false);
          CustomInweighApplication.getApplicationInstance().setBaggageTracking(false);
          setTrackBaggageChecked(false);
        }
        break;
      case START_TRACK_REQUEST:
        requestingBluetooth = false;
        if (resultCode == Activity.RESULT_OK) {
          CustomInweighApplication.getApplicationInstance().setStartupDone(true);
          loadPairedDevices();
        } else {
          // Declining here shows an error; dismissing it unchecks the switch.
          CommonUtils.getInstance()
              .showErrorDialogWithListener(getActivity(),
                  getString(R.string.msg_unable_to_start_track_baggage),
                  new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialogInterface) {
                      setTrackBaggageChecked(false);
                    }
                  });
        }
        break;
      case 654:
        // RESULT_OK moves on to the Bluetooth check and RESULT_CANCELED turns tracking off. Any
        // other result code does nothing.
        switch (resultCode) {
          case Activity.RESULT_OK:
            ensureBluetoothEnabled(ENABLE_BLUETOOTH_REQUEST);
            break;
          case Activity.RESULT_CANCELED:
            CustomInweighApplication.getApplicationInstance().setBaggageTracking(false);
            CustomInweighApplication.getApplicationInstance().setSeeking(false);
            setTrackBaggageChecked(false);
            break;
        }
        break;
      case DEVICE_REFRESH_REQUEST:
      case DEVICE_INFO_REQUEST:
        if (resultCode == Activity.RESULT_OK) {
          // The list is cleared so the coming settings reply refills it with the changed devices.
          if (pairedDevices != null) {
            pairedDevices.clear();
          }
          retryContainer.setVisibility(View.GONE);
          settingsScrollView.setVisibility(View.GONE);
          progressView.setVisibility(View.VISIBLE);
          loadSettings();
        }
        break;
    }
  }

  /**
   * Runs only for user toggles, because setTrackBaggageChecked detaches it around programmatic
   * changes.
   */
  CompoundButton.OnCheckedChangeListener trackBaggageListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          if (isChecked) {
            // Any running seek job or service is cancelled before the battery warning. Accepting
            // clears the weighing flag and starts the location, then Bluetooth chain; cancelling
            // unchecks the switch.
            cancelSeekService(getActivity());
            CommonUtils.getInstance()
                .showAlertDialog(getActivity(), getString(R.string.str_track_baggage),
                    getString(R.string.msg_battery_drain_for_track_baggage), getString(R.string.str_its_ok),
                    new View.OnClickListener() {
                      @Override public void onClick(View view) {
                        CustomInweighApplication.getApplicationInstance().setWeighingActive(false);
                        checkLocationAndScan();
                      }
                    }, getString(R.string.str_cancel), new View.OnClickListener() {
                      @Override public void onClick(View view) {
                        setTrackBaggageChecked(false);
                      }
                    });
          } else {
            // Turning off only tears down tracking when a seek was running.
            if (CustomInweighApplication.getApplicationInstance().isSeeking()) {
              CustomInweighApplication.getApplicationInstance().setSeeking(false);
              CustomInweighApplication.getApplicationInstance().setWeighingActive(false);
              CustomInweighApplication.getApplicationInstance().setBaggageTracking(false);
              cancelSeekService(getActivity());
            }
          }
        }
      };

  /**
   * Detaches the listener around setChecked so programmatic changes never start or stop tracking.
   * It runs on the UI thread because callers include handler, dialog and location callbacks, and
   * it is skipped when getActivity() returns null.
   */
  private void setTrackBaggageChecked(final boolean isChecked) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          trackBaggageSwitch.setOnCheckedChangeListener(null);
          trackBaggageSwitch.setChecked(isChecked);
          trackBaggageSwitch.invalidate();
          trackBaggageSwitch.setOnCheckedChangeListener(trackBaggageListener);
        }
      });
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == LOCATION_PERMISSION_REQUEST) {
      // The first result belongs to fine location, the first permission requested. A grant
      // re-enters checkLocationAndScan, a denial unchecks the switch, and an empty result, as
      // after an interrupted request, asks again.
      if (grantResults.length > 0) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          checkLocationAndScan();
        } else {
          setTrackBaggageChecked(false);
        }
      } else {
        requestFineLocationPermission();
      }
    }
  }

  private IntentFilter buildReceiverFilter() {
    // The custom actions come from the scan side. The adapter state change is used only to react
    // to Bluetooth turning off.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("track_baggage_bluetooth_off");
    intentFilter.addAction("track_baggage_device_not_found");
    intentFilter.addAction("track_baggage_not_found");
    intentFilter.addAction("track_baggage_found_device");
    intentFilter.addAction("track_baggage_notify_adapter");
    intentFilter.addAction("bluetooth_devices_started");
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    return intentFilter;
  }

  private void syncTrackingService() {
    // With no profile loaded yet, the settings are requested again, but the steps below do not
    // wait for the reply.
    if (profileData == null || (profileData != null && profileData.isEmpty())) {
      loadSettings();
    }
    // Switch on: search round 0, tracking flag on, job started. Switch off with a stored
    // device: the service still starts with the tracking flag off.
    if (trackBaggageSwitch.isChecked()) {
      CustomInweighApplication.getApplicationInstance().setSearchRound(0);
      CustomInweighApplication.getApplicationInstance().setBaggageTracking(true);
      startSeekService(getActivity());
      // Re-sets the switch so the listener is attached again after any earlier detach.
      setTrackBaggageChecked(true);
    } else if (!trackBaggageSwitch.isChecked()
        && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()
        && !UserPreferences.getInstance().getBluetoothId().isEmpty()) {
      CustomInweighApplication.getApplicationInstance()
          .setSearchRound(CustomInweighApplication.getApplicationInstance().getSearchRound());
      CustomInweighApplication.getApplicationInstance().setBaggageTracking(false);
      startSeekService(getActivity());
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (!UserPreferences.getInstance().getBluetoothId().isEmpty()
        && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
      trackBaggageLayout.setVisibility(View.VISIBLE);
      refreshDeviceView.setVisibility(View.VISIBLE);
    } else {
      trackBaggageLayout.setVisibility(View.GONE);
      refreshDeviceView.setVisibility(View.GONE);
    }
    // Rebinds the last profile data, which also refreshes device rows and visibility after
    // returning from another screen.
    bindSettingsData();
    // The switch stays on if it was on. Otherwise it is turned on only when both the seek and
    // tracking flags are set, and turned off in every other case.
    if (trackBaggageSwitch.isChecked()) {
      setTrackBaggageChecked(true);
    } else if (CustomInweighApplication.getApplicationInstance().isSeeking()
        && CustomInweighApplication.getApplicationInstance().getBaggageTracking()) {
      setTrackBaggageChecked(true);
    } else {
      setTrackBaggageChecked(false);
    }
    // Attached after the state is restored, so restoring it never starts or stops tracking.
    trackBaggageSwitch.setOnCheckedChangeListener(trackBaggageListener);
    // Registered on every resume and unregistered in onStop.
    getActivity().registerReceiver(bluetoothReceiver, buildReceiverFilter());
  }

  @Override public void onPause() {
    super.onPause();
    // Aligns the seek flag with the switch when leaving the screen.
    if (CustomInweighApplication.getApplicationInstance().isSeeking()
        && !trackBaggageSwitch.isChecked()) {
      if (getActivity() != null && getActivity() instanceof InweighBaseActivity) {
        ((InweighBaseActivity) getActivity()).setLaunchingActivity(false);
      }
      CustomInweighApplication.getApplicationInstance().setSeeking(false);
    } else if (trackBaggageSwitch.isChecked()) {
      CustomInweighApplication.getApplicationInstance().setSeeking(true);
    }
    // The weighing flag is cleared on every pause, and the listener is detached so that onResume
    // can restore the switch without triggering it.
    CustomInweighApplication.getApplicationInstance().setWeighingActive(false);
    trackBaggageSwitch.setOnCheckedChangeListener(null);
  }

  @Override public void onStop() {
    super.onStop();
    try {
      // Leaving the screen with the switch off stops the seek job or service. With the switch on,
      // tracking keeps running.
      if (!trackBaggageSwitch.isChecked()) {
        cancelSeekService(getActivity());
      }
      getActivity().unregisterReceiver(bluetoothReceiver);
    } catch (Exception e) {
      // receiver may not be registered
    }
  }

  private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (getActivity() == null) return;
      if (intent.getAction() == null) return;
      BluetoothDevice baggageDevice;
      switch (intent.getAction()) {
        // A new scan clears earlier results and starts the spinner, which stops once every paired
        // device is reported.
        case "bluetooth_devices_started":
          scanResults.clear();
          setRefreshSpinning(true);
          break;
        case "track_baggage_bluetooth_off":
          // Bluetooth off marks every device invisible and redraws the rows.
          if (pairedDevices != null) {
            for (int i = 0; i < pairedDevices.size(); i++) {
              pairedDevices.get(i).setStatus("2");
            }
            refreshDeviceList();
          }
          break;
        case "track_baggage_notify_adapter":
          refreshDeviceList();
          // For example, with three paired devices, the spinner stops when the third scan entry is
          // added.
          if (pairedDevices.size() == scanResults.size()) {
            setRefreshSpinning(false);
          }
          break;
        case "track_baggage_not_found":
          // Falls through to the next case: the checked state is applied again, then the spinner
          // stops.
          if (trackBaggageSwitch.isChecked()) {
            setTrackBaggageChecked(true);
          }
        case "track_baggage_device_not_found":
          setRefreshSpinning(false);
          // The seek is cancelled only when the switch is off.
          if (!trackBaggageSwitch.isChecked()) {
            cancelSeekService(getActivity());
          }
          break;
        case "track_baggage_found_device":
          if (intent.hasExtra("bluetooth_new_devices")) {
            baggageDevice = intent.getExtras().getParcelable("bluetooth_new_devices");
            // The sign is flipped, so an extra of -60 is stored as 60.
            int rssi = intent.getExtras().getInt("bluetooth_new_devices_rssi") * -1;
            // Only devices whose name equals the baggage device name string count. Others, or a
            // null or empty name, are ignored.
            if (baggageDevice != null
                && pairedDevices != null
                && baggageDevice.getName() != null
                && !baggageDevice.getName().isEmpty()
                && baggageDevice.getName().equals(getString(R.string.ble_device_name))) {
              for (int i = 0; i < pairedDevices.size(); i++) {
                // Matched by address. A match is marked visible, and a scan entry is added only if
                // none exists for that address.
                if (baggageDevice.getAddress().equals(pairedDevices.get(i).getAddress())) {
                  pairedDevices.get(i).setStatus("1");
                  boolean listed = false;
                  for (Baggage entry : scanResults) listed |= entry.getAddress().equals(baggageDevice.getAddress());
                  if (!listed) scanResults.add(new Baggage(baggageDevice, rssi));
                }
              }
              refreshDeviceList();
              if (pairedDevices.size() == scanResults.size()) {
                setRefreshSpinning(false);
              }
            }
          }
          break;
        case BluetoothAdapter.ACTION_STATE_CHANGED:
          int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
          // Only STATE_OFF is handled. It stops the spinner, cancels seeking and rebinds, which
          // marks known devices "-1" and invisible because Bluetooth LE is off.
          switch (state) {
            case BluetoothAdapter.STATE_OFF:
              setRefreshSpinning(false);
              cancelSeekService(getActivity());
              bindSettingsData();
              break;
          }
          break;
      }
    }
  };

  @Override public void onLocationResult(boolean result, int locationMode) {
    // For location modes 565 and 454, the location alert is shown again on the UI thread: OK
    // retries checkLocationAndScan and cancel unchecks the switch. Any other mode continues to the
    // Bluetooth check.
    if (565 == locationMode || 454 == locationMode) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          CommonUtils.getInstance()
              .showAlertDialogByResId(getActivity(), R.string.str_location_alert, R.string.msg_location_desc,
                  R.string.str_ok, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                      checkLocationAndScan();
                    }
                  }, R.string.cancel, new View.OnClickListener() {
                    @Override public void onClick(View view) {
                      setTrackBaggageChecked(false);
                    }
                  });
        }
      });
    } else {
      ensureBluetoothEnabled(ENABLE_BLUETOOTH_REQUEST);
    }
  }

  /**
   * Filled by startSeekService each time it schedules the seek job.
   */
  private JobScheduler jobScheduler;
  private ComponentName jobComponent;
  private JobInfo jobInfo;

  /**
   * Lets code outside this screen start seeking. It makes an unattached instance only to call
   * startSeekService with the given context, so no view state is used.
   */
  public static void startSeeking(Context context) {
    SettingsFragment settingsFragment = SettingsFragment.newInstance();
    settingsFragment.startSeekService(context);
  }

  public static void stopSeeking(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // A new instance scheduled nothing, so the job is cancelled through the given context.
      JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (scheduler != null) scheduler.cancel(JobIds.defaultCode);
      return;
    }
    // Before Lollipop, cancelSeekService stops the seek service through the given context.
    SettingsFragment settingsFragment = SettingsFragment.newInstance();
    settingsFragment.cancelSeekService(context);
  }

  /**
   * Does nothing for a null context. From Lollipop on, it schedules job JobIds.defaultCode with an
   * override deadline of 0, and scheduling that id again replaces any pending job with it; older
   * versions start BluetoothSeekService directly.
   */
  private void startSeekService(Context context) {
    if (context == null) return;
    jobComponent = new ComponentName(context, BluetoothSeekJobService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      jobInfo = new JobInfo.Builder(JobIds.defaultCode, jobComponent).setOverrideDeadline(0).build();
      jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (jobScheduler == null) return;
      jobScheduler.schedule(jobInfo);
    } else {
      context.startService(new Intent(context, BluetoothSeekService.class));
    }
  }

  /**
   * The context must be non-null; callers in this class pass getActivity(). From Lollipop on, it
   * cancels the job by JobIds.defaultCode; older versions stop BluetoothSeekService.
   */
  private void cancelSeekService(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Cancels the job through the given context, whichever instance scheduled it.
      JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (scheduler != null) {
        scheduler.cancel(JobIds.defaultCode);
      }
    } else {
      context.stopService(new Intent(context, BluetoothSeekService.class));
    }
  }
}
