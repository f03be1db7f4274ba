/*
 * Runs a web checkout in a WebView and reports its outcome to the app as a package-local
 * PURCHASES_UPDATED broadcast. onCreate merges the query of market_url with product fields from
 * the "product.data" bundle, signs them with an MD5 hash and loads the page. The page reports a
 * result through the JS object named MRGSBilling, which stores the code and purchase JSON and
 * finishes; onDestroy then broadcasts them, or code 1 when the page never answered. A 400 redirect
 * caught by MyGamesWebViewClient instead calls finishWithInvalidParams, which broadcasts code 6,
 * and the finished flag keeps each run to one broadcast.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.R;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Set;

public final class MyGamesBillingActivity extends AppCompatActivity implements MyGamesWebViewClient.BillingWebCallback {

    public static final int DEFAULT_RESPONSE_CODE = 0;
    private WebView webView;
    private Bundle productData;
    /**
     * Set once the page has reported; after recreation it is rebuilt as lastResponseCode != -1, so
     * -1 doubles as the "no result" marker.
     */
    private boolean hasResponseCode;
    private int lastResponseCode = -1;
    private String purchaseData;
    /**
     * Guards against a second broadcast when finishWithInvalidParams is followed by onDestroy.
     */
    private boolean finished;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mrgs_activty_my_games_billing);
        webView = findViewById(R.id.web_view);

        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new MyGamesWebViewClient(this));
        webView.setWebChromeClient(new MyGamesWebChromeClient());
        // Registered before loadUrl so the page can call MRGSBilling.onPurchaseResult as soon as
        // its scripts run.
        webView.addJavascriptInterface(new JsBridge(), "MRGSBilling");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (savedInstanceState == null) {
            // a flow start
            Intent intent = getIntent();

            if (intent == null) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            productData = intent.getBundleExtra("product.data");
            // Without product data there is nothing to sign or load; finishing here leads
            // onDestroy to broadcast code 1, the same as a closed dialog.
            if (productData == null || productData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            String marketUrl = productData.getString("market_url");
            String appId = productData.getString("app_id");
            String userId = productData.getString("user_id");
            String developerPayload = productData.getString("developer_payload");
            String accessToken = productData.getString("mygames_auth_token");
            String deviceId = productData.getString("device_id");
            String country = productData.getString("country");
            String language = productData.getString("language");
            String appVersion = productData.getString("app_version_name");
            String appBuild = productData.getString("app_version_code");
            String appsflyerId = productData.getString("app_appsflyer_id");

            Uri uri = Uri.parse(marketUrl);
            MRGSMap params = new MRGSMap();
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            // Every existing query parameter of market_url joins the signed set; a product field
            // put below under the same name overwrites it.
            for (String queryParameterName : queryParameterNames) {
                String queryParameter = uri.getQueryParameter(queryParameterName);
                params.put(queryParameterName, queryParameter);
            }

            params.put("appId", appId);
            params.put("userId", userId);
            params.put("platform", "Android");
            // Null or empty fields are left out, so they are neither sent nor covered by the hash.
            if (MRGSStringUtils.isNotEmpty(developerPayload)) params.put("developerPayload", developerPayload);
            if (MRGSStringUtils.isNotEmpty(accessToken)) params.put("mygamesAccessToken", accessToken);
            if (MRGSStringUtils.isNotEmpty(deviceId)) params.put("deviceId", deviceId);
            if (MRGSStringUtils.isNotEmpty(country)) params.put("country", country);
            if (MRGSStringUtils.isNotEmpty(language)) params.put("language", language);
            if (MRGSStringUtils.isNotEmpty(appVersion)) params.put("appVersion", appVersion);
            if (MRGSStringUtils.isNotEmpty(appBuild)) params.put("appBuild", appBuild);
            if (MRGSStringUtils.isNotEmpty(appsflyerId)) params.put("appsflyerId", appsflyerId);
            params.put("t", MRGS.timeUnix());

            // s1 is the exact query string that is both sent and hashed; a parameter added to
            // params after this line would not be signed.
            String s1 = MRGS.formatForHTTP(params, null);
            String s2 = MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT);
            String appSecret = MRGSApplication.getInstance().getAppSecret();
            String s = String.format("%s&%s&%s", s1, s2, appSecret);
            // The MD5 input joins the query string, a decoded server string and the app secret
            // with '&', in that order.
            String hash = MRGS.md5(s);

            // The original query is dropped because its parameters are already in s1; the URL
            // becomes the market_url path, then "?", s1 and "&hash=" with the hash.
            String url = marketUrl.split("\\?")[0] + "?" + s1 + "&hash=" + hash;

            webView.loadUrl(url);
        }
        else {
            // On recreation the WebView is not reloaded here; only the product data and the result
            // fields are restored.
            productData = savedInstanceState.getBundle("product.data");
            lastResponseCode = savedInstanceState.getInt("last_response_code");
            purchaseData = savedInstanceState.getString("purchase_data");
            hasResponseCode = lastResponseCode != -1;
        }

        // Fallback title, used when the bundle is missing or has no non-empty app_store_title_key.
        String title = "Market | Example Store";
        if (productData != null) {
            String appStoreTitle = productData.getString("app_store_title_key");
            if (MRGSStringUtils.isNotEmpty(appStoreTitle)) title = appStoreTitle;
        }

        setTitle(title);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
            actionBar.setHomeActionContentDescription(R.string.mrgs_close);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // broadcast goes out only when the screen really closes.
        if (isFinishing()) {
            Intent intent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            intent.setPackage(getApplicationContext().getPackageName());

            if (!finished) {
                finished = true;
                // Example: the page reported 0 with purchase JSON, so both are forwarded; if the
                // user closed the screen before any report, code 1 is sent instead.
                if (hasResponseCode) {
                    intent.putExtra("response_code", lastResponseCode);
                    intent.putExtra("inapp_purchase_data", purchaseData);
                }
                else {
                    intent.putExtra("response_code", 1);
                    intent.putExtra("response_message", "Billing dialog closed.");
                }
                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        outState.putBundle("product.data", productData);
        outState.putInt("last_response_code", lastResponseCode);
        outState.putString("purchase_data", purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Closing here leads to onDestroy, which broadcasts code 1 unless the page already
        // reported a result.
        finish();
        return true;
    }

    public final void finishWithInvalidParams() {
        if (!finished) {
            finished = true;
            Intent intent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            intent.setPackage(getApplicationContext().getPackageName());
            // Code 6 marks the server rejecting the signed parameters; finished is set first, so
            // the onDestroy that follows finish() sends nothing more.
            intent.putExtra("response_code", 6);
            intent.putExtra("response_message", "Invalid web params.");
            sendBroadcast(intent);
            finish();
        }
    }

    // Object exposed to the page's JavaScript as "MRGSBilling".
    private final class JsBridge {
        // The page reports the payment's outcome (0 paid, 1 cancelled, other codes failed) and its purchase JSON.
        @JavascriptInterface
        public void onPurchaseResult(final int responseCode, final String purchase) {
            // JavascriptInterface methods run on a WebView background thread, so the fields are
            // set and finish() is called on the UI thread.
            runOnUiThread(() -> {
                lastResponseCode = responseCode;
                purchaseData = purchase;
                hasResponseCode = true;
                finish();
            });
        }
    }

}
