/*
 * Feeds an Android ListView with a task list that is filtered, optionally searched, grouped by a
 * per-screen key and sorted, and always followed by one trailing status row. reLoad copies the
 * eligible tasks from the fragment's GroupScreenHolder into allTasks. Each getCount then runs
 * applyFilters and either searchTasksByValue or regroup, which rebuild groups, ungrouped_tasks and
 * the flat all list that getItem and getView index. getView draws GroupHolder, TitleHolder and
 * Task rows in different layouts, and the position equal to all.size() becomes the helper row.
 * Tapping a group opens the next screen level with the tasks from filterBySelection, and tapping a
 * task starts TaskDetailActivity. Grouping, group titles and hints, sort keys and cell texts are
 * read from User settings each time they are used.
 */
package ru.cyvino.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.cyvino.FORAppApplication;
import ru.cyvino.GroupScreenHolder;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.database.model.Task;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.AddressFormatter;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.DistanceFormatter;
import ru.cyvino.utils.Filter;
import ru.cyvino.utils.FilterLab;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.Plural;

/**
 * State shared across calls on the list's path: allTasks is the working set that applyFilters
 * narrows, while groups, ungrouped_tasks and all are replaced as whole lists by each regroup or
 * search rather than edited from outside.
 */
public class GroupedTasksAdapter extends BaseAdapter
{
    
    //список групп
    private volatile List < GroupHolder > groups = new ArrayList <> ();

    //список тасков без группы
    private volatile List < Task > ungrouped_tasks = new ArrayList <> ();

    //massiv dla vseh
    private volatile List < Object > all = new ArrayList <> ();

    /**
     * Working task set: reLoad refills it from the fragment, and applyFilters assigns narrower
     * lists to it, so its size after filtering is what the helper row reports when no search is
     * active.
     */
    public List < Task > allTasks = new ArrayList <> ();
    /**
     * When null, getCount counts the current rows without filtering or regrouping, and getTitle
     * and getHint return empty strings; the click handlers read it when tapped rather than when
     * the row is bound.
     */
    public GroupedTasksFragment fragment;
    /**
     * When true, the helper row shows the failure text, and a tap on the helper row asks the
     * fragment to refresh from the server.
     */
    private boolean listUpdateError = false;
    /**
     * A non-empty value makes getCount call searchTasksByValue instead of regroup, which gives a
     * flat list without groups or separators.
     */
    public String searchValue;

    /**
     * getHelperView checks isSyncing before isUpdating; both show the spinning image, and only
     * syncing also shows a text.
     */
    private boolean isUpdating = false;
    boolean isSyncing = false;

    /**
     * The "LLLL" pattern gives the standalone month name, formatted in the default locale in force
     * when the adapter was created; group title types 19 and 23 use it.
     */
    SimpleDateFormat month_date = new SimpleDateFormat("LLLL");

    /**
     * Builds a fresh allTasks list rather than filtering the old one, so filters that applyFilters
     * applied earlier do not carry over. Without a fragment the previous allTasks is kept.
     */
    public void reLoad ()
    {
        if (fragment == null)
        {
            return;
        }

        List < Task > temp = fragment.groupScreenHolder.tasks;
        allTasks = new ArrayList <> ();
        for (int a = 0;a < temp.size();a++)
        {
            // A task is kept when it has a reservation or is reservable by the worker; for
            // example, of three tasks where only one has neither, two are kept.
            if (temp.get (a).reservation != null)
            {
                allTasks.add (temp.get (a));
            }
            else if (temp.get (a).reservableByWorker)
            {
                allTasks.add (temp.get (a));
            }
        }
    }

    /**
     * Rebuilds the row lists from allTasks in a fixed order: group by the screen's setting, sort
     * groups, sort ungrouped tasks, then lay out all. The settings are read on every call, so a
     * changed preference shows on the next getCount.
     */
    public void regroup ()
    {
        // New lists instead of clear(), because the grouping methods only append to groups and
        // ungrouped_tasks and nothing from the previous pass may remain.
        all = new ArrayList <> ();
        groups = new ArrayList <> ();
        ungrouped_tasks = new ArrayList <> ();

        // With no fragment there is no screen number to read, so grouping falls back to 0, by
        // project.
        int groupBy = 0;
        if (fragment != null)
        {
            groupBy = User.getInstance ().getGroupBy (FORAppApplication.getInstance (), fragment.groupScreenHolder.screenNumber);
        }
        // -1 turns grouping off and puts every task in ungrouped_tasks; 0 to 7 select a grouping
        // method; any other value matches no case and leaves both lists empty.
        switch (groupBy)
        {
            case -1:
                ungrouped_tasks.addAll (allTasks);
                break;
            case 0:
                groupByProjectId ();
                break;
            case 1:
                groupByGeoObjectID ();
                break;
            case 2:
                groupByBundle ();
                break;
            case 3:
                groupBySectorID ();
                break;

            case 4:
                groupByStartDay ();
                break;
            case 5:
                groupByStartMonth ();
                break;
            case 6:
                groupByEndDay ();
                break;
            case 7:
                groupByEndMonth ();
                break;
        }

        // Task sorting is one global setting, while group sorting below is read per screen number.
        int sortTasksBy = User.getInstance ().getSortTasksBy (FORAppApplication.getInstance ());
        int sortTasksOrder = User.getInstance ().getSortTasksOrder (FORAppApplication.getInstance ());
        // Without a fragment or screen holder the method stops before building all, so all stays
        // the empty list created above and only the helper row is shown.
        if (fragment == null)
        {
            return;
        }
        if (fragment.groupScreenHolder == null)
        {
            return;
        }
        int sortGroupsBy = User.getInstance ().getSortGroupsBy (FORAppApplication.getInstance (), fragment.groupScreenHolder.screenNumber);
        int sortGroupsOrder = User.getInstance ().getSortGroupsOrder (FORAppApplication.getInstance (), fragment.groupScreenHolder.screenNumber);
        // The numbering follows getTitle's title types; 16 to 19 are start-date titles and share
        // the start-date comparator, 20 to 23 share the end-date one, and -1 keeps first-seen
        // order.
        if (sortGroupsBy != -1)
        {
            switch (sortGroupsBy)
            {
                case 0:
                    sortGroupsByGeoObjectCity (sortGroupsOrder);
                    break;
                case 1:
                    sortGroupsByGeoObjectTitle (sortGroupsOrder);
                    break;
                case 2:
                    sortGroupsByProjectTitle (sortGroupsOrder);
                    break;
                case 3:
                    sortGroupsByBundle (sortGroupsOrder);
                    break;
                case 4:
                    sortGroupsByProjectDescription (sortGroupsOrder);
                    break;
                case 5:
                    sortGroupsByProjectId (sortGroupsOrder);
                    break;
                case 6:
                    sortGroupsByGeoObjectId (sortGroupsOrder);
                    break;
                case 7:
                    sortGroupsByGeoSectorId (sortGroupsOrder);
                    break;
                case 8:
                    sortGroupsByGeoObjectAddress (sortGroupsOrder);
                    break;
                case 9:
                    sortGroupsByGeoObjectCountry (sortGroupsOrder);
                    break;
                case 10:
                    sortGroupsByGeoObjectStreet (sortGroupsOrder);
                    break;
                case 11:
                    sortGroupsByGeoSectorTitle (sortGroupsOrder);
                    break;
                case 12:
                    sortGroupsByGeoSectorAddress (sortGroupsOrder);
                    break;
                case 13:
                    sortGroupsByGeoSectorCountry (sortGroupsOrder);
                    break;
                case 14:
                    sortGroupsByGeoSectorCity (sortGroupsOrder);
                    break;
                case 15:
                    sortGroupsByGeoSectorStreet (sortGroupsOrder);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    sortGroupsByStartDate (sortGroupsOrder);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    sortGroupsByEndDate (sortGroupsOrder);
                    break;

            }
        }

        // Only ungrouped_tasks is sorted here; groups hold counts, not task lists.
        if (sortTasksBy != -1)
        {
            switch (sortTasksBy)
            {
                case 0:
                    sortTasksByID (sortTasksOrder);
                    break;
                case 1:
                    sortTasksByReportsCount (sortTasksOrder);
                    break;
                case 2:
                    sortTasksByUpdatedAt (sortTasksOrder);
                    break;
                case 3:
                    sortTasksByPriority (sortTasksOrder);
                    break;
                case 4:
                    sortTasksByTitle (sortTasksOrder);
                    break;
                case 5:
                    sortTasksByCreatedAt (sortTasksOrder);
                    break;
            }
        }

        // Separators appear only when there is at least one group: a groups title first, and a
        // tasks title only if tasks remain ungrouped. Example: 2 groups and 3 ungrouped tasks give
        // 1 + 2 + 1 + 3 = 7 rows, and getCount then reports 8 because of the helper row.
        if (groups.size () > 0)
        {
            all.add (getTitleHolder ("groups", groupBy));
            all.addAll (groups);
            if (ungrouped_tasks.size () > 0)
            {
                all.add (getTitleHolder ("tasks", groupBy));
            }
        }
        // Without groups the ungrouped tasks are listed with no separator at all.
        all.addAll (ungrouped_tasks);
    }

    /**
     * Picks from allTasks the tasks that belong to the tapped group under the screen's current
     * groupBy, to become the next level's task list. Returns null when the group or fragment is
     * null, which makes the click handler return early; a groupBy of -1 or outside 0 to 7 matches
     * no case and gives an empty list.
     */
    public List < Task > filterBySelection (GroupHolder group)
    {
        List < Task > result = new ArrayList <> ();
        if (group != null && fragment != null)
        {
            // The setting is read through the fragment's activity here, while regroup reads it
            // through the application instance.
            int groupBy = User.getInstance ().getGroupBy (fragment.getActivity (), fragment.groupScreenHolder.screenNumber);

            for (int a = 0;a < allTasks.size ();a++)
            {

                switch (groupBy)
                {
                    case 0:
                        // Compares against the group's projectId, which updateHolderFields copied
                        // from the group's first task.
                        if (allTasks.get (a).getProjectId () == group.projectId)
                        {
                            result.add (allTasks.get (a));
                        }
                        break;
                    case 1:
                        // Tasks without a geo object can never match, just as groupByGeoObjectID
                        // left them ungrouped.
                        if (allTasks.get (a).getGeoObject () != null)
                        {
                            if (allTasks.get (a).getGeoObject ().getId () == group.geoObjectId)
                            {
                                result.add (allTasks.get (a));
                            }
                        }
                        break;
                    case 2:
                        // Members are matched by bundle string equality, not by the hashCode that
                        // groupByBundle used as the group id.
                        if (allTasks.get (a).bundle != null)
                        {
                            if (allTasks.get (a).bundle.equals (group.bundle))
                            {
                                result.add (allTasks.get (a));
                            }
                        }
                        break;
                    case 3:
                        if (allTasks.get (a).getGeoSector () != null)
                        {
                            // Tasks without a sector are skipped, matching groupBySectorID's
                            // ungrouped bucket.
                            if (allTasks.get (a).getGeoSector ().getId () == group.geoSectorId)
                            {
                                result.add (allTasks.get (a));
                            }
                        }

                        break;
                    case 4:

                        // The task's startDate and the group's startDate are both turned into the
                        // same day key that groupByStartDay builds, and the task joins when the
                        // two keys are equal.
                        if (allTasks.get (a).reservation != null && allTasks.get (a).reservation.startDate != 0)
                        {


                            Calendar calendar = Calendar.getInstance ();
                            // The stored value is multiplied by 1000 to give milliseconds for
                            // Calendar.
                            calendar.setTimeInMillis (allTasks.get (a).reservation.startDate * 1000);

                            // The key is DATE, zero-based MONTH and YEAR joined as decimal text;
                            // DATE 5, MONTH 2 and YEAR 2024 give the string "522024" and the key
                            // 522024.
                            long task = Long.parseLong ("" + calendar.get (Calendar.DATE) + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            calendar.setTimeInMillis (group.startDate * 1000);
                            long groupDate = Long.parseLong ("" + calendar.get (Calendar.DATE) + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            if (task == groupDate)
                            {
                                result.add (allTasks.get (a));
                            }
                        }
                        break;
                    case 5:
                        // Month grouping uses the same guards as the day case but a key without
                        // the day.
                        if (allTasks.get (a).reservation != null && allTasks.get (a).reservation.startDate != 0)
                        {

                            Calendar calendar = Calendar.getInstance ();
                            calendar.setTimeInMillis (allTasks.get (a).reservation.startDate * 1000);

                            // MONTH 2 and YEAR 2024 give "22024", so every start date in that
                            // month and year yields 22024.
                            long task = Long.parseLong ("" + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            calendar.setTimeInMillis (group.startDate * 1000);
                            long groupDate = Long.parseLong ("" + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            if (task == groupDate)
                            {
                                result.add (allTasks.get (a));
                            }
                        }
                        break;
                    case 6:
                        // The end-date cases mirror the start-date ones, using reservation.endDate
                        // and group.endDate.
                        if (allTasks.get (a).reservation != null && allTasks.get (a).reservation.endDate != 0)
                        {

                            Calendar calendar = Calendar.getInstance ();
                            calendar.setTimeInMillis (allTasks.get (a).reservation.endDate * 1000);

                            long task = Long.parseLong ("" + calendar.get (Calendar.DATE) + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            calendar.setTimeInMillis (group.endDate * 1000);
                            long groupDate = Long.parseLong ("" + calendar.get (Calendar.DATE) + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            if (task == groupDate)
                            {
                                result.add (allTasks.get (a));
                            }
                        }
                        break;
                    case 7:
                        // Same month key as groupByEndMonth, built from the end dates.
                        if (allTasks.get (a).reservation != null && allTasks.get (a).reservation.endDate != 0)
                        {

                            Calendar calendar = Calendar.getInstance ();
                            calendar.setTimeInMillis (allTasks.get (a).reservation.endDate * 1000);

                            long task = Long.parseLong ("" + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            calendar.setTimeInMillis (group.endDate * 1000);
                            long groupDate = Long.parseLong ("" + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                            if (task == groupDate)
                            {
                                result.add (allTasks.get (a));
                            }
                        }
                        break;
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Only sets the flag that getHelperView reads; the row changes when the list next asks for its
     * views.
     */
    public void setUpdating (boolean updating)
    {
        this.isUpdating = updating;
    }

    /**
     * Read by getHelperView for both the message and the helper row's tap handler.
     */
    public void setUpdateError (boolean update)
    {
        listUpdateError = update;
    }

    /**
     * Takes precedence over the updating flag when the helper row is drawn.
     */
    public void setSyncing (boolean syncing)
    {
        isSyncing = syncing;
    }

    /**
     * With a fragment, every call runs applyFilters and then either a search or a regroup, so all
     * is rebuilt whenever the list asks for its size. The +1 is the helper row, so an empty list
     * still reports 1; without a fragment the current all is counted as it stands.
     */
    @Override
    public int getCount ()
    {
        int result = 0;
        if (fragment == null)
        {
            result = all.size ();
        }
        else
        {
            applyFilters ();
            if (!MAStringUtils.isEmpty (searchValue))
            {
                searchTasksByValue ();
            }
            else
            {
                regroup ();
            }
            result = all.size ();
        }
        return result + 1;
    }

    @Override
    public Object getItem (int i)
    {
        // The extra last position is the helper row and has no backing object; an index above
        // all.size() throws from List.get.
        if (all.size () == i)
        {
            return null;
        }
        return all.get (i);
    }

    @Override
    public long getItemId (int i)
    {

        // Ids only separate the helper row (0) from content rows (1); they are not unique per
        // item.
        if (all.size () == i)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Builds one of four row kinds by position: the helper row at all.size(), a freshly inflated
     * group row, a freshly inflated separator, or a task row that reuses a ViewHolder-tagged view.
     * Any exception is printed, and view is returned as it stands at that point.
     */
    @Override
    public View getView (int i, View view, ViewGroup viewGroup)
    {
        try
        {
            // Positions past the helper row hand back the recycled view unchanged.
            if (i > (all.size () + 1))
            {
                return view;
            }

            // The list's own activity: a replaced screen's list may still be laid out after
            // changeFragment has cut the adapter's link to its fragment.
            final Activity C;
            C = (Activity) viewGroup.getContext ();

            // Checked before all.get(i), because this index has no element.
            if (i == all.size ())
            {
                return getHelperView (viewGroup);
            }
            // Group rows are inflated fresh on every bind instead of being recycled.
            if (all.get (i) instanceof GroupHolder)
            {
                final GroupHolder temp = (GroupHolder) all.get (i);

                // Clearing the tag stops the task branch from treating this recycled view as a
                // prepared task row if it is handed back later.
                if (view != null)
                {
                    view.setTag (null);
                }

                LayoutInflater inflater = LayoutInflater.from (C);
                View groupView = inflater.inflate (R.layout.list_item_tasksgroup, viewGroup, false);

                groupView.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        if (fragment != null)
                        {
                            GroupScreenHolder nextLevelHolder = new GroupScreenHolder ();
                            // The next level raises the screen number, which keys the per-screen
                            // grouping, title, hint and group-sort settings, and keeps a link back
                            // to the current holder.
                            nextLevelHolder.screenNumber = fragment.groupScreenHolder.screenNumber + 1;
                            nextLevelHolder.previousGroup = fragment.groupScreenHolder;
                            nextLevelHolder.tasks = filterBySelection (temp);
                            // A null list means filterBySelection had no group or fragment, so no
                            // new screen is opened.
                            if (nextLevelHolder.tasks == null)
                            {
                                return;
                            }
                            fragment.changeFragment (1, nextLevelHolder);
                        }

                    }
                });
                TextView tasksgroup_title = (TextView) groupView.findViewById (R.id.taskgroup_title);
                tasksgroup_title.setText (temp.title);

                TextView tasksgroup_hint = (TextView) groupView.findViewById (R.id.taskgroup_description);
                // A missing description shows as an empty line, not as a null text.
                tasksgroup_hint.setText (MAStringUtils.isEmpty (temp.description) ? "" : temp.description);

                // taskCount always starts with the number, so it is never empty; the line is
                // "tasks, reports" when reportscount is above 0 and only the task part otherwise,
                // for example taskscount 5 with reportscount 0 shows just the five-task phrase.
                String taskCount = "" + temp.taskscount + " " + Plural.format (temp.taskscount, C.getString (R.string.task_1), C.getString (R.string.task_2), C.getString (R.string.task_3));
                // Plural.format is given the three plural forms of "report" and picks one for the
                // count.
                String runningReports = temp.reportscount > 0 ? ("" + temp.reportscount + " " + Plural.format (temp.reportscount, C.getString (R.string.report_1), C.getString (R.string.report_2), C.getString (R.string.report_3))) : "";
                TextView tasksgroup_count = (TextView) groupView.findViewById (R.id.taskgroup_count);
                if (!taskCount.isEmpty () && !runningReports.isEmpty ())
                {
                    tasksgroup_count.setText (taskCount + ", " + runningReports);
                }
                else
                {
                    if (!taskCount.isEmpty ())
                    {
                        tasksgroup_count.setText (taskCount);
                    }
                    else
                    {
                        tasksgroup_count.setText (runningReports);
                    }
                }
                return groupView;
            }
            else if (all.get (i) instanceof TitleHolder)
            {
                final TitleHolder temp = (TitleHolder) all.get (i);
                if (view != null)
                {
                    view.setTag (null);
                }
                LayoutInflater inflater = LayoutInflater.from (C);
                // Separator rows are inflated fresh, like group rows, and carry no ViewHolder.
                View separatorView = inflater.inflate (R.layout.grouped_fragment_separator, viewGroup, false);
                TextView taskgroup_title = (TextView) separatorView.findViewById (R.id.separatortext);
                taskgroup_title.setText (temp.text);
                return separatorView;
            }
            else
            {

                ViewHolder holder;
                // Инициализация

                if (view != null && view.getTag () != null)
                {
                    holder = (ViewHolder) view.getTag ();
                }
                else
                {
                    LayoutInflater inflater = LayoutInflater.from (C);
                    view = inflater.inflate (R.layout.list_item_groupped_task, viewGroup, false);
                    holder = new ViewHolder ();
                    holder.projectTitle = (TextView) view.findViewById (R.id.projectTitle);
                    holder.title = (TextView) view.findViewById (R.id.taskTitle);
                    holder.address = (TextView) view.findViewById (R.id.taskAddress);
                    holder.firstContainer = (LinearLayout) view.findViewById (R.id.firstContainer);
                    holder.reportsInProgressText = (TextView) view.findViewById (R.id.reportsInProgress);

                    view.setTag (holder);
                }

                // Any position that is neither a group nor a title is cast to Task; all holds only
                // these three kinds.
                final Task task = (Task) all.get (i);

                // The top line's content depends on the cell project title setting, with a
                // fallback of the task label and id.
                holder.projectTitle.setText (getProjectTitleText (task));

                String title_text = getTaskTitleText (task);
                holder.title.setText (title_text);
                // A blank title hides the view, so types that return "" do not leave an empty
                // line.
                holder.title.setVisibility (MAStringUtils.isBlank (title_text) ? View.GONE : View.VISIBLE);

                // Hint type 0 shows the geo object's or sector's address plus the distance from
                // the last known location; any other type shows the field that getTaskHintText
                // picks.
                if (User.getInstance ().getCellHintType (FORAppApplication.getInstance ()) == 0)
                {
                    if (task.isGeo ())
                    {
                        // Only latitude and longitude are set on this Location, which is all
                        // distanceTo uses.
                        Location taskLocation = new Location (LocationManager.PASSIVE_PROVIDER);
                        Location unnormalizedLocation = SingleLocationService.getLastLocation (C);
                        holder.address.setVisibility (View.VISIBLE);
                        // The geo object takes precedence over the sector when a task has both.
                        if (task.getGeoObject () != null)
                        {

                            StringBuilder distance = new StringBuilder ();
                            distance.append (AddressFormatter.format (task.getGeoObject ()));

                            taskLocation.setLatitude (task.getGeoObject ().getLtd ());
                            taskLocation.setLongitude (task.getGeoObject ().getLgt ());

                            // With no last known location the distance in parentheses is left out
                            // and only the address is shown.
                            if (unnormalizedLocation != null)
                            {
                                distance.append (" (");
                                // DistanceFormatter receives the distance in metres as returned by
                                // Location.distanceTo.
                                distance.append (DistanceFormatter.format (C, taskLocation.distanceTo (unnormalizedLocation)));
                                distance.append (")");
                            }

                            holder.address.setText (distance.toString ());
                        }
                        else if (task.getGeoSector () != null)
                        {

                            StringBuilder distance = new StringBuilder ();
                            distance.append (AddressFormatter.format (task.getGeoSector ()));

                            taskLocation.setLatitude (task.getGeoSector ().getLtd ());
                            taskLocation.setLongitude (task.getGeoSector ().getLgt ());

                            if (unnormalizedLocation != null)
                            {
                                distance.append (" (");
                                distance.append (DistanceFormatter.format (C, taskLocation.distanceTo (unnormalizedLocation)));
                                distance.append (")");
                            }

                            holder.address.setText (distance.toString ());
                        }
                    }
                    else
                    {
                        holder.address.setVisibility (View.GONE);
                    }
                }
                else
                {
                    // For hint types other than 0 the address line is always visible, even if the
                    // chosen field is empty.
                    holder.address.setVisibility (View.VISIBLE);
                    holder.address.setText (getTaskHintText (task));
                }

                // occupy is empty only for a reserved task whose scenario is downloaded; an
                // unreserved task always gets the "can be taken" text.
                String occupy = task.reservation != null ?
                        (task.hasDownloadedScenario () ? "" : (C.getResources ().getString (R.string.need_to_download_form))) :
                        (C.getResources ().getString (R.string.can_be_taken));

                // Same plural handling as the group row, for this task's running reports.
                String reportsInProgress = task.runningReports > 0 ?
                        ("" + task.runningReports + " " + Plural.format (task.runningReports, C.getString (R.string.report_1), C.getString (R.string.report_2), C.getString (R.string.report_3))) :
                        "";
                // The status line is hidden only when both parts are empty; for example, a
                // reserved task with a downloaded scenario and 3 running reports shows only the
                // reports phrase.
                if (occupy.isEmpty () && reportsInProgress.isEmpty ())
                {
                    holder.reportsInProgressText.setVisibility (View.GONE);
                }
                else
                {
                    holder.reportsInProgressText.setVisibility (View.VISIBLE);
                    if (!occupy.isEmpty () && !reportsInProgress.isEmpty ())
                    {
                        holder.reportsInProgressText.setText (occupy + ", " + reportsInProgress);
                    }
                    else
                    {
                        if (!occupy.isEmpty ())
                        {
                            holder.reportsInProgressText.setText (occupy);
                        }
                        else
                        {
                            holder.reportsInProgressText.setText (reportsInProgress);
                        }
                    }
                }
                holder.firstContainer.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        // C is the list's own activity, so the detail screen is started from it,
                        // and its result comes back to that activity's onActivityResult under
                        // request code 234.
                        Intent intent = new Intent (C, TaskDetailActivity.class);
                        // Static field: the current fragment is handed to the detail screen this
                        // way rather than through the intent.
                        TaskDetailActivity.lastGroupedFragment = fragment;
                        // Only the task id goes in the intent; the detail screen looks the task up
                        // itself.
                        intent.putExtra ("task_id", task.getId ());
                        C.startActivityForResult (intent, 234);
                    }
                });

            }
        }
        catch (Exception e)
        {
            // A failure while binding is only printed; the list gets whatever view was set before
            // the failure.
            e.printStackTrace ();
        }
        // Task rows arrive here with view set to the bound row; the other branches return earlier.
        return view;
    }

    /**
     * Inflates the status row that follows the content: a sync text with a spinner, a spinner
     * alone while updating, or a summary text. It calls getCount() again, which reruns filtering
     * and regrouping before the summary is chosen.
     */
    private View getHelperView (ViewGroup viewgroup)
    {
        Context C = viewgroup.getContext ();
        LayoutInflater layoutInflater = LayoutInflater.from (viewgroup.getContext ());
        View view = layoutInflater.inflate (R.layout.tasks_list_helper_item, viewgroup, false);
        final TextView helperString = (TextView) view.findViewById (R.id.helper_string);
        final ImageView loadingImage = (ImageView) view.findViewById (R.id.loading_image);
        // After that rerun, listCount equals all.size(), that is content rows including
        // separators.
        int listCount = getCount () - 1;
        if (isSyncing)
        {
            helperString.setVisibility (View.VISIBLE);
            helperString.setText (MAStringUtils.isEmpty ("") ? C.getString (R.string.my_tasks_sync) : "");
            loadingImage.setVisibility (View.VISIBLE);
            // The rotation starts on every bind because the row is inflated fresh each time.
            loadingImage.startAnimation (AnimationHelper.getRotateAnimation ());
        }
        else if (isUpdating)
        {
            // While updating only the spinner shows; the text is hidden rather than emptied.
            helperString.setVisibility (View.GONE);
            loadingImage.setVisibility (View.VISIBLE);
            loadingImage.startAnimation (AnimationHelper.getRotateAnimation ());
        }
        else
        {
            helperString.setVisibility (View.VISIBLE);
            loadingImage.setVisibility (View.GONE);
            // clearAnimation is called so the image stops rotating as well as being hidden.
            loadingImage.clearAnimation ();

            // Without search the count is allTasks.size(), so grouped screens report tasks rather
            // than rows; with search all holds only tasks, so its size is the hit count.
            int tasksCount = MAStringUtils.isEmpty (searchValue) ? allTasks.size () : this.all.size ();

            // The error text wins, then the empty-list text when listCount is 0, then a phrase
            // such as 7 plus the matching plural form of "task".
            String message = listUpdateError ? C.getString (R.string.list_updated_failed) :
                    (listCount == 0 ? C.getString (R.string.no_tasks) :
                        ("" + tasksCount + " " + Plural.format (tasksCount, C.getString (R.string.task_1), C.getString (R.string.task_2), C.getString (R.string.task_3))));

            helperString.setText (message);
        }
        view.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // Taps only act after a failed update; otherwise the row ignores them.
                if (listUpdateError)
                {
                    fragment.onNeedRefreshFromServer ();
                }
            }
        });
        return view;
    }

    /**
     * Replaces the grouped layout with a flat list: the tasks from allTasks whose Task.contains
     * matches searchValue, sorted by the global task sort setting. groups keeps whatever the last
     * regroup built, but none of it is placed in all.
     */
    private void searchTasksByValue ()
    {
        List < Task > temp = new ArrayList <> ();
        for (int a = 0;a < allTasks.size ();a++)
        {
            if (allTasks.get (a).contains (searchValue))
            {
                temp.add (allTasks.get (a));
            }
        }
        // The sort methods below work on ungrouped_tasks, so the hits must be stored there before
        // sorting.
        ungrouped_tasks = temp;

        int sortTasksBy = User.getInstance ().getSortTasksBy (FORAppApplication.getInstance ());
        int sortTasksOrder = User.getInstance ().getSortTasksOrder (FORAppApplication.getInstance ());
        if (sortTasksBy != -1)
        {
            switch (sortTasksBy)
            {
                case 0:
                    sortTasksByID (sortTasksOrder);
                    break;
                case 1:
                    sortTasksByReportsCount (sortTasksOrder);
                    break;
                case 2:
                    sortTasksByUpdatedAt (sortTasksOrder);
                    break;
                case 3:
                    sortTasksByPriority (sortTasksOrder);
                    break;
                case 4:
                    sortTasksByTitle (sortTasksOrder);
                    break;
                case 5:
                    sortTasksByCreatedAt (sortTasksOrder);
                    break;
            }
        }

        // all is filled in a new list and assigned in one step, so the field never points at a
        // half-built list.
        List < Object > tempa = new ArrayList <> ();
        tempa.addAll (ungrouped_tasks);
        all = tempa;
    }

    /**
     * Groups every task by project id; unlike the other grouping methods it has no zero-id bucket,
     * so ungrouped_tasks stays empty. Each new group takes its title, hint and sort fields from
     * the first task with that id, and later tasks only add to its counts.
     */
    private void groupByProjectId ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            // A one-task holder is built for every task and either merged into an existing group
            // or added as a new one.
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            holder.id = allTasks.get (a).getProjectId ();

            // The existing group is found through GroupHolder's equals; on a match it gains one
            // task and this task's running reports. Example: three tasks of one project with 1, 0
            // and 2 running reports give one group with taskscount 3 and reportscount 3.
            if (groups.contains (holder))
            {
                groups.get (groups.indexOf (holder)).taskscount++;
                groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
            }
            else
            {
                // The title is chosen by the screen's group title type; the id passed in is shown
                // only by types 5 to 7.
                String temp = getTitle (allTasks.get (a), holder.id);
                if (MAStringUtils.isEmpty (temp))
                {
                    // An empty title is replaced by a generic group label so no group row has a
                    // blank title.
                    temp = fragment.getString (R.string.just_group);
                }
                holder.title = temp;

                // The hint falls back to "" rather than to a label.
                temp = getHint (allTasks.get (a), holder.id);
                if (MAStringUtils.isEmpty (temp))
                {
                    temp = "";
                }
                holder.description = temp;

                // Sort fields are filled only when the group is created, so they always come from
                // its first task.
                holder = updateHolderFields (holder, allTasks.get (a));
                groups.add (holder);
            }
        }
    }

    /**
     * Keys groups by geo object id; a task without a geo object gets id 0 and goes to
     * ungrouped_tasks, as does one whose object id is 0.
     */
    private void groupByGeoObjectID ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            if (allTasks.get (a).getGeoObject () == null)
            {
                holder.id = 0;
            }
            else
            {
                holder.id = allTasks.get (a).getGeoObject ().getId ();
            }
            // Id 0 is the ungrouped marker in this method and the ones below.
            if (holder.id == 0l)
            {
                ungrouped_tasks.add (allTasks.get (a));
            }
            else
            {
                if (groups.contains (holder))
                {
                    groups.get (groups.indexOf (holder)).taskscount++;
                    groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
                }
                else
                {
                    String temp = getTitle (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = fragment.getString (R.string.just_group);
                    }
                    holder.title = temp;

                    temp = getHint (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = "";
                    }
                    holder.description = temp;

                    holder = updateHolderFields (holder, allTasks.get (a));
                    groups.add (holder);
                }
            }
        }
    }

    /**
     * Keys groups by the bundle's hashCode; a task with an empty bundle gets id 0 and stays
     * ungrouped. filterBySelection later matches members by bundle string equality.
     */
    private void groupByBundle ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            if (MAStringUtils.isEmpty (allTasks.get (a).bundle))
            {
                holder.id = 0;
            }
            else
            {
                holder.id = allTasks.get (a).bundle.hashCode ();
            }
            if (holder.id == 0l)
            {
                ungrouped_tasks.add (allTasks.get (a));
            }
            else
            {
                if (groups.contains (holder))
                {
                    groups.get (groups.indexOf (holder)).taskscount++;
                    groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
                }
                else
                {
                    String temp = getTitle (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = fragment.getString (R.string.just_group);
                    }
                    holder.title = temp;

                    temp = getHint (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = "";
                    }
                    holder.description = temp;

                    holder = updateHolderFields (holder, allTasks.get (a));
                    groups.add (holder);
                }
            }
        }
    }

    /**
     * Keys groups by geo sector id; a task without a sector gets id 0 and stays ungrouped.
     */
    private void groupBySectorID ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            if (allTasks.get (a).getGeoSector () == null)
            {
                holder.id = 0;
            }
            else
            {
                holder.id = allTasks.get (a).getGeoSector ().getId ();
            }
            if (holder.id == 0l)
            {
                ungrouped_tasks.add (allTasks.get (a));
            }
            else
            {
                if (groups.contains (holder))
                {
                    groups.get (groups.indexOf (holder)).taskscount++;
                    groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
                }
                else
                {
                    String temp = getTitle (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = fragment.getString (R.string.just_group);
                    }
                    holder.title = temp;

                    temp = getHint (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = "";
                    }
                    holder.description = temp;

                    holder = updateHolderFields (holder, allTasks.get (a));
                    groups.add (holder);
                }
            }
        }
    }

    /**
     * Keys groups by the start day key; a task without a reservation, or whose startDate is 0,
     * keeps id 0 and stays ungrouped.
     */
    private void groupByStartDay ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            holder.id = 0;

            if (allTasks.get (a).reservation != null)
            {
                if (allTasks.get (a).reservation.startDate == 0)
                {
                    holder.id = 0;
                }
                else
                {

                    Calendar calendar = Calendar.getInstance ();

                    // startDate is multiplied by 1000 to give the milliseconds Calendar expects,
                    // and the fields are read in the default time zone.
                    calendar.setTimeInMillis (allTasks.get (a).reservation.startDate * 1000);

                    // DATE, zero-based MONTH and YEAR joined as text; DATE 17, MONTH 10 and YEAR
                    // 2024 give "17102024" and the id 17102024, the same key filterBySelection
                    // recomputes.
                    holder.id = Long.parseLong ("" + calendar.get (Calendar.DATE) + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                }
            }
            if (holder.id == 0l)
            {
                ungrouped_tasks.add (allTasks.get (a));
            }
            else
            {
                if (groups.contains (holder))
                {
                    groups.get (groups.indexOf (holder)).taskscount++;
                    groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
                }
                else
                {
                    String temp = getTitle (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = fragment.getString (R.string.just_group);
                    }
                    holder.title = temp;

                    temp = getHint (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = "";
                    }
                    holder.description = temp;

                    holder = updateHolderFields (holder, allTasks.get (a));
                    groups.add (holder);
                }
            }
        }
    }

    /**
     * Keys groups by the start month key; tasks without a reservation or start date stay
     * ungrouped.
     */
    private void groupByStartMonth ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            holder.id = 0;

            if (allTasks.get (a).reservation != null)
            {
                if (allTasks.get (a).reservation.startDate == 0)
                {
                    holder.id = 0;
                }
                else
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (allTasks.get (a).reservation.startDate * 1000);

                    // MONTH 10 and YEAR 2024 give "102024", so every start date in that month of
                    // that year shares id 102024.
                    holder.id = Long.parseLong ("" + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                }
            }
            if (holder.id == 0l)
            {
                ungrouped_tasks.add (allTasks.get (a));
            }
            else
            {
                if (groups.contains (holder))
                {
                    groups.get (groups.indexOf (holder)).taskscount++;
                    groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
                }
                else
                {
                    String temp = getTitle (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = fragment.getString (R.string.just_group);
                    }
                    holder.title = temp;

                    temp = getHint (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = "";
                    }
                    holder.description = temp;

                    holder = updateHolderFields (holder, allTasks.get (a));
                    groups.add (holder);
                }
            }
        }
    }

    /**
     * Keys groups by the end day key built from reservation.endDate, with the same ungrouped rules
     * as the start-day version.
     */
    private void groupByEndDay ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            holder.id = 0;

            if (allTasks.get (a).reservation != null)
            {
                if (allTasks.get (a).reservation.endDate == 0)
                {
                    holder.id = 0;
                }
                else
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (allTasks.get (a).reservation.endDate * 1000);

                    // Same concatenation as the start-day key, applied to the end date.
                    holder.id = Long.parseLong ("" + calendar.get (Calendar.DATE) + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                }
            }
            if (holder.id == 0l)
            {
                ungrouped_tasks.add (allTasks.get (a));
            }
            else
            {
                if (groups.contains (holder))
                {
                    groups.get (groups.indexOf (holder)).taskscount++;
                    groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
                }
                else
                {
                    String temp = getTitle (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = fragment.getString (R.string.just_group);
                    }
                    holder.title = temp;

                    temp = getHint (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = "";
                    }
                    holder.description = temp;

                    holder = updateHolderFields (holder, allTasks.get (a));
                    groups.add (holder);
                }
            }
        }
    }

    /**
     * Keys groups by the end month key built from reservation.endDate; tasks without an end date
     * stay ungrouped.
     */
    private void groupByEndMonth ()
    {
        for (int a = 0;a < allTasks.size ();a++)
        {
            GroupHolder holder = new GroupHolder ();
            holder.taskscount = 1;
            holder.reportscount = allTasks.get (a).runningReports;
            holder.id = 0;

            if (allTasks.get (a).reservation != null)
            {
                if (allTasks.get (a).reservation.endDate == 0)
                {
                    holder.id = 0;
                }
                else
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (allTasks.get (a).reservation.endDate * 1000);

                    // Month and year only, so all end dates in one month of one year land in one
                    // group.
                    holder.id = Long.parseLong ("" + calendar.get (Calendar.MONTH) + calendar.get (Calendar.YEAR));
                }
            }
            if (holder.id == 0l)
            {
                ungrouped_tasks.add (allTasks.get (a));
            }
            else
            {
                if (groups.contains (holder))
                {
                    groups.get (groups.indexOf (holder)).taskscount++;
                    groups.get (groups.indexOf (holder)).reportscount = groups.get (groups.indexOf (holder)).reportscount + holder.reportscount;
                }
                else
                {
                    String temp = getTitle (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = fragment.getString (R.string.just_group);
                    }
                    holder.title = temp;

                    temp = getHint (allTasks.get (a), holder.id);
                    if (MAStringUtils.isEmpty (temp))
                    {
                        temp = "";
                    }
                    holder.description = temp;

                    holder = updateHolderFields (holder, allTasks.get (a));
                    groups.add (holder);
                }
            }
        }
    }

    /**
     * Picks a group's title from the task that opened the group, using the screen's group title
     * type. Missing objects, sectors or dates give "", which the grouping methods replace with a
     * generic label.
     */
    private String getTitle (Task task, long id)
    {
        if (fragment == null)
        {
            return "";
        }
        if (fragment.groupScreenHolder == null)
        {
            return "";
        }
        // The title type is read per screen number, so each screen level can title its groups
        // differently.
        switch (User.getInstance ().getGroupTitle (fragment.getActivity (), fragment.groupScreenHolder.screenNumber))
        {
            case 0:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().getCity ();
                }
                return "";
            case 1:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().title;
                }
                return "";
            case 2:
                // Project values are returned as they are; an empty result is handled by the
                // caller.
                return task.getProjectTitle ();
            case 3:
                return task.bundle;
            case 4:
                return task.getProjectDescription ();
            case 5:
            case 6:
            case 7:
                // Types 5 to 7 show the group key: a project, object or sector id, a bundle hash
                // or a date key, depending on the grouping in force.
                return "ID: " + id;
            case 8:
                if (task.getGeoObject () != null)
                {
                    return AddressFormatter.format (task.getGeoObject ());
                }
                return "";
            case 9:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().getCountry ();
                }
                return "";
            case 10:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().getStreet ();
                }
                return "";
            case 11:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().title;
                }
                return "";
            case 12:
                if (task.getGeoSector () != null)
                {
                    return AddressFormatter.format (task.getGeoSector ());
                }
                return "";
            case 13:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().getCountry ();
                }
                return "";
            case 14:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().getCity ();
                }
                return "";
            case 15:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().street;
                }
                return "";
            case 16:
                if (task.reservation != null && task.reservation.startDate != 0)
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.startDate * 1000);
                    StringBuilder builder = new StringBuilder ();
                    // Day number, long month name in the default locale, then the year.
                    builder.append (calendar.get (Calendar.DAY_OF_MONTH));
                    builder.append (" ");
                    builder.append (calendar.getDisplayName (Calendar.MONTH, Calendar.LONG, Locale.getDefault ()));
                    builder.append (" ");
                    builder.append (calendar.get (Calendar.YEAR));
                    return builder.toString ();
                }
                return "";
            case 17:
                if (task.reservation != null && task.reservation.startDate != 0)
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.startDate * 1000);
                    // Only the weekday name, so groups on different dates can show the same title.
                    return calendar.getDisplayName (Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault ());
                }
                return "";
            case 18:
                if (task.reservation != null && task.reservation.startDate != 0)
                {
                    // Time to the minute followed by the date, formatted by a new formatter on
                    // each call in the default locale and time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm dd.MM.yyyy");

                    return sdf.format (task.reservation.startDate * 1000);
                }
                return "";
            case 19:
                if (task.reservation != null && task.reservation.startDate != 0)
                {
                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.startDate * 1000);
                    StringBuilder builder = new StringBuilder ();
                    // Standalone month name from the shared month_date, followed by the year.
                    builder.append (month_date.format (calendar.getTime ()));
                    builder.append (" ");

                    builder.append (calendar.get (Calendar.YEAR));
                    return builder.toString ();
                }
                return "";
            case 20:
                if (task.reservation != null && task.reservation.endDate != 0)
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.endDate * 1000);
                    StringBuilder builder = new StringBuilder ();
                    builder.append (calendar.get (Calendar.DAY_OF_MONTH));
                    builder.append (" ");
                    // Same layout as type 16, applied to the end date.
                    builder.append (calendar.getDisplayName (Calendar.MONTH, Calendar.LONG, Locale.getDefault ()));
                    builder.append (" ");

                    builder.append (calendar.get (Calendar.YEAR));
                    return builder.toString ();
                }
                return "";
            case 21:
                if (task.reservation != null && task.reservation.endDate != 0)
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.endDate * 1000);
                    return calendar.getDisplayName (Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault ());
                }
                return "";
            case 22:
                if (task.reservation != null && task.reservation.endDate != 0)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm dd.MM.yyyy");

                    // Same layout as type 18, applied to the end date.
                    return sdf.format (task.reservation.endDate * 1000);
                }
                return "";
            case 23:
                if (task.reservation != null && task.reservation.endDate != 0)
                {
                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.endDate * 1000);

                    StringBuilder builder = new StringBuilder ();
                    // Same layout as type 19, applied to the end date.
                    builder.append (month_date.format (calendar.getTime ()));
                    builder.append (" ");

                    builder.append (calendar.get (Calendar.YEAR));

                    return builder.toString ();
                }
                return "";

        }
        return "";
    }

    /**
     * Uses getTitle's numbering but reads the screen's group hint setting; each date type from 16
     * to 23 gives only the weekday name of the start or end date.
     */
    private String getHint (Task task, long id)
    {
        if (fragment == null)
        {
            return "";
        }
        if (fragment.groupScreenHolder == null)
        {
            return "";
        }
        // The hint type is read per screen number, like the title type.
        switch (User.getInstance ().getGroupHint (fragment.getActivity (), fragment.groupScreenHolder.screenNumber))
        {
            case 0:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().getCity ();
                }
                return "";
            case 1:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().title;
                }
                return "";
            case 2:
                return task.getProjectTitle ();
            case 3:
                return task.bundle;
            case 4:
                return task.getProjectDescription ();
            case 5:
            case 6:
            case 7:
                return "ID: " + id;
            case 8:
                if (task.getGeoObject () != null)
                {
                    return AddressFormatter.format (task.getGeoObject ());
                }
                return "";
            case 9:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().getCountry ();
                }
                return "";
            case 10:
                if (task.getGeoObject () != null)
                {
                    return task.getGeoObject ().getStreet ();
                }
                return "";
            case 11:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().title;
                }
                return "";
            case 12:
                if (task.getGeoSector () != null)
                {
                    return AddressFormatter.format (task.getGeoSector ());
                }
                return "";
            case 13:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().getCountry ();
                }
                return "";
            case 14:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().getCity ();
                }
                return "";
            case 15:
                if (task.getGeoSector () != null)
                {
                    return task.getGeoSector ().street;
                }
                return "";
            case 16:
            case 17:
            case 18:
            case 19:
                if (task.reservation != null && task.reservation.startDate != 0)
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.startDate * 1000);
                    // Types 16 to 19 all end here, giving the start date's weekday name in the
                    // default locale.
                    return calendar.getDisplayName (Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault ());
                }
                return "";
            case 20:
            case 21:
            case 22:
            case 23:
                if (task.reservation != null && task.reservation.endDate != 0)
                {

                    Calendar calendar = Calendar.getInstance ();
                    calendar.setTimeInMillis (task.reservation.endDate * 1000);
                    // Types 20 to 23 all end here, giving the end date's weekday name.
                    return calendar.getDisplayName (Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault ());
                }
                return "";

        }
        return "";
    }

    /**
     * Narrows allTasks with each stored filter in turn; the filter's position in FilterLab's list,
     * plus one, decides what it tests: 1 reservation, 2 geo object, 3 sector, 4 running reports, 5
     * title text. For 1 to 4, value 0 keeps tasks that have the property and any other value keeps
     * those that lack it. Each filter starts from the list the previous one left, and only reLoad
     * restores the full set.
     */
    public void applyFilters ()
    {
        FilterLab lab = FilterLab.getInstance (fragment.getActivity ());
        // Filters are loaded again on every call, so changes saved elsewhere apply on the next
        // getCount.
        lab.loadFilters (fragment.getActivity ());
        ArrayList < Filter > filters = lab.getFilters ();
        Filter current;
        for (int a = 0;a < filters.size ();a++)
        {
            current = filters.get (a);

            // A filter with value 2 and an empty string is skipped, leaving allTasks as it was for
            // that position.
            if (current.value == 2 && current.stringValue.equals (""))
            {
                continue;
            }
            ArrayList < Task > filtered = new ArrayList < Task > ();

            for (int b = 0;b < allTasks.size ();b++)
            {
                // The switch is on position, not on a type stored in the filter, so the order of
                // FilterLab's list fixes each filter's meaning.
                switch (a + 1)
                {
                    case 3: //сектор

                        if (current.value == 0)
                        {
                            if (allTasks.get (b).getGeoSector () != null)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        else
                        {
                            if (allTasks.get (b).getGeoSector () == null)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        break;
                    case 2: //объект

                        if (current.value == 0)
                        {
                            if (allTasks.get (b).getGeoObject () != null)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        else
                        {
                            if (allTasks.get (b).getGeoObject () == null)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        break;
                    case 1: //резервирование

                        if (current.value == 0)
                        {
                            // Value 0 keeps reserved tasks; any other value keeps unreserved ones.
                            if (allTasks.get (b).reservation != null)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        else
                        {
                            if (allTasks.get (b).reservation == null)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        break;
                    case 5: //название задачи

                        // A case-insensitive substring test that ignores value; for example,
                        // stringValue "Shelf" keeps a task titled "shelf check".
                        if (allTasks.get (b).getTitle ().toLowerCase ().contains (current.stringValue.toLowerCase ()))
                        {
                            filtered.add (allTasks.get (b));
                        }
                        break;
                    case 4: //taski s otchetami

                        if (current.value == 0)
                        {
                            // Value 0 keeps tasks with running reports; any other value keeps
                            // tasks with none.
                            if (allTasks.get (b).runningReports > 0)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        else
                        {
                            if (allTasks.get (b).runningReports == 0)
                            {
                                filtered.add (allTasks.get (b));
                            }
                        }
                        break;
                }
            }

            // Each filter's result replaces allTasks before the next filter runs.
            allTasks = filtered;
        }
    }

    /**
     * Builds separator text: type "groups" labels the group block by grouping kind, and any other
     * type labels the block of tasks left outside the groups. Start day and start month share one
     * missing-start-date label, and the end cases share another.
     */
    public TitleHolder getTitleHolder (String type, int group_by)
    {
        if (type.equals ("groups"))
        {
            TitleHolder holder = new TitleHolder ();
            switch (group_by)
            {
                case 0:
                    // Texts come from the fragment's activity, so this must only be reached with a
                    // fragment present, as regroup ensures.
                    holder.text = fragment.getActivity ().getString (R.string.separator_project);
                    break;

                case 1:
                    holder.text = fragment.getActivity ().getString (R.string.separator_geoobject);
                    break;

                case 2:
                    holder.text = fragment.getActivity ().getString (R.string.separator_bundle);
                    break;

                case 3:
                    holder.text = fragment.getActivity ().getString (R.string.separator_geosector);
                    break;

                case 4:
                    holder.text = fragment.getActivity ().getString (R.string.separator_startdaydate);
                    break;
                case 5:
                    holder.text = fragment.getActivity ().getString (R.string.separator_startmonthdate);
                    break;
                case 6:
                    holder.text = fragment.getActivity ().getString (R.string.separator_stopdaydate);
                    break;
                case 7:
                    holder.text = fragment.getActivity ().getString (R.string.separator_stopmonthdate);
                    break;
            }
            return holder;
        }
        else
        {
            TitleHolder holder = new TitleHolder ();
            switch (group_by)
            {
                case 0:
                    holder.text = fragment.getActivity ().getString (R.string.separator_no_project);
                    break;

                case 1:
                    holder.text = fragment.getActivity ().getString (R.string.separator_no_geoobject);
                    break;
                case 2:
                    holder.text = fragment.getActivity ().getString (R.string.separator_no_bundle);
                    break;

                case 3:
                    holder.text = fragment.getActivity ().getString (R.string.separator_no_geosector);
                    break;
                case 4:
                case 5:
                    holder.text = fragment.getActivity ().getString (R.string.separator_no_startdate);
                    break;
                case 6:
                case 7:
                    holder.text = fragment.getActivity ().getString (R.string.separator_no_stopdate);
                    break;
            }
            return holder;
        }
    }

    /**
     * Sorts groups in place; order 1 is ascending and any other value, not only 0, is descending,
     * which holds for every sort method below.
     */
    public void sortGroupsByGeoObjectCity (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoObjectCityAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoObjectCityDesc ());
        }
    }

    public void sortGroupsByGeoObjectTitle (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoObjectTitleAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoObjectTitleDesc ());
        }
    }

    public void sortGroupsByProjectTitle (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.ProjectTitleAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.ProjectTitleDesc ());
        }
    }

    public void sortGroupsByBundle (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.BundleAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.BundleDesc ());
        }
    }

    public void sortGroupsByProjectDescription (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.ProjectDescriptionAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.ProjectDescriptionDesc ());
        }
    }

    public void sortGroupsByProjectId (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.ProjectIdAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.ProjectIdDesc ());
        }
    }

    public void sortGroupsByGeoObjectId (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoObjectIdAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoObjectIdDesc ());
        }
    }

    public void sortGroupsByGeoSectorId (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoSectorIdAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoSectorIdDesc ());
        }
    }

    public void sortGroupsByGeoObjectAddress (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoObjectAddressAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoObjectAddressDesc ());
        }
    }

    public void sortGroupsByGeoObjectCountry (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoObjectCountryAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoObjectCountryDesc ());
        }
    }

    public void sortGroupsByGeoObjectStreet (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoObjectStreetAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoObjectStreetDesc ());
        }
    }

    public void sortGroupsByGeoSectorTitle (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoSectorTitleAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoSectorTitleDesc ());
        }
    }

    public void sortGroupsByGeoSectorAddress (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoSectorAddressAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoSectorAddressDesc ());
        }
    }

    public void sortGroupsByGeoSectorCountry (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoSectorCountryAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoSectorCountryDesc ());
        }
    }

    public void sortGroupsByGeoSectorCity (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoSectorCityAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoSectorCityDesc ());
        }
    }

    public void sortGroupsByGeoSectorStreet (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.GeoSectorStreetAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.GeoSectorStreetDesc ());
        }
    }

    /**
     * Serves group sort types 16 to 19, whatever start-date format the titles use.
     */
    public void sortGroupsByStartDate (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.StartDateAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.StartDateDesc ());
        }
    }

    /**
     * Serves group sort types 20 to 23.
     */
    public void sortGroupsByEndDate (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (groups, new GroupHolder.EndDateAsc ());
        }
        else
        {
            Collections.sort (groups, new GroupHolder.EndDateDesc ());
        }
    }

    /**
     * Task sorts act only on ungrouped_tasks, which in search mode holds the hits.
     */
    public void sortTasksByID (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (ungrouped_tasks, new Task.IdComparatorAsc ());
        }
        else
        {
            Collections.sort (ungrouped_tasks, new Task.IdComparatorDesc ());
        }
    }

    public void sortTasksByReportsCount (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (ungrouped_tasks, new Task.ReportsCountComparatorAsc ());
        }
        else
        {
            Collections.sort (ungrouped_tasks, new Task.ReportsCountComparatorDesc ());
        }
    }

    public void sortTasksByUpdatedAt (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (ungrouped_tasks, new Task.UpdatedAtComparatorAsc ());
        }
        else
        {
            Collections.sort (ungrouped_tasks, new Task.UpdatedAtComparatorDesc ());
        }
    }

    public void sortTasksByPriority (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (ungrouped_tasks, new Task.PriorityComparatorAsc ());
        }
        else
        {
            Collections.sort (ungrouped_tasks, new Task.PriorityComparatorDesc ());
        }
    }

    public void sortTasksByTitle (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (ungrouped_tasks, new Task.NameComparatorAsc ());
        }
        else
        {
            Collections.sort (ungrouped_tasks, new Task.NameComparatorDesc ());
        }
    }

    public void sortTasksByCreatedAt (int order)
    { // 0 - DESC, 1 - ASC

        if (order == 1)
        {
            Collections.sort (ungrouped_tasks, new Task.CreatedAtComparatorAsc ());
        }
        else
        {
            Collections.sort (ungrouped_tasks, new Task.CreatedAtComparatorDesc ());
        }
    }

    /**
     * Copies a new group's sort keys from its first task, turning null or empty strings into "" so
     * every comparator sees a string; ids default to 0 when there is no object or sector. It runs
     * only when a group is created, so later members never change these fields.
     */
    private GroupHolder updateHolderFields (GroupHolder holder, final Task task)
    {
        if (task.getGeoObject () != null)
        {
            holder.geoObjectCity = task.getGeoObject ().getCity ();
            if (MAStringUtils.isEmpty (holder.geoObjectCity))
            {
                holder.geoObjectCity = "";
            }
        }
        else
        {
            holder.geoObjectCity = "";
        }
        if (task.getGeoObject () != null)
        {
            holder.geoObjectTitle = task.getGeoObject ().title;
            if (MAStringUtils.isEmpty (holder.geoObjectTitle))
            {
                holder.geoObjectTitle = "";
            }
        }
        else
        {
            holder.geoObjectTitle = "";
        }
        // Project title and description may be empty for any grouping, and are normalised the same
        // way.
        holder.projectTitle = task.getProjectTitle ();
        if (MAStringUtils.isEmpty (holder.projectTitle))
        {
            holder.projectTitle = "";
        }
        holder.bundle = task.bundle;
        if (MAStringUtils.isEmpty (holder.bundle))
        {
            holder.bundle = "";
        }
        holder.projectDescription = task.getProjectDescription ();
        if (MAStringUtils.isEmpty (holder.projectDescription))
        {
            holder.projectDescription = "";
        }
        // The project id is copied as is; filterBySelection's project case compares against it.
        holder.projectId = task.getProjectId ();
        if (task.getGeoObject () != null)
        {
            holder.geoObjectId = task.getGeoObject ().getId ();
        }
        else
        {
            holder.geoObjectId = 0;
        }
        if (task.getGeoSector () != null)
        {
            holder.geoSectorId = task.getGeoSector ().getId ();
        }
        else
        {
            holder.geoSectorId = 0;
        }
        if (task.getGeoObject () != null)
        {
            holder.geoObjectAddress = AddressFormatter.format (task.getGeoObject ());
            if (MAStringUtils.isEmpty (holder.geoObjectAddress))
            {
                holder.geoObjectAddress = "";
            }
        }
        else
        {
            holder.geoObjectAddress = "";
        }
        if (task.getGeoObject () != null)
        {
            holder.geoObjectCountry = task.getGeoObject ().getCountry ();
            if (MAStringUtils.isEmpty (holder.geoObjectCountry))
            {
                holder.geoObjectCountry = "";
            }
        }
        else
        {
            holder.geoObjectCountry = "";
        }
        if (task.getGeoObject () != null)
        {
            holder.geoObjectStreet = task.getGeoObject ().getStreet ();
            if (MAStringUtils.isEmpty (holder.geoObjectStreet))
            {
                holder.geoObjectStreet = "";
            }
        }
        else
        {
            holder.geoObjectStreet = "";
        }
        if (task.getGeoSector () != null)
        {
            holder.geoSectorTitle = task.getGeoSector ().title;
            if (MAStringUtils.isEmpty (holder.geoSectorTitle))
            {
                holder.geoSectorTitle = "";
            }
        }
        else
        {
            holder.geoSectorTitle = "";
        }
        if (task.getGeoSector () != null)
        {
            holder.geoSectorAddress = AddressFormatter.format (task.getGeoSector ());
            if (MAStringUtils.isEmpty (holder.geoSectorAddress))
            {
                holder.geoSectorAddress = "";
            }
        }
        else
        {
            holder.geoSectorAddress = "";
        }
        if (task.getGeoSector () != null)
        {
            holder.geoSectorCountry = task.getGeoSector ().getCountry ();
            if (MAStringUtils.isEmpty (holder.geoSectorCountry))
            {
                holder.geoSectorCountry = "";
            }
        }
        else
        {
            holder.geoSectorCountry = "";
        }
        if (task.getGeoSector () != null)
        {
            holder.geoSectorCity = task.getGeoSector ().getCity ();
            if (MAStringUtils.isEmpty (holder.geoSectorCity))
            {
                holder.geoSectorCity = "";
            }
        }
        else
        {
            holder.geoSectorCity = "";
        }
        if (task.getGeoSector () != null)
        {
            holder.geoSectorStreet = task.getGeoSector ().street;
            if (MAStringUtils.isEmpty (holder.geoSectorStreet))
            {
                holder.geoSectorStreet = "";
            }
        }
        else
        {
            holder.geoSectorStreet = "";
        }

        // Dates are copied only when non-zero, otherwise the holder keeps its default; the date
        // comparators and filterBySelection's date cases read these.
        if (task.reservation != null)
        {
            if (task.reservation.startDate != 0)
            {
                holder.startDate = task.reservation.startDate;

            }
            if (task.reservation.endDate != 0)
            {
                holder.endDate = task.reservation.endDate;
            }
        }

        return holder;
    }

    /**
     * Cell project line: type 0 shows the raw project title; other types use getTaskField and fall
     * back to the task label and the id, for example the label followed by 42 for task 42 when the
     * chosen field is empty.
     */
    private String getProjectTitleText (Task task)
    {
        String result;
        int type = User.getInstance ().getCellProjectTitleType (FORAppApplication.getInstance ());
        if (type == 0)
        {
            result = task.getProjectTitle ();
        }
        else
        {
            result = getTaskField (type, task);
            if (MAStringUtils.isEmpty (result))
            {
                result = "" + FORAppApplication.getInstance ().getString (R.string.just_task) + " " + task.getId ();
            }
        }

        return result;
    }

    /**
     * Type 0 shows the title, or the task id when the title equals ""; other types may return "",
     * in which case getView hides the title view.
     */
    private String getTaskTitleText (Task task)
    {
        String result = "";
        int type = User.getInstance ().getCellTitleType (FORAppApplication.getInstance ());
        if (type == 0)
        {
            result = task.getTitle ();
            // For an untitled task with id 42 the title line reads "42".
            result = result.equals ("") ? ("" + task.getId ()) : result;
        }
        else
        {
            result = getTaskField (type, task);
        }

        return result;
    }

    /**
     * Called only when the hint type is not 0; type 0 is drawn in getView as address and distance.
     */
    private String getTaskHintText (Task task)
    {
        String result = "";
        result = getTaskField (User.getInstance ().getCellHintType (FORAppApplication.getInstance ()), task);

        return result;
    }

    /**
     * Maps a cell field type to text, with numbering that differs from getTitle's. A missing
     * object, sector or date, or an empty string, gives ""; numeric ids are always printed, so a
     * project id of 0 shows "0". Types without a case, such as 22, return the initial "".
     */
    private String getTaskField (int type, Task task)
    {
        String result = "";
        switch (type)
        {
            case 1:
                result = task.getProjectTitle ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 2:
                result = task.getProjectDescription ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 3:
                // Numbers are turned into text by concatenation, so they are never empty.
                result = "" + task.getProjectId ();
                break;
            case 4:
                if (task.getGeoObject () == null)
                {
                    return "";
                }
                result = task.getGeoObject ().title;
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 5:
                if (task.getGeoObject () == null)
                {
                    return "";
                }
                result = AddressFormatter.format (task.getGeoObject ());
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 6:
                if (task.getGeoObject () == null)
                {
                    return "";
                }
                result = task.getGeoObject ().getCountry ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 7:
                if (task.getGeoObject () == null)
                {
                    return "";
                }
                result = task.getGeoObject ().getCity ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 8:
                if (task.getGeoObject () == null)
                {
                    return "";
                }
                result = task.getGeoObject ().getStreet ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 9:
                if (task.getGeoObject () == null)
                {
                    return "";
                }
                // The object id is printed without an emptiness check, unlike the text fields.
                result = "" + task.getGeoObject ().getId ();
                break;
            case 10:
                if (task.getGeoSector () == null)
                {
                    return "";
                }
                result = task.getGeoSector ().title;
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 11:
                if (task.getGeoSector () == null)
                {
                    return "";
                }
                result = AddressFormatter.format (task.getGeoSector ());
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 12:
                if (task.getGeoSector () == null)
                {
                    return "";
                }
                result = task.getGeoSector ().getCountry ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 13:
                if (task.getGeoSector () == null)
                {
                    return "";
                }
                result = task.getGeoSector ().getCity ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 14:
                if (task.getGeoSector () == null)
                {
                    return "";
                }
                result = task.getGeoSector ().street;
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 15:
                if (task.getGeoSector () == null)
                {
                    return "";
                }
                result = "" + task.getGeoSector ().getId ();
                break;
            case 16:
                // A reservation without a start date counts as missing, like a missing
                // reservation.
                if (task.reservation == null || task.reservation.startDate == 0)
                {
                    return "";
                }
                // Reservation dates are printed by timeStringFromTime rather than by the
                // SimpleDateFormat used for group titles.
                result = timeStringFromTime (task.reservation.startDate);
                break;
            case 17:
                if (task.reservation == null || task.reservation.endDate == 0)
                {
                    return "";
                }
                result = timeStringFromTime (task.reservation.endDate);
                break;
            case 18:
                // An empty bundle gives "", like the other empty text fields.
                if (MAStringUtils.isEmpty (task.bundle))
                {
                    return "";
                }
                result = task.bundle;
                break;
            case 19:
                result = "" + task.getId ();
                break;
            case 20:
                result = "" + task.getPriority ();
                break;
            case 21:
                result = task.getTitle ();
                if (MAStringUtils.isEmpty (result))
                {
                    return "";
                }
                break;
            case 23:
                if (MAStringUtils.isEmpty (task.getDescription ()))
                {
                    return "";
                }
                result = task.getDescription ();
                break;
        }

        return result;
    }

    private String timeStringFromTime (long time)
    {

        // A pattern of day, full month name, year and 24-hour time, printed by Joda-Time.
        DateTimeFormatter fmt = DateTimeFormat.forPattern ("dd MMMM yyyy HH:mm");
        // time is in seconds and is multiplied by 1000 for the millisecond constructor, which uses
        // the default time zone.
        DateTime dt = new DateTime (time * 1000);
        return fmt.withLocale (Locale.getDefault ()).print (dt);
    }

    /**
     * Caches the task row's subviews in the view's tag so a recycled task row skips findViewById;
     * only task rows carry one.
     */
    static class ViewHolder
    {
        TextView projectTitle;
        TextView title;
        TextView address;
        LinearLayout firstContainer;
        TextView reportsInProgressText;
    }
}
