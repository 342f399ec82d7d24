/*
 * Wraps CountDownTimer with durations in seconds and tracks whether it is running; ticks and the
 * finish go to optional listeners that may be set at any time.
 */
package de.lantario.openvpn.dolphin;

import android.os.CountDownTimer;

public class SecondCountDownTimer {
    public interface OnTimerTickListener {
        void onTick(long millisUntilFinished);
    }

    public interface OnTimerFinishListener {
        void onFinish();
    }

    private CountDownTimer timer;
    private boolean start = false;
    private OnTimerTickListener tickListener;
    private OnTimerFinishListener finishListener;

    public SecondCountDownTimer(long seconds, long intervalSeconds) {
        // Example: (60, 1) counts 60 000 ms in 1 000 ms ticks; tick values reach the listener in
        // milliseconds.
        timer = new CountDownTimer(seconds * 1000, intervalSeconds * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tickListener != null) {
                    tickListener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                // Cleared before the listener runs, so isStart is false inside onFinish.
                start = false;
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        };
    }

    public void setOnTimerTickListener(OnTimerTickListener listener) {
        tickListener = listener;
    }

    public void setOnTimerFinishListener(OnTimerFinishListener listener) {
        finishListener = listener;
    }

    public void start() {
        start = true;
        timer.start();
    }

    public void cancel() {
        start = false;
        timer.cancel();
    }

    /**
     * True from start until cancel or finish.
     */
    public boolean isStart() {
        return start;
    }
}
