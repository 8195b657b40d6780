package com.ralnevan.global.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.core.RalnevanLogger;
import com.ralnevan.ww.android.util.ResourceUtil;

@PublicAPI
public enum ServerMode {
    /**
     * DEVELOPMENT starts with the SANDBOX hosts, and only DEVELOPMENT can have its URLs replaced.
     * The last four modes carry empty URLs.
     */
    PRODUCTION("production", "app.gameplatform.example", "bank.gameplatform.example", "assets.gameplatform.example", "webview.gameplatform.example"),
    SANDBOX("sandbox", "app-sandbox.gameplatform.example", "bank-sandbox.gameplatform.example", "assets-sandbox.gameplatform.example", "webview.sandbox.gameplatform.example"),
    STAGING("staging", "app.staging.gameplatform.example", "bank.staging.gameplatform.example", "assets.staging.gameplatform.example", "webview.staging.gameplatform.example"),
    DEVELOPMENT("development", "app-sandbox.gameplatform.example", "bank-sandbox.gameplatform.example", "assets-sandbox.gameplatform.example", "webview.sandbox.gameplatform.example"),
    TESTING("testing", "", "", "", ""),
    PRODUCTION_WITHOUT_SSL("production_without_ssl", "", "", "", ""),
    SANDBOX_TESTING("sandbox_testing", "", "", "", ""),
    SANDBOX_DEVELOPMENT("sandbox_development", "", "", "", "");

    private String name;
    private String socialServerUrl;
    private String bankServerUrl;
    private String assetsServerUrl;
    private String webviewUrl;

    private ServerMode(String name, String socialServerUrl, String bankServerUrl, String assetsServerUrl, String webviewUrl) {
        this.name = name;
        this.socialServerUrl = socialServerUrl;
        this.bankServerUrl = bankServerUrl;
        this.assetsServerUrl = assetsServerUrl;
        this.webviewUrl = webviewUrl;
    }
    
    /**
     * Only DEVELOPMENT accepts new URLs; any other mode logs a warning and keeps its values. Enum
     * constants are shared across the process, so the change reaches every user of DEVELOPMENT.
     */
    public final void setDevelopmentUrls(String socialServerUrl, String bankServerUrl, String assetsServerUrl, String webviewUrl) {
    	if (this == DEVELOPMENT) {
    		RalnevanLogger.info("ServerMode", "Setting URLs for server mode " + toString());
    		this.socialServerUrl = socialServerUrl;
    		this.bankServerUrl = bankServerUrl;
    		this.assetsServerUrl = assetsServerUrl;
    		this.webviewUrl = webviewUrl;
    	}
    	else {
    		RalnevanLogger.warn("ServerMode", "Ignoring request to set URLs for server mode " + toString());
    	}
    }

    /**
     * These getters honor the selected mode directly. Only the webview URL is gated by the
     * resource flag.
     */
    public final String getSocialServerUrl() {
        return socialServerUrl;
    }

    public final String getBankServerUrl() {
        return bankServerUrl;
    }

    public final String getAssetsServerUrl() {
        return assetsServerUrl;
    }

    /**
     * For example, with SANDBOX selected and the resource missing or false, this returns the
     * PRODUCTION webview URL.
     */
    public final String getWebviewUrl(Context context) {
        ServerMode serverMode = this;

        //look for a boolean resource "ralnevan_enable_non_production_webview_urls" with value true; if it
        //exists and is true, then we can honor the ServerMode passed in
        int resId = ResourceUtil.getBoolResourceId(context, "ralnevan_enable_non_production_webview_urls");
        boolean enableWebViewUrlServerModes = false;
        // The resource is read only for a positive ID; otherwise the flag stays false and the
        // PRODUCTION URL is used.
        if (resId > 0) {
            enableWebViewUrlServerModes = context.getResources().getBoolean(resId);
        }

        //if we're in production server mode or if the special "enable non-production webview urls" boolean
        //resource is not set to true, we'll ignore the server mode and return the default production webview url;
        //this is strictly for safety and to head off accidentally causing customers' apps to start connecting
        //to the incorrect URL for webview content by mistakenly passing in a non-production server mode
        if ((serverMode == ServerMode.PRODUCTION)
                || (!enableWebViewUrlServerModes)) {
            serverMode = ServerMode.PRODUCTION;
        }

        return serverMode.webviewUrl;
    }
}
