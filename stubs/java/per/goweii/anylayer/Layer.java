// Stand-in for AnyLayer's Layer.
package per.goweii.anylayer;

import android.animation.Animator;
import android.view.View;

/**
 * Has three methods; AnyLayer's Layer offers many more.
 */
public interface Layer {
    interface AnimatorCreator {
        Animator createInAnimator(View target);
        Animator createOutAnimator(View target);
    }

    interface DataBinder { void bindData(Layer layer); }

    interface OnDismissListener {
        void onDismissing(Layer layer);
        void onDismissed(Layer layer);
    }

    View getView(int id);
    void show();
    void dismiss(boolean withAnim);
}
