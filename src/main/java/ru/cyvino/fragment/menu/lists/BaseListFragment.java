/*
 * An abstract base fragment for the task and report list screens. It inflates one shared layout
 * holding a pull-to-refresh list, an optional two-tab radio group and a load-more progress bar,
 * and leaves loading to subclasses through updateFromDataBase, onNeedRefreshFromServer,
 * onLoadMoreList and tabSwitch. The firstLaunch flag splits work between the first load and later
 * ones. goFirstLaunch does the first database load and server refresh, either straight from
 * onMenuClosed or, if no activity is attached yet, deferred to onStart. After that, onResume
 * reloads from the database and onStart refreshes from the server, while onPause saves the chosen
 * tab under a key picked by the fragment code.
 */
package ru.cyvino.fragment.menu.lists;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ru.cyvino.R;
import ru.cyvino.TaskListSettings;
import ru.cyvino.User;
import ru.cyvino.fragment.BaseFragment;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.MALogger;

public abstract class BaseListFragment extends BaseFragment {

	/**
	 * List fragment codes. Values should be equal for all list fragments
	 */
	public static final int MY_TASKS = 0;
	public static final int AVAILABLE_TASKS = 1;
	public static final int READY_REPORTS = 2;
	public static final int GROUPED_TASKS = 3;
	public static final int TICKETS = 4;
	/**
	 * Set from getCurrentFragment in onCreateView; it decides which tabs initUI shows and which
	 * preference key onPause writes.
	 */
	protected int currentFragment;
	
	/** count of item for pagination */
	public static final int FOR_PAGE = 15;
	
	/**
	 * Stays true until goFirstLaunch has run once; while it is true, onResume and startSequence
	 * skip their reloads.
	 */
	public boolean firstLaunch = true;
	
	/**
	 * Tab identity reuses the fragment codes: the first tab maps to AVAILABLE_TASKS (1) and the
	 * second to READY_REPORTS (2).
	 */
	public int currentTab = AVAILABLE_TASKS;
	
	/* keys for shared preferences values */
	
	public static final String MY_TASKS_DEFAULT_TAB = "my_task_default_tab";
	public static final String AVAILABLE_TASKS_DEFAULT_TAB = "available_task_default_tab";
	public static final String REPORTS_DEFAULT_TAB = "reports_default_tab";
	
	public PullToRefreshListView list;
	
	private SharedPreferences prefs;
	
	private RadioGroup tabGroup;
	
	private RelativeLayout tabRoot;
	
	private TextView tabText1;
	private TextView tabText2;
	private int activeColor;
	private int deactiveColor;
	
	
	private View pbLoadMore;

	

	@Override
	public void onResume() {
		// Before the first launch the database load is left to goFirstLaunch, so it is not done
		// twice.
		if (!firstLaunch){
			updateFromDataBase();
		}
		super.onResume();
	};
	
	
	public void onMenuClosed() {
	
		// The refresh reads location through getActivity, so without an activity the first launch
		// is deferred and startSequence runs it from onStart.
		if (getActivity() != null){
			goFirstLaunch();
		} else {
			needGoAfterActivityCreated = true;
		}
	}
	
	protected abstract void updateFromDataBase();

	public void goFirstLaunch() {
		// This guard makes the first load happen once per instance, so repeated menu closes do
		// nothing more.
		if (firstLaunch){
			updateFromDataBase();
			needRefreshFromServer();
			firstLaunch = false;
		}
	}

	private RadioGroup.OnCheckedChangeListener switchTabListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An unknown id leaves currentTab and the colors as they are, but tabSwitch is still
			// called with it.
			switch(checkedId){
			case R.id.firstTab:
				currentTab = AVAILABLE_TASKS;
				setTabTextColor(checkedId);
			break;
			case R.id.secondTab: 
				currentTab = READY_REPORTS;
				setTabTextColor(checkedId);
			break;
			}
			tabSwitch(checkedId);
		}
	};

	private User user = User.getInstance();

	public abstract void onNeedRefreshFromServer();
	public abstract void onLoadMoreList();
	public abstract void tabSwitch(int checkedId);
	
	protected boolean mapMenuVisible= false;

	protected boolean needGoAfterActivityCreated = false;
	
	@Override
	public void onPause() {
		
		// prefs is assigned in initUI, so this relies on onCreateView having run. GROUPED_TASKS
		// and TICKETS write no key, and only the AVAILABLE_TASKS key is read back in initUI.
		SharedPreferences.Editor editor = prefs.edit();
		
		switch (currentFragment){
		case MY_TASKS: editor.putInt(MY_TASKS_DEFAULT_TAB, currentTab); break;
		case AVAILABLE_TASKS: editor.putInt(AVAILABLE_TASKS_DEFAULT_TAB, currentTab); break;
		case READY_REPORTS: editor.putInt(REPORTS_DEFAULT_TAB, currentTab); break;
		}
		
		editor.commit();
		
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.activity_base_task_list, container, false);
		// This must come before initUI, which switches on currentFragment to lay out the tabs.
		currentFragment = getCurrentFragment();
		initUI(view);

		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		startSequence();
	}

	public abstract int getCurrentFragment();

	public void startSequence() {
		// On later starts the list is refreshed from the server, and onRefreshComplete clears any
		// pull indicator still showing.
		if (!firstLaunch){
			needRefreshFromServer();
			list.onRefreshComplete();
		}
		
		// This picks up a first launch that onMenuClosed could not run because the activity was
		// not yet attached.
		if (needGoAfterActivityCreated){
			needGoAfterActivityCreated = false;
			goFirstLaunch();
		}
	}

	private void initUI(View view) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		tabGroup = (RadioGroup) view.findViewById(R.id.radioListSwitch);
		
		tabText1 = (TextView) view.findViewById(R.id.firstTabName);
		tabText2 = (TextView) view.findViewById(R.id.secondTabName);
		
		RadioButton bAvailTask = (RadioButton) view.findViewById(R.id.firstTab);
		RadioButton bReadyReports = (RadioButton) view.findViewById(R.id.secondTab);
		

		activeColor =  getResources().getColor(R.color.gray_dark_color);
		deactiveColor =  getResources().getColor(R.color.gray_middle_light_color);
		
		tabRoot = (RelativeLayout) view.findViewById(R.id.tabContainer);
		list = (PullToRefreshListView) view.findViewById(R.id.taskList);
		list.setShowIndicator(false);
				
		pbLoadMore = (View) view.findViewById(R.id.loadMorePB); 
		pbLoadMore.setVisibility(View.GONE);

		list.setLoadingDrawable(getResources().getDrawable(R.drawable.dimage));
		list.setOnLastItemVisibleListener(lastItemVisibleListener);
		
		list.setOnRefreshListener(refreshListListener);
		
		tabGroup.setOnCheckedChangeListener(switchTabListener);
		tabRoot.setVisibility(View.VISIBLE);
		
		switch(this.currentFragment){
		case MY_TASKS: 
			tabRoot.setVisibility(View.GONE);
			break;
		case AVAILABLE_TASKS: 
			
			tabText1.setText(getResources().getString(R.string.tab_name_with_address));
			tabText2.setText(getResources().getString(R.string.tab_name_without_address));
			
			// The listener is attached first, so checking a button here also fires
			// switchTabListener and tabSwitch. For example, a saved value of 2 checks the second
			// tab. A missing value defaults to 1 and checks the first tab.
			if (prefs.getInt(AVAILABLE_TASKS_DEFAULT_TAB, AVAILABLE_TASKS) == AVAILABLE_TASKS){
				bAvailTask.setChecked(true);
				setTabTextColor(R.id.firstTab);
			} else{
				bReadyReports.setChecked(true);
				setTabTextColor(R.id.secondTab);
			}
			break;
		case READY_REPORTS: 
			tabRoot.setVisibility(View.GONE);
			break;
		case GROUPED_TASKS:
			tabRoot.setVisibility(View.GONE);
			break;
		case TICKETS:
			tabRoot.setVisibility(View.GONE);
			break;
		}
		
	}
	
	/**
	 * Any other id leaves both text colors unchanged.
	 */
	private void setTabTextColor(int checkedId) {
		
		switch (checkedId){
		case R.id.firstTab:
			tabText1.setTextColor(activeColor);
			tabText2.setTextColor(deactiveColor);
			break;
		case R.id.secondTab:
			tabText1.setTextColor(deactiveColor);
			tabText2.setTextColor(activeColor);
			break;
		}
	}


	/**
	 * Pull to refresh list listener
	 */
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			needRefreshFromServer();
		}
	};


	public void needRefreshFromServer() {
		//init coords
		Location lastLocation = SingleLocationService.getLastLocation(getActivity());
		// Without a known location, the coordinates stored earlier stay as they were for the
		// request.
		if (lastLocation != null){
			TaskListSettings.setCoords(getActivity(), (float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());
		}
		
		onNeedRefreshFromServer();
		Log.i("REFRESH FROM SERVER", "REFRESH START");
	}

	private PullToRefreshBase.OnLastItemVisibleListener lastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener(){
		@Override
		public void onLastItemVisible() {
			onLoadMoreList();	
        }
 
	};

	public void startAnimation() {
		list.setRefreshing(true);
	}


	public void startAnimationLoadMore() {
		pbLoadMore.setVisibility(View.VISIBLE);
	}


	/**
	 * Ends both the pull-to-refresh animation and the load-more bar. stopAnimationLoadMore hides
	 * only the bar.
	 */
	public void stopAnimation() {
		list.onRefreshComplete();
		pbLoadMore.setVisibility(View.GONE);
	}
	
	public void stopAnimationLoadMore() {
		
		pbLoadMore.setVisibility(View.GONE);
	}

	
	private boolean movedTooFar(Location location) {
		 
		// Location.distanceBetween writes its result in meters into the first slot of this array.
		float distance[] = new float[1];
		if (getActivity() != null){
			// This compares the coordinates saved by needRefreshFromServer with the given
			// location.
			Location.distanceBetween(TaskListSettings.getLat(getActivity()), TaskListSettings.getLon(getActivity()), location.getLatitude(), location.getLongitude(), distance);
			MALogger.vdf("Last tasksList request was " + (int) distance[0] + " m away");
	
			// For example, 3500 m gives true and 2000 m gives false. With no activity attached the
			// method returns false.
			return distance[0] > 3000F;
		}
		return false;
	}
}
