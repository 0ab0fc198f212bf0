/*
 * Collects username, password, confirmation, email and nickname, checks them locally and passes
 * them to ModernAuthService.register. The result comes back asynchronously through the service's
 * LiveData: the loading flag disables the button and shows the progress bar, and the error channel
 * carries either a message or the REGISTER_SUCCESS marker. The submitted flag ties those results
 * to this screen's request, so attemptRegister must set it before calling register.
 */
package com.landanex.android.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.landanex.android.R;
import com.landanex.android.service.ModernAuthService;

/**
 * 注册 Activity
 * Registration does not log in: on success the user is sent back to the login screen.
 */
public class RegisterActivity extends AppCompatActivity {

    private static final int MIN_PASSWORD_LENGTH = 6;
    /**
     * The service posts this value on its error LiveData when registration succeeds; any other
     * non-null value is shown as an error message.
     */
    private static final String REGISTER_SUCCESS = "REGISTER_SUCCESS";

    private EditText etUsername;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etEmail;
    private EditText etNickname;
    private Button btnRegister;
    private ProgressBar progressBar;

    private ModernAuthService authService;
    /**
     * The service's error LiveData also carries login errors and earlier results, so only values
     * arriving after this screen's own request are shown.
     */
    private boolean submitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        etEmail = findViewById(R.id.et_email);
        etNickname = findViewById(R.id.et_nickname);
        btnRegister = findViewById(R.id.btn_register);
        progressBar = findViewById(R.id.progress_bar);

        authService = ModernAuthService.getInstance(this);

        authService.getIsLoading().observe(this, isLoading -> {
            // A null loading value counts as not loading.
            boolean loading = Boolean.TRUE.equals(isLoading);
            btnRegister.setEnabled(!loading);
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        });

        authService.getError().observe(this, error -> {
            if (!submitted || error == null) return;
            // The flag is cleared before acting, so the screen reacts once per request, and a
            // further value needs another tap.
            submitted = false;
            if (REGISTER_SUCCESS.equals(error)) {
                Toast.makeText(this, R.string.success_register, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        });

        btnRegister.setOnClickListener(v -> attemptRegister());
        // The login link just closes this screen and registers nothing.
        findViewById(R.id.tv_login).setOnClickListener(v -> finish());
    }

    private void attemptRegister() {
        // Username, email and nickname are trimmed, but the passwords are kept as typed, so spaces
        // count toward the length.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();
        String email = etEmail.getText().toString().trim();
        String nickname = etNickname.getText().toString().trim();

        // The checks run in order and stop at the first failure: empty fields, then mismatch, then
        // length. For example, a five-character password that matches its confirmation fails only
        // the length check.
        if (username.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()
                || email.isEmpty() || nickname.isEmpty()) {
            Toast.makeText(this, R.string.error_fields_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }

        if (password.length() < MIN_PASSWORD_LENGTH) {
            Toast.makeText(this, R.string.error_password_length, Toast.LENGTH_SHORT).show();
            return;
        }

        submitted = true;
        authService.register(username, password, email, nickname);
    }
}
