package com.melberex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melberex.AppTestCase;
import com.melberex.session.UserSession;
import com.melberex.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in, registering, third-party sign-in, settings and bound accounts, from the Me tab. */
public class AccountJobsTest extends AppTestCase {

    /** The running app with the Me tab open. */
    static MainActivity meTab() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        main.findViewById(R.id.btn5).performClick();
        idleUntil(() -> main.findViewById(R.id.tvName) != null);
        return main;
    }

    static String text(Activity a) {
        return visibleText(a.getWindow().getDecorView());
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static String sp(String key) {
        return (String) SPUtils.get(HtAppcation.getInstance(), key, "");
    }

    @Test
    public void loginFromTheMeTabRefusesShortAndWrongPasswordsAndIsKept() {
        MainActivity main = meTab();
        assertTrue(text(main).contains(main.getString(R.string.me_login)));
        main.findViewById(R.id.tvName).performClick();
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.etMail, "test@example.com");
        type(login, R.id.etPassword, "123");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.register_password_short), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etPassword, "1234567");
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!login.isFinishing());
        type(login, R.id.etPassword, "123456");
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        idleUntil(() -> text(main).contains("测试用户"));
        assertEquals("test@example.com", sp("sp_username"));
        assertEquals("123456", sp("sp_password"));
    }

    @Test
    public void registerPanelRegistersAndForgottenPasswordSendsTheMail() {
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
        assertEquals("new@example.com", UserSession.getInstance().getUser().email);
        assertEquals("new@example.com", sp("sp_username"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.btnForget).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btnOk).performClick();
        assertEquals(again.getString(R.string.register_email_none), ShadowToast.getTextOfLatestToast());
        firstEdit(ask.getWindow().getDecorView()).setText("nobody@example.com");
        ask.findViewById(R.id.btnOk).performClick();
        idleUntil(() -> "该邮箱尚未注册".equals(ShadowToast.getTextOfLatestToast()));
        again.findViewById(R.id.btnForget).performClick();
        Dialog ask2 = ShadowDialog.getLatestDialog();
        firstEdit(ask2.getWindow().getDecorView()).setText("test@example.com");
        ask2.findViewById(R.id.btnOk).performClick();
        String notes = again.getString(R.string.lv_email_notes);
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
    public void thirdPartyLoginBindsQqAsTwoAndWeChatAsOneAndIsReplayed() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.btnQQ).performClick();
        idleUntil(register::isFinishing);
        assertArrayEquals(new String[] {"2"}, UserSession.getInstance().getUser().login_types);
        assertEquals("2", sp("sp_login_type"));
        String token = UserSession.getInstance().getUser().session_token;
        server.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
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
    }
}
