package de.lantario.openvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.lantario.openvpn.dolphin.SHTool;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: Robolectric hosts the app; prints the first screen's texts and saves target/app-start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        host.launch();
        host.until(() -> host.texts().contains("/4"), 20000);
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        System.out.println("API server: " + SHTool.ServerUrl + "\n--- screen ---\n" + host.texts() + "--------------");
        View root = host.main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.close();
    }
}
