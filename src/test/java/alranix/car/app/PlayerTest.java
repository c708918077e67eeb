/*
 * Robolectric test of PlayerActivity on a generated recording. It checks the name and total time,
 * showing and auto-hiding the controls, and pausing through the activity lifecycle and the play
 * button. It also covers seeking with the seek bar and leaving with back.
 */
package alranix.car.app;

import static alranix.ufo.sdk.LiveCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import alranix.ufo.sdk.TestMedia;
import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.stream.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static int icon(PlayerActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(ViewIds.Ids.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    private static boolean controlsShown(PlayerActivity activity) {
        return activity.findViewById(ViewIds.Ids.barTop).getVisibility() == View.VISIBLE
                && activity.findViewById(ViewIds.Ids.barBottom).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aRecordingPlaysWithItsControls() throws Exception {
        UFOSDK.shareInstance().setFileDirectory("FCar");
        // A 320 by 240 file in the app's video folder; the player shows its total time as 00:04.
        File file = TestMedia.recording(new File(FileUtils.resolvePath("FCar") + FileUtils.videoDir, "drive.mp4"), 320, 240, 4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("path", file.getPath());
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:04", ((TextView) activity.findViewById(ViewIds.Ids.tvTotalTime)).getText().toString());
        assertEquals("drive.mp4", ((TextView) activity.findViewById(ViewIds.Ids.tvName)).getText().toString());

        View video = activity.findViewById(ViewIds.Ids.glView);
        SeekBar seekBar = activity.findViewById(ViewIds.Ids.seekBar);
        TextView current = activity.findViewById(ViewIds.Ids.tvCurTime);
        // The controls start hidden, and a tap on the video shows them.
        assertFalse(controlsShown(activity));
        video.performClick();
        assertTrue(controlsShown(activity));
        // Stopping the activity pauses playback, and resuming it plays again.
        controller.pause().stop();
        assertFalse(activity.getPlayer().isPlaying());
        controller.restart().resume();
        assertTrue(activity.getPlayer().isPlaying());
        // The checks pair progress 250 with 00:01 here and 750 with 00:03 below, a quarter and
        // three quarters of 00:04.
        waitFor("progress", () -> seekBar.getProgress() >= 250 && "00:01".equals(current.getText().toString()));

        // The play button pauses and resumes, and its icon shows what the next tap will do: play
        // while paused, pause while playing.
        activity.findViewById(ViewIds.Ids.ivPlay).performClick();
        assertFalse(activity.getPlayer().isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(activity));
        activity.findViewById(ViewIds.Ids.ivPlay).performClick();
        assertTrue(activity.getPlayer().isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(activity));

        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The seek goes through the listener's start and stop touch calls around the new progress,
        // as a user drag would.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(750);
        listener.onStopTrackingTouch(seekBar);
        waitFor("the seek", () -> seekBar.getProgress() >= 750 && "00:03".equals(current.getText().toString()));

        // The controls hide after 5 seconds of main-looper time: still visible at 4900 ms, gone
        // 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(controlsShown(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(controlsShown(activity));
        // Taps on the video toggle the controls.
        video.performClick();
        assertTrue(controlsShown(activity));
        video.performClick();
        assertFalse(controlsShown(activity));

        video.performClick();
        // Back, with the controls shown, pauses playback and finishes the activity.
        activity.findViewById(ViewIds.Ids.ivBack).performClick();
        assertFalse(activity.getPlayer().isPlaying());
        assertTrue(activity.isFinishing());
    }
}
