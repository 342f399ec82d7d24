// Stand-in for Umeng's MobclickAgent: logs events.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    /**
     * Only logs, with no Umeng report.
     */
    public static void onEvent(Context context, String id) { Log.d("MobclickAgent", id); }
}
