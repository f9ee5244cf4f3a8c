/*
 * Checks the email and password fields locally and, when both pass, sends them with the device
 * parameters through WebServiceClient. The reply comes back as a Message to handleMessage through
 * a Handler bound to this screen, and msg.what picks the next step. Invalid input never reaches
 * the network: each failing field gets its own error and takes focus. The forgot-password and
 * sign-up links start their screen and finish this one, so back from them does not return here.
 */
package com.zalvinia.inweigh.view.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.home.HomeActivity;

import java.util.HashMap;

/**
 * Signs the user in with email and password. WebServiceClient stores the returned user data; this
 * screen marks the user logged in and opens HomeActivity, passing on travel_id and route_type from
 * a push notification.
 */
public class LoginActivity extends InweighBaseActivity implements Handler.Callback {

    private CustomEditText emailInput, passwordInput;
    private TextInputLayout emailLayout, passwordLayout;
    private CustomButton loginButton;
    private CustomTextView forgotPasswordText, signUpText;
    private WebServiceClient requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        trackScreen(getClass().getSimpleName());

        ImageView logoView = findViewById(R.id.ivLogo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logoView.setTransitionName(getString(R.string.transition_inweigh_logo));
        }
        emailInput = findViewById(R.id.etEmail);
        passwordInput = findViewById(R.id.etPassword);
        emailLayout = findViewById(R.id.tlEmail);
        passwordLayout = findViewById(R.id.tlPassword);
        loginButton = findViewById(R.id.btnLogin);
        forgotPasswordText = findViewById(R.id.tvForgotPassword);
        signUpText = findViewById(R.id.tvSignup);

        requestManager = new WebServiceClient(this);
        // Registered before any request can be sent, so the reply to sendLoginRequest is delivered
        // to handleMessage.
        requestManager.addHandler(new Handler(this));

        emailInput.addTextChangedListener(new InputErrorWatcher(emailLayout));
        passwordInput.addTextChangedListener(new InputErrorWatcher(passwordLayout));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are checked so that each shows its own error.
                boolean passwordValid = validatePassword();
                // validateEmail runs after validatePassword, and each failing check calls
                // requestFocus, so when both fail the focus ends on the email field.
                if (validateEmail() && passwordValid) {
                    sendLoginRequest();
                }
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgotPassword.class));
                finish();
            }
        });

        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, SignupActivity.class));
                finish();
            }
        });
    }

    private void sendLoginRequest() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        // The map from getDeviceParams is extended in place; the email and password keys come from
        // string resources, so renaming those resources changes the keys sent.
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put(getString(R.string.str_s_email_id_no_space), emailInput.getText().toString());
        params.put(getString(R.string.str_s_password), passwordInput.getText().toString());
        // Request 0 with a null third argument; nothing more happens here after the call, and the
        // outcome arrives later in handleMessage.
        requestManager.dispatch(0, params, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Set before HomeActivity starts, so anything reading the flag there already sees
                // the user as logged in.
                UserPreferences.getInstance().setLoggedIn(true);
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                // Both extras must be present; with only one of them, neither is passed on.
                if (getIntent().getExtras() != null && getIntent().hasExtra("travel_id") && getIntent().hasExtra("route_type")) {
                    intent.putExtra("travel_id", getIntent().getExtras().getString("travel_id"));
                    intent.putExtra("route_type", getIntent().getExtras().getString("route_type"));
                }
                startActivity(intent);
                // Also finishes the splash screen that may still be below this one.
                finishAffinity();
                break;
            case -1:
            case 2:
                // String.valueOf turns a null msg.obj into the text "null" rather than throwing.
                CommonUtils.getInstance().showErrorDialog(this, String.valueOf(msg.obj));
                break;
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    private boolean validateEmail() {
        // Emptiness is judged on trimmed text but the pattern on untrimmed text, so a valid
        // address with a leading space passes the first check and fails the second with the
        // valid-email error.
        if (emailInput.getText().toString().trim().equals("")) {
            emailLayout.setError(getString(R.string.enter_email_id));
            emailInput.requestFocus();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
            emailLayout.setError(getString(R.string.enter_valid_emailid));
            emailInput.requestFocus();
            return false;
        }
        return true;
    }

    private boolean validatePassword() {
        // Only blank input is refused; no length or format is checked here.
        if (passwordInput.getText().toString().trim().equals("")) {
            passwordLayout.setError(getString(R.string.enter_pwd));
            passwordInput.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The splash screen may still be below this one; it is closed too.
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        finishAffinity();
    }
}
