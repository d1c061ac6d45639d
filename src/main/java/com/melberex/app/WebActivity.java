/*
 * Shows a web page in a WebView with back, forward, refresh/stop, open-in-browser and share
 * controls, all driven by the launching intent's extras. "web_url" is the page, an optional
 * "title" sets the toolbar title, and an optional DiscountObject with a non-empty coupon code
 * appears in the toolbar's right text view, where a tap copies it. onCreate reads the extras, then
 * runs initViews, setupData and setupListeners in that order, because the later steps use the
 * views found first. Until "sp_coupon_cover" is saved as true, a tip popup opens under the coupon
 * shortly after start and closes after three seconds or on a touch.
 */
package com.melberex.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melberex.model.DiscountObject;
import com.melberex.session.UserSession;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.log.FLog;

public class WebActivity extends BaseActivity implements OnClickListener {
    /**
     * Loaded from preferences in setupData; false means the coupon tip has not been seen yet.
     */
    boolean couponCovered = false;
    private PopupWindow couponPopup, shareWindow;
    private DiscountObject discountObject;
    private ImageButton prevButton, nextButton, refreshButton, browserButton, shareButton;
    /**
     * The empty defaults matter: an empty title makes setupData and the email subject fall back to
     * the app_title string.
     */
    private String url = "", title = "", pageTitle = "";
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Created on the main thread, so both messages run on the UI thread. Message 0 closes the
     * coupon tip and saves the seen flag; message 1 builds and shows the tip.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The isShowing check makes the second close request harmless, whether it is
                    // the 3-second timeout after a touch or a touch after the timeout. The flag is
                    // saved only when a visible tip is actually closed.
                    if (couponPopup != null && couponPopup.isShowing()) {
                        SPUtils.put(WebActivity.this, "sp_coupon_cover", true);
                        couponPopup.dismiss();
                    }
                    break;
                case 1:
                    // The screen may have closed within the delay: no tip then.
                    if (isFinishing()) {
                        break;
                    }
                    TextView textView = new TextView(WebActivity.this);
                    textView.setText(R.string.copy_tips_code);
                    textView.setBackgroundResource(R.drawable.bg_coupon_copy);
                    textView.setTextColor(getResources().getColor(R.color.white));
                    // The last argument makes the popup focusable, so it takes input while shown.
                    couponPopup = new PopupWindow(textView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                    couponPopup.setAnimationStyle(R.style.PopupAnimation);
                    couponPopup.showAsDropDown(rightTextView);
                    couponPopup.setTouchable(true);
                    // Any touch on the tip queues message 0. Returning false leaves the event to
                    // the popup's normal handling.
                    couponPopup.setTouchInterceptor(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            handler.sendEmptyMessage(0);
                            return false;
                        }
                    });

                    // Closes the tip automatically after 3000 ms if no touch closed it first.
                    handler.sendEmptyMessageDelayed(0, 3 * 1000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Extras are optional. Without them url and title keep their empty defaults and no coupon
        // is shown.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            url = bundle.getString("web_url");
            if (bundle.containsKey("title")) {
                title = bundle.getString("title");
            }
            if (bundle.containsKey("object")) {
                discountObject = (DiscountObject) bundle.getSerializable("object");
            }
        }
        FLog.e("-=====url", url);
        initViews();
        setupData();
        setupListeners();
    }

    private void initViews() {
        initToolbar();
        prevButton = (ImageButton) findViewById(R.id.btnPrev_bbspage);
        nextButton = (ImageButton) findViewById(R.id.btnNext_bbspage);
        refreshButton = (ImageButton) findViewById(R.id.btnRefresh_bbspage);
        webView = (WebView) findViewById(R.id.webView_bbspage);
        progressBar = (ProgressBar) findViewById(R.id.progress_bbspage);
        // The back icon reuses the finish() listener that initToolbar attached.
        leftButton.setImageResource(R.drawable.ic_back);
        leftButton.setVisibility(View.VISIBLE);
        rightTextView.setBackgroundResource(R.drawable.bg_coupon);
        browserButton = (ImageButton) findViewById(R.id.btnBrower_bbspage);
        shareButton = (ImageButton) findViewById(R.id.btnShare_bbspage);
    }

    private void setupData() {
        if (title.equals("")) {
            pageTitle = getResources().getString(R.string.app_title);
        } else {
            pageTitle = title;
        }
        // The fallback false makes the tip show on a first visit. Message 0 is the only place this
        // flag is written.
        couponCovered = (Boolean) SPUtils.get(WebActivity.this, "sp_coupon_cover", false);
        // The coupon text replaces rightButton only when an object is present and its code is not
        // the empty string; otherwise the text view stays hidden.
        if (discountObject != null && !"".equals(discountObject.coupon_code)) {
            rightTextView.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            rightTextView.setText(discountObject.coupon_code);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightTextView.getLayoutParams();
            // setMargins takes pixels, so this is a 20 px right margin, not 20 dp.
            layoutParams.setMargins(0, 0, 20, 0);
            rightTextView.setLayoutParams(layoutParams);
            if (!couponCovered) {
                // This runs inside onCreate, before the window holding rightTextView is attached,
                // and showAsDropDown needs an attached anchor, so the tip is posted 200 ms later
                // instead of shown here.
                handler.sendEmptyMessageDelayed(1, 200);
            }
        } else {
            rightTextView.setVisibility(View.GONE);
        }
        titleView.setText(pageTitle);
        // WebView options
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        // Together with overview mode, the wide viewport loads pages zoomed out to fit the screen
        // width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl(url);
    }

    /**
     * The coupon text, browser and share buttons go to this activity's onClick; the navigation and
     * refresh buttons have their own listeners.
     */
    private void setupListeners() {
        rightTextView.setOnClickListener(this);
        prevButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        browserButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        refreshButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selected state tracks loading: onPageStarted clears it and onPageFinished
                // sets it. A tap during a load therefore stops it, and a tap afterwards reloads.
                if (refreshButton.isSelected()) {
                    webView.reload();
                } else {
                    webView.stopLoading();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail, phone, app-store and other app links go to the app that handles them; the
                // page engine keeps web links, and any link that no app takes.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                    }
                }
                // Returning true after loading the link here keeps every navigation inside this
                // view; a failed app hand-off from the catch above also lands here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at the start of each load and hidden again by onProgressChanged at 100.
                progressBar.setVisibility(View.VISIBLE);
                refreshButton.setSelected(false);
                // Back/forward enablement is recomputed from the WebView history at both the start
                // and the finish of each page.
                if (view.canGoBack()) {
                    prevButton.setEnabled(true);
                } else {
                    prevButton.setEnabled(false);
                }
                if (view.canGoForward()) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshButton.setSelected(true);
                if (view.canGoBack()) {
                    prevButton.setEnabled(true);
                } else {
                    prevButton.setEnabled(false);
                }
                if (view.canGoForward()) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Only exactly 100 hides the bar; the next onPageStarted shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and closes the screen only when no page is left;
        // returning true consumes the key either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        // The intent and email are declared before the switch because btnShare4 falls through into
        // btnShare3 and fills email for it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String[] email = null;
        switch (v.getId()) {
            case R.id.btnShare_bbspage:
                showSharePopup(v);
                break;
            // There is no break, so after closing the popup this falls into the browser case and
            // opens the page in an outside app.
            case R.id.btnShare1:
                shareWindow.dismiss();
            case R.id.btnBrower_bbspage:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // url is the field set in onCreate, not whatever page the WebView has navigated to
                // since; the url parameter in shouldOverrideUrlLoading only shadows it.
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            case R.id.btnShare2:// copy the url to clipboard
                CommonUtil.copyToClipboard(WebActivity.this, url);
                shareWindow.dismiss();
                break;
            // With a logged-in user whose email is non-empty, that address becomes the recipient;
            // either way control falls through into the btnShare3 case.
            case R.id.btnShare4:
                if (UserSession.getInstance().getUser() != null && !"".equals(UserSession.getInstance().getUser().email)) {
                    email = new String[] {
                        UserSession.getInstance().getUser().email
                    };
                }
            case R.id.btnShare3:// share with email
                shareWindow.dismiss();
                // When btnShare3 is tapped directly, email is still null here, so the mail has no
                // prefilled recipients.
                if (null == email) {
                    email = new String[] {};
                }
                // The message/rfc822 type limits the chooser to apps that handle email.
                shareIntent.setType("message/rfc822");
                shareIntent.putExtra(Intent.EXTRA_EMAIL, email);
                shareIntent.putExtra(Intent.EXTRA_CC, email);
                // Example: with title "Sale" the subject is "【" + app_title + "】Sale"; with an
                // empty title it is just app_title.
                shareIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "".equals(title) ? getResources().getString(R.string.app_title) : "【"
                                + getResources().getString(R.string.app_title) + "】" + title);
                // The body string resource is a format string that receives url as its argument.
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.discount_share_email_body), url));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.discount_share_email_choose)));
                break;
            case R.id.btnCancelSeleter_popwindow_layout:
                shareWindow.dismiss();
                break;
            case R.id.tvRight:
                // rightTextView is visible only when discountObject has a code, and a GONE view
                // takes no clicks, so discountObject is set whenever this runs.
                CommonUtil.copyToClipboard(WebActivity.this, discountObject.coupon_code);
                ToastUtils.show(this, R.string.discount_coupon_copy_success);
                break;

            default:
                break;
        }

    }

    /**
     * Works as a toggle: a showing popup is closed and dropped, otherwise a new one is built. The
     * layout is inflated on every call, even when the call only closes the popup.
     */
    private void showSharePopup(View v) {
        View popwindowLayout = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_popwindow, null);
        Button btnShare1 = (Button) popwindowLayout.findViewById(R.id.btnShare1);
        Button btnShare2 = (Button) popwindowLayout.findViewById(R.id.btnShare2);
        Button btnShare3 = (Button) popwindowLayout.findViewById(R.id.btnShare3);
        Button btnShare4 = (Button) popwindowLayout.findViewById(R.id.btnShare4);
        Button btnCancel = (Button) popwindowLayout.findViewById(R.id.btnCancelSeleter_popwindow_layout);
        if (shareWindow != null && shareWindow.isShowing()) {
            shareWindow.dismiss();
            shareWindow = null;
        } else {
            LayoutParams params = getWindow().getAttributes();
            // Dims the activity window to half opacity behind the sheet; the dismiss listener
            // below restores it.
            params.alpha = 0.5f;
            getWindow().setAttributes(params);
            shareWindow = new PopupWindow(popwindowLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            shareWindow.setFocusable(true);
            shareWindow.setOutsideTouchable(true);
            shareWindow.update();
            // PopupWindow needs a non-null background for outside touches and the back key to
            // dismiss it, so an empty BitmapDrawable serves as one.
            shareWindow.setBackgroundDrawable(new BitmapDrawable());
            shareWindow.setAnimationStyle(R.style.PopwindowFromBottom);
            shareWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            // Restoring alpha here covers every way the sheet closes: its buttons, an outside tap,
            // back, or the toggle above.
            shareWindow.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
            });
            // Listeners are attached only when a new popup is built, since each call inflates
            // fresh buttons.
            btnShare1.setOnClickListener(this);
            btnShare2.setOnClickListener(this);
            btnShare3.setOnClickListener(this);
            btnShare4.setOnClickListener(this);
            btnCancel.setOnClickListener(this);

        }
    }
}
