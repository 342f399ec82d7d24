/*
 * Static state shared by the screens and the service, such as connection status, selected page,
 * user id, the config template and views to update, plus helpers for ping parsing, config
 * rewriting and background uploads to the API server.
 */
package de.lantario.openvpn.dolphin;

import android.content.Context;
import android.widget.TextView;

import de.lantario.openvpn.core.VpnProfile;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;

public class SHTool {
    public static String ServerUrl = "https://203.0.113.10";
    public static int ConnectStatus = 0;
    public static int NowIndex = 0;
    public static int NowProgress = 0;
    public static long TimeLeft = 0;
    public static String UserId = "";
    public static String OriginVpnString = "";
    public static TextView textViewProgress;
    public static TextView textViewTime;
    public static VpnProfile vpnProfile;
    public static HashSet<String> mAllowedAppsVpn = new HashSet<>();

    /**
     * Reads the average from ping's summary line, e.g. "rtt min/avg/max/mdev = 10.1/20.6/30.2/4.0
     * ms" gives 21; 10000 is returned when no summary line exists.
     */
    public static int getPingDelay(List<String> lines) {
        for (String line : lines) {
            if (line.startsWith("rtt ") || line.startsWith("round-trip ")) {
                String[] values = line.substring(line.indexOf('=') + 1).trim().split("/");
                return Math.round(Float.parseFloat(values[1]));
            }
        }
        return 10000;
    }

    public static String getVpnString(String ip) {
        StringBuilder builder = new StringBuilder();
        // Every remote line gets the given host with its other words kept, e.g. "remote old 1194
        // udp" becomes "remote <ip> 1194 udp"; other lines pass through unchanged.
        for (String line : OriginVpnString.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 1 && parts[0].equals("remote")) {
                parts[1] = ip;
                line = String.join(" ", parts);
            }
            builder.append(line).append("\n");
        }
        return builder.toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure gives an empty name instead of throwing.
            return "";
        }
    }

    public static void uploadConnectRecord(String type, int code, long time, String log, int retry, int port, int serviceId) {
        upload("/v5/connect-record", "type=" + encode(type) + "&code=" + code + "&time=" + time + "&log=" + encode(log)
                + "&retry=" + retry + "&port=" + port + "&service_id=" + serviceId);
    }

    public static void uploadPingDebug(String log) {
        upload("/v5/ping-debug", "log=" + encode(log));
    }

    /**
     * Each upload runs on its own thread and failures are dropped, so callers get no result;
     * UserId is read when the thread runs.
     */
    private static void upload(final String path, final String param) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SHHttp.postGeneralUrl(ServerUrl + path, "user_id=" + encode(UserId) + "&" + param);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
