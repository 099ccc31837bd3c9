/*
 * Launches each launcher screen under Robolectric and prints its action bar title, its playlist
 * entries and the now-playing title. It then draws the window into a PNG under target/. Each test
 * passes one screen class to show, and the native graphics mode lets draw produce real pixels.
 */
package id.norlavan.kacapisuling;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=StartApp` opens each launcher screen as the device would, prints
 * what it shows and writes a picture of it to target/. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void audio241887() throws Exception {
        show(Audio241887.class);
    }

    @Test
    public void audio293480() throws Exception {
        show(Audio293480.class);
    }

    private void show(Class<? extends Activity> screen) throws Exception {
        // Robolectric's MediaPlayer plays nothing and must be told each track's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Device device = new Device(RuntimeEnvironment.getApplication());
        // The cast requires an AppCompatActivity, which getSupportActionBar needs.
        AppCompatActivity activity = (AppCompatActivity) device.launch(screen).get();
        StringBuilder out = new StringBuilder("\n== " + activity.getSupportActionBar().getTitle() + " ==\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A screen with no adapter skips the list; entries are numbered from 1.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            out.append("  ").append(i + 1).append(". ").append(adapter.getItemAt(i).title).append('\n');
        }
        TextView nowPlaying = activity.findViewById(R.id.track_title);
        // Screens without a now-playing view leave that line out.
        if (nowPlaying != null) {
            out.append("Now playing: ").append(nowPlaying.getText()).append('\n');
        }
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after launch; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there or
        // opening the file fails.
        String png = "target/" + screen.getSimpleName() + ".png";
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println(out + "Picture: " + png);
    }
}
