/*
 * A serializable connection profile with a random UUID fixed at creation; getConfigFile rebuilds
 * openvpn config text with remote and proto first, then each remaining option on its own line.
 */
package de.lantario.openvpn.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private final UUID mUuid = UUID.randomUUID();
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public String mServerName;
    public String mServerPort = "1194";
    public String mProto = "udp";
    public ArrayList<String> mOptions = new ArrayList<>();

    public UUID getUUID() { return mUuid; }

    public String getConfigFile() {
        return "remote " + mServerName + " " + mServerPort + "\nproto " + mProto + "\n" + String.join("\n", mOptions) + "\n";
    }
}
