/*
 * Robolectric tests of the recordings gallery. They fill the recordings folder with videos and
 * thumbnails of known ages, then start MediaActivity. They check the grid, the empty-state text,
 * and what the bottom bar's play, share, delete and cancel buttons do to the tapped cell.
 */
package alranix.car.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.stream.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** The app's recordings folder, emptied, on this test's external storage as a new process sees it. */
    private static File videoDir() {
        // Points the SDK's file root at Robolectric's external storage before the folder path is
        // resolved.
        FileUtils.rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        UFOSDK.shareInstance().setFileDirectory("FCar");
        File dir = new File(FileUtils.resolvePath("FCar") + FileUtils.videoDir);
        dir.mkdirs();
        // Clears files left by an earlier test, so counts start from the seeded set.
        for (File file : dir.listFiles()) file.delete();
        return dir;
    }

    /** Recordings 0 (oldest) to count - 1 (newest), each with its .jpg thumbnail. */
    private static File[] recordings(int count) throws Exception {
        File dir = videoDir();
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            files[i] = new File(dir, "rec" + i + ".mp4");
            Files.write(files[i].toPath(), new byte[]{0, 0, 0, 1});
            File thumbnail = new File(dir, "rec" + i + ".jpg");
            ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail);
            // Ages step by one minute, so rec7 is the newest and rec0 the oldest.
            files[i].setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        return files;
    }

    private static File thumbnail(File video) {
        return new File(video.getPath().replace(".mp4", ".jpg"));
    }

    private static void tapCell(MediaActivity activity, int position) {
        // Runs pending main-thread work first so the grid has laid out and the view holder exists.
        // The check after the click shows that a tap opens the bar.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(ViewIds.Ids.rvMedia);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.Ids.barMediaBottom).getVisibility());
    }

    private static int barVisibility(MediaActivity activity) {
        return activity.findViewById(ViewIds.Ids.barMediaBottom).getVisibility();
    }

    @Test
    public void recordingsWithOneNameAreOneKey() {
        // Two entries that share a name but have different paths collapse into one set element, so
        // equality follows the name.
        assertEquals(1, new HashSet<>(List.of(new VideoFile("a.mp4", "/x/a.mp4", "/x/a.mp4"),
                new VideoFile("a.mp4", "/y/a.mp4", "/y/a.mp4"))).size());
    }

    @Test
    public void withNoRecordingsTheNoneTextShows() {
        videoDir();
        MediaActivity activity = Robolectric.setupActivity(MediaActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.Ids.tvNone).getVisibility());
    }

    @Test
    public void theNewestSixFillTheGridAndTheButtonsActOnTheTappedCell() throws Exception {
        File[] files = recordings(8);
        MediaActivity activity = Robolectric.setupActivity(MediaActivity.class);
        RecyclerView grid = activity.findViewById(ViewIds.Ids.rvMedia);
        assertEquals(View.GONE, activity.findViewById(ViewIds.Ids.tvNone).getVisibility());
        // With eight recordings only six cells show, three to a row.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals(3, ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The two oldest, rec0 and rec1, are deleted from disk along with their thumbnails.
        for (int i = 0; i < 2; i++) {
            assertFalse(files[i].exists() || thumbnail(files[i]).exists());
        }
        for (int i = 2; i < 8; i++) assertTrue(files[i].exists() && thumbnail(files[i]).exists());

        tapCell(activity, 1);
        // Ten seconds without input hides the bar again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, barVisibility(activity));

        tapCell(activity, 1);
        activity.findViewById(ViewIds.Ids.btPlay).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Cell 1 is the second newest, rec6, so the grid is ordered newest first.
        assertEquals(files[6].getAbsolutePath(), play.getStringExtra("path"));
        assertEquals(View.GONE, barVisibility(activity));

        tapCell(activity, 0);
        activity.findViewById(ViewIds.Ids.btShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The recording is shared through a content URI, inside a chooser, and the URI's authority
        // is the app's package name.
        assertEquals(activity.getPackageName(), uri.getAuthority());

        tapCell(activity, 0);
        activity.findViewById(ViewIds.Ids.btDelete).performClick();
        // Cell 0 is rec7; deleting it removes the file and its thumbnail and shrinks the grid to
        // five.
        assertFalse(files[7].exists() || thumbnail(files[7]).exists());
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, barVisibility(activity));

        tapCell(activity, 0);
        activity.findViewById(ViewIds.Ids.btCancel).performClick();
        // Cancel also hides the bar.
        assertEquals(View.GONE, barVisibility(activity));
    }
}
