/*
 * Shows a list of VideoFile thumbnails in a RecyclerView grid and reports taps as item positions
 * to an OnItemClickListener. createHolder inflates each cell at a third of the parent's height,
 * and bindImage loads the thumbnail from the file's thumbnail path and sets the click handler.
 */
package alranix.car.app.gallery;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import alranix.car.app.VideoFile;
import alranix.car.app.fcar.R;

import java.util.List;

public final class GalleryAdapter extends RecyclerView.Adapter {

    /**
     * Stored as the reference passed in, and size and items are read from it each time, so the
     * caller must notify the adapter after changing it.
     */
    private final List<VideoFile> items;
    // click listener
    private final OnItemClickListener listener;

    public GalleryAdapter(List<VideoFile> mValues, OnItemClickListener listener) {
        this.items = mValues;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns an ImageHolder for every view type.
        bindImage((ImageHolder) holder, position);
    }

    public void bindImage(ImageHolder holder, final int position) {
        final VideoFile video = items.get(position);
        holder.getImageView().setImageURI(Uri.parse(video.getThumbnailPath()));
        // Each bind replaces the previous listener, so a recycled view reports the position it was
        // last bound to. With a null listener, taps are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    public ImageHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_gallery, parent, false);
        // A third of the parent's current height, so three rows fill the view: a 900 px parent
        // gives 300 px cells. A parent not yet laid out gives 0.
        view.getLayoutParams().height = parent.getHeight()/3;
        return new ImageHolder(view);
    }


    // holder
    public final class ImageHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final ImageView videoFlagView;

        public ImageHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.iv_image);
            this.videoFlagView = view.findViewById(R.id.iv_video_flag);
        }

        public final ImageView getImageView() {
            return this.imageView;
        }
    }


    // click listener
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
