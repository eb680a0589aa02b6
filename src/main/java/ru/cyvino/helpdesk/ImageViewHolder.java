/*
 * Minimal RecyclerView holder that only wraps the inflated image view.
 */
package ru.cyvino.helpdesk;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ImageViewHolder extends RecyclerView.ViewHolder {
    public ImageViewHolder(View itemView) {
        super(itemView);
    }
}
