/*
 * Checks in a background task whether ads are likely being blocked, then reports the outcome to a
 * listener. Up to three checks run in order and stop at the first hit. The first looks for any
 * installed package from a fixed list. The second, only while checked is true, looks for known ad
 * hosts that resolve to a local address. The third looks for a readable hosts file that mentions
 * an ad keyword. The check that matches fills in a DetectionResult. The context and the listener
 * are both held weakly, so the caller must keep its listener reachable until the result arrives.
 */
package ua.in.citybus.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

public class AdBlockDetector {

    /**
     * While false, runChecks skips the host resolution check.
     */
    private boolean checked = false;

    private static final String[] blockerPackages = new String[] {
            "com.adguard.android",
            "org.adblockplus.android",
            "de.ub0r.android.adBlock",
            "com.bigtincan.android.adfree",
            "eu.faircode.netguard",
            "org.adaway",
            "org.czzsunset.adblock",
            "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity",
            "net.xdevelop.adblocker_t",
            "net.xdevelop.adblocker",
            "com.jrummy.apps.ad.blocker",
            "com.atejapps.advanishlite",
            "com.atejapps.advanish",
            "pl.adblocker.free",
            "de.resolution.blockit",
            "org.jak_linux.dns66"
    };

    private static final String[] adHosts = new String[] {
            "a.admob.com", "mm.admob.com", "p.admob.com", "r.admob.com",
            "mmv.admob.com",
    };
    /**
     * Tried in order; the first readable path is the only file scanned.
     */
    private static final String[] hostsFiles = new String[] {
            "/etc/hosts",
            "/system/etc/hosts",
            "/data/data/hosts"
    };
    /**
     * Matched as plain substrings anywhere in an entry, so a host merely containing one of these
     * counts.
     */
    private static final String[] adKeywords = new String[] {
            "admob",
            "amazon-adsystem"
    };

    public interface OnResultListener {
        void onResult(boolean success, DetectionResult res);
    }

    private enum DetectionMethod {
        NONE,
        BY_HOSTS_FILE,
        BY_APP_NAME,
        BY_HOST_RESOLUTION,
    }

    public static class DetectionResult {

        /**
         * Filled by the check that matched. BY_APP_NAME puts the package in path and leaves detail
         * empty. BY_HOST_RESOLUTION puts the host in path and the address in detail. BY_HOSTS_FILE
         * puts the file in path and the matching line in detail. NONE with empty strings means
         * nothing matched.
         */
        public DetectionMethod method;
        public String path;
        public String detail;

    }

    private class DetectionTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<OnResultListener> listener;
        private DetectionResult res;

        DetectionTask(OnResultListener listener) {
            this.listener = new WeakReference<>(listener);
        }

        /**
         * Any throwable from the checks becomes false, so the listener reports not blocked rather
         * than never being called.
         */
        protected Boolean doDetection(Void... params) {
            try {
                res = new DetectionResult();

                return runChecks(res);
            } catch (Throwable e) {
                return false;
            }
        }

        protected void notifyResult(Boolean success) {
            OnResultListener listener = this.listener.get();
            // The result is dropped without notice when the listener has been collected or the
            // result is null.
            if (listener != null && success != null)
                listener.onResult(success, res);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doDetection(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            notifyResult(success);
        }
    }

    private WeakReference<Context> contextRef;

    public AdBlockDetector(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private String resolveAddress(String host) {
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            if (inetAddress != null && (inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()))
                return inetAddress.getHostAddress();
            else
                return null;

        } catch (Exception e) {
            return null;
        }
    }

    private boolean runChecks(DetectionResult res) {
        if (res != null) {
            res.method = DetectionMethod.NONE;
            res.path = "";
            res.detail = "";
        }
        // && binds tighter than ||, so the order is apps, then checked-and-resolution, then hosts
        // file. The first true stops the rest and leaves res as that check filled it.
        return checkInstalledApps(res)
                || checked && checkHostResolution(res)
                || checkHostsFile(res);
    }

    private boolean isAppInstalled(String id) {
        try {
            Context context = contextRef.get();
            // An unknown package makes getPackageInfo throw, which is caught as not installed. A
            // collected context also gives false.
            return context != null && context.getPackageManager().getPackageInfo(id, PackageManager.GET_ACTIVITIES) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean checkHostsFile(DetectionResult info) {
        File tmpFile = null;
        for (String path : hostsFiles) {
            tmpFile = new File(path);
            if (tmpFile.canRead())
                break;
        }
        // If no path is readable, the loop leaves tmpFile at the last path tried, so this second
        // canRead is what rejects that case.
        if (tmpFile == null || !tmpFile.canRead())
            return false;

        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(tmpFile));
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // After trimming, blank lines and lines starting with # are skipped, but a keyword
                // in a trailing comment after an entry still matches.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    for (String adKeyword : adKeywords) {
                        if (line.contains(adKeyword)) {
                            if (info != null) {
                                info.method = DetectionMethod.BY_HOSTS_FILE;
                                info.path = tmpFile.getAbsolutePath();
                                info.detail = line;
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // An error while opening or reading the file counts as no detection, and the finally
            // block still closes the reader.
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private boolean checkHostResolution(DetectionResult info) {
        String ipAddress;
        for (String host : adHosts) {
            ipAddress = resolveAddress(host);
            if (ipAddress != null) {
                if (info != null) {
                    info.method = DetectionMethod.BY_HOST_RESOLUTION;
                    info.path = host;
                    info.detail = ipAddress;
                }
                return true;
            }
        }

        return false;
    }

    private boolean checkInstalledApps(DetectionResult info) {
        if (contextRef != null) {
            for (String pkg : blockerPackages) {
                if (isAppInstalled(pkg)) {
                    if (info != null) {
                        info.method = DetectionMethod.BY_APP_NAME;
                        info.path = pkg;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    public void detect(OnResultListener listener) {
        // Each call starts a new task, and the listener is called from onPostExecute once the
        // checks finish.
        new DetectionTask(listener).execute();
    }
}
