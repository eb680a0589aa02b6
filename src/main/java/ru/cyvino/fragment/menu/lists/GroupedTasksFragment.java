/*
 * Shows the task list as a stack of group screens and runs a two-stage server refresh for the top
 * screen. Screen 0 refreshes by requesting all tasks. A successful type-23 reply opens a
 * determinate dialog and drains MyTasksQueue one scenario request at a time, with each type-24
 * reply triggering the next, until the queue is empty and the load ends. MenuActivity.loading is
 * the shared flag that blocks a second refresh and defers screen changes while this runs. Local
 * data comes from the content provider through updateFromDataBase, which replaces the static
 * allTasks list that screen 0 displays.
 */
package ru.cyvino.fragment.menu.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.FORAppApplication;
import ru.cyvino.GroupScreenHolder;
import ru.cyvino.LoadingCallback;
import ru.cyvino.OnBackPressedListener;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.FilterSettingsActivity;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.adapters.GroupedTasksAdapter;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Task;
import ru.cyvino.database.table.TasksTable;
import ru.cyvino.dialog.DeterminateProgressDialog;
import ru.cyvino.dialog.ProgressDialogMillionAgents;
import ru.cyvino.utils.FilterLab;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MyTasksQueue;

public class GroupedTasksFragment extends BaseListFragment implements
		OnBackPressedListener,LoadingCallback {

	/**
	 * Shared by all instances and replaced as a whole by updateFromDataBase; a new top screen's
	 * holder points at it.
	 */
	public static volatile List<Task> allTasks = new ArrayList<>();
	/**
	 * When onResume finds this true, it clears it and reloads the adapter.
	 */
	public static volatile boolean tasksListChanged = false;
	/**
	 * Keeps updateFromDataBase to one database read thread at a time; the thread clears it once
	 * the cursor has been read.
	 */
	private volatile boolean updating;
	/**
	 * Static progress counters for the scenario sync: the total is the queue size when the
	 * all-tasks load succeeds, and the current value counts type-24 replies.
	 */
	private static volatile int totalSyncTasks = 0;
	private static volatile int currentSyncTask = 0;

	/**
	 * When set, the next onResume returns to the top screen so that the list is rebuilt.
	 */
	public static boolean filterSettingsChanged = false;

	public GroupScreenHolder groupScreenHolder;

	private GroupedTasksAdapter adapter;
	private AndroidAPIManager apiManager;
	/**
	 * Static, so a dialog opened by one instance stays reachable after the fragment is recreated;
	 * onCreateView builds a fresh indeterminate dialog and points the determinate one's callback
	 * at the new instance.
	 */
	private static ProgressDialogMillionAgents pDialog;
	private static DeterminateProgressDialog dDialog;
	private TextView bottomFilterView;

	/**
	 * Time of the last fully finished sync, in milliseconds; onResume refreshes screen 0 again
	 * once more than five minutes have passed since then.
	 */
	public static long lastSuccesfulUpdateTime=0;
	/**
	 * Static, so the unconditional refresh on the first resume of screen 0 happens only once per
	 * process.
	 */
	public static boolean firstLoadFinished = false;

	/**
	 * Set when changeFragment is called during a load; processMyTasksQueue returns to the top
	 * screen once the queue is empty.
	 */
	public boolean changeToFirstScreen = false;

	private boolean paused;
	/**
	 * Set when the determinate dialog has to be shown while the fragment is paused; onResume shows
	 * it then.
	 */
	private boolean showDDialog;

	private RequestCallBack callback = new RequestCallBack() {
		@Override
		public void onApiRequestResult(AndroidApiVolleyResponse resp) {
			// Any successful reply proves the connection works, so the offline label is cleared.
			if(ResponseStatus.isSuccess(resp.getCode())&& FORAppApplication.notConnected){
				FORAppApplication.notConnected = false;
				FORAppApplication.redrawConnectionLabel(false);
			}

			// 23: all tasks loaded
			if (resp.getRequestType() == 23) {
				adapter.setUpdating(false);
				adapter.setSyncing(false);
				if (!ResponseStatus.isSuccess(resp.getCode())) {
					// The load has ended: a later refresh may start.
					MenuActivity.loading = false;
					adapter.setUpdateError(true);
					pDialog.dismiss();
					updateFromDataBase();
					stopAnimation();

					Toast.makeText(getActivity(),
							getString(R.string.failed_to_load_tasks),
							Toast.LENGTH_SHORT).show();
				} else {
					adapter.setUpdateError(false);
					// The queue is drained only if this load is still flagged as running, so a
					// load cancelled through onLoadingCancelled just refreshes the list from the
					// database.
					if (ResponseStatus.isSuccess(resp.getCode())&&MenuActivity.loading) {
						// Example: three queued ids give a total of 3, a progress maximum of 3 and
						// three getScenario calls; the third type-24 reply finds the queue empty
						// and finishes the load.
						totalSyncTasks = MyTasksQueue.size();
						currentSyncTask = 0;
						if (totalSyncTasks > 0) {
							adapter.setSyncing(true);
						}
						try {
							// Dismissing can throw IllegalArgumentException; it is only logged, so
							// the sync still starts.
							pDialog.dismiss();
						} catch (IllegalArgumentException e) {
							MALogger.logException(e);
						}
						dDialog = new DeterminateProgressDialog();
						dDialog.callback = GroupedTasksFragment.this;
						dDialog.setCancelable(false);
						dDialog.setStyle(DialogFragment.STYLE_NORMAL,
								R.style.ProgressDialogStyle);
						dDialog.maxprogress = MyTasksQueue.size();

						// A dialog fragment cannot be committed after state is saved, so while
						// paused the show is deferred to onResume; queue processing starts either
						// way.
						if(paused){
							showDDialog = true;
						}else{
							try {
								FragmentTransaction ft = getFragmentManager()
										.beginTransaction();
								Fragment prev = getFragmentManager()
										.findFragmentByTag("ddial");
								// Any dialog left under the same tag is removed first, so only one
								// is shown.
								if (prev != null) {
									ft.remove(prev);
								}

								dDialog.show(ft, "ddial");
							} catch (IllegalStateException e) {
								MALogger.logException(e);
							}
						}
						processMyTasksQueue();
					}
					updateFromDataBase();
					stopAnimation();
				}
			// 24: scenario of a queued task loaded
			} else if (resp.getRequestType() == 24) {
				if(adapter!=null) {
					adapter.setUpdating(false);
				}
				// Counted for failures too, so progress still reaches the maximum when some
				// scenarios fail; a failed id has already been polled and is not retried.
				currentSyncTask++;
				if (dDialog != null && dDialog.progressbar!=null) {
					dDialog.progressbar.setProgress(currentSyncTask);
				}
				if (!ResponseStatus.isSuccess(resp.getCode())) {
					if(adapter!=null) {
						adapter.setUpdateError(true);
					}
					processMyTasksQueue();
				} else {
					if(adapter!=null) {
						adapter.setUpdateError(false);
					}
					processMyTasksQueue();
				}
			}
		}

	};

	/**
	 * Issues at most one scenario request per call, and the next call comes from the type-24
	 * reply, so requests run one after another. An empty queue ends the load: the dialog closes,
	 * the loading flag clears, the sync time is recorded and any deferred return to the top screen
	 * is carried out.
	 */
	private void processMyTasksQueue() {
		if (!MyTasksQueue.isEmpty()) {
			// Without an activity no request can be made; the remaining ids stay in the queue.
			if (getActivity() == null) {
				adapter.setSyncing(false);
				stopAnimation();
				return;
			}

			if (dDialog.fromText != null) {
				// Shows how many scenarios were already handled before this request.
				dDialog.fromText.setText("" + currentSyncTask);
			}

			adapter.setSyncing(true);
			long taskId = MyTasksQueue.poll();
			AndroidAPIManager.getInstance(getActivity()).getScenario(taskId);
		} else
		{
			try {
				// Uses the dismiss that tolerates saved state, because replies can arrive while
				// paused; errors are printed and ignored.
				dDialog.dismissAllowingStateLoss();
			}catch(Exception e) {e.printStackTrace();}
			MenuActivity.loading = false;
			showDDialog = false;
			adapter.setSyncing(false);
			stopAnimation();
			adapter.notifyDataSetChanged();

			lastSuccesfulUpdateTime = System.currentTimeMillis();

			if(changeToFirstScreen) {
				changeToFirstScreen = false;
				changeFragment(0, null);
			}
		}
	}


 	public GroupedTasksFragment() {
	}

	public static GroupedTasksFragment newInstance(Context context) {
		GroupedTasksFragment fragment = new GroupedTasksFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MenuActivity) getActivity()).setOnBackPressedListener(this);
		View v = super.onCreateView(inflater, container, savedInstanceState);

		pDialog = new ProgressDialogMillionAgents(getActivity(),
				getString(R.string.loading_tasks), true);
		pDialog.callback = this;

		if(dDialog!=null){
			dDialog.callback = this;
		}

		list.setAdapter(null);

		// init screen holder
		if (groupScreenHolder == null) {
			// A null holder means the top screen: screen 0 over the shared allTasks list, which is
			// what changeFragment(0, null) relies on.
			groupScreenHolder = new GroupScreenHolder();
			groupScreenHolder.screenNumber = 0;
			groupScreenHolder.tasks = allTasks;
		}

		adapter = new GroupedTasksAdapter();
		adapter.fragment = this;
		adapter.reLoad();
		list.setAdapter(adapter);

		bottomFilterView = (TextView) v.findViewById(R.id.filtersEnabledTextView);
		bottomFilterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (User.getInstance()
						.canEditProfile(getActivity())) {
					Intent filterSettingsIntent = new Intent(
						getActivity(),
						FilterSettingsActivity.class);
					startActivity(filterSettingsIntent);
				}
			}
		});

		resetTitle();

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter.setUpdateError(false);

		if (groupScreenHolder != null) {
			// Deeper screens cannot refresh from the server, so the pull labels say so and the
			// spinner is hidden; only screen 0 reads the database here.
			if (groupScreenHolder.screenNumber > 0) {
				adapter.setUpdating(false);
				list.getLoadingLayoutProxy().setReleaseLabel(
						getString(R.string.update_unavailable));
				list.getLoadingLayoutProxy().setPullLabel(
						getString(R.string.update_unavailable));
				list.getLoadingLayoutProxy().setRefreshingLabel("");
				list.getLoadingLayoutProxy().setLoadingDrawable(null);
			} else {
				updateFromDataBase();
			}
		}
	}

	@Override
	public void onPause() {
		FORAppApplication.fragPresent = null;
		// Makes the request callback defer showing the determinate dialog.
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resetTitle();
		paused = false;
		if(showDDialog){
			showDDialog = false;
			try {
				dDialog.show(getActivity()
						.getSupportFragmentManager(), "ddial");
			} catch (IllegalStateException e) {
				MALogger.logException(e);
			}
		}
		TaskDetailActivity.lastGroupedFragment = null;
		FORAppApplication.fragPresent = this;

		// A filter change returns to the top screen. On screen 0 the fragment is still replaced so
		// that it is rebuilt, and the rest of onResume is skipped.
		if(filterSettingsChanged&&groupScreenHolder.screenNumber>0){
			filterSettingsChanged = false;
			changeFragment(0, null);
		} else {
			initMenu(groupScreenHolder.screenNumber);
			if(filterSettingsChanged) {
				filterSettingsChanged = false;
				changeFragment(0, null);
				return;
			}
		}
		if (tasksListChanged) {
			tasksListChanged = false;
			adapter.reLoad();
			adapter.notifyDataSetChanged();
		}
		FilterLab filterLab = FilterLab.getInstance(getActivity());
		filterLab.loadFilters(getActivity());
		if (filterLab.isFilersEnabled()) {
			bottomFilterView.setVisibility(View.VISIBLE);
		} else {
			bottomFilterView.setVisibility(View.GONE);
		}

		// Screen 0 refreshes on its first resume in the process, and after that only when the last
		// finished sync is older than 1000*60*5 = 300000 ms.
		if (groupScreenHolder != null && groupScreenHolder.screenNumber == 0) {
			if(!firstLoadFinished) {
				firstLoadFinished = true;
				onNeedRefreshFromServer();
			} else {
				if(System.currentTimeMillis()>lastSuccesfulUpdateTime+1000*60*5) onNeedRefreshFromServer();
			}
			}
	}

	@Override
	public void onStart() {
		// Registered here, before onResume can start a refresh, so the all-tasks and scenario
		// replies reach this fragment's callback.
		apiManager = AndroidAPIManager.getInstance(getActivity());
		apiManager.setRequestCallBack(callback);
		super.onStart();
	}

	@Override
	public void startSequence() {
		if (groupScreenHolder.screenNumber == 0) {
			updateFromDataBase();
		}
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.fragment = null;
		}
		super.onDestroy();
	}

	/**
	 * A direction of 1 animates into a subgroup and any other value slides back; a null holder
	 * gives a new top screen. During a load this only remembers to return to the top screen,
	 * whatever target was asked for.
	 */
	public void changeFragment(int direction,GroupScreenHolder newGroupContainer) {
		if(getActivity()==null) return;
		if(MenuActivity.loading) {
			changeToFirstScreen = true;
			return;
		}

		GroupedTasksFragment frag = new GroupedTasksFragment();
		frag.groupScreenHolder = newGroupContainer;

		adapter.fragment = null;
		((MenuActivity) getActivity()).mFragment = frag;
		if (direction == 1) {
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.move_in_group,
							R.anim.move_out_group)
					.replace(R.id.menu_fragment_frame, frag).commitAllowingStateLoss();
		} else {
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right)
					.replace(R.id.menu_fragment_frame, frag).commitAllowingStateLoss();
		}
	}

	@Override
	public void onLoadMoreList() {
	}

	@Override
	public void onNeedRefreshFromServer() {
		// Subgroup screens do no network refresh; they only end the pull gesture.
		if (groupScreenHolder.screenNumber > 0) {
			adapter.setUpdateError(false);
			upDatePull();
		} else {
			// This is a no-op while a load runs. The flag is cleared when the queue drains, the
			// load fails or loading is cancelled.
			if (!MenuActivity.loading&&apiManager != null) {
				MenuActivity.loading = true;

				if(adapter!=null) {
					adapter.setUpdating(true);
					adapter.notifyDataSetChanged();
				}

				startAnimation();
				// Shows local data right away while the server request runs.
				updateFromDataBase();

				pDialog.setMessage(getString(R.string.loading_tasks));
				pDialog.setIndeterminate(true);
				pDialog.show();
				pDialog.setCancelable(false);

				apiManager.getAllTasks();
			}
		}
	}

	@Override
	protected void updateFromDataBase() {
		if(getActivity()==null) return;
		if(updating) return;
		updating = true;
		// The query runs off the main thread; the adapter is touched only on the UI thread, after
		// allTasks has been swapped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(getActivity()==null) { updating = false; return; }
				Activity a = getActivity();
				List<Task> list = new ArrayList<>();
				// Selects every task except those whose availability status is REPORT_ONLY.
				Cursor cursor = a.getContentResolver().query(ProjectContentProvider.TASKS_CONTENT_URI, TasksTable.ALL_COLUMNS, "availability_status!=?",new String[]{Task.AvailabilityStatus.REPORT_ONLY.toString()}, null);
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					list.add(new Task(FORAppApplication.getInstance(), cursor));
				}
				cursor.close();
				updating = false;
				synchronized (allTasks) {
					allTasks = list;
				}
				// The fragment may have detached during the query; the new list is kept in
				// allTasks anyway.
				if(getActivity()==null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only screen 0 shows allTasks; subgroup screens keep their own list and
						// just redraw.
						if (groupScreenHolder.screenNumber == 0) {
							groupScreenHolder.tasks = allTasks;
							adapter.reLoad();
							initMenu();
						}
						Log.i("FIND IN DB",""+allTasks.size());
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	public void initMenu(){
		initMenu(groupScreenHolder.screenNumber);
	}

	@Override
	public void tabSwitch(int position) {

	}

	/**
	 * Chooses the visible action bar items: filter for users allowed to edit the profile, map when
	 * any task on this screen is geo, and search always. Nothing changes while search is showing.
	 */
	public void initMenu(int screenNumber){
		if(getActivity()==null) return;

		if(!((MenuActivity) getActivity()).searchShowing) {
			((MenuActivity) getActivity()).setVisibleMenuItem(0);
		} else {
			return;
		}

		ArrayList<Integer> menu = new ArrayList<>();
		if (User.getInstance()
				.canEditProfile(getActivity())) {
			menu.add(R.id.filter_menu_item);
		}


		boolean hasGeo = false;
		for (Task task:groupScreenHolder.tasks) {
			if(task.isGeo()) {
				hasGeo = true;
				break;
			}
		}

		if (hasGeo) {
			menu.add(R.id.map_menu_item);
		}

		menu.add(R.id.search_menu_item);
		Integer[] ints = new Integer[menu.size()];
		ints = menu.toArray(ints);
		((MenuActivity) getActivity()).setVisibleMenuItems(ints);

	}

	public void resetTitle(){
		if(getActivity()!=null) {

			if(((MenuActivity) getActivity()).getSupportActionBar()!=null) {
				((MenuActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_tasklist));
				((MenuActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.exit);
			}
			((MenuActivity)getActivity()).configureGroupedTasks();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes up to the parent group, and from the top screen it leaves through the
		// activity.
		if(groupScreenHolder.previousGroup!=null){
			changeFragment(-1,  groupScreenHolder.previousGroup);
		} else {
			if(getActivity()!=null) {
				((MenuActivity) getActivity()).goBack();
			}
		}
	}
	@Override
	public void goFirstLaunch() {

	}

	@Override
	public int getCurrentFragment() {
		return 3;
	}

	private void upDatePull() {
		// After 100 ms the runnable ends the pull-to-refresh, and it re-posts itself every 100 ms
		// while the list still reports refreshing.
		new Handler().postDelayed(runnable, 100);
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				list.onRefreshComplete();
				if (list.isRefreshing()) {
					list.postDelayed(this, 100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void searchTasks(String text) {
		if(adapter!=null) {
			adapter.searchValue = text;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoadingCancelled() {
		// Invoked through the dialogs' callback; clearing the flag also makes a pending type-23
		// reply skip the scenario sync.
		MenuActivity.loading = false;
		adapter.setUpdating(false);
		adapter.setSyncing(false);
		stopAnimation();
		adapter.notifyDataSetChanged();
	}

}
