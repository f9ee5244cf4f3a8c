/*
 * Collects sign-up details, checks them and sends them to the server through WebServiceClient,
 * whose replies come back to handleMessage. Country, state and city are not typed: tapping or
 * focusing those fields opens SelectActivity, and onActivityResult stores the chosen id in
 * countryId, stateId or cityId and shows the name in the field. Choosing a different country
 * clears state and city, and choosing a different state clears city, so a lower level never keeps
 * an id from an old parent. The countryEnabled, stateEnabled and cityEnabled flags gate every
 * listener that opens a selector, and the legal checkbox must be ticked before the request goes
 * out.
 */
package com.zalvinia.inweigh.view.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomCheckBox;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.itineraries.WebActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends InweighBaseActivity implements Handler.Callback {

    private CustomEditText emailField, passwordField, confirmPasswordField,
            nameField, phoneField, countryField, cityField, stateField;

    private TextInputLayout emailLayout, passwordLayout, confirmPasswordLayout,
            nameLayout, phoneLayout, countryLayout, cityLayout, stateLayout;

    private CustomButton signupButton;
    private CustomTextView loginLink;
    /**
     * -1 means nothing has been chosen yet; openStateSelect and openCitySelect test these values
     * before opening a list.
     */
    private int countryId = -1, stateId = -1, cityId = -1;
    private WebServiceClient requestHelper;
    private CustomCheckBox legalCheckBox;
    /**
     * Checked by each click and focus listener of the location fields; they are true except while
     * the sign-up click or a selection result is being handled.
     */
    private boolean stateEnabled = true, cityEnabled = true, countryEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        trackScreen(getClass().getSimpleName());
        emailField = findViewById(R.id.etEmail);
        passwordField = findViewById(R.id.etPassword);
        confirmPasswordField = findViewById(R.id.etCPassword);
        nameField = findViewById(R.id.etName);
        phoneField = findViewById(R.id.etPhone);
        countryField = findViewById(R.id.etCountry);
        cityField = findViewById(R.id.etCity);
        stateField = findViewById(R.id.etState);

        emailLayout = findViewById(R.id.tlEmail);
        passwordLayout = findViewById(R.id.tlPassword);
        confirmPasswordLayout = findViewById(R.id.tlCPassword);
        nameLayout = findViewById(R.id.tlName);
        phoneLayout = findViewById(R.id.tlPhone);
        countryLayout = findViewById(R.id.tlCountry);
        cityLayout = findViewById(R.id.tlCity);
        stateLayout = findViewById(R.id.tlState);


        signupButton = findViewById(R.id.btnSignup);
        loginLink = findViewById(R.id.tvLogin);
        legalCheckBox = findViewById(R.id.cbLegalDescription);

        requestHelper = new WebServiceClient(this);
        // The Handler is created on the main thread in onCreate, so server replies are delivered
        // to handleMessage on the UI thread.
        requestHelper.addHandler(new Handler(this));

        confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Setting a password input type switches the field to a monospace face, so the name
        // field's typeface is copied back to keep the fonts matching.
        confirmPasswordField.setTypeface(nameField.getTypeface());
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTypeface(nameField.getTypeface());
        legalCheckBox.setText(String.format("%s%s and %s", getResources().getString(R.string.str_agree_message),
                getString(R.string.str_terms_and_conditions), getString(R.string.str_privacy_policy)));
        SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.str_agree_message));
        builder.append(getString(R.string.str_terms_and_conditions));
        // The span starts at the current length minus the link text's length, so only the words
        // just appended become clickable.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWebPage("https://staging.vendor.example/terms-conditions", getString(R.string.str_terms_and_conditions), 3);
            }
        }, builder.length() - getString(R.string.str_terms_and_conditions).length(), builder.length(), 0);
        builder.append(" and ");
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 32, builder.length(), 0);
        builder.append(getString(R.string.str_privacy_policy));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWebPage("https://staging.vendor.example/privacy-policy", getString(R.string.str_privacy_policy), 4);
            }
        }, builder.length() - getString(R.string.str_privacy_policy).length(), builder.length(), 0);
        // Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick
        // methods.
        legalCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        legalCheckBox.setText(builder, TextView.BufferType.SPANNABLE);
        // The cast holds because the text was just set with BufferType.SPANNABLE.
        CommonUtils.getInstance().makeLinksUnderlined((Spannable) legalCheckBox.getText(), false);

        signupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Keep focus changes during validation from opening the select screens
                countryEnabled = false;
                stateEnabled = false;
                cityEnabled = false;
                boolean result = validateState() == validateCity() == validateCountry();

                // Because == does not short-circuit, the password, email, phone and name checks
                // all run, so every failing field shows its error at once. The trailing && terms
                // then require name and email to pass, and with those true the chain reduces to
                // the password result, so the branch is taken only when name, email and password
                // all pass.
                if (result == validatePassword(true, passwordField, passwordLayout) == validateEmail()
                        == validatePhone() == validateName() && validateName()
                        && validatePhone() && validateEmail()) {
                    if (validatePassword(true, passwordField, passwordLayout) && validateState()) {
                        // An unticked checkbox only shows a dialog; nothing is sent.
                        if (legalCheckBox.isChecked()) submitSignup();
                        else CommonUtils.getInstance().showErrorDialog(SignupActivity.this, getString(R.string.msg_agree_terms_and_conditions));
                    }
                }

                // Restored whether or not validation passed, so the selectors work again after a
                // failed attempt.
                countryEnabled = true;
                stateEnabled = true;
                cityEnabled = true;
            }
        });

        emailField.addTextChangedListener(new InputErrorWatcher(emailLayout));
        // Gives live feedback while typing, using the same 6 to 12 length range that
        // validatePassword enforces. For example, "abcde" shows the at-least message and a
        // 13-character entry shows the not-more-than message.
        passwordField.addTextChangedListener(new InputErrorWatcher(passwordLayout, new InputErrorWatcher.TextChangeListener() {
            @Override
            public void onInput(View view, CharSequence s) {
                if (s.length() < 6) {
                    passwordLayout.setError(getString(R.string.msg_password_atleast_characters));
                } else if (s.length() > 12) {
                    passwordLayout.setError(getString(R.string.msg_password_not_morethan));
                }
            }
        }));
        confirmPasswordField.addTextChangedListener(new InputErrorWatcher(
                confirmPasswordLayout, new InputErrorWatcher.TextChangeListener() {
            @Override
            public void onInput(View view, CharSequence s) {
            }
        }));
        nameField.addTextChangedListener(new InputErrorWatcher(nameLayout));
        phoneField.addTextChangedListener(new InputErrorWatcher(phoneLayout));
        countryField.addTextChangedListener(new InputErrorWatcher(countryLayout));
        cityField.addTextChangedListener(new InputErrorWatcher(cityLayout));
        stateField.addTextChangedListener(new InputErrorWatcher(stateLayout));

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login screen replaces this one instead of being stacked on top of it.
                startActivity(new Intent(SignupActivity.this, LoginActivity.class));
                finish();
            }
        });

        // Click and focus listeners are both set because the first tap on an unfocused focusable
        // field gives it focus instead of firing a click.
        countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countryEnabled) openCountrySelect();
            }
        });
        stateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stateEnabled) openStateSelect();
            }
        });
        cityField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityEnabled) openCitySelect();
            }
        });
        countryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && countryEnabled) openCountrySelect();
            }
        });
        stateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && stateEnabled) openStateSelect();
            }
        });
        cityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && cityEnabled) openCitySelect();
            }
        });
    }

    /**
     * Passes the page address, the title and a type code to WebActivity as extras under these
     * keys.
     */
    private void openWebPage(String url, String title, int type) {
        Intent intent = new Intent(SignupActivity.this, WebActivity.class);
        intent.putExtra("oauth_url", url);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void openCitySelect() {
        CommonUtils.getInstance().hideKeyboardFromFocus(SignupActivity.this);
        // City needs a state; the message names both levels when neither is set, and only the
        // state when a country is already chosen.
        if (stateId == -1 && countryId == -1) {
            showMessage(getString(R.string.msg_select_country_state));
        } else if (stateId == -1) {
            showMessage(getString(R.string.msg_select_state));
        } else {
            Intent intent = new Intent(SignupActivity.this, SelectActivity.class);
            intent.putExtra("countryId", countryId);
            intent.putExtra("stateId", stateId);
            intent.putExtra("query", cityField.getText().toString());
            intent.putExtra("type", SelectActivity.SelectType.CITY);
            // The request codes 3412, 3413 and 3414 route each selector's result to its own branch
            // in onActivityResult.
            startActivityForResult(intent, 3414);
        }
    }

    private void openStateSelect() {
        CommonUtils.getInstance().hideKeyboardFromFocus(SignupActivity.this);
        // State lists are scoped to a country, so without a countryId only a message is shown.
        if (countryId == -1) {
            showMessage(getString(R.string.msg_select_country));
        } else {
            Intent intent = new Intent(SignupActivity.this, SelectActivity.class);
            intent.putExtra("countryId", countryId);
            intent.putExtra("query", stateField.getText().toString());
            intent.putExtra("type", SelectActivity.SelectType.STATE);
            startActivityForResult(intent, 3413);
        }
    }

    private void openCountrySelect() {
        CommonUtils.getInstance().hideKeyboardFromFocus(SignupActivity.this);
        Intent intent = new Intent(SignupActivity.this, SelectActivity.class);
        intent.putExtra("type", SelectActivity.SelectType.COUNTRY);
        intent.putExtra("query", countryField.getText().toString());
        startActivityForResult(intent, 3412);
    }

    /**
     * Starts from the device parameters that CommonUtils returns and adds the form values under
     * keys taken from string resources.
     */
    private void submitSignup() {
        CommonUtils.getInstance().hideKeyboardFromFocus(SignupActivity.this);
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(SignupActivity.this);
        params.put(getString(R.string.str_s_name), nameField.getText().toString());
        params.put(getString(R.string.str_s_phone), phoneField.getText().toString());
        params.put(getString(R.string.str_s_email_id_no_space), emailField.getText().toString());
        params.put(getString(R.string.str_s_password), passwordField.getText().toString());
        // Country is always sent as its id, which is -1 if none was chosen.
        params.put(getString(R.string.str_s_country), String.valueOf(countryId));
        // State and city send their id only when the field shows text, and an empty string
        // otherwise.
        params.put(getString(R.string.str_s_state), !stateField.getText().toString().isEmpty() ?String.valueOf(stateId) : "");
        params.put(getString(R.string.str_s_city), !cityField.getText().toString().isEmpty() ?String.valueOf(cityId) : "");
        // The outcome arrives later as a Message in handleMessage.
        requestHelper.dispatch(6, params, null);
    }

    private boolean validateCountry() {
        return true;
    }

    private boolean validateCity() {
        return true;
    }

    private boolean validateState() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes -1 and 8 only show the message text. Code 7 shows it in a dialog and, once the
        // dialog is dismissed, moves to the login screen.
        switch (msg.what) {
            case -1:
            case 8:
                showMessage(String.valueOf(msg.obj));
                break;
            case 7:
                CommonUtils.getInstance().showErrorDialogWithListener(SignupActivity.this, String.valueOf(msg.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startActivity(new Intent(SignupActivity.this, LoginActivity.class));
                        finish();
                    }
                });
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this one as well.
        return false;
    }

    private void showMessage(String message) {
        CommonUtils.getInstance().showErrorDialog(SignupActivity.this, message);
    }


    private boolean validateName() {
        // Blank or whitespace-only input is rejected first, so the digits-only test only sees
        // non-blank text: for example "12345" is rejected, while "A1" passes.
        if(nameField.getText().toString().trim().equals("")) {
            nameLayout.setError(getString(R.string.enter_name));
            nameField.requestFocus();
            return false;
        } else if(TextUtils.isDigitsOnly(nameField.getText().toString())) {
            nameLayout.setError(getString(R.string.enter_valid_name));
            nameField.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    private boolean validatePhone() {
        return true;
    }

    private boolean validateEmail() {
        // The emptiness test trims the text, but the pattern is matched against the untrimmed text
        // with matches(), which must cover the whole string, so leading or trailing spaces fail
        // the pattern.
        if (emailField.getText().toString().trim().equals("")) {
            emailLayout.setError(getString(R.string.enter_email_id));
            emailField.requestFocus();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
            emailLayout.setError(getString(R.string.enter_valid_emailid));
            emailField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Checks stop at the first failure, so only one error shows at a time. When strict is false,
     * only empty and whitespace-only input are rejected.
     */
    private boolean validatePassword(boolean strict, CustomEditText editUser, TextInputLayout passwordLayout) {
        // The pattern comes from a string resource, and find() rejects the password when any part
        // of it matches, not only the whole text.
        Pattern pattern = Pattern.compile(getString(R.string.pattern_alphanumeric), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(editUser.getText().toString());
        if(editUser.getText().toString().equals("")) {
            passwordLayout.setError(getString(R.string.enter_pwd));
            editUser.requestFocus();
            return false;
        }
        // Whitespace-only text, such as "   ", is rejected even when strict is false.
        if((strict && CommonUtils.getInstance().hasSpaces(editUser)) || editUser.getText().toString().trim().equals("")) {
            passwordLayout.setError(getString(R.string.enter_password_contains_space));
            editUser.requestFocus();
            return false;
        }

        if(strict && matcher.find()) {
            passwordLayout.setError(getString(R.string.password_special_characters));
            editUser.requestFocus();
            return false;
        }
        // Length is checked last; for example, a 5-character or a 13-character password fails here
        // with the same message.
        if(strict && editUser.getText().toString().length() < 6) {
            passwordLayout.setError(getString(R.string.password_length));
            editUser.requestFocus();
            return false;
        }
        if(strict && editUser.getText().toString().length() > 12) {
            passwordLayout.setError(getString(R.string.password_length));
            editUser.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3412:
                if (data != null) {
                    // Only a different country clears state and city; picking the same one again
                    // keeps them. parseInt throws if the returned id is not numeric.
                    if (countryId != Integer.parseInt(data.getExtras().getString("id"))) {
                        stateEnabled = false;
                        cityEnabled = false;
                        stateField.setText("");
                        stateId = -1;
                        cityField.setText("");
                        cityId = -1;
                    }
                    // The flags are turned off while the fields are updated, and all three are
                    // turned back on afterwards.
                    countryEnabled = false;
                    countryId = Integer.parseInt(data.getExtras().getString("id"));
                    countryField.setText(data.getExtras().getString("name"));
                    countryEnabled = true;
                    stateEnabled = true;
                    cityEnabled = true;
                }
                break;
            case 3413:
                if (data != null) {
                    // A different state clears the city, while the same state keeps it.
                    if (stateId != Integer.parseInt(data.getExtras().getString("id"))) {
                        cityEnabled = false;
                        cityField.setText("");
                        cityId = -1;
                    }
                    stateEnabled = false;
                    stateId = Integer.parseInt(data.getExtras().getString("id"));
                    stateField.setText(data.getExtras().getString("name"));
                    stateEnabled = true;
                    cityEnabled = true;
                }
                break;
            case 3414:
                if (data != null) {
                    // City is the last level, so nothing else is reset here.
                    cityEnabled = false;
                    cityId = Integer.parseInt(data.getExtras().getString("id"));
                    cityField.setText(data.getExtras().getString("name"));
                    cityEnabled = true;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(SignupActivity.this, LoginActivity.class));
        finish();
    }
}
