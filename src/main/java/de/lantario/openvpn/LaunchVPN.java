/*
 * Checks that the profile named by the intent's UUID extra exists, obtains the system VPN
 * permission, then starts OpenVPNService for that profile and closes. A missing profile or a
 * refused permission is reported through VpnStatus as LEVEL_NOTCONNECTED instead.
 */
package de.lantario.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.lantario.openvpn.core.ConnectionStatus;
import de.lantario.openvpn.core.OpenVPNService;
import de.lantario.openvpn.core.ProfileManager;
import de.lantario.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(OpenVPNService.EXTRA_UUID);
        // An unknown or absent UUID ends here, before any permission dialog is shown.
        if (ProfileManager.get(this, uuid) == null) {
            VpnStatus.updateStateString("NOPROFILE", "No profile " + uuid, 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            finish();
            return;
        }
        Intent i = VpnService.prepare(this);
        if (i != null) {
            startActivityForResult(i, 70);
        } else {
            // prepare returns null when permission is already granted, so the result handler is
            // called directly as if the dialog had returned RESULT_OK.
            onActivityResult(70, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_UUID, uuid));
        } else {
            VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "VPN permission not given", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
