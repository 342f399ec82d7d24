/*
 * Reads OpenVPN-style config text into raw option strings, keeping an inline tag block as one
 * entry, then turns them into a VpnProfile. parseConfig must run before convertProfile, since the
 * options list they share starts empty.
 */
package de.lantario.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) { super(msg); }
    }

    private final ArrayList<String> options = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line, l;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // A line that is only an opening tag, like <ca>, starts a block; every line up to the
            // matching </ca> is kept verbatim, joined by newlines.
            if (line.matches("<[^/>\\s]+>")) {
                StringBuilder block = new StringBuilder(line);
                do {
                    if ((l = in.readLine()) == null) throw new ConfigParseError("Unclosed " + line);
                    block.append('\n').append(l);
                } while (!l.trim().equals("</" + line.substring(1)));
                options.add(block.toString());
            } else if (line.matches("[^#;].*")) {
                options.add(line);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile p = new VpnProfile();
        for (String option : options) {
            // A trailing comment after whitespace is cut before splitting, e.g. "remote host 443 #
            // main" gives [remote, host, 443].
            String[] a = option.replaceAll("\\s[#;].*", "").split("\\s+");
            // Only the first remote is taken apart; later remote lines fall through and stay in
            // mOptions.
            if (a[0].equals("remote") && a.length > 1 && p.mServerName == null) {
                p.mServerName = a[1];
                if (a.length > 2) p.mServerPort = a[2];
            } else if (a[0].equals("proto") && a.length > 1) {
                p.mProto = a[1];
            } else {
                p.mOptions.add(option);
            }
        }
        if (p.mServerName == null) throw new ConfigParseError("No remote in config");
        return p;
    }
}
