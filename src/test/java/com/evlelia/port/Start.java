package com.evlelia.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.evlelia.port.launcher.LauncherActivity;
import com.evlelia.port.launcher.Screen;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric stands in for Android and opens the launcher as the home screen would, with its
 * MAIN/LAUNCHER intent, manifest and assets. Prints the screen's texts and writes target/launcher.png.
 * Run by the README's start command only; its name keeps it out of the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Start-up reads state and scans the GPU off the main thread; open lets those results land.
        LauncherActivity activity = Screen.open(null);
        Screen.settle();
        View root = activity.getWindow().getDecorView();
        System.out.println(String.join("\n", Screen.texts(root)));
        int width = 1080;
        int height = 2340;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("start.screenshot", "target/launcher.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
