/*
 * Plays one recording, whose path arrives in the "path" intent extra, on a GL view, with top and
 * bottom control bars that hide on their own, a play/pause button, a 0–1000 seek bar and elapsed
 * and total times. onCreate wires the controls first and then starts playback: the player is
 * created, handed the activity's handler, and a runnable posted to that handler opens the file and
 * fills in the total time and the name. The handler takes two message codes: 1 hides both bars,
 * and 0 moves the seek bar to arg1 and updates the elapsed time unless the user is dragging or the
 * bars are hidden. onStop pauses, onRestart resumes and onDestroy releases the player.
 */
package alranix.car.app;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.Group;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import alranix.car.app.fcar.R;
import alranix.ufo.sdk.codec.FFGLPlayer;
import alranix.ufo.sdk.view.GLRGBView;

import java.util.HashMap;

public final class PlayerActivity extends android.support.v7.app.AppCompatActivity {
   public static final PlayerActivity.Companion Companion = new PlayerActivity.Companion((kotlin.jvm.internal.DefaultConstructorMarker)null);
   /**
    * Milliseconds the bars stay up after the last interaction before the hide message fires.
    */
   private final long hideDelay = 5000L;
   /**
    * Message code that hides the bars; progressMessage, 0, is the only other code the handler acts
    * on.
    */
   private final int hideMessage = 1;
   private final Handler handler;
   private boolean controlsHidden;
   /**
    * True while the user drags the seek bar, so that progress messages leave the bar's position
    * alone.
    */
   private boolean seeking;
   /**
    * Whether the player was playing when onStop ran; onRestart resumes only in that case.
    */
   private boolean playOnRestart;
   private final int progressMessage = 0;
   private HashMap viewCache;
   /**
    * Assigned in startPlayback; getPlayer and onDestroy throw while it is null.
    */
   public FFGLPlayer player;
   /**
    * Total length as returned by the player; formatTime treats it as milliseconds, and it scales
    * the 0–1000 seek position.
    */
   private long duration;

   public PlayerActivity() {
      // Starting hidden means progress messages are ignored until a tap on the video first shows
      // the bars.
      this.controlsHidden = true;
      // Created with no looper argument, so it is bound to the thread that builds the activity,
      // the main thread, where its messages and the playback runnable run.
      this.handler = new Handler() {
         @Override
         public void handleMessage(Message message) {
            // A null message or any code other than 1 or 0 does nothing.
            if(message != null && message.what == PlayerActivity.this.getHideMessage()) {
               PlayerActivity.this.setControlsHidden(true);
               Group group = (Group)PlayerActivity.this.findCachedView(ViewIds.Ids.barTop);
               Intrinsics.checkExpressionValueIsNotNull(group, "barTop");
               group.setVisibility(View.GONE);
               group = (Group)PlayerActivity.this.findCachedView(ViewIds.Ids.barBottom);
               Intrinsics.checkExpressionValueIsNotNull(group, "barBottom");
               group.setVisibility(View.GONE);
            } else {
               if(message != null && message.what == PlayerActivity.this.getProgressMessage()) {
                  if(!PlayerActivity.this.isSeeking() && !PlayerActivity.this.isControlsHidden()) {
                     SeekBar seekBar = (SeekBar)PlayerActivity.this.findCachedView(ViewIds.Ids.seekBar);
                     Intrinsics.checkExpressionValueIsNotNull(seekBar, "seekBar");
                     // arg1 is used as a seek-bar position from 0 to 1000; when it equals the
                     // maximum of 1000, the button icon switches back to play.
                     seekBar.setProgress(message.arg1);
                     PlayerActivity.seekPreview(PlayerActivity.this, message.arg1);
                     seekBar = (SeekBar)PlayerActivity.this.findCachedView(ViewIds.Ids.seekBar);
                     Intrinsics.checkExpressionValueIsNotNull(seekBar, "seekBar");
                     if(message.arg1 == seekBar.getMax()) {
                        ((ImageView)PlayerActivity.this.findCachedView(ViewIds.Ids.ivPlay)).setImageResource(android.R.drawable.ic_media_play);
                     }
                  }
               }
            }

         }
      };
   }

   /**
    * Static bridges to the private time helpers for the handler and the playback runnable.
    */
   public static final String formatTimeFor(PlayerActivity activity, long millis) {
      return activity.formatTime(millis);
   }

   public static final void seekPreview(PlayerActivity activity, int progress) {
      activity.showCurrentTime(progress);
   }

   /**
    * Cuts the time down to whole seconds and leaves out the hours field when it is zero: 125000 ms
    * gives "02:05", while 3725000 ms is 3725 s and gives "01:02:05".
    */
   private final String formatTime(long millis) {
      int totalSeconds = (int)(millis / 1000);
      int seconds = totalSeconds % 60;
      int minutes = totalSeconds / 60 % 60;
      int hours = totalSeconds / 3600;
      String text;
      if(hours > 0) {
         text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
      } else {
         text = String.format("%02d:%02d", minutes, seconds);
      }

      Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
      return text;
   }

   // The seek bar runs from 0 to 1000, so the progress is scaled to the duration.
   private final void showCurrentTime(int progress) {
      // For example, a 90000 ms recording at progress 500 shows 90000 × 500 / 1000 = 45000 ms,
      // "00:45"; the product is computed as a long.
      String text = this.formatTime(this.duration * progress / 1000);
      TextView timeView = (TextView)this.findCachedView(ViewIds.Ids.tvCurTime);
      Intrinsics.checkExpressionValueIsNotNull(timeView, "tvCurTime");
      timeView.setText(text);
   }

   private final void startPlayback() {
      // The player draws into the GL view and is handed the same handler this activity reads its
      // messages from.
      this.player = new FFGLPlayer((GLRGBView)this.findCachedView(ViewIds.Ids.glView));
      this.player.setHandler(this.handler);
      // Posting instead of running inline makes this execute after onCreate returns; the 200 ms
      // sleep blocks the handler's thread before the file is opened.
      this.handler.post(new Runnable() {
         @Override
         public final void run() {
            try {
               Thread.sleep(200L);
               String path = PlayerActivity.this.getIntent().getStringExtra("path");
               // The total time is read right after start; the name label takes the text after the
               // last '/', or the whole path if there is none.
               PlayerActivity.this.getPlayer().start(path);
               PlayerActivity.this.setDuration(PlayerActivity.this.getPlayer().getDuration());
               TextView textView = (TextView)PlayerActivity.this.findCachedView(ViewIds.Ids.tvTotalTime);
               Intrinsics.checkExpressionValueIsNotNull(textView, "tvTotalTime");
               textView.setText(PlayerActivity.formatTimeFor(PlayerActivity.this, PlayerActivity.this.getDuration()));
               textView = (TextView)PlayerActivity.this.findCachedView(ViewIds.Ids.tvName);
               Intrinsics.checkExpressionValueIsNotNull(textView, "tvName");
               Intrinsics.checkExpressionValueIsNotNull(path, "path");
               textView.setText(StringsKt.substringAfterLast(path, '/', path));
            } catch (Throwable thrown) {
               // rethrow lets any throwable, including an InterruptedException from the sleep,
               // leave run unwrapped, even though run declares no checked exceptions.
               throw rethrow(thrown);
            }
         }

         private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
         }
      });
   }

   private final void setupControls() {
      ((ImageView)this.findCachedView(ViewIds.Ids.ivBack)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Stops the player before closing; onStop and onDestroy still run afterwards.
            PlayerActivity.this.getPlayer().stop();
            PlayerActivity.this.finish();
         }
      });
      ((ImageView)this.findCachedView(ViewIds.Ids.ivPlay)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Chooses pause or play from the player's own state and sets the icon to the action
            // that is now available.
            if(PlayerActivity.this.getPlayer().isPlaying()) {
               PlayerActivity.this.getPlayer().pause();
               ((ImageView)PlayerActivity.this.findCachedView(ViewIds.Ids.ivPlay)).setImageResource(android.R.drawable.ic_media_play);
            } else {
               PlayerActivity.this.getPlayer().play();
               ((ImageView)PlayerActivity.this.findCachedView(ViewIds.Ids.ivPlay)).setImageResource(android.R.drawable.ic_media_pause);
            }

            // Removing any pending hide before sending a new one restarts the five-second
            // countdown instead of stacking hides.
            PlayerActivity.this.getHandler().removeMessages(PlayerActivity.this.getHideMessage());
            PlayerActivity.this.getHandler().sendEmptyMessageDelayed(PlayerActivity.this.getHideMessage(), PlayerActivity.this.getHideDelay());
         }
      });
      GLRGBView glView = (GLRGBView)this.findCachedView(ViewIds.Ids.glView);
      Intrinsics.checkExpressionValueIsNotNull(glView, "glView");
      // Keeps the screen awake while the video view is shown.
      glView.setKeepScreenOn(true);
      ((GLRGBView)this.findCachedView(ViewIds.Ids.glView)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Each tap flips the bars. Showing them also restarts the hide countdown, while hiding
            // them leaves any pending hide message queued.
            PlayerActivity.this.setControlsHidden(!PlayerActivity.this.isControlsHidden());
            Group group;
            if(PlayerActivity.this.isControlsHidden()) {
               group = (Group)PlayerActivity.this.findCachedView(ViewIds.Ids.barTop);
               Intrinsics.checkExpressionValueIsNotNull(group, "barTop");
               group.setVisibility(View.GONE);
               group = (Group)PlayerActivity.this.findCachedView(ViewIds.Ids.barBottom);
               Intrinsics.checkExpressionValueIsNotNull(group, "barBottom");
               group.setVisibility(View.GONE);
            } else {
               group = (Group)PlayerActivity.this.findCachedView(ViewIds.Ids.barTop);
               Intrinsics.checkExpressionValueIsNotNull(group, "barTop");
               group.setVisibility(View.VISIBLE);
               group = (Group)PlayerActivity.this.findCachedView(ViewIds.Ids.barBottom);
               Intrinsics.checkExpressionValueIsNotNull(group, "barBottom");
               group.setVisibility(View.VISIBLE);
               PlayerActivity.this.getHandler().removeMessages(PlayerActivity.this.getHideMessage());
               PlayerActivity.this.getHandler().sendEmptyMessageDelayed(PlayerActivity.this.getHideMessage(), PlayerActivity.this.getHideDelay());
            }

         }
      });
      SeekBar bar = (SeekBar)this.findCachedView(ViewIds.Ids.seekBar);
      Intrinsics.checkExpressionValueIsNotNull(bar, "seekBar");
      // Fixed scale shared by showCurrentTime and the progress messages.
      bar.setMax(1000);
      ((SeekBar)this.findCachedView(ViewIds.Ids.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            // Only drags by the user update the label here, because the handler calls seekPreview
            // itself after its own setProgress.
            if(fromUser) {
               PlayerActivity.seekPreview(PlayerActivity.this, progress);
            }

         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            // Blocks progress updates from the handler and cancels the pending hide, so the bars
            // stay up while dragging.
            PlayerActivity.this.setSeeking(true);
            PlayerActivity.this.getHandler().removeMessages(PlayerActivity.this.getHideMessage());
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            // Restarts the hide countdown, seeks with the bar's raw 0–1000 value, and only then
            // lets progress updates through again.
            PlayerActivity.this.getHandler().sendEmptyMessageDelayed(PlayerActivity.this.getHideMessage(), PlayerActivity.this.getHideDelay());
            PlayerActivity.this.getPlayer().seekTo(seekBar.getProgress());
            PlayerActivity.this.setSeeking(false);
         }
      });
   }

   public final void setDuration(long duration) {
      this.duration = duration;
   }

   public final void setControlsHidden(boolean controlsHidden) {
      this.controlsHidden = controlsHidden;
   }

   /**
    * Same cache as the other activities: a null lookup is stored, yet it counts as a miss and is
    * searched again.
    */
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View cached = (View)this.viewCache.get(Integer.valueOf(id));
      View view = cached;
      if(cached == null) {
         cached = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), cached);
         view = cached;
      }

      return view;
   }

   public final void setSeeking(boolean seeking) {
      this.seeking = seeking;
   }

   public final long getHideDelay() {
      return this.hideDelay;
   }

   public final int getProgressMessage() {
      return this.progressMessage;
   }

   public final int getHideMessage() {
      return this.hideMessage;
   }

   /**
    * Throws an UninitializedPropertyAccessException while player is null, for example before
    * startPlayback has run.
    */
   public final FFGLPlayer getPlayer() {
      FFGLPlayer glPlayer = this.player;
      if(glPlayer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mPlayer");
      }

      return glPlayer;
   }

   public final long getDuration() {
      return this.duration;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_player);
      // setupControls only attaches listeners; the player they call is created by startPlayback on
      // the next line, before any click can be delivered.
      this.setupControls();
      this.startPlayback();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      FFGLPlayer glPlayer = this.player;
      if(glPlayer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mPlayer");
      }

      // Releases the player; this throws instead if the player was never created.
      glPlayer.destroy();
   }

   @Override
   protected void onStop() {
      super.onStop();
      FFGLPlayer glPlayer = this.player;
      if(glPlayer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mPlayer");
      }

      // Playback pauses whenever the activity is no longer visible, and goes on in onRestart if it
      // was playing. Destroy follows in onDestroy.
      this.playOnRestart = glPlayer.isPlaying();
      glPlayer.pause();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playOnRestart) {
         this.getPlayer().play();
      }
   }

   public final boolean isControlsHidden() {
      return this.controlsHidden;
   }

   public final boolean isSeeking() {
      return this.seeking;
   }

   public final Handler getHandler() {
      return this.handler;
   }

   /**
    * Holds no members; the constructor that takes a marker only forwards to the private one.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
         this();
      }
   }
}
