package com.fennotix.loan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.model.UserInfo;
import com.fennotix.loan.view.MainActivity;
import com.fennotix.loan.view.Pre1Activity;
import com.fennotix.loan.view.ProductDetailActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import server.LoanServer;

/**
 * Starts the replacement backend in-process and points the app at it; helpers drive the app as a
 * user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PHONE = "13800000001";
    protected static LoanServer server;
    protected static File files;

    @Before
    public void startServer() throws Exception {
        files = java.nio.file.Files.createTempDirectory("files").toFile();
        server = new LoanServer(0, new File("stubs/server/data.tsv"), files);
        AppConfig.baseUrl = "http://127.0.0.1:" + server.port() + "/";
        AppConfig.putFunc = AppConfig.listenerFunc = AppConfig.recFunc = AppConfig.recJson = null;
        ApiConstants.sessionToken = null;
        UserInfo.account = UserInfo.nickName = null;
        Pre1Activity.records = null;
        ProductDetailActivity.registerList = null;
        ProductDetailActivity.imageUrls.clear();
        // FileProvider keeps the first storage root it saw; each test has its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the UI thread until the condition holds; requests finish on their own threads. */
    protected static void await(BooleanSupplier condition) {
        // About 15 s; Robolectric's clock is its own, so the loop counts real sleeps.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the activity that from asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows a soft keyboard of the given height: the window's visible frame ends above it. */
    protected static void keyboard(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        // Robolectric's visible frame is the display's size.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** Starts the app and logs in through the overlay with the code the server sends. */
    protected static MainActivity startAndLogIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(main, R.id.rl_login));
        ((TextView) main.findViewById(R.id.login_account)).setText(PHONE);
        main.findViewById(R.id.login_auth).performClick();
        await(() -> server.codes.containsKey(PHONE));
        ((TextView) main.findViewById(R.id.login_authCode)).setText(server.codes.get(PHONE));
        main.findViewById(R.id.login_btn).performClick();
        await(() -> !shown(main, R.id.rl_login) && ((android.widget.ListView) main.findViewById(R.id.listView)).getCount() > 0);
        return main;
    }
}
