/*
 * Collects an email address, checks that it is non-blank and matches Patterns.EMAIL_ADDRESS, then
 * dispatches a reset request under code 3, whose reply comes back to handleMessage. Code 4 shows
 * the reply text and, once that dialog is dismissed, opens LoginActivity and finishes this screen.
 * Codes 5 and -1 show the text in a dialog that clears the field when dismissed. The sign-up link
 * and the back key both open LoginActivity and finish this screen, and the contact link opens
 * WebActivity.
 */
package com.zalvinia.inweigh.view.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.view.View;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.itineraries.WebActivity;

import java.util.HashMap;

public class ForgotPassword extends InweighBaseActivity implements Handler.Callback {

    private CustomTextView signUpText, contactUsText;
    private CustomEditText emailInput;
    private TextInputLayout emailLayout;
    private CustomButton resetButton;
    private WebServiceClient requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        trackScreen(getClass().getSimpleName());
        emailInput = findViewById(R.id.etEmail);
        emailLayout = findViewById(R.id.tlEmail);
        resetButton = findViewById(R.id.btnReset);
        signUpText = findViewById(R.id.tvSignup);
        contactUsText = findViewById(R.id.tvContactus);

        requestManager = new WebServiceClient(this);
        requestManager.addHandler(new Handler(this));

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateEmail()) {
                    sendResetRequest();
                }
            }
        });

        emailInput.addTextChangedListener(new InputErrorWatcher(emailLayout));

        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ForgotPassword.this, LoginActivity.class));
                finish();
            }
        });

        contactUsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // WebActivity receives the contact page address, a title and a type of 5 as
                // extras; this screen stays open beneath it.
                Intent intent = new Intent(ForgotPassword.this, WebActivity.class);
                intent.putExtra("oauth_url", "https://staging.company.example/contact-us");
                intent.putExtra("title", getString(R.string.str_contact_us));
                intent.putExtra("type", 5);
                startActivity(intent);
            }
        });

    }

    private void sendResetRequest() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        // The address is sent as typed, without trimming; validateEmail matched that same
        // untrimmed text against the pattern.
        params.put(getString(R.string.str_s_email_id_no_space), emailInput.getText().toString());
        requestManager.dispatch(3, params, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case 4:
                String successMsg = String.valueOf(msg.obj);
                // Opening LoginActivity waits for the dismiss listener, so the message stays
                // visible until the user closes it.
                CommonUtils.getInstance().showErrorDialogWithListener(ForgotPassword.this, successMsg, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startActivity(new Intent(ForgotPassword.this, LoginActivity.class));
                        finish();
                    }
                });
                break;
            case 5:
                emailInput.setText("");
                emailInput.requestFocus();
                // falls through to show the message
            case -1:

                String errorMsg = String.valueOf(msg.obj);
                showMessage(errorMsg);
                break;

        }
        return false;
    }

    private void showMessage(String errorMsg) {
        // Every error dialog clears the field and returns focus to it when dismissed, so the user
        // retypes the address.
        CommonUtils.getInstance().showErrorDialogWithListener(this, errorMsg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                emailInput.setText("");
                emailInput.requestFocus();
            }
        });
    }

    private boolean validateEmail() {
        // Trimming makes whitespace-only input count as empty, so it gets enter_email_id rather
        // than the invalid-address error.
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

    @Override
    public void onBackPressed() {
        startActivity(new Intent(ForgotPassword.this, LoginActivity.class));
        finish();
    }
}
