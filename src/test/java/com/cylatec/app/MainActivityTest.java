/*
 * Drives MainActivity under Robolectric by calling its WebViewClient callbacks directly, in place
 * of a real WebView's loading, then checks what the shadow WebView records: the last loaded URL,
 * offline-page data, reload and goBack counts. start builds a fresh activity before each test and
 * caches the WebView, its shadow and the client for the helpers and tests. Helpers fake requests,
 * DNS and HTTP errors, and the offline-page state. Delayed work such as timeouts and retries is
 * fired by advancing the main looper's clock with idle.
 */
package com.cylatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Plays the WebView's part through the app's own WebViewClient, as PROJECT.md's jobs describe. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The assertions expect the activity to open PRIMARY first and fail over to MIRROR1, then
     * MIRROR2, so these must equal the domains the activity uses.
     */
    private static final String PRIMARY = "https://primary.example";
    private static final String MIRROR1 = "https://mirror1.example";
    private static final String MIRROR2 = "https://mirror2.example";

    private ActivityController<MainActivity> controller;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void start() {
        // Gives the shadow WebView a current package with a version name before setup, so activity
        // code that reads the WebView package during creation finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        web = shadowOf(webView);
        client = web.getWebViewClient();
    }

    /**
     * The proxy answers getUrl with the parsed URL and every other method with mainFrame, so only
     * getUrl and boolean methods such as isForMainFrame may be called on it; any other return type
     * would fail the cast.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * Reports a host-lookup failure, the error a dead or unresolvable domain gives.
     */
    private void networkError(String url, boolean mainFrame) {
        client.onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /**
     * Always a main-frame 503, to check that HTTP errors fail over like network errors.
     */
    private void httpError(String url) {
        client.onReceivedHttpError(webView, request(url, true),
            new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
    }

    /**
     * The offline page is recognised as HTML loaded with a null base URL that contains a Try Again
     * link.
     */
    private boolean offlinePageShown() {
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        return page != null && page.baseUrl == null && page.data.contains("Try Again");
    }

    /**
     * The error arrives after PRIMARY has finished loading, which the tests expect to show the
     * offline page instead of failing over. The closing about:blank finish is what the WebView
     * reports once that data page loads.
     */
    private void showOfflinePage() {
        client.onPageStarted(webView, PRIMARY, null);
        client.onPageFinished(webView, PRIMARY);
        networkError(PRIMARY, true);
        client.onPageFinished(webView, "about:blank");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Counts every retry log line under the app's tag logged so far in the test, so the retry test
     * can expect the total to grow by one per round.
     */
    private static long retries() {
        return ShadowLog.getLogsForTag("Cylatec").stream().filter(l -> l.msg.contains("retrying primary")).count();
    }

    private Set<ConnectivityManager.NetworkCallback> networkCallbacks() {
        return shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
            .getNetworkCallbacks();
    }

    /**
     * Startup loads PRIMARY with autoplay allowed and DOM storage on, inside a SwipeRefreshLayout.
     */
    @Test
    public void startLoadsPrimaryInSwipeRefresh() {
        assertEquals(PRIMARY, web.getLastLoadedUrl());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
    }

    @Test
    public void failoverWalksDomainsThenShowsOfflinePage() {
        // Each main-frame failure moves one step along PRIMARY, MIRROR1, MIRROR2; the offline page
        // appears only once MIRROR2 fails too.
        client.onPageStarted(webView, PRIMARY, null);
        networkError(PRIMARY, true);
        assertEquals(MIRROR1, web.getLastLoadedUrl());
        client.onPageStarted(webView, MIRROR1, null);
        httpError(MIRROR1);
        assertEquals(MIRROR2, web.getLastLoadedUrl());
        client.onPageStarted(webView, MIRROR2, null);
        assertFalse(offlinePageShown());
        networkError(MIRROR2, true);
        assertTrue(offlinePageShown());
        // Try Again on the offline page, with primary still down, starts the chain afresh.
        client.onPageStarted(webView, PRIMARY, null);
        networkError(PRIMARY, true);
        assertEquals(MIRROR1, web.getLastLoadedUrl());
    }

    @Test
    public void subresourceErrorsAndErrorBurstsFailOverOnce() {
        // A failing subresource such as a script leaves the page alone. Three main-frame errors
        // for the same page then move to MIRROR1 only once: not to MIRROR2, and not to the offline
        // page.
        client.onPageStarted(webView, PRIMARY, null);
        networkError(PRIMARY + "/ad.js", false);
        assertEquals(PRIMARY, web.getLastLoadedUrl());
        networkError(PRIMARY, true);
        networkError(PRIMARY, true);
        httpError(PRIMARY);
        assertEquals(MIRROR1, web.getLastLoadedUrl());
        assertFalse(offlinePageShown());
    }

    @Test
    public void noFinishWithinTwelveSecondsFailsOver() {
        // The load timeout is 12000 ms: nothing happens at 11900 ms, and failover happens once 100
        // ms more pass.
        client.onPageStarted(webView, PRIMARY, null);
        idle(11900);
        assertEquals(PRIMARY, web.getLastLoadedUrl());
        idle(100);
        assertEquals(MIRROR1, web.getLastLoadedUrl());
    }

    @Test
    public void errorAfterLoadShowsOfflinePageWhoseLinksBehave() {
        showOfflinePage();
        assertEquals(PRIMARY, web.getLastLoadedUrl());
        assertTrue(offlinePageShown());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("href=\"" + PRIMARY + "\">Try Again"));
        // Primary and mirror URLs stay in the WebView (false); a link to another host is taken out
        // of it (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, PRIMARY));
        assertFalse(client.shouldOverrideUrlLoading(webView, MIRROR2 + "/live"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/example_channel"));
    }

    @Test
    public void offlinePageRetriesPrimaryOnceForEachKindOfEvent() {
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Takes the first callback the activity registered; the destroy test checks that the set
        // becomes empty.
        ConnectivityManager.NetworkCallback callback = networkCallbacks().iterator().next();
        Runnable[] events = {
            () -> callback.onAvailable(ShadowNetwork.newInstance(1)),
            () -> callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validated),
            () -> controller.pause().resume(),
        };
        for (int i = 0; i < events.length; i++) {
            showOfflinePage();
            // A retry never shows in onPageStarted calls, so loading MIRROR2 first makes a later
            // retry visible as a switch back to PRIMARY.
            webView.loadUrl(MIRROR2);
            events[i].run();
            // One event followed by 1000 ms must not yet load PRIMARY. After all three events and
            // another 1000 ms it must, and 3000 ms more must add no second retry, so round i ends
            // with i + 1 retries.
            idle(1000);
            assertEquals(MIRROR2, web.getLastLoadedUrl());
            for (Runnable more : events) more.run();
            idle(1000);
            assertEquals(PRIMARY, web.getLastLoadedUrl());
            idle(3000);
            assertEquals(i + 1, retries());
        }
        // After the retries, a failing PRIMARY still fails over to MIRROR1, so each retry restarts
        // the chain from the top.
        client.onPageStarted(webView, PRIMARY, null);
        networkError(PRIMARY, true);
        assertEquals(MIRROR1, web.getLastLoadedUrl());
    }

    @Test
    public void noRetryWithoutOfflinePageAndCallbackUnregisteredOnDestroy() {
        client.onPageStarted(webView, PRIMARY, null);
        client.onPageFinished(webView, PRIMARY);
        // With the page loaded normally and no offline page, network and resume events must cause
        // no retry.
        networkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        controller.pause().resume();
        idle(5000);
        assertEquals(0, retries());
        controller.pause().stop().destroy();
        assertTrue(networkCallbacks().isEmpty());
    }

    @Test
    public void pullToRefreshReloadsAndStopsSpinner() throws Exception {
        SwipeRefreshLayout pull = (SwipeRefreshLayout) webView.getParent();
        // SwipeRefreshLayout exposes no getter for its refresh listener, so the private field is
        // read to call the activity's own handler.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pullDown = (SwipeRefreshLayout.OnRefreshListener) listener.get(pull);
        pull.setRefreshing(true);
        pullDown.onRefresh();
        assertEquals(1, web.getReloadInvocations());
        // A finished page stops the spinner.
        client.onPageFinished(webView, PRIMARY);
        assertFalse(pull.isRefreshing());
        pull.setRefreshing(true);
        pullDown.onRefresh();
        // Without a finish, the spinner is stopped after 15000 ms: still spinning at 14900,
        // stopped at 15000.
        idle(14900);
        assertTrue(pull.isRefreshing());
        idle(100);
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void backGoesBackInHistoryThenFinishes() {
        web.setCanGoBack(true);
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        web.setCanGoBack(false);
        // With no history left, back finishes the activity.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // Newer Android keeps the root activity alive; back must still go through history.
        web.setCanGoBack(true);
        // Even after finishing has begun, back with history still calls goBack, bringing the count
        // to 2.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
    }
}
