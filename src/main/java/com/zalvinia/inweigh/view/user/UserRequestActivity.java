/*
 * Landing screen that offers login or sign-up. Each button starts its screen and finishes this
 * one, so back does not return here. On Lollipop and newer, the logo gets the same transition name
 * the splash uses, so it can take part in the shared-element animation.
 */
package com.zalvinia.inweigh.view.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CustomButton;

public class UserRequestActivity extends AppCompatActivity{

    private CustomButton loginButton, signupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_request);

        ImageView logoView = findViewById(R.id.ivLogo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setTransitionName exists only from API 21, so it is guarded by the version check.
            logoView.setTransitionName(getString(R.string.transition_inweigh_logo));
        }
        loginButton = findViewById(R.id.btnLogin);
        signupButton = findViewById(R.id.btnSignup);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserRequestActivity.this, LoginActivity.class));
                finish();
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserRequestActivity.this, SignupActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes this screen without opening another.
        finish();
    }
}
