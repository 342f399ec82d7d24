/*
 * Shows the stored coin balance from the "SH" preferences as a whole number and closes on the back
 * view.
 */
package de.lantario.openvpn.dolphin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.lantario.openvpn.R;

public class SHWalletActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sh_wallet);
        float coin = getSharedPreferences("SH", MODE_PRIVATE).getFloat("coin", 0);
        ((TextView) findViewById(R.id.sh_wallet_coin)).setText("Coins: " + (int) coin);
        findViewById(R.id.sh_wallet_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
