package tech.torvotec.securityapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/**
 * The app's start under its host: Robolectric creates SecurityApp from the manifest and launches
 * the manifest's launcher activity, as Android does; this prints what that screen shows.
 * Not picked up as a test by name: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before the activity is built, so requests made while the screen opens have a
        // server to reach.
        BackendServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; with no launcher in the manifest, get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // The class comes from the manifest, so this follows whichever activity is declared as
        // launcher.
        Class<? extends Activity> activityClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start and resume and makes the window visible, so the printed views
        // are those of a shown screen.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, launcher).setup();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + activityClass.getName());
        print(controller.get().getWindow().getDecorView(), "  ");
    }

    /** Prints each shown text view's text or hint, indented by depth. */
    static void print(View view, String indent) {
        // Skips hidden views with their whole subtree, gone or invisible alike.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets, "[null]" when there is none.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : "[" + text.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        // Buttons and other TextView subclasses print too; each level adds two spaces.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
