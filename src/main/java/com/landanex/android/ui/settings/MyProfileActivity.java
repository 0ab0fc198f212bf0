/*
 * Shows and edits the signed-in user's profile. onCreate draws the cached user from
 * ModernAuthService at once, then loadProfile fetches the server copy. Saving the nickname and
 * uploading an avatar each end by passing the returned or updated user to updateUser and redrawing
 * it with showUser. An avatar takes three steps: the picker result hands a URI to uploadAvatar,
 * its cache file goes to sendAvatar as a multipart part, and the file is deleted once that call
 * ends. Errors appear as toasts, preferring the server's message through showError.
 */
package com.landanex.android.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.utils.AvatarGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's own profile: loads it from the server, saves the nickname and uploads a new avatar.
 * Every user the server returns goes to ModernAuthService.updateUser, so the settings header
 * follows.
 */
public class MyProfileActivity extends BaseActivity {

    private ImageView ivAvatar;
    private ProgressBar pbAvatarLoading;
    private EditText etNickname;
    private TextView tvUserId;

    private ModernAuthService authService;
    private ModernNetworkService networkService;
    /**
     * The launcher is registered in onCreate, because the Activity Result API requires
     * registration before the activity starts; the avatar click only launches it.
     */
    private ActivityResultLauncher<Intent> avatarPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("个人资料");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ivAvatar = findViewById(R.id.iv_profile_avatar);
        pbAvatarLoading = findViewById(R.id.pb_avatar_loading);
        etNickname = findViewById(R.id.et_nickname);
        tvUserId = findViewById(R.id.tv_user_id);

        authService = ModernAuthService.getInstance(this);
        networkService = ModernNetworkService.getInstance(this);

        avatarPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or one that returns no intent or no URI, does nothing.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null
                            && result.getData().getData() != null) {
                        uploadAvatar(result.getData().getData());
                    }
                });

        findViewById(R.id.layout_avatar_container).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            avatarPickerLauncher.launch(intent);
        });
        findViewById(R.id.tv_save).setOnClickListener(v -> saveNickname());

        // getValue reads the cached user once without observing it, so later changes are not drawn
        // automatically; each path below calls showUser itself.
        User cached = authService.getCurrentUser().getValue();
        if (cached != null) {
            showUser(cached);
        }
        // The server copy replaces the cached one when it arrives, so stale cached fields show
        // only until then.
        loadProfile();
    }

    private void showUser(User user) {
        // The generated avatar uses the nickname, or the username when the nickname is null or
        // empty.
        String name = user.getNickname() != null && !user.getNickname().isEmpty()
                ? user.getNickname() : user.getUsername();
        // The edit box gets the raw nickname, so it stays empty for a user without one, even
        // though the avatar falls back to the username.
        etNickname.setText(user.getNickname());
        // The ID line prefers the username and falls back to the user id; a user with a null
        // username shows the user id.
        tvUserId.setText("ID: " + (user.getUsername() != null ? user.getUsername() : user.getUserID()));

        String avatar = user.getAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            Glide.with(this)
                    .load(networkService.normalizeMediaUrl(avatar))
                    .placeholder(AvatarGenerator.generate(this, name))
                    .error(AvatarGenerator.generate(this, name))
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageDrawable(AvatarGenerator.generate(this, name));
        }
    }

    private void loadProfile() {
        networkService.getApiService().getProfile().enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null) {
                    User user = response.body().getData();
                    authService.updateUser(user);
                    runOnUiThread(() -> showUser(user));
                } else {
                    runOnUiThread(() -> showError(response, "获取资料失败"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(MyProfileActivity.this,
                        getString(R.string.error_network, String.valueOf(t.getMessage())), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void saveNickname() {
        String nickname = etNickname.getText().toString().trim();
        // Input that is empty after trimming is refused locally, so whitespace alone never reaches
        // the server.
        if (nickname.isEmpty()) {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the nickname key is sent. The user the server returns is shown, not the typed text.
        Map<String, Object> body = new HashMap<>();
        body.put("nickname", nickname);
        networkService.getApiService().updateProfile(body).enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null) {
                    User user = response.body().getData();
                    authService.updateUser(user);
                    runOnUiThread(() -> {
                        showUser(user);
                        Toast.makeText(MyProfileActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    runOnUiThread(() -> showError(response, "保存失败"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(MyProfileActivity.this,
                        getString(R.string.error_network, String.valueOf(t.getMessage())), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * The picked content URI is copied to a cache file on a background thread, because the upload
     * takes a file.
     */
    private void uploadAvatar(Uri uri) {
        pbAvatarLoading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // The timestamp in the name keeps each upload's cache file separate from one that is
            // still being sent.
            File tempFile = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at the end of the stream, which ends the loop; each write copies
                // only the bytes actually read.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    pbAvatarLoading.setVisibility(View.GONE);
                    Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            // The upload starts back on the UI thread after try-with-resources has closed both
            // streams, so the file is complete.
            runOnUiThread(() -> sendAvatar(tempFile));
        }).start();
    }

    /**
     * The server stores the image as the user's avatar and returns its URL under "url", as the
     * chat uploads do.
     */
    private void sendAvatar(File file) {
        // The part is named "avatar" and keeps the cache file's name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", file.getName(), requestFile);
        networkService.getApiService().uploadAvatar(part).enqueue(new Callback<ApiResponse<Map<String, String>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, String>>> call, Response<ApiResponse<Map<String, String>>> response) {
                runOnUiThread(() -> {
                    pbAvatarLoading.setVisibility(View.GONE);
                    // The cache file is deleted as soon as a response arrives, whether it
                    // succeeded or not, and also in onFailure below.
                    file.delete();
                    // Any missing piece gives null, so the failure path runs: a non-2xx status, no
                    // body, a false success flag, no data, or no url entry.
                    String url = response.isSuccessful() && response.body() != null && response.body().isSuccess()
                            && response.body().getData() != null ? response.body().getData().get("url") : null;
                    if (url == null || url.isEmpty()) {
                        showError(response, "头像上传失败");
                        return;
                    }
                    Toast.makeText(MyProfileActivity.this, "头像已更新", Toast.LENGTH_SHORT).show();
                    // With a cached user, only its avatar field is replaced with the new URL and
                    // passed to updateUser. Without one, the whole profile is fetched again.
                    User user = authService.getCurrentUser().getValue();
                    if (user != null) {
                        user.setAvatar(url);
                        authService.updateUser(user);
                        showUser(user);
                    } else {
                        loadProfile();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, String>>> call, Throwable t) {
                runOnUiThread(() -> {
                    pbAvatarLoading.setVisibility(View.GONE);
                    file.delete();
                    Toast.makeText(MyProfileActivity.this,
                            getString(R.string.error_network, String.valueOf(t.getMessage())), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void showError(Response<? extends ApiResponse<?>> response, String fallback) {
        // All three calls share this helper: it shows the server's message when the body has a
        // non-empty one, and the caller's fallback text otherwise.
        String msg = response.body() != null ? response.body().getMessage() : null;
        Toast.makeText(this, msg != null && !msg.isEmpty() ? msg : fallback, Toast.LENGTH_SHORT).show();
    }
}
