/*
 * Stand-in for the phone's launcher (the app's host here is Robolectric): brings up the stub shop
 * API, starts the manifest's launcher activity as a launcher would, prints the texts the first
 * screen shows and saves a screenshot of it to target/home.png. Run it with stubs/run-app; its
 * name keeps `mvn test` from picking it up as a test.
 */
package com.melvora.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        ShopServer server = ShopServer.shared();
        System.out.println("Shop API (stub): " + server.base());
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Unlike a real launcher, which hands the intent to the system, this builds the activity
        // directly and drives its create, start and resume itself.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // A phone's main thread runs posted work on its own, but here it must be drained, or
        // callbacks such as the map stubs' posts never run.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Launched " + screen.getSimpleName() + "; the screen shows:");
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/home.png");
        try (FileOutputStream f = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        activity.finish();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) System.out.println("  [" + ((EditText) v).getHint() + "]");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
