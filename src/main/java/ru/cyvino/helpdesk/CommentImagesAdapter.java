/*
 * Shows one comment's attached images as a horizontal strip of thumbnails. The constructor copies
 * each media file's local path into a list in attachment order. Binding shows a rotating
 * placeholder for an empty path and otherwise loads the image through the cache manager. Tapping a
 * thumbnail opens the photo preview screen with the whole path list and the tapped index.
 */
package ru.cyvino.helpdesk;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.cyvino.R;
import ru.cyvino.camera.PhotoPreviewActivity;
import ru.cyvino.database.model.tickets.Comment;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PixelFormatter;

public class CommentImagesAdapter extends RecyclerView.Adapter<ImageViewHolder> {

    /**
     * Local paths in the same order as comment.mediaFiles, so a position here matches the
     * attachment index; an empty or null entry is drawn as a placeholder.
     */
    ArrayList<String> paths;
    Comment comment;

    CommentImagesAdapter(Comment comment){
        this.comment = comment;
        paths = new ArrayList<String>();
        for (int i = 0; i < comment.mediaFiles.size(); i++){
            paths.add(comment.mediaFiles.get(i).localPath);
        }
    }

    private String getItem(int position) {
        return paths.get(position);
    }



    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_preview_image, parent, false);
        ImageViewHolder viewHolder = new ImageViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, final int pos) {
        String file = getItem(pos);

        Context context = holder.itemView.getContext();

        // A missing path gets the placeholder drawable with a rotate animation instead of a cache
        // load.
        if (MAStringUtils.isEmpty(file)) {
            ((ImageView) holder.itemView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ImageView) holder.itemView).setImageDrawable(context.getResources().getDrawable(R.drawable.dimage));
            ((ImageView) holder.itemView).startAnimation(AnimationHelper.getRotateAnimation());
        } else {
            CacheManager.getInstance().setBitmapToUIFromURI(file, ((ImageView) holder.itemView), true, true);
        }

        int dp8_pxl = (int) PixelFormatter.dpToPx(context, 8);

        // Only the last thumbnail gets right padding, so 8dp gaps separate neighbours without
        // doubling; with three images, positions 0 and 1 get left and top padding only, and
        // position 2 gets left, top and right.
        if (pos == getItemCount() - 1){
            holder.itemView.setPadding(dp8_pxl,dp8_pxl,dp8_pxl,0);
        }else{
            holder.itemView.setPadding(dp8_pxl,dp8_pxl,0,0);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(holder.itemView.getContext(), PhotoPreviewActivity.class);
                // The position is captured at bind time; the preview receives all paths as JSON
                // plus this index to start from.
                i.putExtra("current_item",pos);
                i.putExtra("type", "comment");
                i.putExtra("paths", MAStringUtils.arrayToJson(paths));
                holder.itemView.getContext().startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
