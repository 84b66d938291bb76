package com.cynodex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynodex.login.LoginParameters;
import com.cynodex.utils.TokenHelper;

/**
 * Login activity for entering the main application
 */
public class SSOLoginActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssologin);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only this prefix is caught; returning true stops the WebView from trying to load
                // the custom-scheme URL.
                if (url.startsWith("cynodex://?action=login")) {
                    TokenHelper.setData(url);
                    Intent intent = new Intent();
                    intent.putExtra("data", url);
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                } else {
                    return false;
                }
            }
        });

        try {
            // If building or loading the URL throws, the error is printed and the activity stays
            // open on an empty WebView.
            webView.loadUrl(getSSOUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API for getting the SSO url
     * @return the SSO login url
     */
    private String getSSOUrl() {

        String url = LoginParameters.getUrl();

        // The "UMP" path part is added only if it is missing. A base ending "x/UMP/" becomes
        // "x/UMP/sso/saml/dologin", and one ending "x/UMP" gets the same result by adding the
        // slash.
        if (url.endsWith("UMP/")) {
            url += "sso/saml/dologin";
        } else if (url.endsWith("UMP")) {
            url += "/sso/saml/dologin";
        } else {
            url += "UMP/sso/saml/dologin";
        }

        // The query string carries the company and application name from LoginParameters and a
        // fixed device=android.
        url += "?company=" + LoginParameters.getCompany() + "&application=" + LoginParameters.getAppName() + "&device=android";

        return url;
    }
}
