/*
 * Covers the login overlay on MainActivity: the code request button with its validation and server
 * errors, the code check, the stored session that lets a later start skip the overlay, and the
 * login box's placement when the keyboard opens. overlay builds a fresh activity and waits until
 * the overlay view is shown; requestCode types a phone number and presses the code button.
 */
package com.fennotix.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennotix.loan.tool.DensityUtil;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private static MainActivity overlay() {
        // setup() runs create, start and resume, so the overlay is checked on an activity that is
        // on screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(main, R.id.rl_login));
        return main;
    }

    private static void requestCode(MainActivity main, String phone) {
        ((TextView) main.findViewById(R.id.login_account)).setText(phone);
        main.findViewById(R.id.login_auth).performClick();
    }

    @Test
    public void freshStartShowsLoginOverlay() {
        MainActivity main = overlay();
        assertEquals("获取验证码", text(main, R.id.login_auth));
    }

    @Test
    public void emptyPhoneToasts() {
        MainActivity main = overlay();
        main.findViewById(R.id.login_auth).performClick();
        assertEquals("请输入电话号码！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void issuedCodeStartsCountdown() {
        MainActivity main = overlay();
        requestCode(main, PHONE);
        // Only the suffix is matched, because the number of seconds left keeps changing while
        // await polls.
        await(() -> text(main, R.id.login_auth).endsWith("秒后重试"));
        assertTrue(server.codes.containsKey(PHONE));
    }

    @Test
    public void closedAccountNeedsRegisterAndBadPhoneFails() {
        MainActivity main = overlay();
        // The server must treat this number as a closed account for the re-register toast to
        // appear.
        requestCode(main, "13900000007");
        await(() -> "该账号已注销，请重新注册".equals(ShadowToast.getTextOfLatestToast()));
        // onNeedRegister drops the button's listener: no further code can be asked for.
        ShadowToast.reset();
        main.findViewById(R.id.login_auth).performClick();
        // The condition holds at once; the call only gives the click's effects await's pass before
        // the absence of a toast is checked.
        await(() -> true);
        assertNull(ShadowToast.getLatestToast());

        MainActivity other = overlay();
        // Focus starts on the code field so the final check proves the format error moves focus
        // back to the phone field.
        other.findViewById(R.id.login_authCode).requestFocus();
        requestCode(other, "12345");
        await(() -> "手机号格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(other.findViewById(R.id.login_account).isFocused());
    }

    @Test
    public void wrongSignIsRefusedAndUnreachableServerReachesOnError() {
        MainActivity main = overlay();
        // appSecret is static and shared by every test, so the finally block restores it even if
        // the await below fails.
        ApiConstants.appSecret = "not-the-secret";
        try {
            requestCode(main, PHONE);
            await(() -> "签名错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ApiConstants.appSecret = "fennotix-loan";
        }
        // A request with a bad signature must not issue any code.
        assertTrue(server.codes.isEmpty());

        // With a session stored, the next MainActivity contacts the server at start; with the
        // server stopped that call fails and the network error toast is expected.
        AccountStore.putValue(main, "session", "stored");
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        // String.valueOf turns a still-missing toast into the text "null", so polling never throws
        // before the toast arrives.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络连接失败"));
    }

    @Test
    public void wrongCodeKeepsOverlay() {
        MainActivity main = overlay();
        requestCode(main, PHONE);
        await(() -> server.codes.containsKey(PHONE));
        ((TextView) main.findViewById(R.id.login_authCode)).setText("x" + server.codes.get(PHONE));
        main.findViewById(R.id.login_btn).performClick();
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main, R.id.rl_login));
        // The test expects getString to give an empty string, not null, when no session was saved.
        assertEquals("", AccountStore.getString(main, "session"));
    }

    @Test
    public void loginStoresSessionAndShowsProducts() {
        MainActivity main = startAndLogIn();
        assertEquals(PHONE, AccountStore.getString(main, "account"));
        // The saved session has to match ApiConstants.sessionToken, so login is expected to keep
        // the token in that static too.
        assertEquals(ApiConstants.sessionToken, AccountStore.getString(main, "session"));
        assertEquals(6, ((ListView) main.findViewById(R.id.listView)).getCount());
        await(() -> server.events.stream().anyMatch(e -> "1002".equals(e.get("event"))));
    }

    @Test
    public void storedSessionSkipsOverlay() {
        startAndLogIn();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ((ListView) again.findViewById(R.id.listView)).getCount() == 6);
        // With a stored session the overlay view must be absent from the hierarchy, not merely
        // hidden.
        assertNull(again.findViewById(R.id.rl_login));
        await(() -> server.events.stream().anyMatch(e -> "1003".equals(e.get("event"))));
    }

    @Test
    public void loginBoxFollowsKeyboard() {
        MainActivity main = overlay();
        int screenHeight = main.getWindow().getDecorView().getHeight();
        RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) main.findViewById(R.id.login_layout).getLayoutParams();
        // Without the keyboard the box is centred as a 300dp tall box and pushed down 20dp: on a
        // 1000px window where dpToPx gives 300 and 20, the margin is (1000 - 300) / 2 + 20 = 370.
        assertEquals((screenHeight - DensityUtil.dpToPx(300)) / 2 + DensityUtil.dpToPx(20), box.topMargin);

        // A keyboard half the window high must drop the margin to 0 and switch the box to the
        // CENTER_VERTICAL rule instead.
        keyboard(main, screenHeight / 2);
        box = (RelativeLayout.LayoutParams) main.findViewById(R.id.login_layout).getLayoutParams();
        assertEquals(0, box.topMargin);
        assertEquals(RelativeLayout.TRUE, box.getRules()[RelativeLayout.CENTER_VERTICAL]);
    }
}
