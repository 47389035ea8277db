/*
 * Static helpers for the playback SDK: adjusting url strings, splitting lists into chunks, turning
 * a failed Retrofit response into an RMRError, locating downloaded mix files on external storage,
 * and estimating the connection speed. getMixFilePath builds the expected location of a mix and
 * getMixFile checks it, clearing the download record in QuameVioDb when the file is gone.
 * getConnectionSpeed reports Wi-Fi and mobile estimates in the same unit, kB/s.
 */
package com.quamevio.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quamevio.sdk.api.ApiServiceGenerator;
import com.quamevio.sdk.api.models.RMRError;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.QuameVioDb;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class RockerUtils {

    /**
     * Return the last four characters of the url, e.g. ".aac" for http://host.example/file.aac,
     * or null if the url is not longer than four characters.
     *
     * @return String
     */
    public static String getFileType(String fileUrl) {
        String extension = null;
        // A url of four characters or fewer gives null. A url with no extension still returns its
        // last four characters, e.g. "host/abcd" gives "abcd".
        if (fileUrl.length() > 4) {
            extension = fileUrl.substring(fileUrl.length() - 4);
        }
        return extension;
    }

    public static List<Mix> sortBy(String bpm) {
        List<Mix> fakeMixes = new ArrayList<>();
        switch (bpm) {
            case "bpm":
                break;

        }
        return fakeMixes;
    }

    /**
     * Only the scheme of a secure url is touched, and it stays secure: the url is never moved to
     * cleartext http.
     */
    public static String replaceHttps(String originalUrl) {
        String newUrl = originalUrl;
        if (originalUrl != null && originalUrl.length() > 5 && originalUrl.substring(0, 5).equalsIgnoreCase("https")) {
            newUrl = "https" + originalUrl.substring(5);
        }
        return newUrl;
    }

    /**
     * Splits the list into consecutive chunks of at most L items, e.g. 5 items with L = 2 give
     * [0,1], [2,3], [4]. L must be positive, because with zero the index never advances. An empty
     * list gives an empty result.
     */
    public static <T> List<List<T>> chopped(List<T> list, final int L) {
        List<List<T>> parts = new ArrayList<List<T>>();
        final int N = list.size();
        for (int i = 0; i < N; i += L) {
            // Each chunk is copied into its own ArrayList instead of kept as a subList view, so
            // the parts stay usable when the source list later changes.
            parts.add(new ArrayList<T>(
                    list.subList(i, Math.min(N, i + L)))
            );
        }
        return parts;
    }

    /***
     * Use this when you need to know what went wrong with a failed api call
     * @return RMRError or null
     */
    public static RMRError parseError(Response<?> response) {
        // Asks the shared Retrofit instance for a converter from a raw response body to RMRError.
        Converter<ResponseBody, RMRError> converter =
                ApiServiceGenerator.retrofit()
                        .responseBodyConverter(RMRError.class, new Annotation[0]);

        RMRError error;

        try {
            error = converter.convert(response.errorBody());
        } catch (Exception e) {
            error = new RMRError();
        }

        return error;
    }

    public static File getDownloadPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    }

    public static String getMixFilePath(Context context, Mix mix) {
        if (mix == null) {
            return null;
        }
        // Only the last path segment of the title is kept, e.g. a title "live/set one" gives "set
        // one.aac" in the music folder.
        File originalMixFile = new File(mix.getTitle());
        String baseName = originalMixFile.getName();
        return getDownloadPath(context) + "/" + baseName + ".aac";
    }

    public static File getMixFile(Context context, Mix mix) {
        if (mix == null) {
            return null;
        }
        String mixFilePath = RockerUtils.getMixFilePath(context, mix);
        File mixFile = new File(mixFilePath);

        // A missing file means the recorded download is stale, so the record is removed and null
        // is returned. Calling this therefore has a database side effect, and the caller must
        // treat null as "not downloaded".
        if (!mixFile.exists()) {
            // make mix available to download again
            QuameVioDb.getInstance().removeDownload(context, mix.getId());
            mixFile = null;
        }
        return mixFile;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    /**
     * Returns an estimate in kB/s. It returns 0 when there is no active network, the network is
     * not connected, the type is neither Wi-Fi nor mobile, or the mobile subtype is not listed.
     */
    public static int getConnectionSpeed(Context context) {

        int maxConnectionSpeed = 0;

        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            return 0;
        }
        if (info.isConnected()) {
            int networkType = info.getType();
            int networkSubtype = info.getSubtype();
            // WiFi
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context
                        .WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // getLinkSpeed is in Mbps, and 1 Mbps is 125 kB/s, so a 54 Mbps link gives
                    // 6750.
                    maxConnectionSpeed = wifiInfo.getLinkSpeed() * 125; // Mbps to kB/s
                }
                // Mobile
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                Log.d("CONNECTION", "Connection Type: " + networkSubtype);
                // rough speed estimate per mobile network type, in kbps
                switch (networkSubtype) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        maxConnectionSpeed = 50;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        maxConnectionSpeed = 14;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        maxConnectionSpeed = 50;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        maxConnectionSpeed = 400;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        maxConnectionSpeed = 600;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        maxConnectionSpeed = 100;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        maxConnectionSpeed = 750;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        maxConnectionSpeed = 700;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        maxConnectionSpeed = 1000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        maxConnectionSpeed = 400;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        maxConnectionSpeed = 25;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        maxConnectionSpeed = 10000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        maxConnectionSpeed = 2000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        maxConnectionSpeed = 5000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        maxConnectionSpeed = 10000;
                        break;
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        maxConnectionSpeed = 0;
                        break;
                }
                // Integer division, e.g. LTE's 10000 kbps becomes 1250 kB/s and CDMA's 14 becomes
                // 1.
                maxConnectionSpeed /= 8; // kbps to kB/s, the unit of the Wi-Fi value
            }
        }
        return maxConnectionSpeed;
    }
}
