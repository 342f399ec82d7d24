/*
 * Shows the menu screen with "Version " followed by the version name, which is empty when the
 * lookup fails, and closes on the back view.
 */
package de.lantario.openvpn.dolphin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.lantario.openvpn.R;

public class SHMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sh_menu);
        ((TextView) findViewById(R.id.sh_menu_version)).setText("Version " + SHTool.getAppVersionName(this));
        findViewById(R.id.sh_menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
