/*
 * Lets the user edit name, mobile number, gender, country, state, city and profile picture,
 * starting from intent extras and UserPreferences. onCreate fills the form and wires the
 * listeners. Country, state and city are chosen in SelectActivity; the picks come back through
 * onActivityResult, which updates the id fields and clears dependent fields when a parent changes.
 * A new picture, from the camera or the file chooser, is read into a ProfileData in uploadFiles.
 * The update button runs the validators and submitProfile, which sends the form through
 * WebServiceClient, and the replies reach handleMessage through the Handler registered in
 * onCreate.
 */
package com.zalvinia.inweigh.view.user;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.elmevo.utils.SystemUtils;
import com.elmevo.view.CircleImageView;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomRadioButton;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.model.ProfileData;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Handler.Callback so that the Handler given to requestManager delivers web-service
 * replies to handleMessage on this activity.
 */
public class EditProfileActivity extends InweighBaseActivity implements Handler.Callback{
    private Toolbar toolbar;
    private CustomEditText emailEdit, nameEdit, mobileEdit, countryEdit, cityEdit, stateEdit;
    private TextInputLayout emailLayout, nameLayout, mobileLayout, countryLayout, cityLayout, stateLayout;
    private CustomButton updateButton;
    private CircleImageView profileImage;
    private CustomRadioButton maleRadio, femaleRadio;
    private String[] permissionLabels;
    private WebServiceClient requestManager;
    /**
     * Holds the picture chosen for upload, as file bytes plus metadata. Each new pick clears it
     * first. submitProfile sends only element 0, or null when the list is empty. A non-empty list
     * counts as a change in both hasChanges and updateSubmitState.
     */
    private List<ProfileData> uploadFiles;
    /**
     * -1 means no id is known. The ids come either from the extras in onCreate or from
     * SelectActivity results. openStateSelect refuses to open while countryId is -1, and
     * openCitySelect refuses while stateId is -1.
     */
    private int countryId = -1, stateId = -1, cityId = -1;
    /**
     * Holds the original gender from the extras, mapped in onCreate from "1" or "2" to the
     * localized male or female label. hasChanges and updateSubmitState compare it against the
     * radios. It stays empty when the extra is absent.
     */
    private String gender = "";
    /**
     * Passed to requestMissingPermissions when the picture is tapped. The picker opens at once
     * only when that call returns true. Otherwise onRequestPermissionsResult can open it later,
     * once every result is granted.
     */
    public String[] requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // cleared while fields are filled programmatically so that focus or clicks do not open the picker
    private boolean stateFocusEnabled = true, countryFocusEnabled = true, cityFocusEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        trackScreen(this.getClass().getSimpleName());
        toolbar = findViewById(R.id.toolbar);
        emailEdit = findViewById(R.id.etEmailId);
        nameEdit = findViewById(R.id.etUserName);
        mobileEdit = findViewById(R.id.etMobileNo);
        countryEdit = findViewById(R.id.etCountry);
        cityEdit = findViewById(R.id.etCity);
        stateEdit = findViewById(R.id.etState);

        emailLayout = findViewById(R.id.tlEmailId);
        nameLayout = findViewById(R.id.tlUserName);
        mobileLayout = findViewById(R.id.tlMobileNo);
        countryLayout = findViewById(R.id.tlCountry);
        cityLayout = findViewById(R.id.tlCity);
        stateLayout = findViewById(R.id.tlState);

        updateButton = findViewById(R.id.btnUpdateProfile);
        profileImage = findViewById(R.id.ivUserPic);
        maleRadio = findViewById(R.id.rbMale);
        femaleRadio = findViewById(R.id.rbFemale);

        permissionLabels = new String[]{
                getString(R.string.str_camera),
                getString(R.string.str_external_storage_read),
                getString(R.string.str_external_storage_write),
        };
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);
        toolbar.setTitle(getString(R.string.str_edit_profile));
        setSupportActionBar(toolbar);
        // The back arrow is tinted black to match the title colors. If the drawable cannot be
        // loaded, the default up indicator stays.
        Drawable arrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (arrow != null) {
            arrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(arrow);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon calls onBackPressed directly, so onOptionsItemSelected never has to
        // handle the up arrow.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Returning here skips all of the setup below, including uploadFiles, requestManager and
        // every listener.
        if (getIntent().getExtras() == null)
            return;
        // City is filled only when both its id and its name extras are present and non-empty.
        // Integer.parseInt requires a numeric id, so "42" gives cityId 42. In the else branch
        // focus moves to the empty field while the flag is off, so focusListener does not launch
        // the picker.
        if (getIntent().hasExtra("city_id")
                && !getIntent().getExtras().getString("city_id").isEmpty()
                && getIntent().hasExtra("city")
                && !getIntent().getExtras().getString("city").isEmpty()) {
            cityFocusEnabled = false;
            cityEdit.setText(getIntent().getExtras().getString(getString(R.string.str_s_city)));
            cityId = Integer.parseInt(getIntent().getExtras().getString("city_id"));
            cityFocusEnabled = true;
        } else {
            cityFocusEnabled = false;
            cityEdit.requestFocus();
            cityFocusEnabled = true;
        }
        // State follows the same rule as city: both the name and the id extras must be present and
        // non-empty.
        if (getIntent().hasExtra("state") &&
                !getIntent().getExtras().getString("state").isEmpty() && getIntent().hasExtra("state_id")
                && !getIntent().getExtras().getString("state_id").isEmpty()) {
            stateFocusEnabled = false;
            stateEdit.setText(getIntent().getExtras().getString(getString(R.string.str_s_state)));
            stateId = Integer.parseInt(getIntent().getExtras().getString("state_id"));
            stateFocusEnabled = true;
        } else {
            stateFocusEnabled = false;
            stateEdit.requestFocus();
            stateFocusEnabled = true;
        }
        // Country needs only its id extra. The order of these blocks matters, because each later
        // requestFocus in onCreate takes focus from an earlier one, so an empty name field ends up
        // focused over the location fields.
        if (getIntent().hasExtra("country_id")
                && !getIntent().getExtras().getString("country_id").isEmpty()) {
            countryFocusEnabled = false;
            countryEdit.setText(getIntent().getExtras().getString(getString(R.string.str_s_country)));
            countryId = Integer.parseInt(getIntent().getExtras().getString("country_id"));
            countryFocusEnabled = true;
        } else {
            countryFocusEnabled = false;
            countryEdit.requestFocus();
            countryFocusEnabled = true;
        }
        if (getIntent().hasExtra(getString(R.string.str_s_gender))) {
            gender = getIntent().getExtras().getString(getString(R.string.str_s_gender));
        }
        // Gender may arrive as the code "1" or "2" or as a label. Both forms are normalized to the
        // localized labels and then matched case-insensitively. Any other value leaves both radios
        // unchecked.
        if (gender.equals("1")) gender = getString(R.string.str_male);
        else if (gender.equals("2")) gender = getString(R.string.str_female);
        if (gender.equalsIgnoreCase(getString(R.string.str_male))) {
            maleRadio.setChecked(true);
        } else if (gender.equalsIgnoreCase(getString(R.string.str_female))) {
            femaleRadio.setChecked(true);
        }
        // Email comes from UserPreferences, not from the extras. Neither hasChanges nor
        // submitProfile reads it.
        emailEdit.setText(UserPreferences.getInstance().getEmailId());
        if (getIntent().hasExtra(getString(R.string.str_s_phone)))
            mobileEdit.setText(getIntent().getExtras().getString(getString(R.string.str_s_phone)));
        if (mobileEdit.getText().toString().isEmpty())
            mobileEdit.requestFocus();
        if (getIntent().hasExtra(getString(R.string.str_s_name)))
            nameEdit.setText(getIntent().getExtras().getString(getString(R.string.str_s_name)));
        if (nameEdit.getText().toString().isEmpty())
            nameEdit.requestFocus();
        try {
            // Spaces are percent-encoded so that new URI accepts the stored picture URL. Any
            // exception here, such as a malformed URL, only skips the Picasso load. The gender
            // icon serves as both the placeholder and the error image.
            URI uri = new URI(UserPreferences.getInstance().getUserPic().replace(" ", "%20"));
            Picasso.with(this)
                    .load(String.valueOf(uri.normalize()))
                    .placeholder(CommonUtils.getInstance().getGenderIcon(this))
                    .error(CommonUtils.getInstance().getGenderIcon(this))
                    .into(profileImage);
        } catch (Exception ignore) {
        }

        uploadFiles = new ArrayList<>();

        requestManager = new WebServiceClient(this);
        // Replies from requestManager arrive as Messages in handleMessage, which switches on
        // message.what.
        requestManager.addHandler(new Handler(this));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasChanges() && isCityValid() == isStateValid() == isCountryValid() == validateGender() == validateEmail() == validateMobile() == validateName()) {
                    // Runs only after hasChanges is true. The && chain stops at the first failing
                    // validator, so only that field gets its error and the focus. Every validator
                    // must pass before submitProfile sends anything.
                    if (validateName() && validateMobile() && validateEmail() && validateGender() && isCountryValid() && isStateValid() && isCityValid()) {
                        submitProfile();
                    }
                }
            }
        });
        // Each watcher gets its field's layout. Name and mobile also re-run updateSubmitState on
        // every edit. The location fields get that check from their click, focus and result
        // handlers instead.
        emailEdit.addTextChangedListener(new InputErrorWatcher(emailLayout));
        nameEdit.addTextChangedListener(new InputErrorWatcher(nameLayout, new InputErrorWatcher.TextChangeListener() {
            @Override
            public void onInput(View view, CharSequence s) {
                updateSubmitState();
            }
        }));
        mobileEdit.addTextChangedListener(new InputErrorWatcher(mobileLayout, new InputErrorWatcher.TextChangeListener() {
            @Override
            public void onInput(View view, CharSequence s) {
                updateSubmitState();
            }
        }));
        countryEdit.addTextChangedListener(new InputErrorWatcher(countryLayout));
        cityEdit.addTextChangedListener(new InputErrorWatcher(cityLayout));
        stateEdit.addTextChangedListener(new InputErrorWatcher(stateLayout));

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the camera or gallery choice only when every permission in
                // requiredPermissions is already held.
                if (CommonUtils.getInstance().requestMissingPermissions(EditProfileActivity.this, requiredPermissions)) {
                    showImagePicker();
                }
            }
        });
        // Clicks open the picker as well as focus changes do, because tapping a field that already
        // has focus fires no focus change.
        countryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countryFocusEnabled)
                    openCountrySelect();
                updateSubmitState();
            }
        });
        stateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stateFocusEnabled)
                    openStateSelect();
                updateSubmitState();
            }
        });
        cityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cityFocusEnabled)
                    openCitySelect();
                updateSubmitState();
            }
        });
        // The radios share focusListener only to refresh the button state. Its switch matches none
        // of their ids.
        countryEdit.setOnFocusChangeListener(focusListener);
        stateEdit.setOnFocusChangeListener(focusListener);
        cityEdit.setOnFocusChangeListener(focusListener);
        maleRadio.setOnFocusChangeListener(focusListener);
        femaleRadio.setOnFocusChangeListener(focusListener);
        maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSubmitState();
            }
        });
        femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSubmitState();
            }
        });
    }

    private void showImagePicker() {
        // Index 0 of the choice list is the camera and index 1 is the gallery, matching the switch
        // below. The dialog is dismissed after either choice.
        CommonUtils.getInstance().showChoiceDialogByResId(this, R.string.str_choose, new String[]{
                getString(R.string.str_camera), getString(R.string.str_gallery)
        }, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        captureImage();
                        break;
                    case 1:
                        pickFromGallery();
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts the camera only when some activity can handle ACTION_IMAGE_CAPTURE; otherwise the tap
     * does nothing. The result comes back as request 3315, with a thumbnail Bitmap in the "data"
     * extra.
     */
    private void captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 3315);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 666:
                boolean allGranted = true;
                // An empty grantResults array leaves allGranted true.
                for (int granted : grantResults) {
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    showImagePicker();
                }
                break;
        }
    }

    /**
     * Opens the matching picker only when a location field gains focus and its flag is set. Losing
     * focus, and focus changes on any other view, just refresh the button state.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            switch (view.getId()) {
                case R.id.etCity:
                    if (focused && cityFocusEnabled)
                        openCitySelect();
                    break;
                case R.id.etCountry:
                    if (focused && countryFocusEnabled)
                        openCountrySelect();
                    break;
                case R.id.etState:
                    if (focused && stateFocusEnabled)
                        openStateSelect();
                    break;
            }
            updateSubmitState();
        }
    };

    private void pickFromGallery() {
        // First shows the size limit, formatted from R.integer.upload_file_size. Only OK opens the
        // chooser, with that same limit and restricted to JPEG and PNG MIME types. Cancel does
        // nothing.
        CommonUtils.getInstance().showAlertDialog(this, getString(R.string.str_hint), getString(R.string.str_max_size_is) + " " + CommonUtils.getInstance().formatFileSize(getResources().getInteger(R.integer.upload_file_size)), getString(R.string.str_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.elmevo.utils.SystemUtils.getInstance().openFileChooser(EditProfileActivity.this, getResources().getInteger(R.integer.upload_file_size), new String[]{"image/jpeg", "image/jpg", "image/png"}, 1, false);

            }
        }, getString(R.string.str_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
    }

    /**
     * Passes the current country text as the search query. The choice comes back as request 3312.
     */
    private void openCountrySelect() {
        CommonUtils.getInstance().hideKeyboardFromFocus(EditProfileActivity.this);
        Intent intent = new Intent(EditProfileActivity.this, SelectActivity.class);
        intent.putExtra("query", countryEdit.getText().toString());
        intent.putExtra("type", com.zalvinia.inweigh.view.user.SelectActivity.SelectType.COUNTRY);
        startActivityForResult(intent, 3312);
    }

    /**
     * State search is scoped by countryId. It shows an alert instead until a country has been
     * picked or arrived in the extras. A valid pick comes back as request 3313.
     */
    private void openStateSelect() {
        CommonUtils.getInstance().hideKeyboardFromFocus(EditProfileActivity.this);
        if (countryId == -1) {
            CommonUtils.getInstance().showSimpleAlertDialog(EditProfileActivity.this,
                    getString(R.string.str_edit_profile),
                    getString(R.string.msg_select_country),
                    getString(R.string.str_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
        } else {
            Intent intent = new Intent(EditProfileActivity.this, SelectActivity.class);
            intent.putExtra("countryId", countryId);
            intent.putExtra("type", com.zalvinia.inweigh.view.user.SelectActivity.SelectType.STATE);
            intent.putExtra("query", stateEdit.getText().toString());
            startActivityForResult(intent, 3313);
        }
    }

    /**
     * City search needs a state id. The first branch handles both ids missing, and the second
     * handles a country with no state. Otherwise both ids scope the search and the pick returns as
     * request 3314.
     */
    private void openCitySelect() {
        CommonUtils.getInstance().hideKeyboardFromFocus(EditProfileActivity.this);
        if (stateId == -1 && countryId == -1) {
            CommonUtils.getInstance().showSimpleAlertDialog(EditProfileActivity.this,
                    getString(R.string.str_edit_profile),
                    getString(R.string.msg_select_country_state),
                    getString(R.string.str_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
        } else if (stateId == -1) {
            CommonUtils.getInstance().showSimpleAlertDialog(EditProfileActivity.this,
                    getString(R.string.str_edit_profile),
                    getString(R.string.msg_select_state),
                    getString(R.string.str_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
        } else {
            Intent intent = new Intent(EditProfileActivity.this, com.zalvinia.inweigh.view.user.SelectActivity.class);
            intent.putExtra("countryId", countryId);
            intent.putExtra("stateId", stateId);
            intent.putExtra("query", cityEdit.getText().toString());
            intent.putExtra("type", com.zalvinia.inweigh.view.user.SelectActivity.SelectType.CITY);
            startActivityForResult(intent, 3314);
        }
    }

    /**
     * Compares each text field with its original extra using equals. A missing extra gives null,
     * and equals(null) is false, so it counts as a change. A picked picture also counts. The last
     * check maps the radios to a label, using the female label when male is not checked. So an
     * original male with neither radio checked reports a change.
     */
    private boolean hasChanges() {
        if (!nameEdit.getText().toString().equals(getIntent().getExtras().getString(getString(R.string.str_s_name))))
            return true;
        if (!mobileEdit.getText().toString().equals(getIntent().getExtras().getString(getString(R.string.str_s_phone))))
            return true;
        if (!cityEdit.getText().toString().equals(getIntent().getExtras().getString(getString(R.string.str_s_city))))
            return true;
        if (!stateEdit.getText().toString().equals(getIntent().getExtras().getString(getString(R.string.str_s_state))))
            return true;
        if (!countryEdit.getText().toString().equals(getIntent().getExtras().getString(getString(R.string.str_s_country))))
            return true;
        if (!uploadFiles.isEmpty()) {
            return true;
        }
        return !gender.equalsIgnoreCase(maleRadio.isChecked() ? getString(R.string.str_male) : getString(R.string.str_female));

    }

    private void submitProfile() {
        // Starts from the device parameters and adds the form values under the same resource keys
        // the extras use. A -1 country id falls back to the extra under R.string.str_country_id.
        // An empty state or city text sends "" instead of an id. A fresh pick, such as country 7,
        // sends "7". Gender is "1" when male is checked and "2" otherwise.
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put(getString(R.string.str_s_name), nameEdit.getText().toString());
        params.put(getString(R.string.str_s_phone), mobileEdit.getText().toString());
        params.put(getString(R.string.str_s_country), countryId == -1 ? getIntent().getExtras().getString(getString(R.string.str_country_id)) : String.valueOf(countryId));
        params.put(getString(R.string.str_s_state), !stateEdit.getText().toString().isEmpty() ? stateId == -1 ? getIntent().getExtras().getString(getString(R.string.str_state_id)) : String.valueOf(stateId) : "");
        params.put(getString(R.string.str_s_city), !cityEdit.getText().toString().isEmpty() ? cityId == -1 ? getIntent().getExtras().getString(getString(R.string.str_city_id)) : String.valueOf(cityId) : "");
        params.put(getString(R.string.str_s_gender), maleRadio.isChecked() ? "1" : "2");
        params.put(getString(R.string.str_s_user_id), String.valueOf(UserPreferences.getInstance().getUserId()));
        // Dispatches with code 12 and only the first upload file, or null when nothing was picked.
        requestManager.dispatch(12, params, uploadFiles.isEmpty() ? null : uploadFiles.get(0));
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case -1:
                showAlert(String.valueOf(message.obj), 3);
                break;
            case 14:
                showAlert(String.valueOf(message.obj), 2);
                break;
            case 13:
                UserPreferences.getInstance().setUserName(nameEdit.getText().toString());
                CommonUtils.getInstance().showErrorDialogWithListener(this, String.valueOf(message.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
        }
        return false;
    }

    private void showAlert(String message, final int type) {
        CommonUtils.getInstance().showAlertDialog(this, getString(R.string.str_alert), message, getString(R.string.str_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 2)
                    submitProfile();
            }
        }, getString(R.string.str_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Rejects blank names and names made only of digits, such as "123". isDigitsOnly checks the
     * untrimmed text, so " 123" passes.
     */
    private boolean validateName() {
        if (nameEdit.getText().toString().trim().equals("")) {
            nameLayout.setError(getString(R.string.enter_name));
            nameEdit.requestFocus();
            return false;
        } else if (TextUtils.isDigitsOnly(nameEdit.getText().toString())) {
            nameLayout.setError(getString(R.string.enter_valid_name));
            nameEdit.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * An empty number is accepted, because isDigitsOnly returns true for an empty string. A
     * trimmed length of 15 or more is rejected, so 14 digits is the longest number allowed.
     */
    private boolean validateMobile() {
        if (!TextUtils.isDigitsOnly(mobileEdit.getText().toString().trim())) {
            mobileLayout.setError(getString(R.string.enter_numeric_only));
            mobileEdit.requestFocus();
            return false;
        } else if (mobileEdit.getText().toString().trim().length() >= 15) {
            mobileLayout.setError(getString(R.string.enter_proper_mobile_no));
            mobileEdit.requestFocus();
            return false;
        } else {
            return true;
        }

    }

    /**
     * Fails, after showing an error dialog, only when neither radio is checked.
     */
    private boolean validateGender() {
        if (maleRadio.isChecked() || femaleRadio.isChecked()) {
            if (femaleRadio.isChecked() || maleRadio.isChecked()) {
                return true;
            }
        } else {
            CommonUtils.getInstance().showErrorDialog(this, getString(R.string.select_gender));
            return false;
        }
        return true;
    }

    /**
     * The email must be non-blank when trimmed and must match Patterns.EMAIL_ADDRESS on the
     * untrimmed text. Leading or trailing spaces therefore fail the second check.
     */
    private boolean validateEmail() {
        if (emailEdit.getText().toString().trim().equals("")) {
            emailLayout.setError(getString(R.string.enter_email_id));
            emailEdit.requestFocus();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches()) {
            emailLayout.setError(getString(R.string.enter_valid_emailid));

            emailEdit.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Recomputes the button's enabled state from scratch on every call. It is enabled if any value
     * differs from its original and disabled otherwise. Name and phone are compared only when
     * their extras exist.
     */
    private void updateSubmitState() {
        String selectedGender = "";
        if (maleRadio.isChecked())
            selectedGender = getString(R.string.str_male);
        else if (femaleRadio.isChecked())
            selectedGender = getString(R.string.str_female);
        boolean updateEnabled = false;
        if (getIntent().hasExtra(getString(R.string.str_s_name))
                && !getIntent().getExtras().getString(getString(R.string.str_s_name)).equals(nameEdit.getText().toString())) {
            updateEnabled = true;
        }
        if (getIntent().hasExtra(getString(R.string.str_s_phone))
                && !getIntent().getExtras().getString(getString(R.string.str_s_phone)).equals(mobileEdit.getText().toString())) {
            updateEnabled = true;
        }
        // With no original gender, checking either radio counts as a change. With an original
        // male, switching to female counts too.
        if (!gender.equalsIgnoreCase(selectedGender)) {
            updateEnabled = true;
        }
        // Since && binds tighter than ||, this is (original id present, non-empty and different
        // from countryId) or (original id empty or missing and a country picked). For example,
        // original "5" with countryId 7 enables the button.
        if (getIntent().hasExtra("country_id")
                && !getIntent().getExtras().getString("country_id").isEmpty()
                && (Integer.parseInt(getIntent().getExtras().getString("country_id")) != countryId)
                ||
                (getIntent().getExtras().getString("country_id", "").isEmpty()
                        && countryId != -1)) {
            updateEnabled = true;
        }
        // State and city follow the same pattern as country. Reading with a default of "" makes a
        // missing extra behave like an empty one, and a present id extra must parse as an integer.
        if (getIntent().hasExtra("state_id")
                && !getIntent().getExtras().getString("state_id").isEmpty()
                && (Integer.parseInt(getIntent().getExtras().getString("state_id")) != stateId)
                ||
                (getIntent().getExtras().getString("state_id", "").isEmpty()
                        && stateId != -1)) {
            updateEnabled = true;
        }
        if (getIntent().hasExtra("city_id")
                && !getIntent().getExtras().getString("city_id").isEmpty()
                && (Integer.parseInt(getIntent().getExtras().getString("city_id")) != cityId)
                ||
                (getIntent().getExtras().getString("city_id", "").isEmpty()
                        && cityId != -1)) {
            updateEnabled = true;
        }
        // A non-empty upload list also enables the button, even when no text has changed.
        if (uploadFiles != null && !uploadFiles.isEmpty()) {
            updateEnabled = true;
        }
        updateButton.setEnabled(updateEnabled);
    }

    private boolean isStateValid() {
        return true;
    }

    private boolean isCountryValid() {
        return true;
    }

    private boolean isCityValid() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1102:
                String[] grantedPermissions = data.getStringArrayExtra("EXTRA_ACTIVITY_RESULT_GRANTED_PERMISSIONS");

                String[] deniedPermissions = data.getStringArrayExtra("EXTRA_ACTIVITY_RESULT_REJECTED_PERMISSIONS");
                boolean sdCardPermissionGranted = false;
                // The picker opens only when something was granted, not every entry of
                // CommonUtils.permissions was rejected, and every entry of that list appears,
                // ignoring case, in the granted list. The loop stops at the first entry that is
                // missing.
                if (grantedPermissions.length != 0 && deniedPermissions.length != CommonUtils.getInstance().permissions.length) {
                    sdCardPermissionGranted = true;
                    for (int i = 0; i < CommonUtils.getInstance().permissions.length; i++) {
                        sdCardPermissionGranted = SystemUtils.getInstance().containsIgnoreCase(CommonUtils.getInstance().permissions[i], grantedPermissions);
                        if (!sdCardPermissionGranted)
                            break;
                    }
                }
                if (sdCardPermissionGranted) {
                    showImagePicker();
                }
                break;
            case 1101:
                if (resultCode == RESULT_OK) {

                    if (data != null) {
                        // Earlier picks are dropped before the new list is read. addUploadFile
                        // skips URIs with no path and empties the list on a read error, so an
                        // empty list afterwards means nothing usable was read.
                        uploadFiles.clear();
                        List<URI> files = (List<URI>) data.getSerializableExtra("EXTRA_FILES_TO_UPLOAD");
                        int fileCount = files.size();
                        for (int i = 0; i < fileCount; i++) {
                            addUploadFile(files.get(i));
                        }
                        if (uploadFiles.isEmpty()) {
                            uploadFiles.clear();
                            CommonUtils.getInstance().showErrorDialog(this, getString(R.string.error_message_file_fetch));
                        } else if (uploadFiles.get(0).getFileContent().length > 0) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(uploadFiles.get(0).getFileContent(), 0, uploadFiles.get(0).getFileContent().length);
                            if (bitmap != null) {
                                profileImage.setImageBitmap(bitmap);
                            } else {
                                CommonUtils.getInstance().showErrorDialog(this, getString(R.string.error_message_file_fetch));
                            }
                        } else {
                            CommonUtils.getInstance().showErrorDialog(this, getString(R.string.error_message_file_fetch));
                        }
                    } else {
                        CommonUtils.getInstance().showErrorDialog(this, getString(R.string.error_message_file_fetch));
                    }
                }
                break;
            case 3312:
                // A null data, as on a cancelled pick, changes nothing but still refreshes the
                // button. A different country invalidates the chosen state and city, so both are
                // cleared with their flags off. Picking the same country keeps them.
                if (data != null) {
                    if (countryId != Integer.parseInt(data.getExtras().getString("id"))) {
                        stateFocusEnabled = false;
                        cityFocusEnabled = false;
                        stateEdit.setText("");
                        stateId = -1;
                        cityEdit.setText("");
                        cityId = -1;
                    }
                    countryFocusEnabled = false;
                    countryId = Integer.parseInt(data.getExtras().getString("id"));
                    countryEdit.setText(data.getExtras().getString("name"));
                    countryFocusEnabled = true;
                    stateFocusEnabled = true;
                    cityFocusEnabled = true;
                }
                updateSubmitState();
                break;
            case 3313:
                if (data != null) {
                    // A new state clears the city, while the same state keeps it. The id extra
                    // must parse as an integer.
                    if (stateId != Integer.parseInt(data.getExtras().getString("id"))) {
                        cityFocusEnabled = false;
                        cityEdit.setText("");
                        cityId = -1;
                    }
                    stateFocusEnabled = false;
                    stateId = Integer.parseInt(data.getExtras().getString("id"));
                    stateEdit.setText(data.getExtras().getString("name"));
                    stateFocusEnabled = true;
                    cityFocusEnabled = true;
                }
                updateSubmitState();
                break;
            case 3314:
                // City has no dependents, so the pick only sets cityId and the text.
                if (data != null) {
                    cityFocusEnabled = false;
                    cityId = Integer.parseInt(data.getExtras().getString("id"));
                    cityEdit.setText(data.getExtras().getString("name"));
                    cityFocusEnabled = true;
                }
                updateSubmitState();
                break;
            case 3315:
                // The camera thumbnail is written to the media store, shown from there, and its
                // file path from getRealPathFromUri becomes the upload. An IO or URI syntax error
                // empties uploadFiles.
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        uploadFiles.clear();
                        Uri uri = saveBitmapToUri(getApplicationContext(), (Bitmap) data.getExtras().get("data"));
                        if (uri != null) {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            profileImage.setImageBitmap(bitmap);
                            addUploadFile(new URI(getRealPathFromUri(uri)));
                        } else {
                            CommonUtils.getInstance().showErrorDialog(this, getString(R.string.msg_capture_image));
                        }
                    } catch (IOException e) {
                        uploadFiles.clear();
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        uploadFiles.clear();
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * MediaStore.Images.Media.insertImage stores the bitmap under the title "Title" and returns
     * the new item's content URI as a string. That string is parsed into the Uri returned here.
     */
    public android.net.Uri saveBitmapToUri(Context inContext, android.graphics.Bitmap inImage) {

        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        inImage.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = android.provider.MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return android.net.Uri.parse(path);
    }

    /**
     * Reads the file into a buffer sized by file.length() cast to int. It records the name, the
     * MIME type looked up from the extension, the lowercase extension, the bytes and the length,
     * under the field name "user_pic". For example, "photo.PNG" gives extension "png" and MIME
     * type "image/png".
     */
    public void addUploadFile(URI documentUri) {
        final String filePath = documentUri.getPath();
        if (filePath != null) {
            final java.io.File file = new java.io.File(filePath);
            byte[] fileContent = new byte[(int) file.length()];
            try {
                new java.io.FileInputStream(file).read(fileContent);
                // A name without a dot makes lastIndexOf return -1, so substring(0) uses the whole
                // lowercased name as the extension.
                String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase());
                String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();

                uploadFiles.add(new ProfileData(file.getName(), mimeType, extension, fileContent, file.length(), "user_pic"));
                updateSubmitState();
            } catch (Exception e) {
                e.printStackTrace();
                uploadFiles.clear();
                CommonUtils.getInstance().showErrorDialog(EditProfileActivity.this, getString(R.string.msg_unable_to_process_files));
            }
        }
    }

    /**
     * Queries the content URI and returns the MediaStore DATA column of the first row, which holds
     * a file path. addUploadFile then opens that path.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mChangePassword: {
                startActivity(new Intent(EditProfileActivity.this, ChangePasswordActivity.class));
                break;
            }
        }
        return true;
    }
}
