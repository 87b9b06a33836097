package com.fennotix.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void freshStartShowsLoginOverlay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(main, R.id.rl_login));
        assertEquals("获取验证码", text(main, R.id.login_auth));
    }

    @Test
    public void loginStoresSessionAndShowsProducts() {
        MainActivity main = startAndLogIn();
        assertEquals(PHONE, AccountStore.getString(main, "account"));
        assertEquals(ApiConstants.sessionToken, AccountStore.getString(main, "session"));
        assertEquals(6, ((ListView) main.findViewById(R.id.listView)).getCount());
        assertTrue(server.events.stream().anyMatch(e -> "1002".equals(e.get("event"))));
    }
}
