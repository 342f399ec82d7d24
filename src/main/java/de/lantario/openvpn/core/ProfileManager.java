/*
 * Keeps VpnProfile objects in memory keyed by UUID string, loaded once from per-profile serialized
 * files listed in the "vpnlist" preference set. The "connected" preference remembers the profile
 * last started, so a service restarted without an intent can find it again.
 */
package de.lantario.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ProfileManager {
    /**
     * Built on the first getInstance and reused after that; storage is read only then.
     */
    static ProfileManager instance;
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : prefs(context).getStringSet("vpnlist", new HashSet<String>())) {
                try {
                    ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"));
                    instance.addProfile((VpnProfile) in.readObject());
                    in.close();
                } catch (Exception e) {
                    VpnStatus.logException(e);
                }
            }
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) { profiles.put(profile.getUUID().toString(), profile); }

    /**
     * Writes only the profile's own file; loading goes by the vpnlist set, so saveProfileList must
     * also include it.
     */
    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE));
        out.writeObject(profile);
        out.close();
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).commit();
    }

    public static VpnProfile get(Context context, String uuid) {
        // Unknown UUIDs, and a null one, give null.
        return getInstance(context).profiles.get(uuid);
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString("connected", profile.getUUID().toString()).commit();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove("connected").commit();
    }

    public static VpnProfile getLastConnectedProfile(Context context) {
        // Null when nothing is marked connected or the stored UUID has no loaded profile.
        return get(context, prefs(context).getString("connected", null));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }
}
