// Stand-in for AnyLayer's entry point.
package per.goweii.anylayer;

import android.content.Context;

public class AnyLayer {
    public static DialogLayer dialog(Context context) { return new DialogLayer(context); }
}
