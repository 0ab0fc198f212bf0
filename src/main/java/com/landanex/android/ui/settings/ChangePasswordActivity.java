/*
 * Checks the three password fields locally, then sends the current and new password to the
 * change-password endpoint through ModernNetworkService's Retrofit API. The Done button is
 * disabled while the call runs and re-enabled in both the response and the failure callback, which
 * do their UI work through runOnUiThread. The screen closes only when the server reports success;
 * otherwise it stays open with a message.
 */
package com.landanex.android.ui.settings;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Changes the password: the current one, the new one and its confirmation. The server checks the
 * current password.
 */
public class ChangePasswordActivity extends BaseActivity {

    private static final int MIN_PASSWORD_LENGTH = 6;

    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("修改密码");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        etCurrentPassword = findViewById(R.id.et_current_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnDone = findViewById(R.id.btn_done);

        btnDone.setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        // No field is trimmed, so the passwords are sent exactly as typed.
        String currentPassword = etCurrentPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();

        if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, R.string.error_fields_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the new password is length-checked; the current one goes to the server as entered.
        // For example, a five-character new password is refused here without any request.
        if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            Toast.makeText(this, R.string.error_password_length, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> body = new HashMap<>();
        // The body is a plain map, so these key strings are the field names the server receives.
        body.put("old_password", currentPassword);
        body.put("new_password", newPassword);

        // The button is disabled before enqueueing, so a second tap cannot send a second request
        // while this one is pending.
        btnDone.setEnabled(false);
        ModernNetworkService.getInstance(this).getApiService().changePassword(body).enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                runOnUiThread(() -> {
                    btnDone.setEnabled(true);
                    // Success needs all three: an HTTP 2xx status, a parsed body and the body's
                    // own success flag. A 2xx reply whose flag is false still counts as a failure.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // For a non-2xx reply Retrofit leaves body() null, so the fallback text is
                        // shown; an empty server message also falls back.
                        String msg = response.body() != null ? response.body().getMessage() : null;
                        Toast.makeText(ChangePasswordActivity.this,
                                msg != null && !msg.isEmpty() ? msg : "密码修改失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                runOnUiThread(() -> {
                    btnDone.setEnabled(true);
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of failing inside getString.
                    Toast.makeText(ChangePasswordActivity.this,
                            getString(R.string.error_network, String.valueOf(t.getMessage())), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
