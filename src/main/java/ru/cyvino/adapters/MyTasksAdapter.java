/*
 * Feeds a ListView with task rows followed by one extra footer row that shows sync, loading or
 * summary status. Callers replace the rows with setDataList or append with addMore, and set the
 * syncing, updating and error flags that getHelperView reads when the footer is drawn. getView
 * binds each task row through a cached ViewHolder. It fills in price, rating, address, distance to
 * the last known location, reservation deadline and running report count, and opens the task
 * detail screen on tap. The flag setters and addMore do not call notifyDataSetChanged, so the
 * caller must trigger a redraw before their changes show.
 */
package ru.cyvino.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.AddressFormatter;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.DistanceFormatter;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.Plural;

public class MyTasksAdapter extends BaseAdapter {
    /**
     * setDataList fills a new list from the caller's list, so later changes to the caller's list
     * do not reach the adapter; addMore appends to this same list.
     */
    private List<Task> data = new ArrayList<>();
    private boolean listUpdateError = false;
    /**
     * Starts true, so the footer shows the spinner until a caller sets it to false.
     */
    private boolean isUpdating = true;
    /**
     * Checked before isUpdating in getHelperView, so the sync text and spinner win when both flags
     * are set.
     */
    private boolean isSyncing = false;
    /**
     * Footer text used while syncing; when MAStringUtils.isEmpty reports it empty, the default
     * my_tasks_sync string is shown instead.
     */
    private String syncText;


    public MyTasksAdapter() {
    }

    /**
     * Replaces every row and redraws at once; the footer stays last because getCount always adds
     * one.
     */
    public void setDataList(List<Task> dataList) {
        data = new ArrayList<>();
        data.addAll(dataList);
        notifyDataSetChanged();
    }

    public void setSyncText(String syncText) {
        this.syncText = syncText;
    }

    public void setUpdating(boolean updating) {
        isUpdating = updating;
    }

    public void setSyncing(boolean syncing) {
        isSyncing = syncing;
    }

    public void setUpdateError(boolean updateError) {
        listUpdateError = updateError;
    }

    /**
     * Appends without notifying the list, so the new rows appear only after the next
     * notifyDataSetChanged or setDataList.
     */
    public void addMore(List<Task> tasks) {
        data.addAll(tasks);
    }


    /**
     * Example: three tasks give a count of four, with position 3 as the footer; an empty list
     * still yields one row, the footer.
     */
    @Override
    public int getCount() {
        // last item is helper with updating list indicator
        return data.size() + 1;
    }

    @Override
    public DBObject getItem(int position) {
        // The footer position has no task behind it, so it maps to null; callers must handle null
        // at the last position.
        return data.size() == position ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The footer row reports id 0; task rows report their database id.
        return data.size() == position ? 0 : data.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The footer is inflated fresh on every call and never reuses convertView.
        if (position == data.size()) return getHelperView(parent);

        View v = convertView;
        ViewHolder holder;
        Context context = parent.getContext();

        // The footer view carries no tag, so when it comes back as convertView the tag check
        // forces a fresh inflate instead of a bad cast to ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            v = LayoutInflater.from(context).inflate(R.layout.list_item_my_tasks, parent, false);
            holder = new ViewHolder();
            holder.projectTitle = (TextView) v.findViewById(R.id.projectTitle);
            holder.title = (TextView) v.findViewById(R.id.taskTitle);
            holder.address = (TextView) v.findViewById(R.id.taskAddress);
            holder.price = (TextView) v.findViewById(R.id.taskPrice);
            holder.rate = (TextView) v.findViewById(R.id.taskRate);
            holder.distance = (TextView) v.findViewById(R.id.taskDistant);
            holder.firstContainer = (LinearLayout) v.findViewById(R.id.firstContainer);
            holder.clockText = (TextView) v.findViewById(R.id.textClock);
            holder.reportsInProgressText = (TextView) v.findViewById(R.id.reportsInProgress);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Every field below is set or hidden on each call, because a recycled row still holds the
        // previous task's texts and visibilities.
        Task task = data.get(position);

        holder.projectTitle.setText(task.getProjectTitle());
        holder.title.setText(task.getTitle());
        // A blank title hides the line, so the project title stands alone.
        holder.title.setVisibility(MAStringUtils.isBlank(task.getTitle()) ? View.GONE : View.VISIBLE);

        // Price and rating lines are hidden when the value is zero or negative; only positive
        // values are shown as plain numbers.
        if (task.getPayment() > 0) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(String.valueOf(task.getPayment()));
        } else holder.price.setVisibility(View.GONE);

        if (task.getRatingAward() > 0) {
            holder.rate.setVisibility(View.VISIBLE);
            holder.rate.setText(String.valueOf(task.getRatingAward()));
        } else holder.rate.setVisibility(View.GONE);

        // For geo tasks the exact geo object is preferred over the geo sector. The distance is
        // Location.distanceTo in metres from that point to the last known device location. It is
        // passed to DistanceFormatter, and the line is hidden when no location is known.
        if (task.isGeo()) {
            // This Location serves only as a holder for the task coordinates; distanceTo uses
            // latitude and longitude alone.
            Location geoL = new Location(LocationManager.PASSIVE_PROVIDER);
            Location l = SingleLocationService.getLastLocation(context);
            holder.address.setVisibility(View.VISIBLE);
            holder.distance.setVisibility(View.VISIBLE);

            if (task.getGeoObject() != null) {
                holder.address.setText(AddressFormatter.format(task.getGeoObject()));
                geoL.setLatitude(task.getGeoObject().getLtd());
                geoL.setLongitude(task.getGeoObject().getLgt());
                if (l != null)
                    holder.distance.setText(DistanceFormatter.format(context, geoL.distanceTo(l)));
                else holder.distance.setVisibility(View.GONE);
            } else if (task.getGeoSector() != null) {
                holder.address.setText(AddressFormatter.format(task.getGeoSector()));
                geoL.setLatitude(task.getGeoSector().getLtd());
                geoL.setLongitude(task.getGeoSector().getLgt());
                if (l != null)
                    holder.distance.setText(DistanceFormatter.format(context, geoL.distanceTo(l)));
                else holder.distance.setVisibility(View.GONE);
            }
        } else {
            holder.distance.setVisibility(View.GONE);
            holder.address.setVisibility(View.GONE);
        }

        // A reserveExpireAt of 0 means no deadline and hides the clock line. The value is compared
        // with System.currentTimeMillis, so it is in epoch milliseconds. A future deadline shows
        // in green with the reserve-time text, a past one in red with the expired text.
        if (task.isReserved() && task.getReserveExpireAt() != 0) {
            holder.clockText.setVisibility(View.VISIBLE);
            // Pattern gives hour and minute, then day, month and year separated by dots.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
            if (task.getReserveExpireAt() > System.currentTimeMillis()) {
                holder.clockText.setTextColor(context.getResources().getColor(R.color.green_main_color));
                holder.clockText.setText(String.format(context.getString(R.string.task_reserve_time), dateFormat
                        .format(task.getReserveExpireAt())));
            } else {
                holder.clockText.setTextColor(context.getResources().getColor(R.color.red_main_color));
                holder.clockText.setText(String.format(context.getString(R.string.task_reserve_expired), dateFormat
                        .format(task.getReserveExpireAt())));
            }
        } else holder.clockText.setVisibility(View.GONE);

        // Runs a database count for this task each time the row is bound; zero hides the line,
        // otherwise the label and the count are shown, e.g. the working_reports text followed by "
        // 2".
        int reportsInProgress = DatabaseUtils.getRunningReportsCount(context, task.getId());
        if (reportsInProgress == 0) holder.reportsInProgressText.setVisibility(View.GONE);
        else {
            holder.reportsInProgressText.setVisibility(View.VISIBLE);
            holder.reportsInProgressText.setText(context.getString(R.string.working_reports) + " " + reportsInProgress);
        }

        // The listener is set again on each bind, so a recycled row opens the task it now shows;
        // the task id goes to TaskDetailActivity as the "task_id" extra.
        holder.firstContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TaskDetailActivity.class);
                intent.putExtra("task_id", task.getId());
                context.startActivity(intent);
            }
        });
        return v;
    }


    /**
     * Caches the row's child views so findViewById runs only when a row is inflated; it is stored
     * as the row view's tag.
     */
    static class ViewHolder {
        TextView projectTitle;
        TextView clockText;
        LinearLayout firstContainer;
        TextView title;
        TextView address;
        TextView price;
        TextView rate;
        TextView distance;
        TextView reportsInProgressText;
    }


    /**
     * This view is used at last item of ListView as a progress indicator
     */
    private View getHelperView(ViewGroup parent) {
        // Builds a new footer view on each call. Its state is chosen by priority: syncing, then
        // updating, then error, then empty, then a task count.
        Context context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_helper_item, parent, false);
        TextView helperString = (TextView) v.findViewById(R.id.helper_string);
        // getCount includes the footer, so subtracting one gives the task count; e.g. five tasks
        // give len 5.
        int len = getCount();
        len--;
        ImageView im = (ImageView) v.findViewById(R.id.loading_image);

        if (isSyncing) {
            helperString.setVisibility(View.VISIBLE);
            helperString.setText(MAStringUtils.isEmpty(syncText) ? context.getString(R.string.my_tasks_sync) : syncText);

            im.setVisibility(View.VISIBLE);
            Animation a = AnimationHelper.getRotateAnimation();
            im.startAnimation(a);
        } else if (isUpdating) {
            helperString.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
            Animation a = AnimationHelper.getRotateAnimation();
            im.startAnimation(a);
        } else {
            helperString.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            // Stops any rotation left on the image when only the text is shown.
            im.clearAnimation();
            // Example: with no error and len 5, the text is "5 " followed by the word
            // Plural.format picks from task_1, task_2 and task_3 for 5; len 0 shows no_tasks
            // instead.
            String str = listUpdateError ? context.getString(R.string.list_updated_failed) :
                    (len == 0) ? context.getString(R.string.no_tasks) :
                            len + " " + Plural.format(len, context.getString(R.string.task_1),
                                    context.getString(R.string.task_2), context.getString(R.string.task_3));
            helperString.setText(str);
        }
        return v;
    }
}
