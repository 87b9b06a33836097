/*
 * Drives a login panel where the user enters an account and an SMS verification code, passing
 * actions to a presenter built in the constructor and getting its results back through the
 * LoginCallback methods. The panel is inflated and its listeners bound lazily on the first
 * showView call, so methods that touch the views, such as hideView and onCodeSent, assume showView
 * has already run. Sending a code starts a once-a-second countdown on a Timer whose ticks are
 * posted to the UI thread, and isCounting blocks new code requests while it runs. The activity is
 * cast to MainActivity in showView, hideView and onLoginChecked, which share that activity's
 * globalLayoutListener.
 */
package com.fennotix.loan.userCenter.photo;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotix.loan.AppConfig;
import com.fennotix.loan.R;
import com.fennotix.loan.analytics.Analytics;
import com.fennotix.loan.tool.DensityUtil;
import com.fennotix.loan.userCenter.contract.LoginActions;
import com.fennotix.loan.userCenter.contract.LoginCallback;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.userCenter.presenter.LoginModel;
import com.fennotix.loan.view.MainActivity;
import com.fennotix.loan.view.Pre1Activity;
import com.fennotix.loan.view.ProductDetailActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能：    登录模块
 */

public class LoginView implements LoginCallback {

    private Activity activity;
    /**
     * Built in init from a LoginModel that is given this view as its callback, so presenter
     * results arrive at onCodeSent, onCodeFailed, onNeedRegister and onLoginChecked.
     */
    private LoginActions presenter;

    private RelativeLayout rootLayout;
    private ImageView backgroundImage;
    private RelativeLayout loginLayout;

    private EditText accountInput;
    private EditText authCodeInput;
    private TextView loginButton;
    private TextView authButton;
    private View spinner;
    private ViewGroup container;

    /**
     * Number shown on the code button. It is decremented once per tick and put back to 60 when a
     * tick finds it at 0 or below.
     */
    private int countdown = 60;
    /**
     * Non-null while a countdown is scheduled. onCodeSent starts a new Timer only when this is
     * null.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Set in onCodeSent and cleared when the countdown ends. While it is true, taps on the code
     * button send nothing.
     */
    private boolean isCounting = false;

    public LoginView(Activity activity, ViewGroup container) {
        init(activity, container);
    }

    private void init(Activity activity, ViewGroup container) {
        this.presenter = new LoginModel(activity, this).asListener();
        this.activity = activity;
        this.container = container;
    }

    private void inflateView() {
        // With a non-null root, inflate attaches the layout to container and returns container, so
        // the lookups below search the whole container.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.view_login, container);
        this.rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login);
        // An empty listener makes the panel clickable, so it consumes taps instead of letting them
        // reach views beneath it.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        this.loginLayout = (RelativeLayout) rootView.findViewById(R.id.login_layout);
        this.backgroundImage = (ImageView) rootView.findViewById(R.id.im_bk);
        this.loginButton = (TextView) rootView.findViewById(R.id.login_btn);
        this.authButton = (TextView) rootView.findViewById(R.id.login_auth);
        this.accountInput = (EditText) rootView.findViewById(R.id.login_account);
        this.authCodeInput = (EditText) rootView.findViewById(R.id.login_authCode);
        accountInput.clearFocus();
        authCodeInput.clearFocus();

        // Pre-fills the account saved under the "account" key, if there is one.
        String account = AccountStore.getString(activity, "account");
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
        }
        this.spinner = rootView.findViewById(R.id.login_spin_kit);
    }

    private void bindListeners() {
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });

        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a countdown is running the tap is ignored. An empty account only shows a
                // toast.
                if (presenter != null && !isCounting) {
                    String account = accountInput.getText().toString();
                    if (!TextUtils.isEmpty(account)) {
                        presenter.sendCode(account);
                    } else {
                        Toast.makeText(activity, "请输入电话号码！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the trimmed account reaches 11 characters, focus jumps to the code field.
                // The button background is refreshed on every change either way.
                if (accountInput.getText().toString().trim().length() >= 11) {
                    authCodeInput.requestFocus();
                }
                updateLoginButton();
            }
        });

        authCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });

        authCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default handling of the action continue
                // after the login is submitted.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitLogin();
                }
                return false;
            }
        });
    }

    private void submitLogin() {
        String account = accountInput.getText().toString();
        String pwd = authCodeInput.getText().toString();
        // Both fields must be non-empty. The spinner is handed to the presenter to show progress.
        if (presenter != null && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
            presenter.login(spinner, account, pwd);
        }
    }

    private void updateLoginButton() {
        // btn_bg_2 only when both fields hold text, otherwise btn_bg_1. The background does not
        // stop clicks; submitLogin does its own check.
        if (!TextUtils.isEmpty(authCodeInput.getText()) && !TextUtils.isEmpty(accountInput.getText())) {
            loginButton.setBackgroundResource(R.mipmap.btn_bg_2);
        } else {
            loginButton.setBackgroundResource(R.mipmap.btn_bg_1);
        }
    }

    private void createCountdownTask() {
        // The task runs on the Timer's thread, so every view update is posted to the UI thread.
        // With period 1000 and delay 0, the first tick shows "60秒后重试" and leaves countdown at 59.
        // The tick about 60 s later finds 0, briefly writes "0秒后重试", then restores the normal
        // text.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        authButton.setText(countdown + "秒后重试");//验证码倒计时

                        if (countdown <= 0) {
                            countdown = 60;
                            isCounting = false;
                            // A cancelled Timer cannot be rescheduled, so it is nulled and
                            // onCodeSent creates a fresh one.
                            timer.cancel();
                            timer.purge();
                            timer = null;
                            authButton.setTextColor(activity.getResources().getColor(R.color.p_light_edit));
                            authButton.setText(activity.getResources().getString(R.string.loginTxt3));
                            return;
                        }
                        countdown--;
                    }
                });
            }
        };
    }

    @Override
    public void onNeedRegister() {
        //获取验证码监听置空
        authButton.setOnClickListener(null);
        if (timer != null) {
            timer.cancel();//停止定时器
            timer.purge();//清除定时器的线程池
        }

        authButton.setText(activity.getString(R.string.loginTxt3));//重置验证码文案
        authButton.setTextColor(activity.getResources().getColor(R.color.p_default_edit));
    }

    @Override
    public void onLoginChecked(boolean hasLogin) {
        if (hasLogin) {
            // A logged-in user is tracked and the main data is loaded. Otherwise the panel is
            // shown without its background image.
            Analytics.trackEvent("1003", AppConfig.appTag);
            ((MainActivity) activity).loadData();
        } else {
            showView(false);
        }
    }

    public void updateLayoutMargin(boolean isFullScreen, int screenHeight) {
        if (loginLayout != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dpToPx(300.0F));
            if (isFullScreen) {
                // Centers the 300dp panel vertically, then pushes it 20dp lower. Example:
                // screenHeight 1920 at 3 px/dp gives (1920 − 900) / 2 + 60 = 570 px from the top.
                int top = (screenHeight - DensityUtil.dpToPx(300.0F)) / 2 + DensityUtil.dpToPx(20.0F);
                params.setMargins(DensityUtil.dpToPx(25.0F), top, DensityUtil.dpToPx(25.0F), 0);
            } else {
                // When not full screen, RelativeLayout centers the panel itself, so no top margin
                // is needed.
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins(DensityUtil.dpToPx(25.0F), 0, DensityUtil.dpToPx(25.0F), 0);
            }
            loginLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onCodeSent() {
        authCodeInput.requestFocus();
        isCounting = true;
        authButton.setTextColor(activity.getResources().getColor(R.color.p_default_edit));
        // The null check keeps repeated onCodeSent calls during a countdown from starting a second
        // timer.
        if (timer == null) {
            timer = new Timer();
            createCountdownTask();
            timer.schedule(timerTask, 0, 1000);
        }
    }

    public void showView(boolean showBg) {
        // Clears these static fields of the other screens each time the panel is shown.
        ProductDetailActivity.registerList = null;
        Pre1Activity.records = null;
        // The listener is created once and kept on MainActivity, but it is added to the observer
        // on every showView. hideView removes it again.
        if (((MainActivity) activity).globalLayoutListener == null) {
            ((MainActivity) activity).globalLayoutListener = ((MainActivity) activity)
                    .createLayoutListener(activity.getWindow().getDecorView(), accountInput);
        }
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(((MainActivity) activity).globalLayoutListener);

        // The first call builds the panel. Later calls reuse it and only clear the code field,
        // keeping the account.
        if (rootLayout == null) {
            inflateView();
            bindListeners();
        } else {
            authCodeInput.setText("");
        }

        if (showBg) {
            backgroundImage.setVisibility(View.VISIBLE);
        } else {
            backgroundImage.setVisibility(View.GONE);
        }
        rootLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCodeFailed() {
        accountInput.requestFocus();
    }

    public void checkLogin() {
        presenter.checkLogin();
    }

    public void detach() {
        presenter.detach();
        // Called as the screen is destroyed: the countdown ends with it.
        if (timer != null) {
            timer.cancel();
        }
    }

    public void hideView() {
        // removeOnGlobalLayoutListener exists only from API 16. Below that, the listener stays
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(((MainActivity) activity).globalLayoutListener);
        }
        rootLayout.setVisibility(View.GONE);
    }
}
