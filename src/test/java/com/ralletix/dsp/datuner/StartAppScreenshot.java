package com.ralletix.dsp.datuner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: starts the app from the manifest's launcher as on a fresh install
 * (the onboarding picks "Automatic", the microphone is granted) and writes the screen it reaches to
 * &lt;build dir&gt;/screens/start.png. Run it alone: mvn -B test -Dtest=StartAppScreenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppScreenshot {

    @Test
    public void startTheAppAndSaveItsScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity reached = StartFlow.start(launcher, true);

        View screen = reached.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));

        // <build dir>/test-classes/com/android/tools/test_config.properties -> <build dir>/screens
        File config = new File(StartAppScreenshot.class.getClassLoader().getResource("com/android/tools/test_config.properties").toURI());
        File png = new File(config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "screens/start.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + reached.getClass().getSimpleName() + " saved to " + png);
    }
}
