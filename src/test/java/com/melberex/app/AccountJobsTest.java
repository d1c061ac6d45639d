/*
 * Drives the account screens the way a user would, each test on the fresh backend and database
 * that AppTestCase resets before it. The static helpers hold the shared steps: meTab walks from
 * the splash into MainActivity's Me tab, login signs in through LoginActivity, sp reads what the
 * app stored in shared preferences, and firstEdit and openSettings reach views that are only found
 * by searching. Every network answer is awaited with idleUntil, so assertions made without it,
 * such as the short-password toasts, show that the check ran locally. Third-party sign-in,
 * settings and binding tests then inspect UserSession, the stored preferences and JPush's static
 * tag set.
 */
package com.melberex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melberex.AppTestCase;
import com.melberex.fragment.MeFragment;
import com.melberex.session.UserSession;
import com.melberex.utils.PopuWindowUtils;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ShareUtils;
import com.melberex.utils.connection.ImageLoader;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in, registering, third-party sign-in, settings and bound accounts, from the Me tab. */
public class AccountJobsTest extends AppTestCase {

    /** The running app with the Me tab open. */
    static MainActivity meTab() {
        // The splash moves on only after its own start-up work, so the next started activity is
        // polled for before follow builds MainActivity from that intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        main.findViewById(R.id.btn5).performClick();
        // The Me tab's name view is checked for, not its text, because a logged-out session shows
        // the login prompt there instead of a user name.
        idleUntil(() -> main.findViewById(R.id.tvName) != null);
        return main;
    }

    /**
     * Reads every shown TextView of the whole window, so asserts on it ignore views that are gone
     * or invisible.
     */
    static String text(Activity a) {
        return visibleText(a.getWindow().getDecorView());
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Falls back to "", so an empty result means either no value was stored or an empty one was.
     */
    static String sp(String key) {
        return (String) SPUtils.get(HtAppcation.getInstance(), key, "");
    }

    @Test
    public void loginFromTheMeTabRefusesShortAndWrongPasswordsAndIsKept() {
        // The Me tab starts logged out, so tapping the name line must open LoginActivity.
        MainActivity main = meTab();
        assertTrue(text(main).contains(main.getString(R.string.me_login)));
        main.findViewById(R.id.tvName).performClick();
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.etMail, "test@example.com");
        type(login, R.id.etPassword, "123");
        login.findViewById(R.id.btnLogin).performClick();
        // Read right after the click with no idling: a three-character password is refused by the
        // screen itself, before any request.
        assertEquals(login.getString(R.string.register_password_short), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etPassword, "1234567");
        login.findViewById(R.id.btnLogin).performClick();
        // Seven characters pass the length check, so this refusal comes back from the server as a
        // toast and the screen stays open.
        idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        type(login, R.id.etPassword, "123456");
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(login::isFinishing);
        // RESULT_OK is what lets the Me tab refresh, which the next wait checks by the user name
        // appearing in it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        idleUntil(() -> text(main).contains("测试用户"));
        assertEquals("test@example.com", sp("sp_username"));
        assertEquals("", sp("sp_password")); // the session token, not the password, is kept
    }

    @Test
    public void registerPanelRegistersAndForgottenPasswordSendsTheMail() {
        // Starts LoginActivity directly; tvRight switches the same screen to its register panel,
        // which changes the title.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvRight).performClick();
        assertEquals(login.getString(R.string.register_title), login.titleView.getText().toString());
        type(login, R.id.etRegisterMail, "new@example.com");
        type(login, R.id.etRegisterPassword, "abc");
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(login.getString(R.string.register_password_short), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etRegisterPassword, "abcdef");
        login.findViewById(R.id.btnRegister).performClick();
        idleUntil(login::isFinishing);
        // Registering signs the new account in at once, shown by the session's user carrying the
        // address just typed.
        assertEquals("new@example.com", UserSession.getInstance().getUser().email);
        assertEquals("new@example.com", sp("sp_username"));
        assertEquals("", sp("sp_password"));

        // The standalone register screen must do the same, overwriting the stored user name with
        // its own address.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.etMail, "other@example.com");
        type(register, R.id.etPassword, "abcdef");
        register.findViewById(R.id.btnRegister).performClick();
        idleUntil(register::isFinishing);
        assertEquals("other@example.com", sp("sp_username"));
        assertEquals("", sp("sp_password"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.btnForget).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Pressing OK with the field still empty gives a local toast and no request.
        ask.findViewById(R.id.btnOk).performClick();
        assertEquals(again.getString(R.string.register_email_none), ShadowToast.getTextOfLatestToast());
        // The dialog's field is found by type, since the test reaches it through the dialog window
        // rather than by id.
        firstEdit(ask.getWindow().getDecorView()).setText("nobody@example.com");
        ask.findViewById(R.id.btnOk).performClick();
        // An address the server does not know is refused with a server toast.
        idleUntil(() -> "该邮箱尚未注册".equals(ShadowToast.getTextOfLatestToast()));
        // A new dialog is opened and fetched again before the known address is entered, so the
        // check does not depend on the first dialog's state.
        again.findViewById(R.id.btnForget).performClick();
        Dialog ask2 = ShadowDialog.getLatestDialog();
        firstEdit(ask2.getWindow().getDecorView()).setText("test@example.com");
        ask2.findViewById(R.id.btnOk).performClick();
        String notes = again.getString(R.string.lv_email_notes);
        // Success is seen as a later dialog whose text holds the mail notes string.
        idleUntil(() -> visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(notes));
    }

    static EditText firstEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** QQ binds as login type "2" and WeChat as "1" from every login screen; the next start replays it. */
    @Test
    public void thirdPartyLoginBindsQqAsTwoAndWeChatAsOneAndIsReplayed() throws Exception {
        // Each tap on a platform button must finish the screen once the bind request comes back;
        // login_types then holds only that platform's code.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.btnQQ).performClick();
        idleUntil(register::isFinishing);
        assertArrayEquals(new String[] {"2"}, UserSession.getInstance().getUser().login_types);
        assertEquals("2", sp("sp_login_type"));
        // The token is kept so that a replayed login can be told apart from reuse of the old
        // session.
        String token = UserSession.getInstance().getUser().session_token;
        server.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // After the server reset, the splash signs in again with the stored login type, which must
        // yield a new token but the same single type.
        assertNotEquals(token, UserSession.getInstance().getUser().session_token);
        assertArrayEquals(new String[] {"2"}, UserSession.getInstance().getUser().login_types);

        RegisterActivity wx = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        wx.findViewById(R.id.btnWx).performClick();
        idleUntil(wx::isFinishing);
        assertArrayEquals(new String[] {"1"}, UserSession.getInstance().getUser().login_types);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnQQ).performClick();
        idleUntil(login::isFinishing);
        assertArrayEquals(new String[] {"2"}, UserSession.getInstance().getUser().login_types);

        LoginActivity popupHost = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opens the share popup's login choices on a fresh LoginActivity; the popup is reached
        // through PopuWindowUtils' static field because it is not part of the activity's view
        // tree.
        ShareUtils.login(popupHost, popupHost.titleView, "");
        Field popup = PopuWindowUtils.class.getDeclaredField("mPopupWindow");
        popup.setAccessible(true);
        View weChat = ((PopupWindow) popup.get(null)).getContentView().findViewById(R.id.btnWeChat);
        // The popup is left up: under Robolectric its mask fade-out ends after the window is gone
        // (a device never draws it then) and finds the statics cleared.
        popup.set(null, null);
        weChat.performClick();
        // Completion is detected by the stored login type switching to WeChat's code, because no
        // screen finishes on this path.
        idleUntil(() -> "1".equals(sp("sp_login_type")));
        assertArrayEquals(new String[] {"1"}, UserSession.getInstance().getUser().login_types);
    }

    static void openSettings(MainActivity main) {
        // The settings button belongs to MeFragment's own view, so the fragment is searched for
        // among those the activity holds; any other fragment is skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                f.getView().findViewById(R.id.tvRight).performClick();
            }
        }
    }

    static void login(String email, String password) {
        // A fresh LoginActivity is used each time; the wait ends only when the server accepts the
        // pair, so a wrong pair times out the test.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etMail, email);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(login::isFinishing);
    }

    @SuppressWarnings("unchecked")
    static Set<String> pushTags() throws Exception {
        Field f = JPushInterface.class.getDeclaredField("tags");
        f.setAccessible(true);
        return (Set<String>) f.get(null);
    }

    @Test
    public void settingsSwitchPushClearTheCacheSendFeedbackShowAboutAndChangeTheEmail() throws Exception {
        // 2048 bytes are written into the image cache before settings open, so the size label can
        // be checked: 2048 / 1024 gives 2.00KB.
        File cached = new File(ImageLoader.getDirectPath(), "a.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        login("test@example.com", "123456");
        MainActivity main = meTab();
        openSettings(main);
        // SettingActivity is built from the intent MeFragment started, and the controller is kept
        // so pause and resume can be driven by hand.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SettingActivity settings = controller.get();
        assertEquals(Collections.singleton("OPENCN"), pushTags());
        settings.findViewById(R.id.btnSwitch).performClick();
        // Each switch tap is checked only after a pause and a resume, so the tag set is read after
        // the activity has gone through that lifecycle pass.
        controller.pause().resume();
        assertEquals(Collections.singleton("CLOSE"), pushTags());
        settings.findViewById(R.id.btnSwitch).performClick();
        controller.pause().resume();
        assertEquals(Collections.singleton("OPENCN"), pushTags());

        TextView size = (TextView) settings.findViewById(R.id.tvSize);
        assertEquals("2.00KB", size.getText().toString());
        settings.findViewById(R.id.btnClear).performClick();
        // Clearing needs the confirm dialog's right button; afterwards the label reads 0B and the
        // cached file is deleted.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        assertEquals("0B", size.getText().toString());
        assertFalse(cached.exists());

        settings.findViewById(R.id.btnFeedBack).performClick();
        // The feedback button starts a chooser, so the send intent is taken out of its
        // EXTRA_INTENT extra.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"feedback@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        settings.findViewById(R.id.btnAbout).performClick();
        AboutActivity about = follow(settings, AboutActivity.class);
        // The version format is filled with an empty string, so only the fixed part of the label
        // is matched, whatever version number follows it.
        assertTrue(text(about).contains(about.getString(R.string.about_version, "")));
        assertTrue(shadowOf((WebView) about.findViewById(R.id.wvBody)).getLastLoadedUrl().endsWith("/page/about_us"));
        about.findViewById(R.id.btnComment).performClick();
        // The rating button must open the store page for this app's own package.
        assertEquals("market://details?id=" + about.getPackageName(),
                shadowOf(about).getNextStartedActivity().getData().toString());

        settings.findViewById(R.id.layoutEmail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnRight).performClick();
        // An empty email field is refused locally, before any request.
        assertEquals(settings.getString(R.string.register_email_none), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("demo@example.com");
        dialog.findViewById(R.id.btnRight).performClick();
        // An address already taken is refused by the server and leaves the dialog open for another
        // try.
        idleUntil(() -> "该邮箱已被使用".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("me@example.com");
        dialog.findViewById(R.id.btnRight).performClick();
        // The dialog closing is the sign of success; logging in with the new address then has to
        // reach the same account, shown by its user name.
        idleUntil(() -> !dialog.isShowing());
        login("me@example.com", "123456");
        assertEquals("测试用户", UserSession.getInstance().getUser().user_name);
    }

    /** Logged in through WeChat from the settings; QQ and Weibo bind and unbind, WeChat stays. */
    @Test
    public void bindAndUnbindPlatformsKeepingTheLoginPlatform() {
        // Not logged in, the third-platform button leads to LoginActivity; a WeChat login there
        // lets the next SettingActivity open BindActivity instead.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnThirdPlat).performClick();
        LoginActivity login = follow(settings, LoginActivity.class);
        login.findViewById(R.id.btnWx).performClick();
        idleUntil(login::isFinishing);
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        again.findViewById(R.id.btnThirdPlat).performClick();
        BindActivity bind = follow(again, BindActivity.class);
        TextView sina = (TextView) bind.findViewById(R.id.tvSina);
        TextView wx = (TextView) bind.findViewById(R.id.tvWx);
        TextView qq = (TextView) bind.findViewById(R.id.tvQQ);
        // A platform's TextView is selected while it is bound, so only WeChat starts selected.
        assertTrue(wx.isSelected() && !qq.isSelected() && !sina.isSelected());
        bind.findViewById(R.id.layoutWx).performClick();
        // Tapping the platform used to log in only shows the tips toast; it stays bound.
        assertEquals(bind.getString(R.string.bundle_unbundle_tips), ShadowToast.getTextOfLatestToast());
        bind.findViewById(R.id.layoutQQ).performClick();
        idleUntil(qq::isSelected);
        bind.findViewById(R.id.layoutSina).performClick();
        idleUntil(sina::isSelected);
        // Binding changes both the selected state and the label, and unbinding puts both back.
        assertEquals(bind.getString(R.string.setting_binded), sina.getText().toString());
        bind.findViewById(R.id.layoutSina).performClick();
        idleUntil(() -> !sina.isSelected());
        assertEquals(bind.getString(R.string.setting_bind), sina.getText().toString());
        // A new BindActivity reads the bindings again, so the changes must have been kept and not
        // only shown.
        BindActivity reopened = Robolectric.buildActivity(BindActivity.class).setup().get();
        assertTrue(((TextView) reopened.findViewById(R.id.tvWx)).isSelected());
        assertTrue(((TextView) reopened.findViewById(R.id.tvQQ)).isSelected());
        assertFalse(((TextView) reopened.findViewById(R.id.tvSina)).isSelected());
    }
}
