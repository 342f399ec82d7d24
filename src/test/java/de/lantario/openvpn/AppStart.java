/*
 * Launches the main screen under Robolectric, steps until a text containing "/4" appears, then
 * lets it settle for twenty more steps. It prints the visible texts and renders each ViewPager
 * page side by side into one PNG.
 */
package de.lantario.openvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.lantario.openvpn.dolphin.SHTool;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: Robolectric hosts the app; prints the first screen's texts and saves target/app-start.png, one frame per server page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        host.launch();
        // Fails after 20 seconds of real time with the screen texts in the message.
        host.until(() -> host.texts().contains("/4"), 20000);
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        System.out.println("API server: " + SHTool.ServerUrl + "\n--- screen ---\n" + host.texts() + "--------------");
        View root = host.main.getWindow().getDecorView();
        ViewPager pager = (ViewPager) host.main.findViewById(R.id.sh_main_viewpager);
        int count = pager.getAdapter().getCount();
        // One root width per page, e.g. 4 pages on a 480-pixel root give 1920 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() * count, root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < count; i++) {
            // Without smooth scroll the page switches at once; the step lets layout catch up
            // before drawing.
            pager.setCurrentItem(i, false);
            host.step();
            root.draw(canvas);
            canvas.translate(root.getWidth(), 0);
        }
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.close();
    }
}
