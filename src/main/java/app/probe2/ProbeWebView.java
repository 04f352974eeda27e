/*
 * Loads a page in an offscreen WebView to measure it, and can also sample the app's traffic to
 * estimate throughput. load reads options from an Intent and builds the WebView on the main
 * thread. PageClient callbacks record resource URLs, hosts and errors, and when the main page
 * finishes they inject a Navigation Timing script that calls back through JsInterface. SetResult
 * appends load time, errors, resolved domains and URLs, then hands a Bundle to the ResultListener.
 * Sampling runs separately: startSpeedSampling fills paired byte and time lists until stop,
 * getAverageSpeed reduces them, and destroy releases the WebView on the main thread.
 */
package app.probe2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradania.android.sdk.Public.EDebug;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProbeWebView {
    /**
     * Volatile so the sampling thread sees stop() clearing it; the loop exits after its current
     * sleep.
     */
    private volatile boolean running;
    private String userAgent = "";
    private WebView webView;
    /**
     * Starts as the requested URL and grows by "<URL>" plus each started or history URL, forming
     * the chain that onPageFinished checks against.
     */
    private String url = null;
    private HashSet<String> domains = new HashSet<>();
    /**
     * Copy-on-write lists let WebView callbacks add entries while the JavaScript bridge thread
     * joins them.
     */
    private List<String> urls = new CopyOnWriteArrayList<>();
    private List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Paired by index with sampleTimes: entry i is the byte change over a sample whose measured
     * duration in ms is entry i of sampleTimes.
     */
    private List<Long> byteDeltas = new ArrayList<>();
    private List<Long> sampleTimes = new ArrayList<>();
    /**
     * Set just before loadUrl; SetResult reports fullyLoaded as the time elapsed since then.
     */
    private long startTime = 0;
    private Context context;
    private Intent intent;
    private boolean browserErrors = false;
    private boolean getDomains = false;
    private boolean getUrls = false;
    /**
     * Refreshed to the current time by every PageClient callback.
     */
    private long lastActivityTime = 0;
    private ResultListener resultListener;
    private int afterFrameLoadTimeout;

    public interface ResultListener {
        void onResult(Bundle result);
    }

    public ProbeWebView(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    void stop() {
        running = false;
    }

    /**
     * Each pass reads the app UID's received plus sent bytes, sleeps th ms, reads again, and
     * stores the difference together with the measured elapsed time, which can exceed th.
     */
    void startSpeedSampling(final int th) {
        running = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                EDebug.log("WebView SpeedTest thread started!");
                try {
                    int yourUid = android.os.Process.myUid();

                    while (running) {
                        long txBeforeMobile = TrafficStats.getUidRxBytes(yourUid) + TrafficStats.getUidTxBytes(yourUid);
                        long mSampleStart = System.currentTimeMillis();

                        try {
                            Thread.sleep(th);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        long txAfterMobile = TrafficStats.getUidRxBytes(yourUid) + TrafficStats.getUidTxBytes(yourUid);
                        long mSampleDuration = System.currentTimeMillis() - mSampleStart;
                        // The time is added before the bytes, so a reader indexing up to the size
                        // of byteDeltas always finds a matching time.
                        sampleTimes.add(mSampleDuration);
                        byteDeltas.add(txAfterMobile - txBeforeMobile);
                    }
                } catch (Throwable e) {
                    EDebug.log(e);
                }

                EDebug.log("WebView SpeedTest thread finished! Array size -> " + byteDeltas.size());
            }
        }).start();

    }

    /**
     * Options come from Intent extras with these defaults: width 720, height 1280, browser errors
     * on, certificate errors ignored, domains and URLs off, cache flag false. The collected lists
     * are cleared here, but the sampling lists are not.
     */
    public void load(final Context context, Intent intent) {
        this.context = context;
        this.intent = intent;

        url = this.intent.getStringExtra("url");
        String userAgent = this.intent.getStringExtra("userAgent");
        final boolean cache = this.intent.getBooleanExtra("cache", false);
        final boolean ignoreCertificateErrors = this.intent.getBooleanExtra("ignoreCertificateErrors", true);
        browserErrors = this.intent.getBooleanExtra("browserErrors", true);
        getDomains = this.intent.getBooleanExtra("getDomains", false);
        getUrls = this.intent.getBooleanExtra("getURLs", false);
        final int width = this.intent.getIntExtra("width", 720);
        final int height = this.intent.getIntExtra("height", 1280);
        afterFrameLoadTimeout = this.intent.getIntExtra("afterFrameLoadTimeout", 0);

        final String agent = userAgent;

        domains.clear();
        urls.clear();
        errors.clear();

        // WebView must be created and driven on the main thread, so all setup is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // On API 28 and above, processes sharing WebView need distinct data directories;
                // the suffix is this process's name, or sp_ when no running process matches its
                // pid. The call throws once a WebView already exists in the process, and the catch
                // absorbs that.
                if (Build.VERSION.SDK_INT >= 28) {
                    String directorySuffix = "sp_";
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                        if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                            directorySuffix = runningAppProcessInfo.processName;
                        }
                    }

                    EDebug.log("! ProbeWebView::directorySuffix -> " + directorySuffix);
                    try {
                        WebView.setDataDirectorySuffix(directorySuffix);
                    } catch (Exception e) {
                        EDebug.log(e);
                    }
                }

                webView = new WebView(context);
                // Passes the cache extra as includeDiskFiles: the memory cache is always cleared,
                // disk files only when the extra is true.
                webView.clearCache(cache);
                webView.setDrawingCacheEnabled(true);
                // Gives the offscreen view a size without attaching it to a window.
                webView.measure(width, height);
                webView.layout(0, 0, width, height);
                webView.getSettings().setJavaScriptEnabled(true);
                // Exposes JsInterface to page scripts; the injected timing script calls its
                // SetResult.
                webView.addJavascriptInterface(new JsInterface(), "SPEEDCHECKEROBJECT");
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                // Records the default user agent before any override, so the result reports the
                // built-in string.
                ProbeWebView.this.userAgent = webView.getSettings().getUserAgentString();
                if (agent != null) {
                    webView.getSettings().setUserAgentString(agent);
                }

                webView.setWebViewClient(new PageClient(ignoreCertificateErrors));
                startTime = System.currentTimeMillis();
                webView.loadUrl(url);
            }

        });
    }

    final class JsInterface {
        public JsInterface() {
        }

        @JavascriptInterface
        public void SetResult(String result) {
            EDebug.log("SetResult:begin: %s", result);

            // fullyLoaded is the ms from loadUrl until the script reported, so a startTime of 1000
            // and a current time of 3400 give |fullyLoaded=2400.
            result += "|fullyLoaded=" + (System.currentTimeMillis() - startTime);

            String webErrors = "";
            // Errors are joined with ^ and URLs with §; each section appears only when its flag is
            // on, and errors also need a non-empty list.
            if (browserErrors && errors.size() > 0) {
                webErrors = "|errors=" + TextUtils.join("^", errors);
            }

            String hostIPs = "";
            if (getDomains) {
                // Resolving is blocking DNS work on the bridge thread, so many domains delay the
                // result.
                hostIPs = "|domains=" + resolveDomains(domains);
            }

            String trackedUrls = "";
            if (getUrls) {
                trackedUrls = "|urls=" + TextUtils.join("§", urls);
            }

            EDebug.log("SetResult:end: %s", result);
            sendResult(result, webErrors, hostIPs, trackedUrls);
        }

        /**
         * Builds host:ip1,ip2 entries separated by #, leaving a host bare when it fails to
         * resolve; a.com with two addresses plus an unresolvable b.com gives a.com:x,y#b.com, in
         * set order.
         */
        public String resolveDomains(HashSet<String> domains) {
            String ret = "";
            try {
                HashSet<String> snapshot;
                // Copies under the same lock that onLoadResource uses, so hosts added meanwhile do
                // not disturb the iteration.
                synchronized (domains) {
                    snapshot = new HashSet<>(domains);
                }
                for (String domain : snapshot) {
                    try {
                        String ips = "";
                        InetAddress[] resolvedIps = InetAddress.getAllByName(domain);
                        for (int i = 0; i < resolvedIps.length; i++) {
                            ips = ips + resolvedIps[i].getHostAddress();
                            if (i < resolvedIps.length - 1)
                                ips += ",";
                        }

                        if (!ret.isEmpty()) {
                            ret += "#";
                        }
                        ret = ret + domain + ":" + ips;
                    } catch (Exception unknownException) {
                        ret = ret + (ret.isEmpty() ? "" : "#") + domain;
                    }
                }
            } catch (Exception e) {
                EDebug.log(e, "GetDomainsIPs");
            }

            return ret;
        }

        /**
         * Each part goes under its own key; with no listener the bundle is dropped.
         */
        public void sendResult(String result, String err, String hostIPs, String urls) {
            Bundle b = new Bundle();
            try {
                b.putString("result", result);
                b.putString("userAgent", userAgent);
                b.putString("errors", err);
                b.putString("domains", hostIPs);
                b.putString("urls", urls);
            } catch (Exception e) {
                EDebug.log(e, "sendBroadcast");
            }
            if (resultListener != null) {
                resultListener.onResult(b);
            }
        }
    }

    /**
     * Tracks the load: every callback refreshes lastActivityTime, page starts and history entries
     * extend the URL chain, and resources and errors are recorded.
     */
    private final class PageClient extends WebViewClient {
        private boolean ignoreCertErrors;

        public PageClient(boolean ignoreCertificateErrors) {
            ignoreCertErrors = ignoreCertificateErrors;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            lastActivityTime = System.currentTimeMillis();
            EDebug.log("ProbeWebView::doUpdateVisitedHistory:" + url);
            ProbeWebView.this.url += "<URL>" + url;
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            super.onLoadResource(view, url);
            EDebug.log("ProbeWebView::onLoadResource:" + url);
            // Every loaded resource URL is kept in order, while its host joins the set, so
            // repeated hosts collapse to one entry.
            urls.add(url);
            Uri uri = Uri.parse(url);
            synchronized (domains) {
                domains.add(uri.getHost());
            }
        }

        @Override
        public void onPageFinished(WebView view, String _url) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageFinished(view, _url);
            EDebug.log("ProbeWebView::onPageFinished:" + _url);

            // Injects timing only when the finished URL appears in the accumulated chain, a
            // substring test that also passes for a prefix of any recorded URL.
            if (url.contains(_url)) {
                String res = "(function() {";
                // Returns an error marker if the Navigation Timing API is missing, and no result
                // is sent in that case.
                res += "if (!('performance' in window) || !('timing' in window.performance) || !('navigation' in window.performance)) return '|ERROR:Performance API is not supported';";

                res += "var result = '';";
                res += "var timing = window.performance.timing;";

                // The Navigation Timing level 2 entry is sent whole as JSON between PNT_START and
                // PNT_END markers; any failure there is ignored.
                res += "try{ var PNT = performance.getEntriesByType('navigation')[0].toJSON(); result += '|PNT=[PNT_START]' + JSON.stringify(PNT) + '[PNT_END]'; }catch{}";

                // Each metric is emitted only when its timestamps are nonzero, and DNS lookup only
                // when above 5 ms; the load and DOM values are ms since navigationStart.
                res += "if ((timing.domainLookupEnd-timing.domainLookupStart>5)) result += '|dnsLookup='+(timing.domainLookupEnd-timing.domainLookupStart);";
                res += "if ((timing.connectStart != 0) && (timing.connectEnd != 0)) result += '|initialConnection='+(timing.connectEnd-timing.connectStart);";
                res += "if ((timing.secureConnectionStart != 0) && (timing.connectEnd != 0)) result += '|sslNegotiation='+(timing.connectEnd-timing.secureConnectionStart);";

                res += "if (timing.responseStart != 0) result += '|TTFB='+(timing.responseStart-timing.navigationStart);";
                res += "if ((timing.responseStart != 0) && (timing.responseEnd != 0)) result += '|contentDownload='+(timing.responseEnd-timing.responseStart);";

                res += "if (timing.domContentLoadedEventStart != 0) result += '|domContentLoadedStart='+(timing.domContentLoadedEventStart-timing.navigationStart);";
                res += "if (timing.domContentLoadedEventEnd != 0) result += '|domContentLoadedEnd='+(timing.domContentLoadedEventEnd-timing.navigationStart);";

                res += "if (timing.loadEventStart != 0) result += '|loadEventStart='+(timing.loadEventStart-timing.navigationStart);";
                res += "if (timing.loadEventEnd != 0) result += '|loadEventEnd='+(timing.loadEventEnd-timing.navigationStart);";
                res += "if (timing.domComplete != 0) result += '|documentComplete='+(timing.domComplete-timing.navigationStart);";

                // Reports through the bridge only once DOMContentLoaded or load has ended; if
                // neither has ended when the page-finish callback fires, nothing is sent from
                // here.
                res += "if ((timing.domContentLoadedEventEnd != 0) || (timing.loadEventEnd != 0)) window.SPEEDCHECKEROBJECT.SetResult(result);";

                res += "return result;";
                res += "})();void(0);";

                view.loadUrl("javascript:" + res);
            }
        }

        @Override
        public void onPageStarted(WebView view, String _url, Bitmap favicon) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageStarted(view, _url, favicon);
            url += "<URL>" + _url;
            EDebug.log("ProbeWebView::onPageStarted:" + _url);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, request, error);
            // Stored as url#description; the HTTP error callback below stores url#status instead,
            // so a 404 gives url#404. The older error callback records nothing.
            errors.add(request.getUrl().toString() + "#" + error.getDescription());
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedHttpError(view, request, errorResponse);
            errors.add(request.getUrl().toString() + "#" + errorResponse.getStatusCode());
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, java.lang.String url) {
            lastActivityTime = System.currentTimeMillis();
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            lastActivityTime = System.currentTimeMillis();
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, java.lang.String description, java.lang.String failingUrl) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    void executeScript(final String script) {
        // Does nothing when there is no script, no WebView yet, or the WebView has been destroyed;
        // the load runs on the main thread as WebView requires.
        if ((script == null || script.isEmpty()) || (webView == null)) {
            EDebug.log("@ ProbeWebView::executeScript: script == null || script.isEmpty() || webView == null");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + script);
                EDebug.log("ProbeWebView:: executeScript %s", script);
            }
        });
    }


    /**
     * Converts each sample with bytes*8/ms/1000, giving Mbit/s, so 250000 bytes in 200 ms gives
     * 10. Zero samples are skipped, rates are sorted highest first, and the top topSamples are
     * averaged. Returns null when no samples remain or the mean is 0.
     */
    Float getAverageSpeed(int topSamples) {
        try {
            ArrayList<Float> result = new ArrayList<>();

            for (int i = 0; i < byteDeltas.size(); i++) {
                Long bytes = byteDeltas.get(i);
                Long times = sampleTimes.get(i);
                if (bytes == 0 || times == 0) {
                    continue;
                }

                result.add(bytes * 8F / times / 1000F);
            }

            Collections.sort(result, Collections.reverseOrder());

            int i = 0;
            float avg = 0;
            for (int j = 0; j < result.size(); j++) {
                if (j >= topSamples) {
                    break;
                }
                avg += result.get(j);
                i++;
                EDebug.log(i + " - " + result.get(j));
            }
            avg = avg / i;
            EDebug.log("SpeedAvg:" + avg);

            if (avg == 0 || i == 0) {
                return null;
            } else {
                return avg;
            }
        } catch (Exception e) {
            EDebug.log(e);
        }
        return null;
    }

    /**
     * Posted to the main thread; clearing the field turns later executeScript calls into no-ops.
     */
    void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
                webView = null;
            }
        });
    }
}
