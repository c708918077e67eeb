/*
 * Lists recordings from the SDK's record files in a three-column grid and lets the user play,
 * delete or share one. onCreate sets the layout, then setupViews fills the list through loadMedia,
 * which also deletes every recording past the sixth. The grid and the bottom-bar buttons are wired
 * only when the list is not empty. Tapping a grid item stores its index in position and shows the
 * bottom bar for ten seconds, and each bar button acts on mediaList at that index and then hides
 * the bar. Static accessors give the anonymous listeners the list, the index, the adapter and the
 * delete and share helpers.
 */
package alranix.car.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import alranix.car.app.fcar.R;
import alranix.car.app.gallery.GalleryAdapter;
import alranix.car.app.gallery.GridSpacingDecoration;
import alranix.ufo.sdk.UFOSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class MediaActivity extends android.support.v7.app.AppCompatActivity implements GalleryAdapter.OnItemClickListener {
   /**
    * Assigned only in setupViews when at least one recording was loaded; getAdapter throws while
    * it is null.
    */
   private GalleryAdapter adapter;
   private ArrayList<VideoFile> mediaList = new ArrayList();
   /**
    * Index into mediaList of the last tapped grid item, set by onItemClick and zero until then.
    */
   private int position;
   private HashMap viewCache;

   /**
    * Returns the live list that the adapter also holds, so changes made through it are seen by the
    * grid after a notify.
    */
   public static final ArrayList getMediaList(MediaActivity activity) {
      return activity.mediaList;
   }

   public static final void deleteMedia(MediaActivity activity, VideoFile videoFile) {
      activity.deleteFiles(videoFile);
   }

   /**
    * Deletes the video without checking that it exists, and the thumbnail only if it exists; the
    * boolean results of both deletes are ignored.
    */
   private final void deleteFiles(VideoFile videoFile) {
      (new File(videoFile.getVideoPath())).delete();
      File thumbnail = new File(videoFile.getThumbnailPath());
      if(thumbnail.exists()) {
         thumbnail.delete();
      }

   }

   public static final int getPosition(MediaActivity activity) {
      return activity.position;
   }

   public static final void shareMedia(MediaActivity activity, VideoFile videoFile) {
      activity.shareFile(videoFile);
   }

   /**
    * Below API 24 a plain file URI is shared. From API 24 on, a FileProvider content URI is built
    * with the package name as authority, so a provider with that authority must cover the file or
    * getUriForFile throws. The read-permission flag lets the app picked in the untitled chooser
    * open that URI.
    */
   private final void shareFile(VideoFile videoFile) {
      File file = new File(videoFile.getVideoPath());
      Uri uri;
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
         uri = Uri.fromFile(file);
         Intrinsics.checkExpressionValueIsNotNull(uri, "Uri.fromFile(file)");
      } else {
         uri = FileProvider.getUriForFile(this, this.getPackageName(), file);
         Intrinsics.checkExpressionValueIsNotNull(uri, "FileProvider.getUriForFi…, this.packageName, file)");
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("video/*");
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      this.startActivity(Intent.createChooser(intent, null));
   }

   /**
    * Throws while the adapter was never created, which is the case whenever the list was empty at
    * setup.
    */
   public static final GalleryAdapter getAdapter(MediaActivity activity) {
      GalleryAdapter galleryAdapter = activity.adapter;
      if(galleryAdapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
      }

      return galleryAdapter;
   }

   private final void setupViews() {
      ((ImageView)this.findCachedView(ViewIds.Ids.ivMediaBack)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            MediaActivity.this.finish();
         }
      });
      // The list must be filled before the emptiness check. When it is empty, only the back button
      // is wired and the none label keeps the visibility set by the layout.
      this.loadMedia();
      if(!this.mediaList.isEmpty()) {
         TextView noneView = (TextView)this.findCachedView(ViewIds.Ids.tvNone);
         Intrinsics.checkExpressionValueIsNotNull(noneView, "tvNone");
         noneView.setVisibility(View.GONE);
         RecyclerView mediaView = (RecyclerView)this.findCachedView(ViewIds.Ids.rvMedia);
         Intrinsics.checkExpressionValueIsNotNull(mediaView, "rvMedia");
         Context context = ((RecyclerView)this.findCachedView(ViewIds.Ids.rvMedia)).getContext();
         // Three columns, scrolling vertically, not reversed; the decoration below is given the
         // same count of 3.
         mediaView.setLayoutManager(new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false));
         ((RecyclerView)this.findCachedView(ViewIds.Ids.rvMedia)).addItemDecoration(new GridSpacingDecoration(3, 10, true));
         // The adapter gets mediaList itself, so removals made by the delete button appear after
         // notifyDataSetChanged, and item clicks come back to onItemClick.
         this.adapter = new GalleryAdapter(this.mediaList, this);
         mediaView = (RecyclerView)this.findCachedView(ViewIds.Ids.rvMedia);
         Intrinsics.checkExpressionValueIsNotNull(mediaView, "rvMedia");
         mediaView.setAdapter(this.adapter);
         ((Button)this.findCachedView(ViewIds.Ids.btCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // Cancel only hides the bar and leaves position as it was.
               Group group = (Group)MediaActivity.this.findCachedView(ViewIds.Ids.barMediaBottom);
               Intrinsics.checkExpressionValueIsNotNull(group, "barMediaBottom");
               group.setVisibility(View.GONE);
            }
         });
         ((Button)this.findCachedView(ViewIds.Ids.btPlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // Opens the selected recording by passing its path to PlayerActivity under the
               // "path" extra, which PlayerActivity reads when playback starts.
               String path = ((VideoFile)MediaActivity.getMediaList(MediaActivity.this).get(MediaActivity.getPosition(MediaActivity.this))).getVideoPath();
               Intent intent = new Intent(MediaActivity.this, PlayerActivity.class);
               intent.putExtra("path", path);
               MediaActivity.this.startActivity(intent);
               Group group = (Group)MediaActivity.this.findCachedView(ViewIds.Ids.barMediaBottom);
               Intrinsics.checkExpressionValueIsNotNull(group, "barMediaBottom");
               group.setVisibility(View.GONE);
            }
         });
         ((Button)this.findCachedView(ViewIds.Ids.btDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // The files go first, then the entry at the same index is removed and the grid
               // redrawn; with four items and position 2, the third recording is deleted and the
               // former fourth item moves to index 2.
               Object item = MediaActivity.getMediaList(MediaActivity.this).get(MediaActivity.getPosition(MediaActivity.this));
               Intrinsics.checkExpressionValueIsNotNull(item, "mList[mPostion]");
               MediaActivity.deleteMedia(MediaActivity.this, (VideoFile)item);
               MediaActivity.getMediaList(MediaActivity.this).remove(MediaActivity.getPosition(MediaActivity.this));
               MediaActivity.getAdapter(MediaActivity.this).notifyDataSetChanged();
               Group group = (Group)MediaActivity.this.findCachedView(ViewIds.Ids.barMediaBottom);
               Intrinsics.checkExpressionValueIsNotNull(group, "barMediaBottom");
               group.setVisibility(View.GONE);
            }
         });
         ((Button)this.findCachedView(ViewIds.Ids.btShare)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               Object item = MediaActivity.getMediaList(MediaActivity.this).get(MediaActivity.getPosition(MediaActivity.this));
               Intrinsics.checkExpressionValueIsNotNull(item, "mList[mPostion]");
               MediaActivity.shareMedia(MediaActivity.this, (VideoFile)item);
               Group group = (Group)MediaActivity.this.findCachedView(ViewIds.Ids.barMediaBottom);
               Intrinsics.checkExpressionValueIsNotNull(group, "barMediaBottom");
               group.setVisibility(View.GONE);
            }
         });
      }

   }

   // Keeps the first six recordings and deletes the rest together with their thumbnails.
   private final void loadMedia() {
      UFOSDK sdk = UFOSDK.shareInstance();
      Intrinsics.checkExpressionValueIsNotNull(sdk, "UFOSDK.shareInstance()");
      List<File> recordFiles = sdk.getRecordFiles();
      // A null result from the SDK leaves mediaList empty, so setupViews shows no grid.
      if(recordFiles != null) {
         int index = 0;

         // index counts every file in iteration order, whether it is kept or not; with eight
         // recordings, indexes 0 to 5 are added and 6 and 7 are deleted together with their
         // thumbnails.
         for(Iterator<File> iterator = recordFiles.iterator(); iterator.hasNext(); index++) {
            File file = iterator.next();
            Intrinsics.checkExpressionValueIsNotNull(file, "file");
            String name = file.getName();
            Intrinsics.checkExpressionValueIsNotNull(name, "file.name");
            String absolutePath = file.getAbsolutePath();
            Intrinsics.checkExpressionValueIsNotNull(absolutePath, "file.absolutePath");
            VideoFile videoFile = new VideoFile(name, absolutePath, absolutePath);
            if(index > 5) {
               file.delete();
               File thumbnail = new File(videoFile.getThumbnailPath());
               if(thumbnail.exists()) {
                  thumbnail.delete();
               }
            } else {
               this.mediaList.add(videoFile);
            }
         }
      }

   }

   @Override
   public void onItemClick(int position) {
      // Stored for the bottom-bar buttons, which all read mediaList at this index.
      this.position = position;
      Group group = (Group)this.findCachedView(ViewIds.Ids.barMediaBottom);
      Intrinsics.checkExpressionValueIsNotNull(group, "barMediaBottom");
      group.setVisibility(View.VISIBLE);
      ((Group)this.findCachedView(ViewIds.Ids.barMediaBottom)).postDelayed(new Runnable() {
         @Override
         public final void run() {
            Group bar = (Group)MediaActivity.this.findCachedView(ViewIds.Ids.barMediaBottom);
            Intrinsics.checkExpressionValueIsNotNull(bar, "barMediaBottom");
            bar.setVisibility(View.GONE);
         }
      }, 10000L);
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
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout must be set before setupViews, because every findCachedView call searches it.
      this.setContentView(R.layout.activity_media);
      this.setupViews();
   }
}
