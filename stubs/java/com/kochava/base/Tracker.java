// Stand-in for Kochava's Tracker: logs events.
package com.kochava.base;

import android.util.Log;

public class Tracker {
    public static class Event {
        final int type;
        public Event(int type) { this.type = type; }
    }

    /**
     * Only logs; nothing reaches Kochava.
     */
    public static void sendEvent(Event e) { Log.d("Tracker", "event " + e.type); }
}
