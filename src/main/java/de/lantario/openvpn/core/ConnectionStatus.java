/*
 * Connection levels sent with each state update to VpnStatus listeners.
 */
package de.lantario.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_NONETWORK, LEVEL_AUTH_FAILED, LEVEL_NOTCONNECTED
}
