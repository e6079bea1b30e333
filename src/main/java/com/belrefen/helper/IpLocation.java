/*
 * Looks up the device's country code by asking public IP-geolocation services in random order
 * until one answers. getCountryCode shuffles a service list and runs the matching query method.
 * Each query fetches its URL through fetchUrl, parses the JSON body with Gson into a small holder
 * class, and upper-cases the country field. Any failure yields null, so the loop moves on to the
 * next entry.
 */
package com.belrefen.helper;

import android.net.TrafficStats;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.belrefen.util.IoUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IpLocation {

    @Nullable
    public static String getCountryCode() {
        // IpLoc is listed three times, so after shuffling it comes first with odds of three in
        // five and can be queried up to three times in one call.
        List<String> services = Arrays.asList("IpInfo", "IpApiCo", "IpLoc", "IpLoc", "IpLoc");

        // Arrays.asList is fixed-size but allows in-place reordering, so shuffle works on it.
        Collections.shuffle(services);

        String countryCode = null;

        for (String service : services) {
            switch (service) {
                case "IpInfo":    countryCode = queryIpInfo();    break;
                case "IpApiCo":   countryCode = queryIpApiCo();   break;
                case "IpLoc":     countryCode = queryIpLoc();     break;
            }

            // An empty code counts as a miss, like null, and the next service is tried.
            if (countryCode != null && !countryCode.isEmpty())
                break;
        }

        // Null when every query failed; it can also be empty if the last service tried returned an
        // empty field.
        return countryCode;
    }

    @Nullable
    private static String fetchUrl(@NonNull String urlStr) {
        HttpURLConnection urlc = null;
        BufferedReader br = null;
        try {
            // Tags sockets opened on this thread so their traffic is grouped under this tag in
            // network statistics.
            TrafficStats.setThreadStatsTag(0xbeef);

            URL url = new URL(urlStr);

            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(false);
            urlc.setConnectTimeout(2000);
            urlc.connect();

            // Only a 200 response yields a body; any other status gives null.
            if (urlc.getResponseCode() == 200) {
                StringBuilder sb = new StringBuilder();
                String line = null;
                br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, which is harmless for a JSON body.
                    sb.append(line);
                }
                return sb.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The reader is closed before the connection is disconnected, on success and on
            // failure alike.
            IoUtils.closeQuietly(br);

            if (urlc != null) {
                try {
                    urlc.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Nullable
    private static String queryIpApiCo() {
        try {
            String strJson = fetchUrl("https://ipapi.co/json/");
            Gson gson = new Gson();
            // Gson returns null for a null input string, so a failed fetch reaches the null check
            // instead of throwing.
            IpApiCo ipApiCo = gson.fromJson(strJson, IpApiCo.class);
            if (ipApiCo != null && ipApiCo.country_code != null)
                return ipApiCo.country_code.toUpperCase(Locale.US);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Nullable
    private static String queryIpInfo() {
        try {
            String strJson = fetchUrl("https://ipinfo.io/json");
            Gson gson = new Gson();
            IpInfo ipInfo = gson.fromJson(strJson, IpInfo.class);
            if (ipInfo != null && ipInfo.country != null)
                return ipInfo.country.toUpperCase(Locale.US);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Nullable
    private static String queryIpLoc() {
        try {
            String strJson = fetchUrl("https://iploc.sdk-vendor.example/?apikey=API_KEY_PLACEHOLDER");
            Gson gson = new Gson();
            IpLoc ipLoc = gson.fromJson(strJson, IpLoc.class);
            if (ipLoc != null && ipLoc.country_code != null)
                return ipLoc.country_code.toUpperCase(Locale.US);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Keep preserves the field names, which Gson reflection must match to the JSON keys.
     */
    @Keep
    private static class IpInfo {
        String country;
    }

    @Keep
    private static class IpApiCo {
        String country_code;
    }

    @Keep
    private static class IpLoc {
        String country_code;
    }
}
