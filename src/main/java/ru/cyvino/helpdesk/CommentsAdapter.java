/*
 * Lists the comments of one ticket in a ListView, reading them from the content provider rather
 * than from the network. The constructor and reload both rebuild the list from rows whose
 * ticket_id matches, and reload then notifies the view. Each row inflates a separate layout for
 * the current user's own comments, nests a horizontal RecyclerView of attachments backed by
 * CommentImagesAdapter, and builds an author-and-time caption.
 */
package ru.cyvino.helpdesk;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.tickets.Comment;
import ru.cyvino.database.table.CommentsTable;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.widget.MyLinearLayoutManager;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    /**
     * Ticket whose comments are queried; it is bound into the ticket_id selection as a string.
     */
    long ticketId;

    /**
     * Replaced wholesale by loadFromDb; getCount and getItem read this list instead of the
     * ArrayAdapter's own storage, which stays empty.
     */
    ArrayList<Comment> comments;



    public CommentsAdapter(Context context, long ticketId) {
        super(context, 0);
        this.ticketId = ticketId;
        loadFromDb(context);
    }

    @Override
    public int getCount() {
        return comments.size();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        View view;
        Comment comment = getItem(position);
        boolean isMyComment = false;

        // A comment counts as the user's own when its author id equals the stored user id;
        // comments without an author always use the other-person layout.
        if (comment.author != null && comment.author.id == User.getInstance().getUserId(context)) {
            isMyComment = true;
            view = LayoutInflater.from(context).inflate(R.layout.list_item_comment_my, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_comment, parent, false);
        }

        // convertView is ignored, so each row is inflated anew and a recycled view of the other
        // layout type is never reused.
        CommentsViewHolder holder = new CommentsViewHolder();
        holder.bubbleBackground = (LinearLayout) view.findViewById(R.id.bubbleBackground);
        holder.bubble = (TextView) view.findViewById(R.id.bubble);
        holder.images = (RecyclerView) view.findViewById(R.id.bubbleimages);
        MyLinearLayoutManager horizontalLayoutManagaer
                = new MyLinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        holder.images.setLayoutManager(horizontalLayoutManagaer);
        holder.author = (TextView) view.findViewById(R.id.authordate);
        view.setTag(holder);

        // Rows with no attachments drop the adapter and collapse the image strip.
        if (comment.mediaFiles.size() == 0) {
            holder.images.setAdapter(null);
            holder.images.setVisibility(View.GONE);
        } else {
            CommentImagesAdapter adapter = new CommentImagesAdapter(comment);
            holder.images.setVisibility(View.VISIBLE);
            holder.images.setAdapter(adapter);
        }

        if (MAStringUtils.isEmpty(comment.text)) {
            holder.bubble.setVisibility(View.GONE);
            holder.bubble.setText(comment.text);
        } else {
            holder.bubble.setVisibility(View.VISIBLE);
            holder.bubble.setText(comment.text);
        }


        StringBuilder builder = new StringBuilder();

        // Own comments never show a name; for others, first and last name are joined by a space
        // only when both are present, and ", " separates name and time only when a name was added
        // and a time exists. With first name "Ann", no last name and a comment from today, the
        // caption reads "Ann, 14:05".
        if (comment.author != null) {
            boolean nameAdded = false;
            if (!MAStringUtils.isEmpty(comment.author.firstName) && !isMyComment) {
                builder.append(comment.author.firstName);
                nameAdded = true;
            }

            if (!MAStringUtils.isEmpty(comment.author.firstName) && !MAStringUtils.isEmpty(comment.author.lastName) && !isMyComment)
                builder.append(" ");

            if (!MAStringUtils.isEmpty(comment.author.lastName) && !isMyComment) {
                builder.append(comment.author.lastName);
                nameAdded = true;
            }

            if (nameAdded && comment.createdAt != 0)
                builder.append(", ");
        }

        // createdAt holds seconds, hence the multiplication by 1000; zero means no time is shown.
        if (comment.createdAt != 0) {

            boolean isToday = false;

            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(comment.createdAt * 1000L);
            // Today means same year and same day of year in the device's default time zone; such
            // comments show only HH:mm, older ones the full date.
            if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
                if (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))
                    isToday = true;
            }

            DateTimeFormatter formatter = isToday ? DateTimeFormat.forPattern("HH:mm") : DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
            DateTime dateTime = new DateTime(comment.createdAt * 1000L);
            String date = formatter.print(dateTime);

            builder.append(date);
        }

        holder.author.setText(builder.toString());

        return view;
    }

    static class CommentsViewHolder {
        TextView bubble;
        LinearLayout bubbleBackground;
        TextView author;
        RecyclerView images;
    }

    @Override
    public Comment getItem(int position) {
        return comments.get(position);
    }

    public void reload(Context context) {
        loadFromDb(context);
        notifyDataSetChanged();
    }

    private void loadFromDb(Context context) {
        // A new list is created before querying, so a null cursor or no matching rows leaves an
        // empty list instead of stale comments.
        comments = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.COMMENTS_CONTENT_URI,
                CommentsTable.ALL_COLUMNS,
                "ticket_id=?",
                new String[]{"" + ticketId}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Comment comment = new Comment(context, cursor);
                    comments.add(comment);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
