// Stand-in for AnyLayer's AnimatorHelper: zoom animators.
package per.goweii.anylayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class AnimatorHelper {
    public static Animator createZoomInAnim(View v) { return zoom(v, 0f, 1f); }
    public static Animator createZoomOutAnim(View v) { return zoom(v, 1f, 0f); }

    private static Animator zoom(View v, float from, float to) {
        return ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", from, to),
                PropertyValuesHolder.ofFloat("scaleY", from, to)).setDuration(200);
    }
}
