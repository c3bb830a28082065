package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host here (not a test): starts the content server's stand-in,
 * opens every launcher screen as the launcher would and writes a screenshot of each to target/screens/.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer();
        server.start();
        try {
            // The audio device: every source the player opens is found, two seconds long.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            AppHost host = new AppHost();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Every activity the manifest lists for the launcher; each is shot in turn.
            List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            for (ResolveInfo info : screens) {
                Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                // setup() takes the screen through create, start and resume until visible, as a
                // launch would.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                host.run();
                View root = activity.getWindow().getDecorView();
                // The decor view must already be laid out by setup(), since createBitmap throws on
                // a zero width or height.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // Keeps the simple class name: com.telretra.orthodoxmezmur.Audio43618 gives
                // target/screens/Audio43618.png, relative to the working directory.
                File out = new File("target/screens/" + info.activityInfo.name.replaceAll(".*\\.", "") + ".png");
                out.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    // PNG is lossless, so the quality of 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                System.out.println("Started " + info.activityInfo.name + " -> " + out);
            }
        } finally {
            // Stopped even when a screen fails to start or draw.
            server.stop();
        }
    }
}
