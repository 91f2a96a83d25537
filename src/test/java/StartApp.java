/*
 * The README's start command (mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false):
 * starts the stand-in server (stubs/server) with its seed data, then the app as Android would under
 * Robolectric: MailApp (its own connection logs in to the server once the server's certificate is in
 * place), the launcher Splashscreen, and the screen it routes to once the init has arrived. Prints the texts of each screen's visible views and
 * saves each screen as a PNG under target/ (start-*.png). The plain test run does not pick it up.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import at.meldalin.mobilemail.activities.Splashscreen;
import testsupport.Standin;

/**
 * NATIVE graphics mode makes root.draw paint real pixels, so the saved PNGs show the screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public Standin standin = Standin.seeded(false);

    @Test
    public void start() throws Exception {
        // setup() runs the splash screen through create and resume, so its start-up work begins
        // here.
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        show("splash", splash);
        // the server's certificate in place as after deployment; MailApp's connection restarts and logs in
        standin.allow();
        // peek leaves the intent in place for getNextStartedActivity below; after 60 s with none,
        // the run fails.
        if (!Standin.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 60000))
            throw new AssertionError("no screen after the splash screen within 60 s");
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(c, next).setup().get();
        // let the list fill
        Standin.idleUntil(() -> false, 3000);
        show("main", screen);
    }

    private static void show(String name, Activity a) throws IOException {
        View root = a.getWindow().getDecorView();
        // Measured and laid out at 480 x 800, the size of the bitmap below, so the whole view is
        // drawn into it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        for (String t : Standin.texts(root))
            System.out.println("  " + t);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + file + ")");
    }
}
