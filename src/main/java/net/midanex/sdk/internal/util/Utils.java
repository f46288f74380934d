/*
 * Gathers static helpers that the SDK calls for device and app metadata, network state, HTTP
 * logging and native-library diagnostics. Device helpers read Build fields and the PackageManager,
 * network helpers query NetworkInterface, ConnectivityManager and TelephonyManager, and the HTTP
 * dumps render OkHttp requests and responses as tab-indented text. installId is the only method
 * that keeps state: a random integer stored in the default SharedPreferences. The two
 * native-library methods compare the APK's lib/ entries and the installed library directories, and
 * report mismatches either as a logged table or as a returned RuntimeException. No call order is
 * required.
 */
package net.midanex.sdk.internal.util;

import okio.Buffer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds only static methods; the private constructor below prevents instances.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Keeps the uids that pass Input.UID.isValid, logs each rejected one, and returns the rest as
     * an array. A HashSet collects them, so duplicates collapse and input order is lost: {"a",
     * "a", "bad"} yields a single "a" if "a" is valid. A null array returns null, but an array
     * with no valid entries returns an empty array.
     */
    public static String[] consolidateUidInput(String[] uidsInput, Logger logger) {
        if (uidsInput == null) {
            return null;
        }

        Set<String> validUids = new HashSet<>();

        for (String uid : uidsInput) {
            if (Input.UID.isValid(uid)) {
                validUids.add(uid);
            } else {
                logger.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
            }
        }

        return validUids.toArray(new String[validUids.size()]);
    }

    /**
     * True for a null array, a zero-length array, or exactly one null element. A call such as
     * f((String) null) arrives as [null] and counts as empty, while [null, null] does not.
     */
    public static boolean isVarargsNullOrEmpty(String... varargs) {
        return varargs == null || varargs.length == 0 || (varargs.length == 1 && varargs[0] == null);
    }

    /**
     * Logs fixed build metadata under the "Rtcc" tag as a table built by FlipTable.of from one
     * header and one key-value row per field. The leading newline starts the table on its own log
     * line.
     */
    public static void printVersion() {
        String[] header = {"Rtcc", " © 2017 ExampleVendor "};
        String[][] rows = {{"Type", "release"}, {"Version", "1.12.0 (0)"}, {"Code", String.valueOf(1120000)}, {"Date", "2018-08-20 08:11:30 UTC"}, {"Git", "#" + "8691909"}};

        Log.i("Rtcc", '\n' + FlipTable.of(header, rows));
    }

    public static String os() {
        return Build.VERSION.RELEASE;
    }

    public static int api() {
        return Build.VERSION.SDK_INT;
    }

    public static String hardware() {
        return deviceName();
    }

    /**
     * Joins fixed SDK build identifiers with the host app's version name and code, using ':' and
     * '|' as separators. A failed package lookup puts "?" in place of the app parts.
     */
    public static String version(Context context) {
        return "1.12.0" + ':' + "8691909" + '|' + "1158" + '|' + appVersionName(context) + ':' + appVersionCode(context);
    }

    /**
     * The prefix test is case-sensitive and avoids repeating the maker's name. If the model
     * already starts with the manufacturer, only the model is returned, capitalized. Otherwise
     * manufacturer "abc" with model "Z9" gives "Abc Z9".
     */
    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + ' ' + model;
        }
    }

    /**
     * Changes only the first character, so "x1 pro" becomes "X1 pro". A null or empty input
     * returns "" rather than throwing.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String packageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Joins the name and code with a hyphen. Each part falls back to "?" on its own, so the worst
     * case is "?-?".
     */
    public static String appVersion(Context context) {
        return appVersionName(context) + "-" + appVersionCode(context);
    }

    /**
     * Reads the int versionCode from the app's own PackageInfo. Any exception, including a failed
     * package lookup, is logged and turned into "?" so callers always get a string.
     */
    public static String appVersionCode(Context context) {
        String packageName = context.getPackageName();
        String versionCode;
        try {
            versionCode = Integer.toString(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (Exception e) {
            Log.w("PackageManager", "Failed to get version code.", e);
            versionCode = "?";
        }

        return versionCode;
    }

    public static String appVersionName(Context context) {
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            Log.w("PackageManager", "Failed to get version number.", e);
            versionName = "?";
        }

        return versionName;
    }

    public static String getLocalIp(Logger logger) {
        Inet4Address wlan = null;
        Inet4Address mobile = null;

        try {
            // When several addresses match, each one overwrites the last, so the last match per
            // kind wins. A SocketException stops the scan, but whatever was found before it is
            // still used.
            for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
                String name = networkInterface.getName();
                if (!TextUtils.isEmpty(name)) {
                    for (Enumeration addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                        InetAddress address = (InetAddress) addresses.nextElement();
                        if (address instanceof Inet4Address) {
                            if (name.startsWith("wlan")) {
                                wlan = (Inet4Address) address;
                            } else if (name.startsWith("rmnet")) {
                                mobile = (Inet4Address) address;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            logger.e("getLocalIp()", e);
        }

        if (wlan != null) {
            return wlan.getHostAddress();
        } else if (mobile != null) {
            return mobile.getHostAddress();
        } else {
            return "127.0.0.1";
        }
    }

    /**
     * Returns a per-install number in 0..46655. It is created once with SecureRandom and
     * persisted, so later calls return the same value until the app's preferences are cleared.
     */
    @SuppressLint({"TrulyRandom"})
    public static int installId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int id = prefs.getInt("ID", -1);
        // A missing key reads as the -1 default and is regenerated, as is any stored value outside
        // the range. apply() writes asynchronously, so the value returned here is already in
        // memory before it reaches disk.
        if (id < 0 || id >= 46656) {
            id = (new SecureRandom()).nextInt(46656);
            prefs.edit().putInt("ID", id).apply();
        }

        return id;
    }

    public static int findDeviceType(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics;
        // getRealMetrics exists only from API 17. Older devices fall back to the resource metrics,
        // which may report a smaller area than the physical screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            metrics = context.getResources().getDisplayMetrics();
        } else {
            metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
        }

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float density = metrics.density;
        // The smaller side in dp decides the result. For example, 1080x1920 at density 3.0 gives
        // 360 dp, which returns APHONE. Both 720 and above and 600 and above return APAD.
        float dp = Math.min(width / density, height / density);
        if (dp >= 720.0F) {
            return Constants.DeviceType.APAD;
        } else {
            return dp >= 600.0F ? Constants.DeviceType.APAD : Constants.DeviceType.APHONE;
        }
    }

    /**
     * Logs at debug level how the default ProxySelector would route an https URI, one line per
     * proxy. A proxy with no address is reported as a direct connection.
     */
    public static void debugProxy() {
        List<Proxy> proxyList = ProxySelector.getDefault().select(URI.create("https://www.google.com"));
        StringBuilder sb = new StringBuilder();
        Iterator iterator = proxyList.iterator();

        while (iterator.hasNext()) {
            Proxy proxy = (Proxy) iterator.next();
            SocketAddress address = proxy.address();
            if (address == null) {
                sb.append("Direct connection").append('\n');
            } else {
                sb.append(proxy.toString());
                if (address instanceof InetSocketAddress) {
                    InetSocketAddress inetAddress = (InetSocketAddress) address;
                    sb.append(' ').append(inetAddress.getHostName()).append(':').append(inetAddress.getPort());
                    // An unresolved address has no InetAddress, so only the host name is printed.
                    // Resolved ones also show the numeric address in brackets.
                    if (inetAddress.isUnresolved()) {
                        sb.append(" [unresolved]");
                    } else {
                        InetAddress ia = inetAddress.getAddress();
                        sb.append(" [").append(ia.getHostAddress()).append(']');
                    }
                }

                sb.append('\n');
            }
        }

        Log.d("ProxyDebug", sb.toString());
    }

    /**
     * Returns the operator name reported by TelephonyManager; this may be empty on devices with no
     * active cellular network.
     */
    public static String networkCarrier(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public static NetworkType networkType(Context context) {
        // Without ACCESS_NETWORK_STATE the ConnectivityManager call below throws a
        // SecurityException, so an unknown type is returned instead.
        boolean isNetworkPermitted = context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (!isNetworkPermitted) {
            return NetworkType.UNKNOWN;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Only connected networks are classified. Mobile is split by radio technology into 2G,
            // 3G or 4G, and Wi-Fi, WiMAX and Ethernet are all reported as WIFI.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // This inner switch returns on every path, including default, so TYPE_MOBILE
                    // never falls through into the WIFI cases below.
                    switch (telephonyManager.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return NetworkType.MOBILE_2G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19:
                            return NetworkType.MOBILE_4G;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            return NetworkType.MOBILE_3G;
                        default:
                            return NetworkType.UNKNOWN;
                    }
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    return NetworkType.WIFI;
            }
        }
        // Reached when there is no active network, it is not connected, or its type is not
        // TYPE_MOBILE, TYPE_WIFI, TYPE_WIMAX or TYPE_ETHERNET.
        return NetworkType.UNKNOWN;
    }

    public static boolean hasSystemFeature(Context context, String name) {
        return context.getPackageManager().hasSystemFeature(name);
    }

    /**
     * Dumps http request into loggable string.
     *
     * @param req request
     * @return loggable string
     */
    public static String dumpRequest(Request req) {
        // Builds one tab-indented line per field. contentType prints null when the request has no
        // body, and the body text comes from requestBodyToString.
        final RequestBody requestBody = req.body();
        // The tag line prints null when req.tag() returns the request itself, so only a separate
        // tag object is shown.
        return new StringBuilder()
        .append("Request:")
        .append('\n').append("\t").append("method=").append(req.method())
        .append('\n').append("\t").append("url=").append(req.url())
        .append('\n').append("\t").append("headers=").append(req.headers().toString())
        .append('\n').append("\t").append("contentType=").append(requestBody != null ? requestBody.contentType() : null)
        .append('\n').append("\t").append("body=").append(requestBodyToString(req))
        .append('\n').append("\t").append("tag=").append(req.tag() != req ? req.tag() : null)
        .toString();
    }

    /**
     * Dumps http response into loggable string. This method is safe, because it handle large response bodies.
     *
     * @param res response
     * @return loggable string
     */
    public static String dumpResponse(final Response res) {
        // Stays null if peeking fails with an IOException, and then prints as "body=null" while
        // the other fields are still dumped.
        String body = null;
        try {
            // peekBody buffers at most 500000 bytes into a separate body, so the caller can still
            // read the original response. Longer bodies are cut at that limit.
            ResponseBody responseBody = res.peekBody(500000L);
            body = responseBody.string();
            responseBody.close();
        }
        catch (IOException ignore) {}
        return new StringBuilder()
        .append("Response:")
        .append('\n').append("\t").append("protocol=").append(res.protocol())
        .append('\n').append("\t").append("code=").append(res.code())
        .append('\n').append("\t").append("message=").append(res.message())
        .append('\n').append("\t").append("url=").append(res.request().url())
        .append('\n').append("\t").append("body=").append(body)
        .toString();
    }

    /**
     * Writes the request body into an okio Buffer and decodes it as UTF-8. It returns null when
     * there is no body, and the stack-trace text when writing throws an IOException.
     */
    private static String requestBodyToString(Request req) {
        Buffer buffer = null;
        try {
            RequestBody copy = req.newBuilder().build().body();
            if (copy == null) return null;

            buffer = new Buffer();
            copy.writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (IOException e) {
            return printStackTrace(e);
        }
        finally {
            // Runs on every path, including the early null return and the exception path. It
            // closes the buffer only if it was created.
            if (buffer != null) buffer.close();
        }
    }

    /**
     * Renders the full trace, causes included, into a String through a StringWriter instead of
     * printing to stderr.
     */
    public static String printStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Compare libs available inside the apk with libs available in supported ABIs to find out if some libs are missing.
     */
    public static void detectMissingNativeLibsFromAbi(Context context) {
        // Opens the installed APK as a zip. If the file can't be opened, the check is silently
        // skipped.
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
        }
        catch (IOException e) {
            return;
        }

        Set<String> allLibs = new HashSet<>();
        Map<String, Set<String>> abiLibsMap = new HashMap<>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().startsWith("lib/")) {
                File entryFile = new File(entry.getName());
                String abi = entryFile.getParentFile().getName();
                if (!abiLibsMap.containsKey(abi)) {
                    abiLibsMap.put(abi, new HashSet<String>());
                }
                String libName = entryFile.getName();
                abiLibsMap.get(abi).add(libName);
                allLibs.add(libName);
            }
        }
        try {
            zipFile.close();
        } catch (IOException ignored) {
        }

        // Putting the per-ABI sets into a set of sets leaves one element per distinct library
        // list. If every ABI ships the same libraries the size is 1 or 0, and nothing is logged.
        Set<Set<String>> uniqueLibsPerAbiSet = new HashSet<>(abiLibsMap.values());
        if (uniqueLibsPerAbiSet.size() > 1) {
            List<String> abis = new ArrayList<>(abiLibsMap.keySet());
            Collections.sort(abis);

            String[][] libTable = new String[abis.size()][];
            for (int i = 0; i < abis.size(); i++) {
                String abi = abis.get(i);
                List<String> libsList = new ArrayList<>(abiLibsMap.get(abi));
                Collections.sort(libsList);

                // An ABI's missing libraries are the union minus its own. For example, armeabi-v7a
                // {a.so, b.so} and x86 {a.so} give an x86 row with missing [b.so] and an
                // armeabi-v7a row with missing [].
                List<String> missingLibsList = new ArrayList<>(allLibs);
                missingLibsList.removeAll(libsList);

                Collections.sort(missingLibsList);

                libTable[i] = new String[]{abi, libsList.toString(), missingLibsList.toString()};
            }

            String[] headers = {"ABI", "Libs packaged in apk", "Libs missing"};
            String table = FlipTable.of(headers, libTable);
            Logger.ENGINE.w("Some libraries are missing from supported ABIs!\n" + table);
        }
    }

    /**
     * Builds a diagnostic exception for a failed native library load. It names the native library
     * directory, what that directory contains, and the sibling ABI directories with their
     * contents.
     */
    public static RuntimeException newAbiIncompatibilityError(Context context, UnsatisfiedLinkError cause) {
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        File libraryDir = new File(nativeLibraryDir);
        StringBuilder message = new StringBuilder("Unable to load Rtcc native library [libRtcc.so] from [" + nativeLibraryDir + "]");
        message.append('\n');

        String[] bucketContent = libraryDir.list();
        message.append("Bucket [");
        message.append(libraryDir.getName());
        message.append("] is ");
        // list() returns null when the path can't be listed, and that case is reported as "empty".
        if (bucketContent == null) {
            message.append("empty");
        } else {
            message.append("forced by ");
            message.append(Arrays.toString(bucketContent));
        }

        File[] libraryDirs = libraryDir.getParentFile().listFiles();
        // Sibling ABI directories are listed only when the parent holds more than one entry. Each
        // is shown as name -> contents, separated by commas.
        if (libraryDirs != null && libraryDirs.length > 1) {
            message.append('\n');
            message.append("Available ABI buckets: [");
            for (int i = 0; i < libraryDirs.length; i++) {
                File dir = libraryDirs[i];
                message.append(dir.getName());
                message.append(" -> ");
                message.append(Arrays.toString(dir.list()));
                if (i < libraryDirs.length - 1) message.append(", ");
            }
            message.append("]");
        }

        message.append('\n');
        message.append("Please consider ABI filtering solutions: [packagingOptions], [APK splits] or [abiFilters]");

        // The exception is returned, not thrown, so the caller decides where to throw it.
        // initCause attaches the original UnsatisfiedLinkError to the stack trace.
        RuntimeException runtimeException = RtccExceptions.newRuntimeException(message.toString());
        runtimeException.initCause(cause);
        return runtimeException;
    }

    /**
     * Result of networkType. Each constant carries a short text label in value, for reporting
     * alongside the enum itself.
     */
    public static enum NetworkType {

        UNKNOWN(""),
        MOBILE_2G("2G"),
        MOBILE_3G("3G"),
        MOBILE_4G("4G"),
        WIFI("wifi");

        public final String value;

        private NetworkType(String value) {
            this.value = value;
        }
    }
}
