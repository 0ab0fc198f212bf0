/*
 * Builds the settings tab: a header that follows the current user from ModernAuthService, rows
 * that open the profile and password screens, a switch kept in shared preferences, and the
 * delete-account and log-out actions. The header is redrawn each time the observed user changes,
 * for as long as the view lifecycle lasts. Deleting the account has three steps: a confirm dialog,
 * then a server call, then, only when the server reports success, the same logout path the log-out
 * button uses.
 */
package com.landanex.android.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.landanex.android.LoginActivity;
import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.utils.AvatarGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings tab: the current user's header, my profile, change password, the offline notification
 * switch, delete account and log out.
 */
public class SettingsFragment extends Fragment {

    /**
     * The file and key PushMessageReceiver reads; the notification is on by default.
     */
    private static final String PREF_NAME = "app_settings";
    private static final String KEY_OFFLINE_NOTIFICATION = "offline_notification_enabled";

    /**
     * Header views, set in onCreateView and written by updateHeader each time the observed user
     * changes.
     */
    private ImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvUserId;
    /**
     * deleteAccount's callbacks post their toasts and the logout through this handler so they run
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ivAvatar = view.findViewById(R.id.iv_profile_avatar);
        tvNickname = view.findViewById(R.id.tv_nickname);
        tvUserId = view.findViewById(R.id.tv_user_id);

        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // updateHeader only touches views from the current inflation.
        ModernAuthService.getInstance(requireContext()).getCurrentUser()
                .observe(getViewLifecycleOwner(), this::updateHeader);

        view.findViewById(R.id.layout_my_profile).setOnClickListener(v ->
                startActivity(new Intent(getContext(), MyProfileActivity.class)));
        view.findViewById(R.id.layout_change_password).setOnClickListener(v ->
                startActivity(new Intent(getContext(), ChangePasswordActivity.class)));

        // The same prefs object is captured by the switch listener below.
        SharedPreferences prefs = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        CompoundButton switchOffline = view.findViewById(R.id.switch_offline_notification);
        // A missing key reads as true, so a fresh install starts with the switch on.
        switchOffline.setChecked(prefs.getBoolean(KEY_OFFLINE_NOTIFICATION, true));
        // setChecked runs before the listener is attached, so restoring the saved value does not
        // write it back; each later toggle is saved with apply, which writes in the background.
        switchOffline.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean(KEY_OFFLINE_NOTIFICATION, isChecked).apply());

        view.findViewById(R.id.layout_delete_account).setOnClickListener(v -> confirmDeleteAccount());
        view.findViewById(R.id.btn_logout).setOnClickListener(v -> logout(requireActivity()));

        return view;
    }

    /**
     * A null user blanks both texts and shows the "?" avatar that AvatarGenerator gives a null
     * name.
     */
    private void updateHeader(User user) {
        if (user == null) {
            tvNickname.setText("");
            tvUserId.setText("");
            ivAvatar.setImageDrawable(AvatarGenerator.generate(requireContext(), null));
            return;
        }
        // A non-empty nickname wins, otherwise the username, e.g. nickname "" and username "u1"
        // shows "u1".
        String name = user.getNickname() != null && !user.getNickname().isEmpty()
                ? user.getNickname() : user.getUsername();
        tvNickname.setText(name);
        // Prefers the username over the user ID, e.g. username null and ID 42 gives "ID: 42".
        tvUserId.setText("ID: " + (user.getUsername() != null ? user.getUsername() : user.getUserID()));

        String avatar = user.getAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            String fullUrl = ModernNetworkService.getInstance(requireContext()).normalizeMediaUrl(avatar);
            // The letter avatar for the display name is used both while loading and on a load
            // error, so the header shows the same letter either way; circleCrop keeps the photo
            // round like the letter drawable.
            Glide.with(this)
                    .load(fullUrl)
                    .placeholder(AvatarGenerator.generate(requireContext(), name))
                    .error(AvatarGenerator.generate(requireContext(), name))
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageDrawable(AvatarGenerator.generate(requireContext(), name));
        }
    }

    private void confirmDeleteAccount() {
        // Only the positive button calls deleteAccount; the null listener on cancel just dismisses
        // the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("注销账号")
                .setMessage("注销后账号及其数据将被删除且无法恢复，确定要注销吗？")
                .setPositiveButton("注销", (dialog, which) -> deleteAccount())
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void deleteAccount() {
        // The application context outlives the fragment, so the callback can still show toasts and
        // start the login screen if the tab is gone when the reply arrives; requireContext would
        // throw at that point.
        Context appContext = requireContext().getApplicationContext();
        ModernNetworkService.getInstance(appContext).getApiService().deleteAccount().enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                mainHandler.post(() -> {
                    // Success needs an HTTP 2xx, a parsed body and the body's own success flag; an
                    // HTTP error or a body reporting failure falls to the else branch.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(appContext, "账号已注销", Toast.LENGTH_SHORT).show();
                        logout(getActivity() != null ? getActivity() : appContext);
                    } else {
                        // The server's message is shown when present and non-empty, otherwise a
                        // generic failure text; an HTTP error with no parsed body always gets the
                        // generic text.
                        String msg = response.body() != null ? response.body().getMessage() : null;
                        Toast.makeText(appContext, msg != null && !msg.isEmpty() ? msg : "注销失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                // t.getMessage() can be null; String.valueOf still passes it into the
                // error_network format as text.
                mainHandler.post(() -> Toast.makeText(appContext,
                        appContext.getString(R.string.error_network, String.valueOf(t.getMessage())), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Clears the session, then opens the login screen in a new task so Back cannot return here.
     * The context is the application's when the tab is gone before deletion succeeds.
     */
    private static void logout(Context context) {
        // The session is cleared before the login screen starts, so that screen opens signed out.
        ModernAuthService.getInstance(context).logout();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK, and NEW_TASK is also what lets the
        // application context start an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
