/*
 * Launches the app the way a launcher would, under Robolectric with native graphics, and reports
 * which activity stays on screen. start asks the package manager for the launch intent and builds
 * that activity. While the activity just built is finishing, it builds the next activity it
 * started, so routing screens are passed through until one stays. printTexts then walks the last
 * activity's decor view for its shown texts, and the same view is drawn into a bitmap that is
 * saved as a PNG.
 */
package tv.ip.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would, with Robolectric as the host and the stand-ins of stubs/ running (the
 * backend, the push service, the native engine): it takes the launch intent from the package manager, starts that activity, follows the activities it opens while each one finishes, then prints
 * the activity on screen with its visible texts and writes the screen to target/screen.png.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The backend must be up before the launcher activity's setup runs, because that setup may
        // already call it.
        TestApp.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null) {
            // The class named in the intent's component is loaded by name, and asSubclass fails
            // early if it is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("started " + type.getName());
            // A screen that stays open ends the loop. A finishing screen that started nothing also
            // ends it, because getNextStartedActivity then returns null.
            intent = shown.isFinishing() ? shadowOf(shown).getNextStartedActivity() : null;
        }
        View screen = shown.getWindow().getDecorView();
        System.out.println("on screen: " + shown.getClass().getName());
        printTexts(screen);
        // Bitmap.createBitmap rejects a zero width or height, so a decor view that was never laid
        // out still gets a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to app/target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped at its root.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so only labels the user could read are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
