/*
 * Runs as a program that drives the app inside Robolectric. main runs the single test through
 * JUnit. The test reads the launch activity from the package manager, starts it, and takes the
 * intent it starts next. It then builds MainActivity from that intent, prints the toolbar title,
 * the path field and every list row, and draws the decor view into a PNG.
 */
package space.soldenix.soldenix_smb_explore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import space.soldenix.soldenix_smb_explore.adapter_models.LVFileContainerModel;

/**
 * The app's start, not a test: Robolectric plays Android, the host. Like a launcher it starts the
 * app's launch activity, StartActivity, follows its hand-off to MainActivity, prints what the main
 * screen shows and writes its picture to target/main-screen.png. Run: mvn test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The RunWith annotation makes JUnitCore use Robolectric's runner, so Android classes work
     * here. Failure traces go to stderr, and exit status 1 marks a failed run.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // A phone's storage holds its standard folders.
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES}) {
            // Creates the folders under Robolectric's emulated external storage, so the root
            // listing shows something.
            new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent's component, so a different launcher activity in
        // the manifest is followed without change here.
        Class<? extends Activity> launchActivity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launchActivity, launch).setup().get();
        // Runs the splash's posted work due within 10 ms. LocalExploreTest likewise idles before
        // it finds the MainActivity intent started.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Intent handOff = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, handOff).setup().get();
        // Gives MainActivity's delayed start time to fill the title, path and first folder before
        // they are read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        System.out.println("screen: " + main.getClass().getSimpleName());
        System.out.println("title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("path: " + ((EditText) main.findViewById(R.id.et_path)).getText());
        ListView list = main.findViewById(R.id.lv_fileContainer);
        for (int i = 0; i < list.getCount(); i++) {
            LVFileContainerModel row = (LVFileContainerModel) list.getItemAtPosition(i);
            System.out.println("  " + (row.isFile() ? "file   " : "folder ") + row.getTitle());
        }
        View screen = main.getWindow().getDecorView();
        // Sized from the laid-out decor view. The NATIVE graphics mode on the class is what lets
        // draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/main-screen.png");
    }
}
