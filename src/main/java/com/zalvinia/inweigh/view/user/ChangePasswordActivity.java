/*
 * Lets the user change their password. On submit the three fields are validated, the new password
 * must differ from the old one and equal the confirmation, and only then is the change request
 * dispatched under code 15. Replies return through the Handler to handleMessage, which shows codes
 * 16 and -1 in an error dialog and code 17 in a logout alert. Watchers on the fields show errors
 * as the user types.
 */
package com.zalvinia.inweigh.view.user;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordActivity extends InweighBaseActivity implements Handler.Callback {

    private Toolbar toolbar;
    private CustomEditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private TextInputLayout oldPasswordLayout, newPasswordLayout, confirmPasswordLayout;
    private CustomButton submitButton;
    private WebServiceClient requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        trackScreen(getClass().getSimpleName());
        toolbar = findViewById(R.id.toolbar);
        oldPasswordInput = findViewById(R.id.etOldPassword);
        newPasswordInput = findViewById(R.id.etNewPassword);
        confirmPasswordInput = findViewById(R.id.etCPassword);
        oldPasswordLayout = findViewById(R.id.tlOldPassword);
        newPasswordLayout = findViewById(R.id.tlNewPassword);
        confirmPasswordLayout = findViewById(R.id.tlCPassword);
        submitButton = findViewById(R.id.btnSubmit);

        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);
        toolbar.setTitle(getString(R.string.str_change_password));
        setSupportActionBar(toolbar);

        Drawable backarrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (backarrow != null) {
            backarrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backarrow);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        requestManager = new WebServiceClient(this);
        requestManager.addHandler(new Handler(this));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs every validator first so that all fields show their errors
                if ((validatePassword(false, confirmPasswordInput, confirmPasswordLayout) == validatePassword(true, newPasswordInput, newPasswordLayout)) == validatePassword(false, oldPasswordInput, oldPasswordLayout)) {

                    // With && the validators run again and stop at the first failure, which sets
                    // that field's error again and takes focus.
                    if (validatePassword(false, oldPasswordInput, oldPasswordLayout) && validatePassword(true, newPasswordInput, newPasswordLayout) && validatePassword(false, confirmPasswordInput, confirmPasswordLayout)) {
                        // When the old and new text are equal, both the new and confirmation
                        // fields are cleared before the error shows, so the user re-enters both.
                        if (!newPasswordInput.getText().toString().equals(oldPasswordInput.getText().toString())) {
                            if (newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                                submitPasswordChange();
                            } else {
                                // A mismatch clears only the confirmation field; the new password
                                // is kept.
                                confirmPasswordInput.setText("");
                                confirmPasswordLayout.setError(getString(R.string.msg_password_not_match));
                                confirmPasswordInput.requestFocus();
                            }
                        } else {
                            newPasswordInput.setText("");
                            confirmPasswordInput.setText("");
                            newPasswordLayout.setError(getString(R.string.msg_new_old_password_should_same));
                            newPasswordInput.requestFocus();
                        }
                    }
                }
            }
        });

        oldPasswordInput.addTextChangedListener(new InputErrorWatcher(oldPasswordLayout, new InputErrorWatcher.TextChangeListener() {
            @Override
            public void onInput(View view, CharSequence charSequence) {
            }
        }));

        newPasswordInput.addTextChangedListener(new InputErrorWatcher(newPasswordLayout, new InputErrorWatcher.TextChangeListener() {
            @Override
            public void onInput(View view, CharSequence charSequence) {
                // Lengths 6 through 12 add no error here; the bounds match validatePassword, so
                // typing "abc" shows msg_password_atleast_characters while the user is still
                // typing.
                if (charSequence.length() < 6) {
                    newPasswordLayout.setError(getString(R.string.msg_password_atleast_characters));
                } else if (charSequence.length() > 12) {
                    newPasswordLayout.setError(getString(R.string.msg_password_not_morethan));
                }
            }
        }));

        confirmPasswordInput.addTextChangedListener(new InputErrorWatcher(confirmPasswordLayout, new InputErrorWatcher.TextChangeListener() {
            @Override
            public void onInput(View view, CharSequence charSequence) {
            }
        }));
    }


    private void submitPasswordChange() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put(getString(R.string.str_old_pasword_no_space), oldPasswordInput.getText().toString());
        // The confirmation text is sent as the new password; the check before this call guarantees
        // it equals the new field's text. All keys come from string resources.
        params.put(getString(R.string.str_new_password_no_space), confirmPasswordInput.getText().toString());
        params.put(getString(R.string.str_user_id_no_space), String.valueOf(UserPreferences.getInstance().getUserId()));
        requestManager.dispatch(15, params, null);
    }

    /**
     * Checks run in a fixed order, and the first failure wins. First empty text, then text that
     * CommonUtils.hasSpaces flags or that is empty when trimmed. For the new field only, it then
     * tests for any find of R.string.pattern_alphanumeric, then a length below 6 or above 12. The
     * old and confirmation fields pass once they are non-empty and free of spaces. For example,
     * "ab12" in the new field, if the pattern finds nothing, fails with password_length because 4
     * is below 6. Each failure sets the layout error and focuses the field.
     */
    private boolean validatePassword(boolean isNewPasswordField, CustomEditText editText, TextInputLayout layout) {
        final Pattern pattern = Pattern.compile(getString(R.string.pattern_alphanumeric), Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(editText.getText().toString());
        if (editText.getText().toString().equals("")) {
            layout.setError(getString(R.string.enter_pwd));
            editText.requestFocus();
            return false;
        } else if (CommonUtils.getInstance().hasSpaces(editText) || editText.getText().toString().trim().equals("")) {
            layout.setError(getString(R.string.enter_password_contains_space));
            editText.requestFocus();
            return false;
        } else if (isNewPasswordField && matcher.find()) {
            layout.setError(getString(R.string.password_special_characters));
            editText.requestFocus();
            return false;
        } else if (isNewPasswordField && editText.getText().toString().length() < 6) {
            layout.setError(getString(R.string.password_length));
            editText.requestFocus();
            return false;
        } else if (isNewPasswordField && editText.getText().toString().length() > 12) {
            layout.setError(getString(R.string.password_length));
            editText.requestFocus();
            return false;
        }

        return true;
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case -1:
            case 16:
                String errorMsg = String.valueOf(msg.obj);
                showMessage(errorMsg);
                break;

            // Code 17 passes the reply text to the logout alert instead of the error dialog.
            case 17:
                String message = String.valueOf(msg.obj);
                CommonUtils.getInstance().showLogoutAlert(this, message);
                break;
        }
        return false;
    }

    private void showMessage(String errorMsg) {
        CommonUtils.getInstance().showErrorDialog(this, errorMsg);
    }
}
