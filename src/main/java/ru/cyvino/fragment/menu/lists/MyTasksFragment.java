/*
 * Lists the tasks that have scenarios, ordered by priority, and refreshes them from the server. A
 * refresh requests the reserved tasks. A type-0 reply rereads the database and starts draining
 * MyTasksQueue, loading one task per step with Task.loadById, and each type-5 reply rereads the
 * database and loads the next. Progress is shown as the number of loaded tasks over the queue size
 * taken when the sync started.
 */
package ru.cyvino.fragment.menu.lists;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import ru.cyvino.R;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.adapters.MyTasksAdapter;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Task;
import ru.cyvino.database.table.TasksTable;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MyTasksQueue;

public class MyTasksFragment extends BaseListFragment {

	private AndroidAPIManager apiManager;
	private MyTasksAdapter adapter = new MyTasksAdapter();
	private List<Task> reservedList =new ArrayList<>(); 

	/**
	 * Reset when a type-0 reply succeeds, which is the only reply that starts a sync.
	 */
	private int totalSyncTasks = 0;
	private int currentSyncTask = 0;

	public static MyTasksFragment newInstance() {
		MyTasksFragment fragment = new MyTasksFragment();
		return fragment;
	}

	public MyTasksFragment() {
	}

	/**
	 * Loads one task per call, and the type-5 reply calls it again. The counter rises after
	 * polling, so with 3 queued tasks the texts show 1, 2 and 3 out of 3.
	 */
	private void processMyTasksQueue() {
		if(MyTasksQueue.isEmpty()) {
			adapter.setSyncing(false);
			stopAnimation();
		} else {
			if (getActivity() == null) {
				adapter.setSyncing(false);
				stopAnimation();
				return;
			}
			adapter.setSyncing(true);
			long taskId = MyTasksQueue.poll();
			Task.loadById(getActivity(), taskId);
			currentSyncTask++;
			String syncText = String.format(getString(R.string.task_sync_progress),currentSyncTask,totalSyncTasks);
			adapter.setSyncText(syncText);
			Toast.makeText(getActivity(),syncText,Toast.LENGTH_LONG).show();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		list.setAdapter(adapter);
		return v;
	}
	
	@Override
	public void onStart() {
		apiManager = AndroidAPIManager.getInstance(getActivity());
		// Registered before any refresh, so that replies reach this fragment.
		apiManager.setRequestCallBack(callback);	
		super.onStart();
	}

	private RequestCallBack callback = new RequestCallBack() {
		@Override
		public void onApiRequestResult(AndroidApiVolleyResponse resp) {
			// 0: reserved tasks loaded
			if (resp.getRequestType() == 0) {
				adapter.setUpdating(false);
				// On failure no sync starts and the list shows the cached data.
				if (!ResponseStatus.isSuccess(resp.getCode())) {
					adapter.setUpdateError(true);
					updateFromDataBase();
					stopAnimation();
				} else {
					adapter.setUpdateError(false);
					updateFromDataBase();

					totalSyncTasks = MyTasksQueue.size();
					currentSyncTask = 0;
					processMyTasksQueue();
				}
			// 5: task of the sync queue loaded
			} else if (resp.getRequestType() == 5) {
				adapter.setUpdating(false);
				// Whether or not the reply failed, the list is reread and the next queued task is
				// loaded, so one failure does not stop the sync.
				if (!ResponseStatus.isSuccess(resp.getCode())) {
					adapter.setUpdateError(true);
					updateFromDataBase();
					processMyTasksQueue();
				} else {
					adapter.setUpdateError(false);
					updateFromDataBase();
					processMyTasksQueue();
				}
			}
		}
	};

	@Override
	public void onLoadMoreList() {
		
	}

	@Override
	public void onNeedRefreshFromServer() {
		if (apiManager!=null) {
			apiManager.getReservedTasks();
			adapter.setUpdateError(false);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void updateFromDataBase() {
		// Runs the query on the calling thread.
		if(getActivity()==null) return;
		Log.i("updateFromDataBase","updateFromDataBase");
		reservedList = new ArrayList<>();

		DatabaseUtils.getTaskIdsOfWorkingReports(getActivity());

		List<Long> scenarioTaskIds = DatabaseUtils
				.getTaskIdsOfScenarios(getActivity());

		// The placeholder list is sized from the id count, and the arguments are the ids followed
		// by the REPORT_ONLY value, in the same order as the question marks; two ids therefore
		// need two placeholders, with the status argument last.
		Cursor cursor = getActivity().getContentResolver().query(ProjectContentProvider.TASKS_CONTENT_URI, TasksTable.ALL_COLUMNS, "_id IN ("+ DatabaseUtils.createComaSeparatedQuestionMarks(scenarioTaskIds.size())+") AND availability_status!=?" ,
				ArrayUtils.addAll(DatabaseUtils.createStringArray(scenarioTaskIds),Task.AvailabilityStatus.REPORT_ONLY.toString()), "priority DESC");

		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Task task = new Task(getActivity(), cursor);
			reservedList.add(task);
		}
		cursor.close();
		Log.i("CURSOR","closed="+cursor.isClosed());
		Log.i("FIND IN DB"," rez="+reservedList.size());

		adapter.setDataList(reservedList);
		if(getActivity()!=null) {
			((MenuActivity) getActivity()).setVisibleMenuItem(reservedListHasGeoTasks() ? R.id.map_menu_item : 0);
		}
		adapter.notifyDataSetChanged();
	}

	private boolean reservedListHasGeoTasks() {
		boolean hasGeoTask = false;
		for(Task task : reservedList) {
			if(task.isGeo()) {
				hasGeoTask = true;
				break;
			}
		}
		return hasGeoTask;
	}

	@Override
	public int getCurrentFragment() {
		return 0;
	}

	@Override
	public void tabSwitch(int position) {

	}
}
