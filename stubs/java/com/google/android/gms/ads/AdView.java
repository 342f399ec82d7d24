// Stand-in for Google's banner AdView: loads succeed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) { super(context); }
    /**
     * Ignored here; the real AdView throws from loadAd unless size and unit id are set.
     */
    public void setAdSize(AdSize size) { }
    public void setAdUnitId(String id) { }
    public void setAdListener(AdListener l) { listener = l; }
    public void destroy() { listener = null; }

    public void loadAd(AdRequest request) {
        post(() -> {
            if (listener != null) listener.onAdLoaded();
        });
    }
}
