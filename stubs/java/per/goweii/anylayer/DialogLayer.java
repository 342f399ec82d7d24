// Stand-in for AnyLayer's DialogLayer: content in a full-screen Dialog.
package per.goweii.anylayer;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class DialogLayer implements Layer {
    private final Context context;
    private int layoutId, color, gravity;
    private boolean outside = true, back = true;
    private AnimatorCreator animator;
    private DataBinder binder;
    private OnDismissListener listener;
    private View content;
    private Dialog dialog;

    DialogLayer(Context context) { this.context = context; }

    public DialogLayer contentView(int id) { layoutId = id; return this; }
    public DialogLayer backgroundColorInt(int c) { color = c; return this; }
    public DialogLayer gravity(int g) { gravity = g; return this; }
    public DialogLayer contentAnimator(AnimatorCreator a) { animator = a; return this; }
    public DialogLayer cancelableOnTouchOutside(boolean b) { outside = b; return this; }
    public DialogLayer cancelableOnClickKeyBack(boolean b) { back = b; return this; }
    public DialogLayer bindData(DataBinder b) { binder = b; return this; }
    public DialogLayer onDismissListener(OnDismissListener l) { listener = l; return this; }

    private View content() {
        if (content == null) {
            FrameLayout root = new FrameLayout(context);
            root.setBackgroundColor(color);
            content = LayoutInflater.from(context).inflate(layoutId, root, false);
            ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = gravity;
            root.addView(content);
        }
        return content;
    }

    public View getView(int id) { return content().findViewById(id); }

    public void show() {
        if (dialog == null) {
            // AnyLayer places layers in the activity's own view tree, but here they live in a
            // separate Dialog, which tests reach through ShadowDialog.
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView((View) content().getParent());
            dialog.setOnDismissListener(d -> { if (listener != null) listener.onDismissed(this); });
        }
        dialog.setCancelable(back);
        dialog.setCanceledOnTouchOutside(outside);
        if (binder != null) binder.bindData(this);
        dialog.show();
        if (animator != null) animator.createInAnimator(content).start();
    }

    public void dismiss(boolean withAnim) {
        if (dialog == null || !dialog.isShowing()) return;
        if (listener != null) listener.onDismissing(this);
        // The out animation starts, but the Dialog closes at once, so it is never seen; AnyLayer
        // removes the layer only after that animation ends.
        if (withAnim && animator != null) animator.createOutAnimator(content).start();
        dialog.dismiss();
    }
}
