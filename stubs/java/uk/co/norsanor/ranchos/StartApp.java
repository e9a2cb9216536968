/*
 * Starts the app on its host, as the launcher does: Robolectric runs SplashSecondActivity against
 * the stand-in shop server until it hands over to HomeActivity, and prints what each screen shows.
 * Run by the README's start command; it is not one of the tests.
 */
package uk.co.norsanor.ranchos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.co.norsanor.ranchos.stubs.ShopRunner;

@RunWith(ShopRunner.class)
public class StartApp {

    @Test
    public void start() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashSecondActivity.class, launch)
                .setup().get();
        show(screen);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (background.runAll() > 0);
        show(screen);
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) throw new AssertionError("The app did not leave the splash screen.");
        show(Robolectric.buildActivity(HomeActivity.class, next).setup().get());
    }

    private static void show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println(screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
