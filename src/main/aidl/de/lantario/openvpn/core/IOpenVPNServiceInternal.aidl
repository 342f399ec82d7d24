package de.lantario.openvpn.core;

interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);
    int getTimeLeft();
    String getServerList();
    void saveServerList(String list);
    void startTimer(int timeLeft, String userId);
    void updateTimeLeft(int timeLeft);
    void uploadRecord(String type);
}
