/*
 * Shows a login form, checks that both fields are non-empty, and passes them to the shared
 * ModernAuthService. The outcome arrives only through the service's loading, error and
 * authentication LiveData, which setupObservers watches. The login button stays disabled until the
 * application reports the server address ready, and setLoading checks that readiness again after
 * each attempt. Once the user is authenticated, the main screen starts in a fresh task and this
 * activity finishes.
 */
package com.landanex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.landanex.android.service.ModernAuthService;
import com.landanex.android.ui.login.RegisterActivity;
import com.landanex.android.utils.CrashHandler;

/**
 * 登录 Activity
 * 使用 ModernAuthService 和 LiveData
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private View tvRegister;
    private ProgressBar progressBar;

    private ModernAuthService authService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 检查并发送崩溃日志
        CrashHandler.getInstance().checkAndSendCrashLog(this);

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        tvRegister = findViewById(R.id.tv_register);
        progressBar = findViewById(R.id.progress_bar);

        // Assigned before setupObservers runs, because the observers read their LiveData from this
        // field.
        authService = ModernAuthService.getInstance(this);

        // 设置观察者
        setupObservers();

        // 检查服务器地址是否已就绪
        if (!UxImApplication.isUrlReady()) {
            // Until the address is ready a login cannot reach the server, so the button starts
            // disabled. If the address is already ready, the layout's own label and enabled state
            // are kept.
            btnLogin.setEnabled(false);
            btnLogin.setText("正在连接服务器...");
            
            // 设置回调，地址就绪后启用登录按钮
            UxImApplication.setUrlReadyCallback(() -> {
                btnLogin.setEnabled(true);
                btnLogin.setText("登录");
            });
        }

        btnLogin.setOnClickListener(v -> {
            String username = etUsername.getText().toString();
            String password = etPassword.getText().toString();

            // Both checks use the untrimmed text, so input made only of spaces is passed to the
            // service.
            if (username.isEmpty()) {
                Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
                return;
            }

            if (password.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }

            // 调用登录服务
            authService.login(username, password);
        });

        tvRegister.setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivity(intent);
        });
    }

    /**
     * 设置观察者（Observer 模式）
     */
    private void setupObservers() {
        // 观察加载状态
        authService.getIsLoading().observe(this, isLoading -> {
            // A null value counts as not loading, so the spinner is hidden and the button is
            // re-enabled once the server address is ready.
            setLoading(Boolean.TRUE.equals(isLoading));
        });

        // 观察错误信息
        authService.getError().observe(this, error -> {
            // The error LiveData also carries the marker REGISTER_SUCCESS, which is not a failure
            // and is never shown as a toast. A null value shows nothing.
            if (error != null && !"REGISTER_SUCCESS".equals(error)) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        });

        // 观察认证状态
        authService.getIsAuthenticated().observe(this, isAuthenticated -> {
            if (Boolean.TRUE.equals(isAuthenticated)) {
                // 登录成功，跳转主页
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // Clearing the task removes this activity from the back stack, so Back on the main
                // screen does not return to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 设置加载状态
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            btnLogin.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // The button is enabled only if the address is ready; otherwise the readiness callback
            // enables it later.
            btnLogin.setEnabled(UxImApplication.isUrlReady());
            progressBar.setVisibility(View.GONE);
        }
    }
}
