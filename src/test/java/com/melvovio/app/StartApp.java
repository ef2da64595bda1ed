package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README), not a test: surefire's default name patterns leave it out.
 * <pre>mvn -o -q -B -Dkotlin.compiler.daemon=false test -Dtest=StartApp [-Ddata=stubs/server/data/sample-event.json]</pre>
 * Starts the backend stand-in with the data file, starts Splash under Robolectric as the platform starts the
 * launcher activity, runs the main looper until Splash opens the next screen (the event's home, or Login when the
 * data asks for one), prints that screen's visible texts and saves it as target/start-screen.png.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {
    @ClassRule
    public static StandInServer server = new StandInServer(System.getProperty("data", "stubs/server/data/sample-event.json"));

    /** Robolectric with its native graphics where its native library exists (Linux/Windows x86-64, macOS), so views draw. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError {
            super(nativeGraphicsWherePossible(c));
        }

        static Class<?> nativeGraphicsWherePossible(Class<?> c) {
            String arch = System.getProperty("os.arch"), os = System.getProperty("os.name");
            if (arch.equals("amd64") || arch.equals("x86_64") || os.startsWith("Mac"))
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            return c;
        }
    }

    @Test
    public void start() throws Exception {
        Activity screen = AppRun.start();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        List<String> texts = AppRun.texts(screen.getWindow().getDecorView());
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) if (menu.getItem(i).isVisible()) texts.add("[menu] " + menu.getItem(i).getTitle());
        System.out.println("\nScreen: " + screen.getClass().getName());
        for (String t : texts) System.out.println("  " + t);

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("No PNG: Robolectric's native graphics has no library for " + System.getProperty("os.name") + " "
                    + System.getProperty("os.arch") + ", and its legacy graphics draws nothing.");
            return;
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
