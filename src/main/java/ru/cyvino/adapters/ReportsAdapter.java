/*
 * Builds a mixed ListView of reports. An optional in-progress section groups working reports into
 * one row per task, a "load more" row reveals all groups, a completed section lists ready reports,
 * and a trailing footer shows loading or summary status. setDataList stores the two source lists
 * and calls showList. showList flattens them, with separator and button marker objects, into the
 * all list that getCount, getItem and getView read. getView chooses a layout by the item's class:
 * report rows and task-group rows share list_item_report and its ViewHolder, while separators and
 * the more button are inflated fresh.
 */
package ru.cyvino.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.activity.details.ReportDetailActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.Task;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.AddressFormatter;
import ru.cyvino.utils.AnimationHelper;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.Plural;

public class ReportsAdapter extends BaseAdapter {
    private List<Report> readyReports = new ArrayList<>();
    private List<Report> inProgressReports = new ArrayList<>();
    private List<TaskInProgressHolder> tasksInProgress = new ArrayList<>();
    /**
     * Rows in display order, holding Report, TitleHolder, MoreButtonHolder and
     * TaskInProgressHolder objects, which getView tells apart with instanceof; it is rebuilt by
     * each showList call.
     */
    private List<Object> all = new ArrayList<>();
    private boolean listUpdateError = false;
    /**
     * Starts true, so the footer spins until setUpdating(false) is called and the list is redrawn.
     */
    private boolean isUpdating = true;
    /**
     * Used to load tasks while grouping; when null, generateTaskInProgressHolders sets it to the
     * application instance and keeps it.
     */
    public Context context;
    /**
     * When false, at most five task groups are listed, plus a more button if there are more.
     * Tapping the button sets it to true, and nothing in this adapter sets it back.
     */
    public boolean showAll;

    /**
     * Keeps references to the given lists rather than copies, then rebuilds the rows and redraws
     * through showList.
     */
    public void setDataList(List<Report> toProgress, List<Report> ready) {
        inProgressReports = toProgress;
        readyReports = ready;

        showList();
    }

    public void showList() {

        // Starts from an empty list each time, so repeated calls never duplicate rows.
        all = new ArrayList<>();

        // Both section headers are added only when there are in-progress reports; with none, the
        // ready reports are listed with no header.
        if (inProgressReports.size() > 0) {
            TitleHolder inProgresSeparator = new TitleHolder();
            inProgresSeparator.text = FORAppApplication.getInstance().getString(R.string.reportsinprogress);
            all.add(inProgresSeparator);

            generateTaskInProgressHolders();

            if (showAll)
                all.addAll(tasksInProgress);
            else {
                // The bound check keeps short lists in range. Example: seven groups add indices 0
                // to 4, then a more button because 7 > 5; three groups add indices 0 to 2 and no
                // button.
                for (int i = 0; i < 5; ++i)
                    if (i <= tasksInProgress.size() - 1)
                        all.add(tasksInProgress.get(i));

                if (tasksInProgress.size() > 5) {
                    MoreButtonHolder moreButtonHolder = new MoreButtonHolder();
                    all.add(moreButtonHolder);
                }

            }
            if (readyReports.size() > 0) {
                TitleHolder readyReportsSeparator = new TitleHolder();
                readyReportsSeparator.text = FORAppApplication.getInstance().getString(R.string.completedreports);
                all.add(readyReportsSeparator);
            }
        }
        // Ready reports always come last, directly before the footer that getCount adds.
        all.addAll(readyReports); // completed reports

        notifyDataSetChanged();
    }


    /**
     * Groups the in-progress reports into one holder per task, skipping reports whose task cannot
     * be loaded. The first report of a task fills title, subtitle, address, reportId and a count
     * of 1; each later one adds 1 and raises updatedAt to the maximum. Example: reports on task 10
     * with updatedAt 100 and 250, and on task 20 with 200, give task 10 (count 2, 250) before task
     * 20 (count 1, 200).
     */
    public void generateTaskInProgressHolders() {
        tasksInProgress = new ArrayList<>();
        for (int i = 0; i < inProgressReports.size(); ++i) {

            TaskInProgressHolder holder = new TaskInProgressHolder();
            if (context == null) context = FORAppApplication.getInstance();
            Task task = inProgressReports.get(i).loadTask(context);
            if (task == null) continue;


            // The id is set before the lookup because equals and hashCode compare only the task
            // id, so contains and indexOf find the group of the same task.
            holder.id = task.getId();

            if (!tasksInProgress.contains(holder)) {
                holder.title = task.getProjectTitle();
                holder.subtitle = task.getTitle();
                holder.updatedAt = inProgressReports.get(i).getUpdatedAt();
                holder.reportId = inProgressReports.get(i).getId();
                holder.reportsInProgress = 1;

                // Only geo tasks get an address; the geo object is preferred, otherwise the sector
                // is formatted.
                if (task.isGeo()) {
                    if (task.getGeoObject() != null) {
                        holder.address = AddressFormatter.format(task.getGeoObject());
                    } else
                        holder.address = AddressFormatter.format(task.getGeoSector());
                }

                tasksInProgress.add(holder);
            } else {
                int index = tasksInProgress.indexOf(holder);
                tasksInProgress.get(index).reportsInProgress++;

                // Keeps the newest update time of the group, so the sort below orders groups by
                // their most recently updated report.
                if (tasksInProgress.get(index).updatedAt < inProgressReports.get(i).getUpdatedAt())
                    tasksInProgress.get(index).updatedAt = inProgressReports.get(i).getUpdatedAt();
            }
        }
        // Sort by update date, newest first
        Collections.sort(tasksInProgress, new TaskInProgressHolder.UpdatedAtComparator());
    }

    public void setUpdating(boolean updating) {
        isUpdating = updating;
    }

    @Override
    public int getCount() {
        // One extra row for the footer, which getView draws through getHelperView.
        return all.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return (all.size() == position) ? null : all.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The footer is inflated fresh and carries no ViewHolder tag.
        if (position == all.size()) return getHelperView(parent);

        View v = convertView;
        final Object itemObject = getItem(position);
        Context context = parent.getContext();

        if (itemObject instanceof Report) {
            // Only a recycled view tagged with a ViewHolder is reused. Separator, button and
            // footer views carry no such tag, so recycling one of them into a report row inflates
            // list_item_report anew.
            boolean canReuse = (v != null && v.getTag() != null && v.getTag() instanceof ViewHolder);
            final ViewHolder holder;
            if (!canReuse) {
                v = LayoutInflater.from(context).inflate(R.layout.list_item_report, parent, false);
                holder = new ViewHolder();

                holder.projectTitle = (TextView) v.findViewById(R.id.projectTitle);
                holder.reportTitle = (TextView) v.findViewById(R.id.reportTitle);
                holder.taskAddress = (TextView) v.findViewById(R.id.taskAddress);
                holder.reportProgress = (TextView) v.findViewById(R.id.report_progress);
                holder.statusLayout = v.findViewById(R.id.reportStatusLayout);
                holder.status = (TextView) v.findViewById(R.id.reportStatusTEXT);
                holder.statusImg = (ImageView) v.findViewById(R.id.reportStatusIMG);
                holder.date = (TextView) v.findViewById(R.id.reportDate);
                holder.root = v.findViewById(R.id.rootContainer);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final Report report = (Report) itemObject;
            Task task = report.loadTask(context);

            // A report whose task cannot be loaded keeps its position but is hidden; visibility is
            // set back to VISIBLE below because recycled rows may have been hidden this way.
            if (task == null) {
                v.setVisibility(View.GONE);
                return v;
            }
            v.setVisibility(View.VISIBLE);

            holder.projectTitle.setText(task.getProjectTitle());
            // Title falls back from the report's own title to the task title, and to an empty
            // string when both are empty.
            String reportTitle = MAStringUtils.isBlank(report.getTitle()) ? task.getTitle() : report.getTitle();
            if (MAStringUtils.isEmpty(reportTitle)) reportTitle = "";
            holder.reportTitle.setText(reportTitle);

            // An address is shown only for WORKING reports on geo tasks; the geo object is
            // preferred over the sector.
            if (report.getStatus() == Report.ReportStatus.WORKING) {
                if (task.isGeo()) {
                    holder.taskAddress.setVisibility(View.VISIBLE);
                    if (task.getGeoObject() != null)
                        holder.taskAddress.setText(AddressFormatter.format(task.getGeoObject()));
                    else
                        holder.taskAddress.setText(AddressFormatter.format(task.getGeoSector()));
                } else holder.taskAddress.setVisibility(View.GONE);

            } else
                holder.taskAddress.setVisibility(View.GONE);

            Calendar c = Calendar.getInstance();
            // updatedAt is multiplied by 1000, so it is taken as epoch seconds; e.g. 1000 becomes
            // 1,000,000 milliseconds.
            c.setTimeInMillis(report.getUpdatedAt() * 1000);
            // Date.toLocaleString formats the time using the device's default locale.
            holder.date.setText(c.getTime().toLocaleString());

            // Made visible before the switch because the default case and task-group rows hide
            // these views on recycled rows.
            holder.status.setVisibility(View.VISIBLE);
            holder.statusImg.setVisibility(View.VISIBLE);

            switch (report.getStatus()) {
                case ACCEPTED:
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.reportProgress.setVisibility(View.GONE);
                    holder.status.setText(context.getResources().getString(R.string.report_status_accepted));
                    holder.status.setTextColor(context.getResources().getColor(R.color.green_main_color));
                    holder.statusImg.setImageResource(R.drawable.report_accepted);
                    break;
                case PENDING:
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.reportProgress.setVisibility(View.GONE);
                    holder.status.setText(context.getResources().getString(R.string.report_status_pending));
                    holder.status.setTextColor(context.getResources().getColor(R.color.orange_main_color));
                    holder.statusImg.setImageResource(R.drawable.report_sended);
                    break;
                case REJECTED:
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.reportProgress.setVisibility(View.GONE);
                    holder.status.setText(context.getResources().getString(R.string.report_status_rejected));
                    holder.status.setTextColor(context.getResources().getColor(R.color.red_main_color));
                    holder.statusImg.setImageResource(R.drawable.report_reject);
                    break;
                case UPLOADING:
                case WORKING:
                    holder.statusLayout.setVisibility(View.GONE);
                    holder.reportProgress.setVisibility(View.VISIBLE);
                    // Compares the report's current step with the scenario's step count. Example:
                    // with 4 steps, current step 3 shows steps_done formatted with 3, while a
                    // current step of 5 is past the last step and shows ready_for_upload.
                    int step = TaskFlowManager.getByReportId(context, report.getId()).getCurrentStepNum();
                    int stepCount = DatabaseUtils.getStepCount(context, report.getScenarioId());
                    if (stepCount >= step) {
                        String stepsDone = context.getResources().getString(R.string.steps_done);
                        stepsDone = String.format(stepsDone, step);
                        holder.reportProgress.setText(stepsDone);
                    } else {
                        String readyForUpload = context.getResources().getString(R.string.ready_for_upload);
                        holder.reportProgress.setText(readyForUpload);
                    }
                    break;
                default:
                    holder.status.setVisibility(View.INVISIBLE);
                    holder.statusImg.setVisibility(View.INVISIBLE);
                    break;
            }

            // WORKING reports open the task detail screen with both task and report ids; every
            // other status, UPLOADING included, opens the report detail screen with the report id.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    if (report.getStatus() == Report.ReportStatus.WORKING) {
                        intent = new Intent(v.getContext(), TaskDetailActivity.class);
                        intent.putExtra("task_id", report.getTaskId());
                        intent.putExtra("report_id", report.getId());
                    } else {
                        intent = new Intent(v.getContext(), ReportDetailActivity.class);
                        intent.putExtra("report_id", report.getId());
                    }
                    v.getContext().startActivity(intent);
                }
            });
        } else if (itemObject instanceof TitleHolder) {
            TitleHolder sep = (TitleHolder) itemObject;
            // The separator layout is inflated fresh every time and gets no ViewHolder tag.
            if (v != null) v.setTag(null);
            v = LayoutInflater.from(context).inflate(R.layout.grouped_fragment_separator, parent, false);
            TextView txt = (TextView) v.findViewById(R.id.separatortext);
            txt.setText(sep.text);
        }

        /* "Load more" button */
        else if (itemObject instanceof MoreButtonHolder) {
            if (v != null) v.setTag(null);
            v = LayoutInflater.from(context).inflate(R.layout.loadmorelayout, parent, false);
            // The button reveals all task groups; showList rebuilds the rows and calls
            // notifyDataSetChanged itself.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAll = true;
                    showList();
                }
            });
        }
        else if (itemObject instanceof TaskInProgressHolder) {
            // Task-group rows reuse the report layout and ViewHolder, so every field shared with
            // report rows is reset below.
            TaskInProgressHolder tsk = (TaskInProgressHolder) itemObject;
            final boolean canReuse = (v != null && v.getTag() != null && v.getTag() instanceof ViewHolder);
            ViewHolder holder;
            if (!canReuse) {
                v = LayoutInflater.from(context).inflate(R.layout.list_item_report, parent, false);
                holder = new ViewHolder();
                holder.projectTitle = (TextView) v.findViewById(R.id.projectTitle);
                holder.reportTitle = (TextView) v.findViewById(R.id.reportTitle);
                holder.taskAddress = (TextView) v.findViewById(R.id.taskAddress);
                holder.reportProgress = (TextView) v.findViewById(R.id.report_progress);
                holder.statusLayout = v.findViewById(R.id.reportStatusLayout);
                holder.status = (TextView) v.findViewById(R.id.reportStatusTEXT);
                holder.statusImg = (ImageView) v.findViewById(R.id.reportStatusIMG);
                holder.date = (TextView) v.findViewById(R.id.reportDate);
                holder.root = v.findViewById(R.id.rootContainer);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            v.setVisibility(View.VISIBLE);

            // Groups have no single status, so the status text and icon are hidden.
            holder.status.setVisibility(View.GONE);
            holder.statusImg.setVisibility(View.GONE);

            // Builds text such as the count 3, then the report word Plural.format picks for 3,
            // then the inprogress string.
            String reportsPluralString = Plural.format(tsk.reportsInProgress,
                    context.getString(R.string.report_1),
                    context.getString(R.string.report_2),
                    context.getString(R.string.report_3));

            holder.reportProgress.setVisibility(View.VISIBLE);
            holder.reportProgress.setText(tsk.reportsInProgress + " " + reportsPluralString + " " + context.getString(R.string.inprogress));

            // Cleared because a recycled report row may still show a date.
            holder.date.setText("");

            holder.projectTitle.setText(tsk.title);
            if (MAStringUtils.isEmpty(tsk.subtitle))
                holder.reportTitle.setText("");
            else holder.reportTitle.setText(tsk.subtitle);

            if (!MAStringUtils.isEmpty(tsk.address)) {
                holder.taskAddress.setVisibility(View.VISIBLE);
                holder.taskAddress.setText(tsk.address);
            } else
                holder.taskAddress.setVisibility(View.GONE);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent(v.getContext(), TaskDetailActivity.class);
                    intent.putExtra("task_id", tsk.id);
                    // Passes 0 as report_id rather than the stored reportId, so the detail screen
                    // is opened for the task alone.
                    intent.putExtra("report_id", 0);
                    v.getContext().startActivity(intent);
                }
            });

        }
        return v;
    }

    /**
     * This view is used at last item of ListView as a progress indicator
     */
    private View getHelperView(ViewGroup parent) {

        Context context = parent.getContext();

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tasks_list_helper_item, parent, false);

        TextView helperString = (TextView) v.findViewById(R.id.helper_string);

        // len counts every row in all, including separators and the more button, not only reports.
        // Example: one group, two headers and three ready reports give "6 " and the plural word
        // for 6.
        int len = getCount();
        len -= 1;
        ImageView im = (ImageView) v.findViewById(R.id.loading_image);

        // Unlike the task list, there is no syncing state; updating shows only the spinner.
        if (isUpdating) {
            helperString.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
            Animation a = AnimationHelper.getRotateAnimation();
            im.startAnimation(a);
        } else {
            helperString.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            im.clearAnimation();

            String str = listUpdateError ? context.getString(R.string.list_updated_failed) :
                    (len == 0) ? context.getString(R.string.no_reports) :
                            len + " " + Plural.format(len, context.getString(R.string.report_1),
                                    context.getString(R.string.report_2), context.getString(R.string.report_3));


            helperString.setText(str);
        }
        return v;
    }

    /**
     * Cached child views shared by report rows and task-group rows, stored as the row view's tag.
     */
    static class ViewHolder {
        TextView projectTitle;
        TextView reportTitle;
        TextView taskAddress;
        TextView reportProgress;
        View statusLayout;
        TextView status;
        ImageView statusImg;
        TextView date;
        View root;
    }

    // Combining a plurality of task reports into one
    static class TaskInProgressHolder {
        String title;
        String subtitle;
        long id;
        String address;
        int reportsInProgress;            // number of reports in a "working" status on this task
        long updatedAt;                   // latest update date of reports for this task
        long reportId;                    // id of one of the reports

        public static class UpdatedAtComparator implements Comparator<TaskInProgressHolder> {

            @Override
            public int compare(TaskInProgressHolder o1, TaskInProgressHolder o2) {
                // Orders by updatedAt descending, comparing rather than subtracting so large longs
                // cannot overflow; e.g. 250 against 200 returns -1, putting 250 first.
                if (o1.updatedAt > o2.updatedAt)
                    return -1;
                else
                    return o1.updatedAt == o2.updatedAt ? 0 : 1;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TaskInProgressHolder) {
                TaskInProgressHolder t = (TaskInProgressHolder) o;
                return (id == t.id);
            } else return false;
        }

        @Override
        public int hashCode() {
            // Folds the long id into an int the same way Long.hashCode does, consistent with
            // equals comparing only the id.
            return (int) (id ^ (id >>> 32));
        }

    }

    /**
     * Marker row that getView draws as the "load more" button.
     */
    static class MoreButtonHolder {
    }

}
