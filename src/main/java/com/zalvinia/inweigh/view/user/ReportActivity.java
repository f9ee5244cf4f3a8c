/*
 * Lets the user type an issue, checks that it is not blank, adds it to the parameter map received
 * from the caller and sends request 51 through WebServiceHandler. The reply arrives in
 * handleMessage through a Handler bound to this screen. On 52 the server's text shows in a dialog
 * whose dismissal ends the screen. On 53 or -1 the text shows as an error, and the user can edit
 * the issue and send it again.
 */
package com.zalvinia.inweigh.view.user;

import android.content.DialogInterface;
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
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.HashMap;

/**
 * Sends an issue report. The caller passes the request parameters in the "params" extra; the text
 * the user types is added under "issue_description".
 */
public class ReportActivity extends InweighBaseActivity implements Handler.Callback {

    private Toolbar toolbar;
    private CustomEditText issueInput;
    private TextInputLayout issueLayout;
    private CustomButton submitButton;
    private WebServiceHandler requestManager;
    private HashMap<String, String> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        trackScreen(getClass().getSimpleName());
        toolbar = findViewById(R.id.toolbar);
        issueInput = findViewById(R.id.etIssue);
        issueLayout = findViewById(R.id.tlIssue);
        submitButton = findViewById(R.id.btnSubmit);

        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);
        toolbar.setTitle(getString(R.string.str_report_issue));
        setSupportActionBar(toolbar);

        Drawable backarrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        // The tinted arrow is used only if the drawable resolves; otherwise the default up
        // indicator stays.
        if (backarrow != null) {
            // SRC_ATOP keeps the arrow's shape and paints it black.
            backarrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backarrow);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's arrow behaves exactly like the system back button.
                onBackPressed();
            }
        });

        // The map the caller put in the extra, cast without a check; sendReport writes into this
        // same map.
        params = (HashMap<String, String>) getIntent().getSerializableExtra("params");

        requestManager = new WebServiceHandler(this);
        requestManager.addHandler(new Handler(this));

        issueInput.addTextChangedListener(new InputErrorWatcher(issueLayout));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateIssue()) {
                    sendReport();
                }
            }
        });
    }

    private void sendReport() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        // The trimmed text goes under a fixed key and replaces any value the caller sent under it,
        // so a resend after an error carries the newest text.
        params.put("issue_description", issueInput.getText().toString().trim());
        requestManager.dispatchRequest(51, params, null);
    }

    private boolean validateIssue() {
        // Whitespace-only input counts as empty and gets the same error.
        if (issueInput.getText().toString().trim().equals("")) {
            issueLayout.setError(getString(R.string.enter_issue_description));
            issueInput.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // The caller gets RESULT_OK once the success dialog is dismissed.
            case 52:
                CommonUtils.getInstance().showErrorDialogWithListener(this, String.valueOf(msg.obj), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                break;
            case -1:
            case 53:
                // The screen stays open with the typed text, so the user can try again.
                CommonUtils.getInstance().showErrorDialog(this, String.valueOf(msg.obj));
                break;
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }
}
