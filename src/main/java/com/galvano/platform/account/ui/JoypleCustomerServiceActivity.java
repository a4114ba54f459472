/*
 * Shows a help page in a web view and sends the launching intent's extras to a fixed address as a
 * URL-encoded POST body. onCreate checks for the static context, sets the layout and orientation,
 * and then calls init. init wires up the close button, the back key, the web settings, a loading
 * bar driven by page events, and JavaScript alert and file-picker handling. Each file picker
 * starts an image chooser through ActivityResultHelper, which gets every activity result from
 * onActivityResult, and the registered listener then calls startFileUpload to return the chosen
 * Uri to the page. onDestroy tears down the web view and sets its field to null, and the click and
 * key handlers check that field before they stop a load.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.CodecUtils;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.JoypleLoadingBar;
import com.galvano.platform.JoypleUtil;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.internal.MessageUtils;
import com.galvano.platform.webview.JoypleWebClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class JoypleCustomerServiceActivity extends FragmentActivity {

    private static String TAG = "[JoypleCustomerServiceActivity] ";

    private RelativeLayout _btnClose;
    private WebView _helpDeskWebView;
    /**
     * showProgress creates this bar and replaces it once it is no longer showing, so the field
     * only ever holds the latest one.
     */
    private JoypleLoadingBar _joypleLoadingBar;
    /**
     * The decor view and the system UI flags saved at creation are passed again to hideSoftHomeKey
     * each time the window regains focus.
     */
    private View _decorView;
    private int _uiOption;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the static context the activity closes before any view is inflated, so every
        // field stays null.
        if (Galvano.getStaticContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();

            return;
        }

        _decorView = getWindow().getDecorView();
        // The flags are read before hideSoftHomeKey runs, and this saved value is reused on each
        // later focus gain.
        _uiOption = getWindow().getDecorView().getSystemUiVisibility();
        JoypleUtil.hideSoftHomeKey(_decorView, _uiOption);

        setContentView(JR.layout("joyple_customer_service"));

        // Only on API 26 is the orientation left to the sensor; every other level uses the
        // configured helpdesk orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            setRequestedOrientation(GalvanoConfig.getHelpdeskWebviewOrientation().getAndroidScreenValue());
        }

        TextView customerTitle = (TextView) findViewById(JR.id("joyple_customer_service_top_title_tv"));
        customerTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_customer_title"));

        _btnClose = (RelativeLayout) findViewById(JR.id("joyple_customer_service_close_btn"));
        _helpDeskWebView = (WebView) findViewById(JR.id("joyple_customer_service_wv"));

        // init uses _btnClose and _helpDeskWebView, so it must run after both have been found.
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The soft navigation keys are hidden again each time focus returns, because the system
        // can show them while the window is unfocused.
        if (hasFocus) {
            JoypleUtil.hideSoftHomeKey(_decorView, _uiOption);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing results to ActivityResultHelper is what lets the listeners registered in the
        // file-chooser callbacks run; without this call the page's upload callback would get no
        // answer.
        ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        JoypleLogger.d(TAG + " destroyWebView");
        // The web view is never created when onCreate finishes early
        if (_helpDeskWebView != null) {
            // Child views, history and cache are cleared before destroy, and nulling the field
            // afterwards makes the click and key handlers skip stopLoading.
            _helpDeskWebView.removeAllViews();
            _helpDeskWebView.clearHistory();
            _helpDeskWebView.clearCache(true);
            _helpDeskWebView.destroyDrawingCache();
            _helpDeskWebView.destroy();
            _helpDeskWebView = null;
        }
        super.onDestroy();
    }

    private void init() {
        _btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_helpDeskWebView != null) {
                    _helpDeskWebView.stopLoading();
                }
                finish();
            }
        });

        // A missing extra becomes an empty string instead of being left out, so the body carries
        // all seven keys whenever extras exist; with no extras the map stays empty.
        Map<String, Object> params = new HashMap<>();
        Bundle customerInfo = getIntent().getExtras();
        if (customerInfo != null) {
            params.put("client_secret", customerInfo.getString("client_secret", ""));
            params.put("uid", customerInfo.getString("uid", ""));
            params.put("lan", customerInfo.getString("lan", ""));
            params.put("mcc", customerInfo.getString("mcc", ""));
            params.put("nickname", customerInfo.getString("nickname", ""));
            params.put("server", customerInfo.getString("server", ""));
            params.put("user_fields", customerInfo.getString("user_fields", ""));
        }

        // If encoding fails, the body stays empty and the page is still requested with no
        // parameters.
        String postParmas = "";
        try {
            postParmas = CodecUtils.encodeURLParameters(params);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JoypleLogger.d(TAG + "url : %s", JoypleAPI.JOYPLE_CUSTOMER_WEB_URL);

        // getBytes turns the encoded string into the request body using the platform default
        // charset.
        _helpDeskWebView.postUrl(JoypleAPI.JOYPLE_CUSTOMER_WEB_URL, postParmas.getBytes());
        _helpDeskWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        _helpDeskWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only a back-key ACTION_DOWN is consumed, and it closes the activity instead of
                // going back in web history; every other key returns false so the web view handles
                // it.
                boolean ret = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (_helpDeskWebView != null) {
                            _helpDeskWebView.stopLoading();
                        }
                        finish();
                        ret = true;
                    }
                }
                return ret;
            }
        });

        WebSettings webSettings = _helpDeskWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // LOAD_NO_CACHE together with the disabled app cache makes every load go to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);

        _helpDeskWebView.setWebViewClient(new JoypleWebClient(this, new JoypleWebClient.WebEventListener() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Each navigation asks for the loading bar, and showProgress keeps redirects from
                // stacking a second bar.
                showProgress();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                hideProgress();
                JoypleLogger.w(TAG + "clearHistory");
                // History is cleared after every finished page, so the web view holds no back
                // stack, which matches the back key closing the activity.
                _helpDeskWebView.clearHistory();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error also hides the bar, so it does not stay on screen when the page
                // fails.
                hideProgress();
            }
        }));

        _helpDeskWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                MessageUtils.alert(JoypleCustomerServiceActivity.this, message);
                // The alert is shown here, so the page is answered and the web view shows none.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Confirm dialogs keep the default WebChromeClient behaviour.
                return super.onJsConfirm(view, url, message, result);
            }

            /* file upload callback */
            public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType, String capture) {
                // The longer overloads drop the accept type and capture hint and delegate to the
                // one-argument form.
                openFileChooser(uploadMessage);
            }

            /* file upload callback */
            public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType) {
                openFileChooser(uploadMessage);
            }

            /* file upload callback */
            public void openFileChooser(final ValueCallback<Uri> fileUploadMessage) {
                // The chooser is always limited to images, whatever the page asks for, and both
                // upload paths share request code 15003.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                ActivityResultHelper.startActivityForResult(JoypleCustomerServiceActivity.this, 15003,
                        Intent.createChooser(intent, "Galvano"), new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent intent) {
                        startFileUpload(resultCode, intent, fileUploadMessage, null);
                    }
                });
            }

            /* file upload callback */
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> fileUploadMessageWithLollipop,
                FileChooserParams fileChooserParams) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                ActivityResultHelper.startActivityForResult(JoypleCustomerServiceActivity.this, 15003,
                        Intent.createChooser(intent, "Galvano"), new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent intent) {
                        startFileUpload(resultCode, intent, null, fileUploadMessageWithLollipop);
                    }
                });

                // Returning true promises the web view that the callback will be answered, so
                // startFileUpload must call onReceiveValue once, with null if the pick is
                // cancelled.
                return true;
            }
        });
    }

    private void startFileUpload(final int resultCode, final Intent data, final ValueCallback<Uri> fileUploadMessage,
        final ValueCallback<Uri[]> fileUploadMessageWithLollipop) {
        Uri result = null;
        // Each caller passes exactly one non-null callback, and only that one is answered.
        if (fileUploadMessage != null) {
            // A cancelled pick or an intent with no data answers null, which still completes the
            // page's request.
            result = data == null || resultCode != RESULT_OK ? null : data.getData();
            fileUploadMessage.onReceiveValue(result);
        }
        else if (fileUploadMessageWithLollipop != null) {
            // For example, RESULT_OK with data gives a one-element array built by parsing the data
            // string again, while RESULT_CANCELED gives null.
            fileUploadMessageWithLollipop.onReceiveValue(data == null || resultCode != RESULT_OK
                    ? null : new Uri[]{Uri.parse(data.getDataString())});
        }
    }

    private void showProgress() {
        // A new bar is made when none exists or the last one was dismissed; if one is already
        // showing, it is kept.
        if (_joypleLoadingBar == null || !_joypleLoadingBar.isShowing()) {
            _joypleLoadingBar = new JoypleLoadingBar(this, false);
            _joypleLoadingBar.show();
        }
    }

    private void hideProgress() {
        if (_joypleLoadingBar != null) {
            // Any exception from isShowing or dismiss is logged and not rethrown, so it never
            // reaches the page callback that called hideProgress.
            try {
                if (_joypleLoadingBar.isShowing()) {
                    _joypleLoadingBar.dismiss();
                }
            }
            catch (Exception e) {
                JoypleLogger.d(TAG + " dismiss error : " + e);
            }
        }
    }
}
