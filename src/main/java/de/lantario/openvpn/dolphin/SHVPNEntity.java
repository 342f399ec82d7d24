/*
 * One server entry; random marks the random-choice page.
 */
package de.lantario.openvpn.dolphin;

public class SHVPNEntity {
    public int id;
    public String ip;
    public String country;
    public String city;
    public String icon;
    public boolean random;
}
