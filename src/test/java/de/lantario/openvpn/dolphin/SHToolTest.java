/*
 * Plain JUnit checks of two static SHTool helpers. One reads the average delay from ping output;
 * the other builds a config by putting an IP into the remote lines of the static OriginVpnString.
 */
package de.lantario.openvpn.dolphin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SHToolTest {
    @Test
    public void pingDelayIsTheRoundedAverageOrLostWithoutASummary() {
        // The avg field is rounded: 0.689 gives 1 and 22.5 gives 23. Output with no min/avg
        // summary gives 10000.
        assertEquals(1, SHTool.getPingDelay(Arrays.asList("PING host (host) 1000(1028) bytes of data.",
                "rtt min/avg/max/mdev = 0.083/0.689/0.896/0.406 ms")));
        assertEquals(23, SHTool.getPingDelay(Arrays.asList("round-trip min/avg/max/stddev = 10.1/22.5/30.2/1.1 ms")));
        assertEquals(10000, SHTool.getPingDelay(Arrays.asList("8 packets transmitted, 0 received, 100% packet loss")));
    }

    @Test
    public void vpnStringPutsTheIpIntoTheRemoteLines() {
        // Only lines that start with "remote" change, keeping their port, and the result ends with
        // a newline.
        SHTool.OriginVpnString = "client\nremote vpn.example 1194\n# remote in a comment\nproto tcp";
        assertEquals("client\nremote 127.0.0.3 1194\n# remote in a comment\nproto tcp\n", SHTool.getVpnString("127.0.0.3"));
    }
}
