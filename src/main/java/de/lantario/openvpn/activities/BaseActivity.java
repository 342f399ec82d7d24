/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package de.lantario.openvpn.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}
