/*
 * Backs a list of available tasks plus one extra trailing row that reports list status.
 * setDataList replaces the tasks and refreshes, while addMore appends to the current list.
 * getCount adds one to the task count, and getView draws the last position with getHelperView.
 * That row shows a spinner while updating; otherwise it shows an error, a task count with a plural
 * word, or an empty-list message, based on the flags set by setUpdating and setUpdateError. Task
 * rows bind Task fields into a recycled ViewHolder, show the distance from the last known
 * location, and open TaskDetailActivity when tapped.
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

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.AddressFormatter;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.DistanceFormatter;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.Plural;

public class AvailableTasksAdapter extends BaseAdapter{

	/**
	 * Backing list for task rows only; the helper row is not stored here, so valid task positions
	 * are 0 to data.size() - 1.
	 */
	private List<Task> data = new ArrayList<Task>();
	private boolean listUpdateError = false;
	/**
	 * Starts true so the helper row shows the loading spinner before the first list arrives.
	 */
	private boolean isUpdating = true;
	
	/**
	 * Builds a new ArrayList so later changes to the caller's list do not alter what the adapter
	 * shows; the Task objects themselves are shared.
	 */
	public void setDataList(List<Task> dataList) {
        data = new ArrayList<Task>();
        data.addAll(dataList);
        notifyDataSetChanged();
    }
	
	/**
	 * Only stores the flag; the helper row reads it when it is next drawn, such as after
	 * notifyDataSetChanged.
	 */
	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}

	public void setUpdateError(boolean listUpdateError) {
		this.listUpdateError = listUpdateError;
	}

	
	/**
	 * Appends without calling notifyDataSetChanged, so the added tasks appear after the next
	 * notification.
	 */
	public void addMore(List<Task> tasks) {
		data.addAll(tasks);
	}

	@Override
	public int getCount() {
		// The +1 is the helper row, so with zero tasks the count is 1 and the status row still
		// shows.
		return data.size() + 1;
	}

	@Override
	public Task getItem(int position) {
		// With 3 tasks, positions 0 to 2 return tasks and position 3, the helper row, returns
		// null.
		return (position == data.size()) ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (position == data.size()) ? 0 : data.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The helper row is inflated fresh on every call and never goes through the ViewHolder
		// path.
		if(position == data.size())
			return getHelperView(parent);
		ViewHolder holder = null;
		final Context context = parent.getContext();
		// Helper views carry no tag, so a recycled helper view fails this check and a new task row
		// is inflated instead of casting a null tag.
		if(convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_available_tasks, parent, false);
			holder = new ViewHolder();
			holder.projectTitle = (TextView) convertView.findViewById(R.id.projectTitle);
			holder.title = (TextView) convertView.findViewById(R.id.taskTitle);
			holder.address = (TextView) convertView.findViewById(R.id.taskAddress);
			holder.price = (TextView) convertView.findViewById(R.id.taskPrice);
			holder.rate = (TextView) convertView.findViewById(R.id.taskRate);
			holder.distance = (TextView) convertView.findViewById(R.id.taskDistant);
			holder.firstContainer = (LinearLayout) convertView.findViewById(R.id.firstContainer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Task task = data.get(position);
		
		holder.projectTitle.setText(task.getProjectTitle());
		holder.title.setText(task.getTitle());
		holder.title.setVisibility(MAStringUtils.isBlank(task.getTitle()) ? View.GONE : View.VISIBLE);
		// A payment of zero or less hides the price view instead of showing "0".
		if(task.getPayment() > 0) {
			holder.price.setVisibility(View.VISIBLE);
			holder.price.setText(String.valueOf(task.getPayment()));
		} else {
			holder.price.setVisibility(View.GONE);
		}
		
		if(task.getRatingAward() > 0) {
			holder.rate.setVisibility(View.VISIBLE);
			holder.rate.setText(String.valueOf(task.getRatingAward()));
		} else {
			holder.rate.setVisibility(View.GONE);
		}
		
		// A geo object takes precedence over a geo sector when both are set.
		if(task.isGeo()) {
			
			
			// Holds the task's coordinates so distanceTo can measure metres to the device's last
			// known position.
			Location tempLocation = new Location(LocationManager.PASSIVE_PROVIDER);
			Location lastKnownLocation = SingleLocationService.getLastLocation(context);
			
			holder.address.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.VISIBLE);
			
			if(task.getGeoObject() != null) {
				holder.address.setText(AddressFormatter.format(task.getGeoObject()));
				tempLocation.setLatitude(task.getGeoObject().getLtd());
				tempLocation.setLongitude(task.getGeoObject().getLgt());
				// Without a known device location only the distance is hidden; the address still
				// shows.
				if(lastKnownLocation != null) {
					holder.distance.setText(DistanceFormatter.format(context, tempLocation.distanceTo(lastKnownLocation)));
				} else {
					holder.distance.setVisibility(View.GONE);
				}
			} else if(task.getGeoSector() != null) {
				holder.address.setText(AddressFormatter.format(task.getGeoSector()));
				tempLocation.setLatitude(task.getGeoSector().getLtd());
				tempLocation.setLongitude(task.getGeoSector().getLgt());
				
				if(lastKnownLocation != null) {
					holder.distance.setText(DistanceFormatter.format(context, tempLocation.distanceTo(lastKnownLocation)));
				} else {
					holder.distance.setVisibility(View.GONE);
				}
			}
		} else {
			holder.distance.setVisibility(View.GONE);
			holder.address.setVisibility(View.GONE);
		}
		
		// The listener is reset on every bind so a recycled row opens the task now shown in it,
		// captured through the final task variable.
		holder.firstContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TaskDetailActivity.class);
					intent.putExtra("task_id", task.getId());
					context.startActivity(intent);
				}
			});
		return convertView;
	}
	
	/**
	 * Builds the status row: spinner while isUpdating; otherwise one text chosen in order of
	 * error, then task count, then empty message.
	 */
	private View getHelperView(ViewGroup parent) {
        final Context context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_helper_item, parent, false);
        TextView helperString = (TextView) view.findViewById(R.id.helper_string);
        ImageView loadingImage = (ImageView) view.findViewById(R.id.loading_image);
        if(isUpdating) {
        	helperString.setVisibility(View.GONE);
        	loadingImage.setVisibility(View.VISIBLE);
        	Animation animation = AnimationHelper.getRotateAnimation();
        	loadingImage.startAnimation(animation);
        } else {
        	helperString.setVisibility(View.VISIBLE);
        	loadingImage.setVisibility(View.GONE);
        	loadingImage.clearAnimation();
        	final String str;
        	if(listUpdateError) {
        		str = context.getString(R.string.list_updated_failed);
        	} else if(data.size() != 0) {
        		// For 5 tasks the text is "5 " followed by whichever of the three task word forms
        		// Plural.format picks for 5.
        		str = data.size() + " " + 
                        Plural.format(data.size(),context.getString(R.string.task_1), context.getString(R.string.task_2), context.getString(R.string.task_3));
        	} else {
        		str = context.getString(R.string.no_tasks);
        	}
            helperString.setText(str);
        }
        return view;
    }
	
	/**
	 * Caches the row's child views and is stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView projectTitle;
		TextView title;
		TextView address;
		TextView price;
		TextView rate;
		TextView distance;
		LinearLayout firstContainer;
	}

}
