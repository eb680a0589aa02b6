/*
 * Provides the screen where the user sets task filters, task sorting and a list of grouping
 * "screens", and saves each change as soon as it is made. Four spinners and a text field edit the
 * first five entries of the FilterLab list, which are saved through FilterLab after each change.
 * Two spinners write the task sort field and direction to User. Each screen is rebuilt from User's
 * stored settings in initUi, and is added by initAddButton or removed through
 * clearUserScreenSettings. The shared field count keeps the index of the last shown screen. The
 * fingerprint string from getCurrentSettings is taken in onCreate and compared again on back press
 * to tell GroupedTasksFragment that something changed.
 */
package ru.cyvino.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.utils.Filter;
import ru.cyvino.utils.FilterLab;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

/**
 * onCreate must build every label array and map before initUi runs, because the adapters,
 * allToSpec and the listeners all read them.
 */
public class FilterSettingsActivity extends BaseMAActivity{

    SharedPreferences prefs;
    /**
     * Holds one inflated filter_screen view per stored screen; initUi empties and refills it, and
     * the add button appends to it.
     */
    LinearLayout screensContainer;
    /**
     * Clickable area that appends a new screen; its listener is set once in initAddButton, not in
     * initUi.
     */
    LinearLayout addScreenContainer;
    /**
     * Maps a shown label to a code from 0 to 24 that is stored through User. Every screen spinner
     * turns its selected label into a stored code with this map, so labels are keys and must match
     * the label arrays exactly.
     */
    HashMap<String,Integer> mapOfTypes;
    /**
     * The eight allToSpecMap tables, one per group-by code 0 to 7, turn a stored code from
     * mapOfTypes back into a position in that group-by's spinner array. allToSpec reads them when
     * a screen is rebuilt.
     */
    HashMap<Integer,Integer> allToSpecMap0;
    HashMap<Integer,Integer> allToSpecMap1;
    HashMap<Integer,Integer> allToSpecMap2;
    HashMap<Integer,Integer> allToSpecMap3;
    HashMap<Integer,Integer> allToSpecMap4;
    HashMap<Integer,Integer> allToSpecMap5;
    HashMap<Integer,Integer> allToSpecMap6;
    HashMap<Integer,Integer> allToSpecMap7;
    /**
     * Adapter over groupByValues, shared by the group-by spinner of every screen; its positions
     * are the group-by codes 0 to 7 stored through User.
     */
    ArrayAdapter<String> groupAdapter;
    ArrayAdapter<String> groupSortByAdapter;
    /**
     * Adapter over sortsDirections, so position 0 is descending and 1 is ascending; both the task
     * order spinner and each screen's group order spinner use it.
     */
    ArrayAdapter<String> sortDirs;
    /**
     * Spinners for the first four FilterLab filters; each filter's value is the selected position,
     * where 2 means disabled.
     */
    Spinner filter1;
    Spinner filter2;
    Spinner filter3;
    Spinner filter4;
    /**
     * Indicator icons shown beside a filter while it is in effect and hidden when its filter is
     * disabled or, for the text filter, empty.
     */
    ImageView filter1active;
    ImageView filter2active;
    ImageView filter3active;
    ImageView filter4active;
    ImageView filter5active;
    /**
     * Text filter bound to the fifth FilterLab entry's stringValue.
     */
    EditText filter5;
    /**
     * Kept in a field so initUi can detach the previous watcher before it sets the text again on a
     * rebuild.
     */
    private TextWatcher filter5Watcher;
    /**
     * Fingerprint of all settings taken when the activity is created; onBackPressed compares it
     * with a fresh one.
     */
    String baseSettings;
    /**
     * Order of these labels fixes the group-by codes: 0 project, 1 geo object, 2 bundle, 3 geo
     * sector, 4 and 5 start day and month, 6 and 7 stop day and month.
     */
    private String[] groupByValues;
    private String[] groupSortByValues;
    private String[] filter1SpinnerValues;
    private String[] filter2SpinnerValues;
    private String[] filter3SpinnerValues;
    private String[] filter4SpinnerValues;
    /**
     * Built again from resources in each onCreate; their order fixes the stored task sort codes
     * and direction codes.
     */
    private static String[] sortsDirections;
    private static String[] taskSorts;
    ArrayAdapter<String> taskSortByAdapter;
    /**
     * Set by every listener that changes a setting and by the menu resets.
     */
    private boolean hasChanged;
    /**
     * Label arrays for each group-by. For each group-by, the index of a label here must equal the
     * position that the matching allToSpecMap table gives for that label's code, or rebuilt
     * screens select the wrong item.
     */
    private String[] projectIdGroup;
    private String[] geoObjectGroup;
    private String[] bundleGroup;
    private String[] geoSectorGroup;
    private String[] startDateGroupSort;
    private String[] startDateDayGroup;
    /**
     * Subtitle arrays add a "none" label (code 24) to the group's labels; for month groupings that
     * label is their only item.
     */
    private String[] subtitleStartDateDayGroup;
    private String[] startDateMonthGroup;
    private String[] subtitleStartDateMonthGroup;
    private String[] stopDateGroupSort;
    private String[] stopDateDayGroup;
    private String[] subtitleStopDateDayGroup;
    private String[] stopDateMonthGroup;
    private String[] subtitleStopDateMonthGroup;
    private String[] subtitleProjectIdGroup;
    private String[] subtitleGeoObjectGroup;
    private String[] subtitleBundleGroup;
    private String[] subtitleGeoSectorGroup;
    User user;
    private FilterLab filterLab;

    /**
     * Holds this activity only while it is resumed (set in onResume, cleared in onPause) so other
     * code can reach the visible screen; it is null at every other time.
     */
    public static FilterSettingsActivity activityReference = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_setting);
        // Index in this array is the task sort code that User stores, so reordering the strings
        // changes which field a saved code means.
        taskSorts = new String[]{getString(R.string.tsksort_id), getString(R.string.tsksort_reports_count), getString(R.string.tsksort_updated_at), getString(R.string.tsksort_priority), getString(R.string.tsksort_title), getString(R.string.tsksort_created_at)};
        // Index 0 is descending and 1 is ascending, matching the "desc" and "asc" notes in the
        // group-by defaults.
        sortsDirections = new String[]{getString(R.string.desc),getString(R.string.asc)};
        hasChanged = false;
        groupByValues = new String[]{
                getString(R.string.group_by_project_id),
                getString(R.string.group_by_geo_object),
                getString(R.string.group_by_bundle),
                getString(R.string.group_by_geo_sector),
                getString(R.string.group_by_startday),
                getString(R.string.group_by_startmonth),
                getString(R.string.group_by_endday),
                getString(R.string.group_by_endmonth)
        };
        groupSortByValues = new String[]{
                getString(R.string.group_sortby_id),
        };
        // In all four filter arrays index 0 and 1 are the two states of the filter and index 2 is
        // disabled; the listeners and reset_all rely on 2 meaning disabled.
        filter1SpinnerValues = new String[]{
                getString(R.string.filter1true),
                getString(R.string.filter1false),
                getString(R.string.disabled)
        };
        filter2SpinnerValues = new String[]{
                getString(R.string.filter2true),
                getString(R.string.filter2false),
                getString(R.string.disabled)
        };
        filter3SpinnerValues = new String[]{
                getString(R.string.filter3true),
                getString(R.string.filter3false),
                getString(R.string.disabled)
        };
        filter4SpinnerValues = new String[]{
                getString(R.string.filter4true),
                getString(R.string.filter4false),
                getString(R.string.disabled)
        };
        filter1active = (ImageView) findViewById(R.id.filter1active);
        filter2active = (ImageView) findViewById(R.id.filter2active);
        filter3active = (ImageView) findViewById(R.id.filter3active);
        filter4active = (ImageView) findViewById(R.id.filter4active);
        filter5active = (ImageView) findViewById(R.id.filter5active);
        user = User.getInstance();
        // Private preferences file named "lastuserprefs"; the field is only assigned here in the
        // shown code.
        prefs = this.getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.filteractivity_title));
        }
        filterLab = FilterLab.getInstance(this);
        // Taken before initUi builds the controls, so it reflects the stored state at the moment
        // the screen opens.
        baseSettings = getCurrentSettings();
        groupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groupByValues);
        sortDirs = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, FilterSettingsActivity.sortsDirections);
        groupSortByAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groupSortByValues);
        taskSortByAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, taskSorts);
        // Group-by 0 offers project title, description and id, in the order that allToSpecMap0
        // expects (codes 2, 4, 5 to positions 0, 1, 2).
        projectIdGroup = new String[]{getString(R.string.title_project_title), getString(R.string.title_project_description), getString(R.string.title_project_id)};
        geoObjectGroup = new String[]{getString(R.string.title_geo_object_title), getString(R.string.title_geo_object_address), getString(R.string.title_geo_object_country), getString(R.string.title_geo_object_city), getString(R.string.title_geo_object_street), getString(R.string.title_geo_object_id)};
        geoSectorGroup = new String[]{getString(R.string.title_geo_sector_title), getString(R.string.title_geo_sector_address), getString(R.string.title_geo_sector_country), getString(R.string.title_geo_sector_city), getString(R.string.title_geo_sector_street), getString(R.string.title_geo_sector_id)};
        bundleGroup = new String[]{getString(R.string.title_bundle)};
        startDateDayGroup = new String[]{getString(R.string.title_start_date_day)};
        subtitleStartDateDayGroup = new String[]{getString(R.string.title_start_date_dayofweek), getString(R.string.title_none)};
        startDateGroupSort = new String[]{getString(R.string.title_start_date)};
        startDateMonthGroup = new String[]{getString(R.string.title_start_date_month)};
        subtitleStartDateMonthGroup = new String[]{getString(R.string.title_none)};
        stopDateDayGroup = new String[]{getString(R.string.title_stop_date_day)};
        subtitleStopDateDayGroup = new String[]{getString(R.string.title_stop_date_dayofweek), getString(R.string.title_none)};
        stopDateGroupSort = new String[]{getString(R.string.title_stop_date)};
        stopDateMonthGroup = new String[]{getString(R.string.title_stop_date_month)};
        subtitleStopDateMonthGroup = new String[]{getString(R.string.title_none)};
        subtitleProjectIdGroup = new String[]{getString(R.string.title_project_title), getString(R.string.title_project_description), getString(R.string.title_project_id), getString(R.string.title_none)};
        subtitleGeoObjectGroup = new String[]{getString(R.string.title_geo_object_title), getString(R.string.title_geo_object_address), getString(R.string.title_geo_object_country), getString(R.string.title_geo_object_city), getString(R.string.title_geo_object_street), getString(R.string.title_geo_object_id), getString(R.string.title_none)};
        subtitleGeoSectorGroup = new String[]{getString(R.string.title_geo_sector_title), getString(R.string.title_geo_sector_address), getString(R.string.title_geo_sector_country), getString(R.string.title_geo_sector_city), getString(R.string.title_geo_sector_street), getString(R.string.title_geo_sector_id), getString(R.string.title_none)};
        subtitleBundleGroup = new String[]{getString(R.string.title_bundle), getString(R.string.title_none)};
        addScreenContainer = (LinearLayout)findViewById(R.id.addscreencontainer);
        // initMaps must run before initUi, because allToSpec and the screen listeners read
        // mapOfTypes and the allToSpecMap tables.
        initMaps();
        initUi();
        initAddButton();
    }

    @Override
    protected void onResume() {
        activityReference = this;
        super.onResume();
    }

    @Override
    protected void onPause() {
        activityReference = null;
        super.onPause();
    }

    /**
     * Rebuilds the whole form from stored state: the five filters, the two task sort spinners,
     * then one view per stored screen. It is called again after a screen is deleted and after
     * either menu reset, so it re-reads everything and sets new adapters and listeners each time
     * instead of patching views.
     */
    public void initUi(){
        // Reloads the filters so a rebuild after a reset shows what was just saved; get(0) to
        // get(4) below assume the list has at least five entries.
        filterLab.loadFilters(this);
        final ArrayList<Filter> filters = filterLab.getFilters();
        ArrayAdapter<String> filter1Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filter1SpinnerValues);
        ArrayAdapter<String> filter2Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filter2SpinnerValues);
        ArrayAdapter<String> filter3Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filter3SpinnerValues);
        ArrayAdapter<String> filter4Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filter4SpinnerValues);
        filter1 = (Spinner) findViewById(R.id.spinner_only_able);
        filter1.setAdapter(filter1Adapter);
        // Captured once per rebuild; the listener saves only when the position differs from this.
        // A spinner reports its first selection after layout, and this check keeps that report
        // from setting hasChanged and saving.
        final int chosen1 = filters.get(0).value;
        filter1.setSelection(chosen1);
        filter1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 is "disabled" in filter1SpinnerValues, so the active icon is hidden
                // for it.
                if(position == 2){
                    filter1active.setVisibility(View.GONE);
                }else{
                    filter1active.setVisibility(View.VISIBLE);
                }
                if(chosen1 != position) {
                    hasChanged = true;
                    user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                    // Writes into the lab's live list by index, then saves the whole list, so
                    // index 0 here must stay the filter this spinner edits.
                    filterLab.getFilters().get(0).value = position;
                    filterLab.saveFilters(FilterSettingsActivity.this);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        filter2 = (Spinner) findViewById(R.id.spinner_only_geoobj);
        filter2.setAdapter(filter2Adapter);
        // Same flow as filter1, for the second FilterLab entry.
        final int chosen2 = filters.get(1).value;
        filter2.setSelection(chosen2);
        filter2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 2){
                    filter2active.setVisibility(View.GONE);
                }else{
                    filter2active.setVisibility(View.VISIBLE);
                }
                if(chosen2 != position) {
                    hasChanged = true;
                    user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                    filterLab.getFilters().get(1).value = position;
                    filterLab.saveFilters(FilterSettingsActivity.this);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        filter3 = (Spinner) findViewById(R.id.spinner_only_sector);
        filter3.setAdapter(filter3Adapter);
        // Same flow as filter1, for the third FilterLab entry.
        final int chosen3 = filters.get(2).value;
        filter3.setSelection(chosen3);
        filter3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 2){
                    filter3active.setVisibility(View.GONE);
                }else{
                    filter3active.setVisibility(View.VISIBLE);
                }
                if(chosen3 != position) {
                    hasChanged = true;
                    user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                    filterLab.getFilters().get(2).value = position;
                    filterLab.saveFilters(FilterSettingsActivity.this);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        filter4 = (Spinner) findViewById(R.id.spinner_only_reports);
        filter4.setAdapter(filter4Adapter);
        // Same flow as filter1, for the fourth FilterLab entry; the selection reads the same value
        // that chosen4 holds.
        final int chosen4 = filters.get(3).value;
        filter4.setSelection(filters.get(3).value);
        filter4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 2){
                    filter4active.setVisibility(View.GONE);
                }else{
                    filter4active.setVisibility(View.VISIBLE);
                }
                if(chosen4 != position) {
                    hasChanged = true;
                    user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                    filterLab.getFilters().get(3).value = position;
                    filterLab.saveFilters(FilterSettingsActivity.this);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        filter5 = (EditText) findViewById(R.id.title_contains_filter);
        // The text is shown in lower case because the watcher saves it lowered; the icon is only
        // turned on here, since a fresh layout starts with it in its layout state.
        final String s = filters.get(4).stringValue.toLowerCase();
        if(!MAStringUtils.isEmpty(s)) {
            filter5active.setVisibility(View.VISIBLE);
        }
        // Detaching the old watcher before setText stops the reload from counting as a user edit,
        // which would set hasChanged and save again.
        filter5.removeTextChangedListener(filter5Watcher);
        filter5.setText(s);
        filter5Watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if(MAStringUtils.isEmpty(str)) {
                    filter5active.setVisibility(View.GONE);
                }else{
                    filter5active.setVisibility(View.VISIBLE);
                }
                hasChanged = true;
                user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                filterLab.getFilters().get(4).stringValue = str.toLowerCase();
                filterLab.saveFilters(FilterSettingsActivity.this);
            }
        };
        filter5.addTextChangedListener(filter5Watcher);
        // Stored task sort field and direction, used as positions in taskSorts and
        // sortsDirections.
        final int sortTasksBy = user.getSortTasksBy(this);
        final int sortTasksOrder = user.getSortTasksOrder(this);
        Spinner sortTasksSpinner = (Spinner)findViewById(R.id.sort_tasksby_spinner);
        sortTasksSpinner.setAdapter(taskSortByAdapter);
        sortTasksSpinner.setSelection(sortTasksBy);
        sortTasksSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the filter spinners, no comparison with the loaded value is made, so each
                // reported position, the first one after layout included, is written to User.
                hasChanged = true;
                user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                User.getInstance().setUserSortTasksBy(FilterSettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Spinner sortTasksOrderSpinner = (Spinner)findViewById(R.id.sort_tasksorder_spinner);
        sortTasksOrderSpinner.setAdapter(sortDirs);
        sortTasksOrderSpinner.setSelection(sortTasksOrder);
        sortTasksOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hasChanged = true;
                user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                User.getInstance().setUserSortTasksOrder(FilterSettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Every screen view is removed first, so views from an earlier call are not duplicated.
        screensContainer = (LinearLayout)findViewById(R.id.screenscontainer);
        screensContainer.removeAllViews();
        boolean loop = true;
        // Starts at -1 so the first pass probes screen 0. When the loop ends, count is the index
        // of the last existing screen: with screens 0 and 1 stored, screen 2 returns -1, count
        // drops back from 2 to 1, and a later add creates screen 2.
        count = -1;
        while (loop){
            // Each pass copies the index into a final local so the listeners below keep this
            // screen's index rather than the shared count, which changes later.
            final int tempCount = count + 1;
            count = tempCount;
            // Inflated before the end check, so the last pass creates a view that is never added
            // to the container.
            final View temp = getLayoutInflater().inflate(R.layout.filter_screen,null);
            TextView screenNumber = (TextView)temp.findViewById(R.id.screen_number);
            // Appends the one-based number to the layout's label text, so screen 0 is shown as
            // number 1.
            screenNumber.setText(screenNumber.getText().toString() + " " + (count+1));
            final Spinner tempSortGroups = (Spinner) temp.findViewById(R.id.spinner_group_sort);
            final Spinner tempGroupTitle = (Spinner) temp.findViewById(R.id.spinner_title);
            final Spinner tempGroupSubtitle = (Spinner) temp.findViewById(R.id.spinner_hint);
            final Spinner tempSortGroupsOrder = (Spinner) temp.findViewById(R.id.spinner_group_sort_order);
            int groupBy = user.getGroupBy(this,tempCount);
            // A group-by of -1 from User marks the first index with no stored screen and ends the
            // loop.
            if(groupBy == -1){
                count--;
                temp.findViewById(R.id.groups_sort_container1).setVisibility(View.GONE);
                temp.findViewById(R.id.groupbycontainer).setVisibility(View.GONE);
                loop = false;
            }else{
                final Spinner spinner = (Spinner) temp.findViewById(R.id.spinner_groupby);
                spinner.setAdapter(groupAdapter);
                spinner.setSelection(groupBy);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Only a real change of group-by resets the dependent spinners, so the
                        // report of the loaded selection keeps the stored sort, title and hint.
                        if(user.getGroupBy(FilterSettingsActivity.this, tempCount)!=position) {
                            hasChanged = true;
                            user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                            user.setUserGroupBy(FilterSettingsActivity.this, tempCount, position);
                            // A new group-by changes which labels make sense, so the sort and
                            // subtitle spinners get new adapters before defaults are picked.
                            tempSortGroups.setAdapter(getArrayAdapterByGroupBy(position,"sortgroups"));
                            tempGroupSubtitle.setAdapter(getSubtitleArrayAdapterByGroupBy(position));
                            // Picks defaults per group-by. Date groupings (4 to 7) take their
                            // single sort item, the first subtitle item and ascending order.
                            // Project (0) sorts by project id (index 2 of projectIdGroup) with
                            // description as subtitle. Geo object (1) sorts by its id (index 5)
                            // with address as subtitle. Geo sector (3) sorts by index 3, its city,
                            // with address as subtitle. Bundle (2) takes index 0 for both.
                            // Groupings 0 to 3 sort descending.
                            switch (position){
                                case 4:
                                    tempSortGroups.setSelection(0);
                                    tempGroupSubtitle.setSelection(0);
                                    tempSortGroupsOrder.setSelection(1);
                                    break;
                                case 5:
                                    tempSortGroups.setSelection(0);
                                    tempGroupSubtitle.setSelection(0);
                                    tempSortGroupsOrder.setSelection(1); //asc
                                    break;
                                case 6:
                                    tempSortGroups.setSelection(0);
                                    tempGroupSubtitle.setSelection(0);
                                    tempSortGroupsOrder.setSelection(1);
                                    break;
                                case 7:
                                    tempSortGroups.setSelection(0);
                                    tempGroupSubtitle.setSelection(0);
                                    tempSortGroupsOrder.setSelection(1);
                                    break;
                                case 1:
                                    tempSortGroups.setSelection(5);
                                    tempGroupSubtitle.setSelection(1);
                                    tempSortGroupsOrder.setSelection(0);//desc
                                    break;
                                case 0:
                                    tempSortGroups.setSelection(2);
                                    tempGroupSubtitle.setSelection(1);
                                    tempSortGroupsOrder.setSelection(0);//desc
                                    break;
                                case 3:
                                    tempSortGroups.setSelection(3);
                                    tempGroupSubtitle.setSelection(1);
                                    tempSortGroupsOrder.setSelection(0);//desc
                                    break;
                                case 2:
                                    tempSortGroups.setSelection(0);
                                    tempGroupSubtitle.setSelection(0);
                                    tempSortGroupsOrder.setSelection(0);//desc
                                    break;
                            }
                            // The title spinner always restarts at its first label after a
                            // group-by change.
                            tempGroupTitle.setAdapter(getArrayAdapterByGroupBy(position,"title"));
                            tempGroupTitle.setSelection(0);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                final int sortGroupsBy = user.getSortGroupsBy(this,tempCount);
                final int sortGroupsOrder = user.getSortGroupsOrder(this,tempCount);
                // The sort adapter is built for the stored group-by before the stored code is
                // mapped to a position in it.
                tempSortGroups.setAdapter(getArrayAdapterByGroupBy(groupBy,"sortgroups"));
                // Turns a stored code into a position in this group-by's list: with group-by 1 and
                // a stored sort code 8 (geo object address), allToSpecMap1 gives position 1, which
                // is the address label in geoObjectGroup.
                tempSortGroups.setSelection(allToSpec(sortGroupsBy, user.getGroupBy(this, tempCount)));
                tempSortGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        // Saves the code of the selected label, not its position, so the value
                        // stays the same whichever group-by list showed it.
                        user.setUserSortGroupBy(FilterSettingsActivity.this, tempCount, mapOfTypes.get(tempSortGroups.getSelectedItem().toString()));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                final int sortTitleBy = user.getGroupTitle(this,tempCount);
                tempGroupTitle.setAdapter(getArrayAdapterByGroupBy(groupBy,"title"));
                // Stored title code mapped to a position the same way; a code not in the table
                // falls back to position 0.
                tempGroupTitle.setSelection(allToSpec(sortTitleBy,user.getGroupBy(this,tempCount)),false);
                tempGroupTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserGroupTitle(FilterSettingsActivity.this, tempCount, mapOfTypes.get(tempGroupTitle.getSelectedItem().toString()));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                final int sortGroupHint = user.getGroupHint(this,tempCount);
                tempGroupSubtitle.setAdapter(getSubtitleArrayAdapterByGroupBy(groupBy));
                // Hint positions come from the same tables: with group-by 0 the "none" code 24
                // maps to position 3, the last item of subtitleProjectIdGroup.
                tempGroupSubtitle.setSelection(allToSpec(sortGroupHint,user.getGroupBy(this,tempCount)));
                tempGroupSubtitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserGroupHint(FilterSettingsActivity.this, tempCount, mapOfTypes.get(tempGroupSubtitle.getSelectedItem().toString()));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                tempSortGroupsOrder.setAdapter(sortDirs);
                // Order is stored as a position in sortsDirections, so it needs no mapping.
                tempSortGroupsOrder.setSelection(sortGroupsOrder,false);
                tempSortGroupsOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserSortGroupsOrder(FilterSettingsActivity.this, tempCount, position);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                ImageButton deletebutton = (ImageButton)temp.findViewById(R.id.screen_deletebutton);
                deletebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes this screen's entry, which shifts later screens down by one,
                        // then rebuilds everything so each listener captures the new indexes.
                        count--;
                        clearUserScreenSettings(tempCount);
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        initUi();
                    }
                });
                screensContainer.addView(temp);
            }
        }
    }


    /**
     * Index of the last screen shown, shared by initUi, which resets it, and the add button, which
     * increments it; -1 means no screen.
     */
    private int count = -1;
    /**
     * Attaches the add listener once. Each click asks User to append a screen, takes the next
     * index from count, builds a screen view with default selections and adds it to the current
     * container.
     */
    public void initAddButton(){
        addScreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                // The User store gets the new screen before any listener below writes its fields
                // by tempCount.
                user.addNewScreen(FilterSettingsActivity.this);
                count++;
                final int tempCount = count;
                hasChanged = true;
                final View temp = getLayoutInflater().inflate(R.layout.filter_screen,null);
                TextView screenNumber = (TextView)temp.findViewById(R.id.screen_number);
                // Shown number is the new index plus one, so after screens 0 and 1 the new one
                // shows 3.
                screenNumber.setText(screenNumber.getText().toString() + " " + (tempCount+1));
                final Spinner spinner = (Spinner) temp.findViewById(R.id.spinner_groupby);
                final Spinner tempSortGroups = (Spinner) temp.findViewById(R.id.spinner_group_sort);
                final Spinner tempGroupTitle = (Spinner) temp.findViewById(R.id.spinner_title);
                final Spinner tempGroupSubtitle = (Spinner) temp.findViewById(R.id.spinner_hint);
                final Spinner tempSortGroupsOrder = (Spinner) temp.findViewById(R.id.spinner_group_sort_order);
                // Listener set before the first selection, so this screen's group-by change writes
                // and resets the other spinners like the rebuilt screens do, without the
                // comparison that initUi uses.
                spinner.setAdapter(groupAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserGroupBy(FilterSettingsActivity.this, tempCount, position);
                        tempSortGroups.setAdapter(getArrayAdapterByGroupBy(position,"sortgroups"));
                        tempGroupSubtitle.setAdapter(getSubtitleArrayAdapterByGroupBy(position));
                        switch (position){
                            case 4:
                                tempSortGroups.setSelection(0);
                                tempGroupSubtitle.setSelection(0);
                                tempSortGroupsOrder.setSelection(1);
                                break;
                            case 5:
                                tempSortGroups.setSelection(0);
                                tempGroupSubtitle.setSelection(0);
                                tempSortGroupsOrder.setSelection(1);
                                break;
                            case 6:
                                tempSortGroups.setSelection(0);
                                tempGroupSubtitle.setSelection(0);
                                tempSortGroupsOrder.setSelection(1);
                                break;
                            case 7:
                                tempSortGroups.setSelection(0);
                                tempGroupSubtitle.setSelection(0);
                                tempSortGroupsOrder.setSelection(1);
                                break;
                            case 1:
                                tempSortGroups.setSelection(5);
                                tempGroupSubtitle.setSelection(1);
                                tempSortGroupsOrder.setSelection(0);
                                break;
                            case 0:
                                tempSortGroups.setSelection(2);
                                tempGroupSubtitle.setSelection(1);
                                tempSortGroupsOrder.setSelection(0);
                                break;
                            case 3:
                                tempSortGroups.setSelection(3);
                                tempGroupSubtitle.setSelection(1);
                                tempSortGroupsOrder.setSelection(0);
                                break;
                            case 2:
                                tempSortGroups.setSelection(0);
                                tempGroupSubtitle.setSelection(0);
                                tempSortGroupsOrder.setSelection(0);
                                break;
                        }
                        tempGroupTitle.setAdapter(getArrayAdapterByGroupBy(position,"title"));
                        tempGroupTitle.setSelection(0);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Starts on group-by 0 (project), so the adapters below are built for code 0.
                spinner.setSelection(0);
                tempSortGroups.setAdapter(getArrayAdapterByGroupBy(0,"sortgroups"));
                tempSortGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserSortGroupBy(FilterSettingsActivity.this, tempCount, mapOfTypes.get(tempSortGroups.getSelectedItem().toString()));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Index 2 of projectIdGroup is the project id label, matching the group-by 0
                // default in the switch.
                tempSortGroups.setSelection(2); //project
                tempGroupTitle.setAdapter(getArrayAdapterByGroupBy(0,"title"));
                tempGroupTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserGroupTitle(FilterSettingsActivity.this, tempCount, mapOfTypes.get(tempGroupTitle.getSelectedItem().toString()));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Title starts at project title, subtitle (set at 1 below) at project description,
                // and order (set at 0) at descending.
                tempGroupTitle.setSelection(0);
                tempGroupSubtitle.setAdapter(getSubtitleArrayAdapterByGroupBy(0));
                tempGroupSubtitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserGroupHint(FilterSettingsActivity.this, tempCount, mapOfTypes.get(tempGroupSubtitle.getSelectedItem().toString()));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                tempGroupSubtitle.setSelection(1);
                tempSortGroupsOrder.setAdapter(sortDirs);
                tempSortGroupsOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hasChanged = true;
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        user.setUserSortGroupsOrder(FilterSettingsActivity.this, tempCount, position);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                tempSortGroupsOrder.setSelection(0);
                ImageButton deletebutton = (ImageButton)temp.findViewById(R.id.screen_deletebutton);
                deletebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the entry at this screen's index and rebuilds, which also resets
                        // count from what is stored.
                        clearUserScreenSettings(tempCount);
                        user.setUserFiltersPresent(FilterSettingsActivity.this, true);
                        initUi();
                    }
                });
                screensContainer.addView(temp);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reset_all) {
            User.getInstance().clearUserFilters(this);
            user.setUserFiltersPresent(this,true);
            // Sets every FilterLab entry to 2, the "disabled" position in each filter spinner, and
            // clears each text value, then saves once.
            for(int i = 0;i<filterLab.getFilters().size();i++){
                filterLab.getFilters().get(i).value = 2;
                filterLab.getFilters().get(i).stringValue = "";
            }
            filterLab.saveFilters(this);
            hasChanged = true;
            initUi();
        }else if(id == R.id.reset_to_defaults){
            // With the user's filters off, the reload takes the server's list, which is then saved
            // as the user's.
            User.getInstance().resetUserFilters(this);
            hasChanged = true;
            filterLab.loadFilters(this);
            filterLab.saveFilters(this);
            initUi();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the labels for a screen's sort spinner or, when type is "title", its title spinner.
     * Group-bys 0 to 3 use the same list for both, while date group-bys split into a title list
     * and a sort list. A code outside 0 to 7 leaves the empty array, giving an empty spinner.
     */
    public ArrayAdapter<String> getArrayAdapterByGroupBy(int groupby,String type){
        String spinarray[] = new String[]{};
        switch (groupby){
            case 0:
                spinarray = projectIdGroup;
                break;
            case 1:
                spinarray = geoObjectGroup;
                break;
            case 2:
                spinarray = bundleGroup;
                break;
            case 3:
                spinarray = geoSectorGroup;
                break;
            case 4:
                // Any type string other than "title" gets the sort list, so the literal must match
                // exactly.
                if(type.equals("title")){
                    spinarray = startDateDayGroup;
                }else{
                    spinarray = startDateGroupSort;
                }
                break;
            case 5:
                if(type.equals("title")){
                    spinarray = startDateMonthGroup;
                }else{
                    spinarray = startDateGroupSort;
                }
                break;
            case 6:
                if(type.equals("title"))
                    spinarray = stopDateDayGroup;
                else
                    spinarray = stopDateGroupSort;
                break;
            case 7:
                if(type.equals("title")){
                    spinarray = stopDateMonthGroup;
                }else{
                    spinarray = stopDateGroupSort;
                }
                break;
        }
        return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinarray);
    }

    /**
     * Returns the subtitle list for a group-by; like the other lookup, an unknown code gives an
     * empty adapter.
     */
    public ArrayAdapter<String> getSubtitleArrayAdapterByGroupBy(int groupby){
        String spinarray[] = new String[]{};
        switch (groupby){
            case 0:
                spinarray = subtitleProjectIdGroup;
                break;
            case 1:
                spinarray = subtitleGeoObjectGroup;
                break;
            case 2:
                spinarray = subtitleBundleGroup;
                break;
            case 3:
                spinarray = subtitleGeoSectorGroup;
                break;
            case 4:
                spinarray = subtitleStartDateDayGroup;
                break;
            case 5:
                spinarray = subtitleStartDateMonthGroup;
                break;
            case 6:
                spinarray = subtitleStopDateDayGroup;
                break;
            case 7:
                spinarray = subtitleStopDateMonthGroup;
                break;
        }
        return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinarray);
    }

    /**
     * Fills the label-to-code map and the eight per-group-by tables that reverse it; the codes are
     * what User stores, so changing any of them changes the meaning of saved screens.
     */
    private void initMaps(){
        mapOfTypes = new HashMap<>();
        // Codes 0 to 15 cover geo object, project, bundle and geo sector fields, 16 to 23 the date
        // labels, and 24 "none".
        mapOfTypes.put(getString(R.string.title_geo_object_city), 0);
        mapOfTypes.put(getString(R.string.title_geo_object_title), 1);
        mapOfTypes.put(getString(R.string.title_project_title), 2);
        mapOfTypes.put(getString(R.string.title_bundle), 3);
        mapOfTypes.put(getString(R.string.title_project_description), 4);
        mapOfTypes.put(getString(R.string.title_project_id), 5);
        mapOfTypes.put(getString(R.string.title_geo_object_id), 6);
        mapOfTypes.put(getString(R.string.title_geo_sector_id), 7);
        mapOfTypes.put(getString(R.string.title_geo_object_address), 8);
        mapOfTypes.put(getString(R.string.title_geo_object_country), 9);
        mapOfTypes.put(getString(R.string.title_geo_object_street), 10);
        mapOfTypes.put(getString(R.string.title_geo_sector_title), 11);
        mapOfTypes.put(getString(R.string.title_geo_sector_address), 12);
        mapOfTypes.put(getString(R.string.title_geo_sector_country), 13);
        mapOfTypes.put(getString(R.string.title_geo_sector_city), 14);
        mapOfTypes.put(getString(R.string.title_geo_sector_street), 15);
        mapOfTypes.put(getString(R.string.title_start_date_day), 16);
        mapOfTypes.put(getString(R.string.title_start_date_dayofweek), 17);
        mapOfTypes.put(getString(R.string.title_start_date), 18);
        mapOfTypes.put(getString(R.string.title_start_date_month), 19);
        mapOfTypes.put(getString(R.string.title_stop_date_day), 20);
        mapOfTypes.put(getString(R.string.title_stop_date_dayofweek), 21);
        mapOfTypes.put(getString(R.string.title_stop_date), 22);
        mapOfTypes.put(getString(R.string.title_stop_date_month), 23);
        mapOfTypes.put(getString(R.string.title_none),24);
        //маппинг для группаби (0 или проджект, или геообжект и тд)
        allToSpecMap0 = new HashMap<>();
        // Keys are codes from mapOfTypes and values are positions in projectIdGroup or
        // subtitleProjectIdGroup.
        allToSpecMap0.put(2,0);
        allToSpecMap0.put(4,1);
        allToSpecMap0.put(5,2);
        allToSpecMap0.put(24,3);
        //маппинг для группаби (1 или проджект, или геообжект и тд)
        allToSpecMap1 = new HashMap<>();
        allToSpecMap1.put(1,0);
        allToSpecMap1.put(8,1);
        allToSpecMap1.put(9,2);
        allToSpecMap1.put(0,3);
        allToSpecMap1.put(10,4);
        allToSpecMap1.put(6,5);
        allToSpecMap1.put(24,6);
        //2
        allToSpecMap2 = new HashMap<>();
        allToSpecMap2.put(3,0);
        allToSpecMap2.put(24,1);
        //3
        allToSpecMap3 = new HashMap<>();
        allToSpecMap3.put(11,0);
        allToSpecMap3.put(12,1);
        allToSpecMap3.put(13,2);
        allToSpecMap3.put(14,3);
        allToSpecMap3.put(15,4);
        allToSpecMap3.put(7,5);
        allToSpecMap3.put(24,6);
        //4
        allToSpecMap4 = new HashMap<>();
        // Several codes map to 0 because each date list has one item: title 16, sort 18 and
        // subtitle 17 all select the first item; "none" is second in the subtitle list.
        allToSpecMap4.put(16,0);
        allToSpecMap4.put(17,0);
        allToSpecMap4.put(18,0);
        allToSpecMap4.put(24,1);
        //5
        allToSpecMap5 = new HashMap<>();
        // Month groupings have one item in each list, so every code, "none" included, maps to
        // position 0.
        allToSpecMap5.put(19,0);
        allToSpecMap5.put(24,0);
        allToSpecMap5.put(18,0);
        //6
        allToSpecMap6 = new HashMap<>();
        allToSpecMap6.put(20,0);
        allToSpecMap6.put(21,0);
        allToSpecMap6.put(22,0);
        allToSpecMap6.put(24,1);
        //7
        allToSpecMap7 = new HashMap<>();
        allToSpecMap7.put(22,0);
        allToSpecMap7.put(23,0);
        allToSpecMap7.put(24,0);
    }

    /**
     * Maps a stored code to a spinner position for the given group-by. For example, group-by 3
     * with code 14 (sector city) returns 3. A code missing from the table, or a group-by outside 0
     * to 7, falls through to 0, the first item.
     */
    private int allToSpec(int arg,int groupby) {
        switch (groupby) {
            case 0:
                if (allToSpecMap0.containsKey(arg)) {
                    return allToSpecMap0.get(arg);
                }
                break;
            case 1:
                if (allToSpecMap1.containsKey(arg)) {
                    return allToSpecMap1.get(arg);
                }
                break;
            case 2:
                if (allToSpecMap2.containsKey(arg)) {
                    return allToSpecMap2.get(arg);
                }
                break;
            case 3:
                if (allToSpecMap3.containsKey(arg)) {
                    return allToSpecMap3.get(arg);
                }
                break;
            case 4:
                if (allToSpecMap4.containsKey(arg)) {
                    return allToSpecMap4.get(arg);
                }
                break;
            case 5:
                if (allToSpecMap5.containsKey(arg)) {
                    return allToSpecMap5.get(arg);
                }
                break;
            case 6:
                if (allToSpecMap6.containsKey(arg)) {
                    return allToSpecMap6.get(arg);
                }
                break;
            case 7:
                if (allToSpecMap7.containsKey(arg)) {
                    return allToSpecMap7.get(arg);
                }
                break;
        }
        return 0;
    }

    /**
     * Settings are a JSON array with one object per screen; this copies every object except the
     * one at idx and stores the new array. With three screens and idx 1, objects 0 and 2 remain as
     * new 0 and 1.
     */
    private void clearUserScreenSettings(int idx){
        JSONArray settings;
        String temp2 = user.getSettings(this);
        try {
            settings = new JSONArray(temp2);
            // An index past the end leaves the settings unchanged.
            if((idx+1)>settings.length()){
                return;
            }
            JSONArray newSettings = new JSONArray();
            JSONObject objectToWrite;
            for(int i = 0;i<settings.length();i++){
                if(idx!=i){
                    objectToWrite = settings.getJSONObject(i);
                    newSettings.put(objectToWrite);
                }
            }
            user.setUserSettings(this,newSettings.toString());
        } catch (JSONException e) {
            // A parse failure is logged and nothing is written, so stored settings stay as they
            // were.
            MALogger.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        if(!baseSettings.equals(getCurrentSettings())){
            GroupedTasksFragment.filterSettingsChanged = true;
        }
        super.onBackPressed();
    }

    /**
     * Builds a comparison string by joining, with no separators, the four filter values, the text
     * filter, the stored screen JSON and the two task sort codes. For example, filters 0, 2, 2, 1,
     * text "abc", settings "[...]", sort 3 and order 0 give "0221abc[...]30".
     */
    private String getCurrentSettings(){
        final ArrayList<Filter> filters = filterLab.getFilters();
        String s = "";
        s += filters.get(0).value;
        s += filters.get(1).value;
        s += filters.get(2).value;
        s += filters.get(3).value;
        s += filters.get(4).stringValue;
        s += user.getSettings(this);
        s += user.getSortTasksBy(this);
        s += user.getSortTasksOrder(this);
        return s;
    }

}
