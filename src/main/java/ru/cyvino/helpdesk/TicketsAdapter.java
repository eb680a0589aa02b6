/*
 * Adapts a ticket list for a ListView and adds one extra row at the end. Ticket rows show status,
 * creation time and a preview of the last comment, and open TicketDetailActivity on tap. The final
 * helper row shows a spinner while isUpdating is true; otherwise it shows an error text, a
 * no-tickets text or a pluralised ticket count. setDataList copies the given list and refreshes
 * the view. setUpdating only sets the flag, so callers must trigger a refresh themselves for the
 * helper row to change.
 */
package ru.cyvino.helpdesk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.cyvino.R;
import ru.cyvino.database.model.tickets.Ticket;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.Plural;

public class TicketsAdapter extends BaseAdapter {

    static class TicketViewHolder {
        TextView status;
        TextView createdAt;
        TextView lastCommentText;
    }

    /**
     * Starts empty and is replaced by a copy, so later changes to the caller's list do not reach
     * the adapter.
     */
    private List<Ticket> data;
    /**
     * True until setUpdating(false) is called, so the helper row starts as a spinner.
     */
    private boolean isUpdating = true;
    private boolean listUpdateError = false;

    public TicketsAdapter() {
        data = new ArrayList<>();
    }

    public void setDataList(List<Ticket> data) {
        this.data = new ArrayList<>();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more than the ticket count, for the helper row; an empty list still yields one row.
        return data.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot distinguish items.
        return 0L;
    }

    @Override
    public Ticket getItem(int position) {
        // The helper position returns null instead of throwing.
        if (data.size() == position)
            return null;
        else
            return data.get(position);
    }

    public void setUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The helper row is inflated fresh each time and carries no tag, so the check below never
        // reuses it as a ticket row.
        if (position == data.size())
            return getHelperView(parent);

        final Context context = parent.getContext();
        View view;
        TicketViewHolder holder;

        // A recycled view without a tag, such as the helper row, cannot serve as a ticket row, so
        // a new one is inflated.
        if (convertView == null || convertView.getTag() == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_ticket, parent, false);

            holder = new TicketViewHolder();
            holder.status = (TextView) view.findViewById(R.id.status);
            holder.createdAt = (TextView) view.findViewById(R.id.created);
            holder.lastCommentText = (TextView) view.findViewById(R.id.lastcomment);
            view.setTag(holder);
        } else {
            holder = (TicketViewHolder) convertView.getTag();
            view = convertView;
        }

        final Ticket ticket = data.get(position);

        if (ticket.isUnread)
            view.setBackgroundColor(context.getResources().getColor(R.color.unread_ticket));
        else
            view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        // "pending" and "in_progress" share the orange style; any other status value, including
        // unknown ones, is shown as closed in green.
        if (ticket.status.equals("pending")) {
            holder.status.setText(parent.getContext().getString(R.string.status_pending));
            holder.status.setTextColor(context.getResources().getColor(R.color.orange_main_color));
            holder.status.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.report_sended), null, null, null);
        } else if (ticket.status.equals("in_progress")) {
            holder.status.setText(parent.getContext().getString(R.string.status_in_progress));
            holder.status.setTextColor(context.getResources().getColor(R.color.orange_main_color));
            holder.status.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.report_sended), null, null, null);
        } else {
            holder.status.setText(parent.getContext().getString(R.string.status_closed));
            holder.status.setTextColor(context.getResources().getColor(R.color.green_main_color));
            holder.status.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.report_accepted), null, null, null);
        }

        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
        // createdAt holds seconds and is printed in the device's default time zone.
        DateTime dateTime = new DateTime(ticket.createdAt * 1000L);
        String date = formatter.print(dateTime);

        holder.createdAt.setText(parent.getContext().getString(R.string.created) + " " + date);

        StringBuilder builder = new StringBuilder();

        // Cleared first because the text is built with append and the view may be recycled.
        holder.lastCommentText.setText("");

        if (ticket.lastComment != null) {
            boolean needSetBold = false;

            // Builds "First Last: ", "First: " or "Last: ", adding the colon only if text or
            // photos follow. With first name "Ann", last name "Lee", empty text and two photos,
            // this gives a bold "Ann Lee: " followed by "2 " and the plural word.
            if (ticket.lastComment.author != null) {
                if (!MAStringUtils.isEmpty(ticket.lastComment.author.firstName)) {
                    builder.append(ticket.lastComment.author.firstName);
                    needSetBold = true;
                    if (!MAStringUtils.isEmpty(ticket.lastComment.author.lastName)) {
                        builder.append(" ");
                        builder.append(ticket.lastComment.author.lastName);
                    }
                } else if (!MAStringUtils.isEmpty(ticket.lastComment.author.lastName)) {
                    builder.append(ticket.lastComment.author.lastName);
                    needSetBold = true;
                }

                if (!builder.toString().equals("")) {
                    if (!MAStringUtils.isEmpty(ticket.lastComment.text) || ticket.lastComment.mediaFiles.size() > 0)
                        builder.append(": ");
                }

            }

            // Only the name part is bold; the span covers the whole builder before the builder is
            // reset for the body.
            if (needSetBold) {
                SpannableString boldStr = new SpannableString(builder.toString());
                boldStr.setSpan(new StyleSpan(Typeface.BOLD), 0, boldStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.lastCommentText.append(boldStr);
            }
            builder = new StringBuilder();
            // An empty text falls back to the attachment count with the plural form chosen by
            // Plural.format; no text and no attachments leave the body empty.
            if (MAStringUtils.isEmpty(ticket.lastComment.text)) {
                if (ticket.lastComment.mediaFiles.size() > 0) {
                    builder.append(ticket.lastComment.mediaFiles.size() + " " +
                            Plural.format(ticket.lastComment.mediaFiles.size(),
                                    context.getString(R.string.photos_1),
                                    context.getString(R.string.photos_2),
                                    context.getString(R.string.photos_3)));
                }
            } else {
                builder.append(ticket.lastComment.text);
            }
        } else {
            builder.append("");
        }

        holder.lastCommentText.append(builder.toString());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the id under "ticket", the extra that TicketDetailActivity reads.
                Intent intent = new Intent(context, TicketDetailActivity.class);
                intent.putExtra("ticket", ticket.id);
                context.startActivity(intent);
            }
        });
        return view;
    }

    private View getHelperView(ViewGroup parent) {
        Context context = parent.getContext();
        View helperView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_helper_item, parent, false);
        TextView textView = (TextView) helperView.findViewById(R.id.helper_string);
        // Ticket count, excluding the helper row itself.
        int count = getCount() - 1;

        ImageView loadingImage = (ImageView) helperView.findViewById(R.id.loading_image);
        // The rotation runs only while updating and is cleared otherwise.
        if (isUpdating) {
            textView.setVisibility(View.GONE);
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(AnimationHelper.getRotateAnimation());
        } else {
            textView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            loadingImage.clearAnimation();
            // The error text takes precedence over the count; zero tickets shows the no-reports
            // text, and five tickets show "5 " plus the form Plural.format picks for 5.
            String text = (listUpdateError) ? context.getString(R.string.list_updated_failed) :
                    (count == 0) ? context.getString(R.string.no_reports) :
                            count + " " + Plural.format(count, context.getString(R.string.ticket_1), context.getString(R.string.ticket_2), context.getString(R.string.ticket_3));
            textView.setText(text);
        }

        return helperView;
    }
}
