/*
 * When the launch asks for a result, which is the welcome screen on a first run, the terms are
 * agreed and RESULT_OK is delivered back to MainActivity, so the run goes on as if the user had
 * accepted. Otherwise it goes straight on. It then waits a fixed time for background loads before
 * drawing the main window. show prints the visible texts depth-first before it renders the window.
 */
package www.ufovideonewslinks.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stub server, launches MainActivity through its
 * launcher intent, prints the texts that each screen shows and writes a PNG of each window
 * into target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        if (asked != null) {
            Welcome welcome = Robolectric.buildActivity(Welcome.class, asked.intent).setup().get();
            show(welcome, "target/start-welcome.png");
            welcome.findViewById(R.id.termsagree).performClick();
            welcome.findViewById(R.id.buttonNext).performClick();
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
        waitFor(() -> true);
        // The pause is read from the start.wait system property in milliseconds, with a default of
        // 3000.
        Thread.sleep(Long.getLong("start.wait", 3000));
        idle();
        show(main, "target/start.png");
    }

    static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        // Math.max keeps each side at least 1 pixel, because createBitmap rejects a zero size when
        // the window has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to " + png);
    }

    static void print(View view) {
        // A view that is not visible is skipped along with all of its children, so hidden texts
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
