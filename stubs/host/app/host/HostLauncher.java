package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.activity.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Host launcher, not a test: starts MainActivity under Robolectric with the stand-in amplifier in
 * Bluetooth range, presses Connect, runs the main looper for {@code -Dhost.seconds} (default 3), then prints the
 * visible page and texts and writes target/app.png. Run it with
 * {@code mvn -B -q test -Dtest=HostLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dhost.seconds=5}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher {

    /** The stand-in amplifier of the last {@link #start()}. */
    public static StandInAmplifier amp;

    /**
     * Starts MainActivity as a user who paired the amplifier before: its address is the
     * remembered one and the user has granted what the app asks for.
     */
    public static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        amp = StandInAmplifier.install();
        app.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit()
                .putString("bt_address", StandInAmplifier.MAC).commit();
        String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (perms != null) shadowOf(app).grantPermissions(perms);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper for about the given real time, in steps of 50 ms. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The user presses Connect in the title bar.
        View connect = activity.findViewById(R.id.btn_dev_connect);
        if (connect != null) connect.performClick();
        run(Integer.getInteger("host.seconds", 3) * 1000L);

        System.out.println("amplifier: " + amp.requestCount() + " requests, mode " + amp.getRegister(3093) + ", input "
                + (amp.getRegister(3099) & 15) + ", playing " + amp.isPlaying());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) System.out.println("visible page: " + f.getClass().getSimpleName());
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                System.out.println("dialog: " + f.getClass().getSimpleName());
                printTexts(((DialogFragment) f).getDialog().getWindow().getDecorView(), "  ");
            }
        }
        System.out.println("window texts:");
        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "  ");
        try {
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File png = new File("target", "app.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } catch (Throwable t) {
            System.out.println("no screenshot (native graphics unavailable): " + t);
        }
        controller.pause().stop().destroy();
    }

    private static void printTexts(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
