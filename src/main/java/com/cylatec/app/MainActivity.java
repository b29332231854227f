package com.cylatec.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    // Primary domain first; fails over down the list if it can't be loaded.
    private static final String[] DOMAINS = {
        "https://primary.example",
        "https://mirror1.example",
        "https://mirror2.example",
    };
    private static final long LOAD_TIMEOUT_MS = 12000;

    /**
     * This only moves forward during failover and goes back to 0 whenever the primary domain
     * starts loading (retryLoad, or the offline page's Try Again link).
     */
    private int domainIndex = 0;
    private boolean pageLoaded = false;
    // True from the moment a domain fails until a load attempt starts, so a
    // cascade of errors (URL + subresources) only ever triggers ONE failover.
    private boolean failoverPending = false;
    // True while we're showing our own offline page (not a real domain).
    private boolean errorPageShowing = false;
    // Guards against onPageFinished firing for our error page and clearing the
    // flag by mistake.
    private boolean errorPageFinishPending = false;
    private boolean retryScheduled = false;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SwipeRefreshLayout pullToRefresh;
    private final Runnable stopRefresh = () -> {
        if (pullToRefresh != null && pullToRefresh.isRefreshing()) pullToRefresh.setRefreshing(false);
    };

    // If a domain doesn't finish loading in time (stuck spinner), fail over.
    private final Runnable loadTimeout = () -> {
        // Guards against a timeout that ran after the page had already finished.
        if (pageLoaded) return;
        WebView wv = getBridge().getWebView();
        if (!tryNextDomain(wv)) showErrorPage(wv);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();

        // Allow media playback without user gesture
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);

        wrapInSwipeRefresh(webView);

        // React when the network comes back instead of waiting on a blind
        // timer. onResume also schedules a retry.
        registerConnectivityCallback();

        // Track page loads and fail over to the next domain if the current
        // one is unreachable.
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The offline page loads with a null base URL, so it does not match a domain. It
                // neither re-arms the timeout nor resets the failover state.
                if (isDomainUrl(url)) {
                    if (url.startsWith(DOMAINS[0])) domainIndex = 0;
                    pageLoaded = false;
                    failoverPending = false;
                    mainHandler.removeCallbacks(loadTimeout);
                    // Every domain load gets a fresh 12 s deadline. Any earlier pending timeout is
                    // removed first so only one is ever queued.
                    mainHandler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // During an error load, the first onPageFinished after
                // showErrorPage() is OUR page. Don't let it clear the flag.
                if (errorPageFinishPending) {
                    errorPageFinishPending = false;
                } else if (isDomainUrl(url)) {
                    errorPageShowing = false;
                }
                // This is also set when the offline page finishes. Later main-frame errors then go
                // straight to showErrorPage instead of failing over, until retryLoad clears it.
                pageLoaded = true;
                failoverPending = false;
                mainHandler.removeCallbacks(loadTimeout);
                // Stop the refresh spinner when the page finishes loading
                mainHandler.removeCallbacks(stopRefresh);
                // Any scheduled fallback was just removed, so the spinner is stopped right away.
                stopRefresh.run();
                Log.i("Cylatec", "Page finished: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only react to the MAIN frame. Subresource failures (ads,
                // analytics, third-party CDNs) are not a reason to fail over.
                if (!request.isForMainFrame()) return;

                mainHandler.removeCallbacks(loadTimeout);
                mainHandler.removeCallbacks(stopRefresh);
                stopRefresh.run();
                // Cleared here because showErrorPage sets it again. If tryNextDomain starts a new
                // load instead, no retry should be scheduled meanwhile.
                errorPageShowing = false;
                Log.w("Cylatec", "Main frame error: " + error.getDescription() + " url=" + request.getUrl());

                // Fail over while we haven't established we have working content
                // on this domain yet.
                if (!pageLoaded) {
                    if (!tryNextDomain(view)) showErrorPage(view);
                } else {
                    // Already on content and something broke — show offline page.
                    showErrorPage(view);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;

                mainHandler.removeCallbacks(loadTimeout);
                mainHandler.removeCallbacks(stopRefresh);
                stopRefresh.run();
                // Any main-frame HTTP error status is treated the same as a network failure.
                if (!pageLoaded) {
                    if (!tryNextDomain(view)) showErrorPage(view);
                } else {
                    showErrorPage(view);
                }
            }
        });

        // Handle back button: WebView history first, then exit
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge().getWebView();
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    // Disabling this callback lets the dispatcher fall through to the default back
                    // handling. Calling it while still enabled would just re-enter this method.
                    // Newer Android only moves a root activity to the background, so it is
                    // enabled again for when the user comes back.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    // Retry shortly after the app comes back to the foreground.
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Cylatec", "onResume (errorPageShowing=" + errorPageShowing + ")");
        if (errorPageShowing) {
            // Covers coming back to the foreground while the offline page is showing, with no
            // network event.
            scheduleRetry(1200);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("Cylatec", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending load timeout, retry or spinner stop would keep this activity alive and act
        // on a destroyed WebView.
        mainHandler.removeCallbacksAndMessages(null);
        if (connectivityManager != null && networkCallback != null) {
            // Unregistering can throw if registration earlier failed inside its try block.
            try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
    }

    // ── Connectivity: auto-recover the moment the network returns ──

    private void registerConnectivityCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // A network just came up. Give DNS/TLS a beat, then retry.
                scheduleRetry(1500);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // VALIDATED means the system confirmed the network actually reaches the internet,
                // not just that a link is up.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    scheduleRetry(1500);
                }
            }
        };

        try {
            // registerDefaultNetworkCallback needs API 24. Older versions listen to any network
            // with internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                connectivityManager.registerNetworkCallback(req, networkCallback);
            }
        } catch (Exception e) {
            Log.w("Cylatec", "Could not register connectivity callback", e);
        }
    }

    /** Coalesce retries so a flurry of network events doesn't spam reloads. */
    private void scheduleRetry(long delayMs) {
        // Only one retry can be pending at a time, and retries happen only while the offline page
        // is showing. Repeated onAvailable and VALIDATED events collapse into one reload.
        if (retryScheduled || !errorPageShowing) return;
        retryScheduled = true;
        mainHandler.postDelayed(() -> {
            retryScheduled = false;
            // Checked again because a page may have loaded during the delay.
            if (errorPageShowing) {
                Log.i("Cylatec", "Connectivity back — retrying primary domain");
                retryLoad();
            }
        }, delayMs);
    }

    private void retryLoad() {
        // Always retry the PRIMARY domain first, starting the cascade fresh.
        domainIndex = 0;
        pageLoaded = false;
        failoverPending = false;
        errorPageShowing = false;
        errorPageFinishPending = false;
        mainHandler.removeCallbacks(loadTimeout);
        // The resulting onPageStarted re-arms the load timeout for this attempt.
        getBridge().getWebView().loadUrl(DOMAINS[0]);
    }

    private void wrapInSwipeRefresh(WebView webView) {
        ViewGroup parent = (ViewGroup) webView.getParent();
        // Without a parent there is no wrapping and pullToRefresh stays null. That is why
        // stopRefresh checks for null.
        if (parent == null) return;

        pullToRefresh = new SwipeRefreshLayout(this);
        pullToRefresh.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pullToRefresh.setColorSchemeResources(
            android.R.color.holo_blue_dark,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark
        );
        pullToRefresh.setOnRefreshListener(() -> {
            webView.reload();
            // Safety: stop spinner after 15s even if page never fires onPageFinished
            mainHandler.postDelayed(stopRefresh, 15000);
        });

        // A view can have only one parent, so it must be removed before being added to the refresh
        // layout.
        parent.removeView(webView);
        pullToRefresh.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The wrapper is appended at the end of the parent, not at the WebView's old position.
        parent.addView(pullToRefresh);
    }

    /**
     * Try the next domain in the list. Returns false if we've exhausted them; returns true without
     * a new load if this attempt has already failed over.
     */
    private boolean tryNextDomain(WebView webView) {
        // The pending flag makes a burst of main-frame errors for one attempt cause only one
        // failover. Once any page has finished loading, this never fails over until retryLoad
        // resets the flags.
        if (failoverPending) return true;
        if (pageLoaded) return false;
        // The last index is the end of the chain. With three domains, index 0 goes to 1, then 1
        // goes to 2, and at 2 this returns false so the caller shows the offline page.
        if (domainIndex >= DOMAINS.length - 1) return false;
        failoverPending = true;
        domainIndex++;
        Log.i("Cylatec", "Failing over to " + DOMAINS[domainIndex]);
        webView.loadUrl(DOMAINS[domainIndex]);
        return true;
    }

    // Show our own "can't connect" page. It auto-retries when connectivity
    // returns; its "Try Again" link opens the primary domain.
    private void showErrorPage(WebView webView) {
        errorPageShowing = true;
        // The next onPageFinished belongs to the offline page. Without this flag, it could clear
        // errorPageShowing and stop the automatic retries.
        errorPageFinishPending = true; // swallow the next onPageFinished (ours)
        Log.i("Cylatec", "Showing error page (all domains unreachable)");
        String html = "<!DOCTYPE html><html lang=\"en\"><head>"
            + "<meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, viewport-fit=cover\">"
            + "<title>Cylatec — Can't connect</title>"
            + "<style>"
            + "*{margin:0;padding:0;box-sizing:border-box}"
            + "html,body{height:100%}"
            + "body{background:#0a0a0f;color:#e5e7eb;font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,sans-serif;display:flex;align-items:center;justify-content:center;padding:24px;text-align:center}"
            + ".card{max-width:360px;width:100%}"
            + ".logo{width:80px;height:80px;margin:0 auto 24px;border-radius:22px;background:linear-gradient(135deg,#6366f1,#8b5cf6);display:flex;align-items:center;justify-content:center;font-size:40px;box-shadow:0 12px 32px rgba(99,102,241,.35)}"
            + "h1{font-size:20px;margin-bottom:10px;color:#fff}"
            + "p{font-size:14px;line-height:1.6;color:#9ca3af;margin-bottom:28px}"
            + ".btn{display:block;width:100%;padding:14px;border-radius:12px;background:#6366f1;color:#fff;font-size:15px;font-weight:600;text-decoration:none;margin-bottom:12px;transition:transform .1s}"
            + ".btn:active{transform:scale(.97)}"
            + ".link{color:#94a3b8;font-size:13px;text-decoration:underline}"
            + "</style></head><body><div class=\"card\">"
            + "<div class=\"logo\">⚽</div>"
            + "<h1>Can't reach Cylatec</h1>"
            + "<p>We couldn't connect to the site. Check your internet connection and try again. If the site is down, streams may be affected — join our Telegram for updates.</p>"
            + "<p style=\"font-size:12px;color:#6b7280;margin:0 0 20px\">This page reloads automatically when your connection comes back.</p>"
            + "<a class=\"btn\" href=\"https://primary.example\">Try Again</a>"
            + "<a class=\"link\" href=\"https://t.me/example_channel\">Join our Telegram</a>"
            + "</div></body></html>";
        // A null base URL keeps this page outside every domain prefix, which isDomainUrl relies
        // on.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private boolean isDomainUrl(String url) {
        if (url == null) return false;
        for (String d : DOMAINS) {
            // This is a prefix match, so any path or query under a listed domain counts as that
            // domain.
            if (url.startsWith(d)) return true;
        }
        return false;
    }
}
