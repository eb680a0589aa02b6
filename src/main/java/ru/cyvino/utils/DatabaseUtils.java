/*
 * Static helpers that read and write the app's local data through the ContentResolver, using
 * ProjectContentProvider URIs for tasks, scenarios and their steps, reports, tickets,
 * announcements, withdrawals and tracking rows. Readers open a cursor, turn each row into an id or
 * a model object, and close the cursor before returning. Writers go through bulkInsert, which
 * takes the target URI from the first entity of the list. Scenario and report deletion cascade by
 * hand: dependent rows and files on disk are removed by separate calls, and ids are collected
 * before the parent rows are deleted. The task cleanup methods leave out tasks that scenarios
 * (and, in some methods, reports) point to, or demote them to REPORT_ONLY instead of deleting
 * them.
 */
package ru.cyvino.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.Withdrawal;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Announcement;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.model.GeoObject;
import ru.cyvino.database.model.GeoSector;
import ru.cyvino.database.model.Media;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.ReportAnswer;
import ru.cyvino.database.model.ReportImage;
import ru.cyvino.database.model.Reservation;
import ru.cyvino.database.model.Scenario;
import ru.cyvino.database.model.Task;
import ru.cyvino.database.model.TrackingObject;
import ru.cyvino.database.model.step.Step;
import ru.cyvino.database.model.step.StepLogic;
import ru.cyvino.database.model.step.StepQuestion;
import ru.cyvino.database.table.AnnouncementsTable;
import ru.cyvino.database.table.ReportAnswersTable;
import ru.cyvino.database.table.ReportImagesTable;
import ru.cyvino.database.table.ReportsTable;
import ru.cyvino.database.table.ScenariosTable;
import ru.cyvino.database.table.StepsTable;
import ru.cyvino.database.table.TasksTable;
import ru.cyvino.database.table.TrackingTable;
import ru.cyvino.database.table.WithdrawalsTable;
import ru.cyvino.project.TaskFlowManager;

public class DatabaseUtils {
	
	/**
	 * Returns the ids of all tasks whose availability status is anything other than REPORT_ONLY.
	 * Tasks in that state stay in the table only so that their reports keep a parent row, so they
	 * are not reported as listable tasks here.
	 */
	public static List<Long> getAllTaskIds(Context context) {
		List<Long> taskIds = new ArrayList<Long>();

		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TASKS_CONTENT_URI,
				new String[] { "_id" }, 
				"availability_status!=?", new String[] { Task.AvailabilityStatus.REPORT_ONLY.toString() }, null);
		
		// moveToFirst returns false on an empty cursor, so the do-while body runs only when at
		// least one row exists, and an empty table yields an empty list.
		if (cursor.moveToFirst()) {
			do {
				long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				taskIds.add(taskId);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return taskIds;
	}
	
	/**
	 * Returns the ids of every comment row, with no filter. The local list name says task, but it
	 * holds comment ids.
	 */
	public static List<Long> getAllCommentsIds(Context context) {
		List<Long> taskIds = new ArrayList<Long>();

		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.COMMENTS_CONTENT_URI,
				new String[] { "_id" }, 
				null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
				long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				taskIds.add(taskId);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return taskIds;
	}
	
	/**
	 * Returns the ids of every ticket row, with no filter. It follows the same cursor pattern as
	 * the comment and task id readers above.
	 */
	public static List<Long> getAllTicketsIds(Context context) {
		List<Long> taskIds = new ArrayList<Long>();

		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TICKETS_CONTENT_URI,
				new String[] { "_id" }, 
				null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
				long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				taskIds.add(taskId);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return taskIds;
	}
	
	/**
	 * Builds a map from task id to a small JSON object that holds the task's updated_at and the
	 * last_sync_at of its newest scenario. It covers the same non-REPORT_ONLY tasks as getAllTasks
	 * and runs one scenario query per task.
	 */
	public static Map<Long, JSONObject> getTaskIdsAndJsonObjects(Context context) {
		Map<Long, JSONObject> map = new HashMap<Long, JSONObject>();
		List<Task> tasks = getAllTasks(context);
		// The try wraps the whole loop, so a JSONException stops the loop and the map returned
		// holds only the tasks handled before the failure.
		try {
			for (int i = 0; i < tasks.size(); i++) {
				Task task = tasks.get(i);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("task_updated_at", task.getUpdatedAt());
				jsonObject.put("scenario_last_sync_at", DatabaseUtils.getLastSyncAtForScenarioWithTaskId(context, task.getId()));
				map.put(task.getId(), jsonObject);
			}
		} catch (JSONException e) {
			MALogger.logException(e);
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Returns last_sync_at of the scenario with the highest _id for the task, or 0 when the task
	 * has no scenario.
	 */
	public static long getLastSyncAtForScenarioWithTaskId(Context context, long taskId) {
		long lastSync = 0;
		
		// Sorting by _id DESC puts the most recently inserted scenario first, so only the first
		// row is read.
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.SCENARIOS_CONTENT_URI,
				new String[] { "last_sync_at" },
				"task_id=?", new String[] {"" + taskId }, "_id DESC");
		
		if (cursor.moveToFirst()) {
			lastSync = cursor.getLong(cursor.getColumnIndexOrThrow("last_sync_at"));
		}

		cursor.close();
		
		return lastSync;
	}
	
	/**
	 * Collects the distinct task ids that have at least one scenario row. The cleanup methods use
	 * this list to spare tasks whose scenarios are already downloaded.
	 */
	public static List<Long> getTaskIdsOfScenarios(Context context) {
		Cursor cursor = context.getContentResolver().query(
				ProjectContentProvider.SCENARIOS_CONTENT_URI, ScenariosTable.ALL_COLUMNS, null, null, null);
		List<Long> taskIdsOfScenarios = new ArrayList<Long>();
		if (cursor.moveToFirst()) {
			do {
				long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id"));
				// The contains check removes duplicates when a task has several scenarios, at a
				// linear cost per row. For task ids 3, 3, 8 the result is [3, 8].
				if (!taskIdsOfScenarios.contains(taskId)) {
					taskIdsOfScenarios.add(taskId);
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return taskIdsOfScenarios;
	}
	
	/**
	 * Loads every announcement in server_sort order, whatever its view counter or delay.
	 */
	public static List<Announcement> loadAllAnnouncements(Context context) {
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.ANNOUNCEMENTS_CONTENT_URI,
				AnnouncementsTable.ALL_COLUMNS, null, null, "server_sort ASC");
		
		List<Announcement> result = new ArrayList<Announcement>();
		
		// A fresh cursor starts before the first row, so moveToNext alone walks all rows and skips
		// the loop on an empty result.
		while (cursor.moveToNext()) {
			result.add(new Announcement(context, cursor));
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Combines the SQL filter, which keeps announcements with views still left or that block the
	 * app, with the time-based delay filter in filterAnnouncements.
	 */
	public static List<Announcement> loadActiveAnnouncements(Context context) {
		List<Announcement> result = loadActiveAnnouncementsWithNoDelayFilter(context);
		
		return filterAnnouncements(result);
	}
	
	public static List<Announcement> loadActiveAnnouncementsWithNoDelayFilter(Context context) {
		// The selection compares two columns of the same row and has no bound arguments, so
		// selectionArgs is null. Rows with block_app set pass even after their view limit is used
		// up.
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.ANNOUNCEMENTS_CONTENT_URI,
				AnnouncementsTable.ALL_COLUMNS,	"view_counter<=number_of_views" 
				+ " OR " + "block_app!=0", 
				null, "server_sort ASC");
		
		List<Announcement> result = new ArrayList<Announcement>();
		
		while (cursor.moveToNext()) {
			result.add(new Announcement(context, cursor));
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Keeps blocking announcements unconditionally and keeps the others only once their view delay
	 * (in seconds) has passed since the last view. For example, with a 30 s delay the threshold is
	 * 30000 ms, so an announcement last viewed 10000 ms ago is dropped and one viewed 45000 ms ago
	 * is kept.
	 */
	public static List<Announcement> filterAnnouncements(List<Announcement> list) {
		List<Announcement> result = new ArrayList<>();
		
		for (Announcement a : list) {
			if (a.isBlockApp()) {
				result.add(a);
			} else {
				long diff = System.currentTimeMillis() - a.getLastViewTime();
				
				// getViewDelay is multiplied by 1000L so the product is computed in long
				// milliseconds to match the currentTimeMillis difference.
				if (diff >= a.getViewDelay() * 1000L) {
					result.add(a);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Maps each task id that has a scenario to the task's own lastSyncAt. Ids whose task row can
	 * no longer be loaded are left out of the map.
	 */
	public static Map<Long, Long> getTaskIdsAndLastSyncOfScenarios(Context context) {
		List<Long> taskIds = getTaskIdsOfScenarios(context);
		
		Map<Long, Long> result = new HashMap<Long, Long>();
		
		for (long taskId : taskIds) {
			Task task = Task.loadById(context, taskId);
			if (task != null) {
				result.put(taskId, task.getLastSyncAt());
			}
		}
		
		return result;
	}
	
	/**
	 * Counts the step rows of a scenario by taking the count of a cursor over all step columns.
	 */
	public static int getStepCount(Context context, String scenarioId) {
		Cursor c = context.getContentResolver().query(ProjectContentProvider.STEPS_CONTENT_URI,
				StepsTable.ALL_COLUMNS, "scenario_id=?", new String[] { scenarioId }, null);
		
		int result = c.getCount();
		
		c.close();
		
		return result;
	}
	
	/**
	 * Returns the step _id values of a scenario as strings, in whatever order the provider returns
	 * them.
	 */
	public static List<String> getStepIds(Context context, String scenarioId) {
		List<String> result = new ArrayList<String>();
		
		Cursor c = context.getContentResolver().query(ProjectContentProvider.STEPS_CONTENT_URI,
				StepsTable.ALL_COLUMNS, "scenario_id=?", new String[] { scenarioId }, null);
		
		while (c.moveToNext()) {
			result.add(c.getString(c.getColumnIndexOrThrow("_id")));
		}
		
		c.close();
		
		return result;
	}
	
	/**
	 * Stamps the report's updated_at with the current time in milliseconds. No other column is
	 * changed, and an unknown id updates no rows.
	 */
	public static void setReportUpdated(Context context, long reportId) {
		ContentValues cv = new ContentValues();
		
		cv.put("updated_at", System.currentTimeMillis());
		
		context.getContentResolver().update(ProjectContentProvider.REPORTS_CONTENT_URI, cv,
				"_id=?", new String[] { String.valueOf(reportId) });
	}

	/**
	 * Returns the task id of each WORKING report. It does not deduplicate, so a task with two
	 * working reports appears twice.
	 */
	public static List<Long> getTaskIdsOfWorkingReports(Context context) {
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI,
				ReportsTable.ALL_COLUMNS,
				"status=?", new String[] {Report.ReportStatus.WORKING.toString() } , null);
		
		List<Long> taskIdsOfReports = new ArrayList<Long>();
		if (cursor.moveToFirst()) {
			do {
				long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id"));
				taskIdsOfReports.add(taskId);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return taskIdsOfReports;
	}
	
	/**
	 * Loads every report in WORKING status as a Report object, across all tasks.
	 */
	public static List<Report> getAllWorkingReports(Context context) {
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, ReportsTable.ALL_COLUMNS,
				"status=?", new String[] {Report.ReportStatus.WORKING.toString() }, null);
		
		List<Report> result = new ArrayList<Report>();
		while (cursor.moveToNext()) {
			result.add(new Report(context, cursor));
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Loads the WORKING reports of a single task. The status and task id arguments follow the
	 * order of the placeholders in the selection.
	 */
	public static List<Report> getWorkingReportsForTask(Context context, long taskId) {
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, ReportsTable.ALL_COLUMNS,
				"status=? AND task_id=?", new String[] {Report.ReportStatus.WORKING.toString(), String.valueOf(taskId) }, null);
		
		List<Report> result = new ArrayList<Report>();
		while (cursor.moveToNext()) {
			result.add(new Report(context, cursor));
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * @param count number of placeholders
	 * @return Coma separated question marks
	 */
	public static String createComaSeparatedQuestionMarks(int count) {
		// Appends count minus one "?, " pieces and then a final "?", so 3 yields "?, ?, ?" and 1
		// yields "?". The count check makes 0 yield an empty string.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count - 1; i++) {
			b.append("?, ");
		}
		if (count != 0) {
			b.append("?");
		}
		return b.toString();
	}
	
	/**
	 * Converts each element with toString into a positional array for use as selectionArgs. A null
	 * element throws NullPointerException at the toString call.
	 */
	public static <T> String[] createStringArray(List<T> list) {
		String[] result = new String[list.size()];
		
		int i = 0;
		for (T t : list) {
			result[i++] = String.valueOf(t.toString());
		}
		
		return result;
	}
	
	/**
	 * Deletes the task rows that neither a WORKING report nor a scenario refers to. The ids of
	 * both kinds are concatenated, and duplicates only add repeated placeholders.
	 */
	public static void clearNotStartedAndWIthoutScenario(Context context) {
		List<Long> listOfTaskIds = new ArrayList<Long>();
		
		listOfTaskIds.addAll(getTaskIdsOfWorkingReports(context));
		listOfTaskIds.addAll(getTaskIdsOfScenarios(context));
		
		int size = listOfTaskIds.size();
		String selection = "";
		String[] selectionArgs = null;
		
		// With no ids to keep, the selection stays empty and selectionArgs stays null, so the
		// provider receives no filter at all.
		if (size > 0) {
			// The selection is always empty at this point, so this step adds no AND.
			selection += MAStringUtils.isEmpty(selection) ? "" : " AND ";
			selection += "_id NOT IN (" + createComaSeparatedQuestionMarks(size) + ")";
			
			selectionArgs = new String[size];
			for (int z = 0; z < size; z++) {
				selectionArgs[z] = String.valueOf(listOfTaskIds.get(z));
			}
		}
		
        int deleted = context.getContentResolver().delete(ProjectContentProvider.TASKS_CONTENT_URI,
                                                          selection, selectionArgs);   
        
        Log.d("DEL TASKS clrNotStarted", deleted + "");
        Log.d("DEL TASKS clrNotStarted", "Selection: " + selection);
	}

	/**
	 * Runs the available-task cleanup for geo tasks and logs how many rows it deleted.
	 */
	public static void clearGeoTasks(Context context) {
		Log.d("DEL TASKS clrNotStarted", clearAvailableTasks(context, true) + "");
	}
	
	/**
	 * Deletes tickets and their comments in chunks of up to 100 ids, so each statement gets a
	 * bounded number of placeholders.
	 */
	public static void deleteTickets(Context context, List<Long> ticketIds) {
		if (ticketIds == null || ticketIds.isEmpty()) {
			return;
		}
		
		int size = ticketIds.size();
		// For 250 ids this gives 3 calls with chunks of 100, 100 and 50. For 200 ids it gives 3
		// calls whose last chunk has size 0 and is skipped by the continue.
		int noOfCalls = size / 100 + 1;
		int lastChunkCount = size % 100;
		// n runs across all chunks and is never reset, so each chunk reads the ids that follow the
		// previous chunk in the list.
		for (int i = 1, n = 0; i <= noOfCalls; i++) {
			int sizeOfChunk = (i == noOfCalls ? lastChunkCount : 100);
			if (sizeOfChunk == 0) {
				continue;
			}
			
			// The =? form is chosen only when the whole list has one id, and then the single chunk
			// also has size 1.
			String selection = "_id" + (size  == 1 ? "=?" : " IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(sizeOfChunk) + ")");
			String[] selectionArgs = new String[sizeOfChunk];
			for (int y = 0; y < sizeOfChunk; y++) {
				selectionArgs[y] = String.valueOf(ticketIds.get(n++));
			}
			
			int deleted = context.getContentResolver().delete(ProjectContentProvider.TICKETS_CONTENT_URI, selection, selectionArgs);
			
			// Comments are deleted by ticket_id with the same argument array as the tickets, so
			// each chunk removes the comments of exactly the tickets it deleted.
			String selection2 = "ticket_id" + (size  == 1 ? "=?" : " IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(sizeOfChunk) + ")");
			context.getContentResolver().delete(ProjectContentProvider.COMMENTS_CONTENT_URI, selection2, selectionArgs);
			
			Log.d("DELETED TICKETS ", deleted + "");
		}
	}
	
	/**
	 * Splits the given tasks by whether any report row, in any status, refers to them. Tasks with
	 * reports are kept but demoted to REPORT_ONLY. The rest are deleted in chunks of 100 and then
	 * lose their scenarios.
	 */
	public static void deleteTasks(Context context, List<Long> taskIds) {
		if (taskIds == null || taskIds.isEmpty()) {
			return;
		}
		
		List<Long> deleteIds = new ArrayList<>();
		List<Long> changeIds = new ArrayList<>();
		
		for (int i = 0; i < taskIds.size(); i++) {
			// One count query per task. Only the row count matters, so the cursor is closed as
			// soon as the count is read.
			Cursor c = context.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, ReportsTable.ALL_COLUMNS, 
					"task_id=?", new String[] {String.valueOf(taskIds.get(i))}, null);
			
			int size = c.getCount();
			c.close();
			
			if (size > 0) {
				changeIds.add(taskIds.get(i));
			} else {
				deleteIds.add(taskIds.get(i));
			}
		}
		
		// Demoting instead of deleting keeps each report's task row, while getAllTasks and
		// getAllTaskIds stop returning the task.
		for (int i = 0; i < changeIds.size(); i++) {
			Task task = Task.loadById(context, changeIds.get(i));
			task.setAvailabilityStatus(Task.AvailabilityStatus.REPORT_ONLY);
			task.update(context);
		}
		
		int size = deleteIds.size();
		// The chunking is the same as in deleteTickets: for 150 ids, 2 calls of 100 and 50. An
		// exact multiple of 100 produces an empty last chunk that is skipped.
		int noOfCalls = size / 100 + 1;
		int lastChunkCount = size % 100;
		for (int i = 1, n = 0; i <= noOfCalls; i++) {
			int sizeOfChunk = (i == noOfCalls ? lastChunkCount : 100);
			if (sizeOfChunk == 0) {
				continue;
			}
			
			String selection;
			
			selection = "_id" + (size == 1 ? "=?" : " IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(sizeOfChunk) + ")");
			
			String[] selectionArgs = new String[sizeOfChunk];
			for (int y = 0; y < sizeOfChunk; y++) {
				selectionArgs[y] = String.valueOf(deleteIds.get(n++));
			}
			
			int deleted = context.getContentResolver().delete(ProjectContentProvider.TASKS_CONTENT_URI, selection, selectionArgs);
			Log.d("DELETED TASKS from list", deleted + "");
		}
		
		// Scenarios are removed only for the tasks actually deleted. Demoted tasks keep theirs.
		for (long l : deleteIds) {
			deleteScenariosByTaskId(context, l);
		}
	}

	/**
	 * Runs the available-task cleanup for non-geo tasks and logs how many rows it deleted.
	 */
	public static void clearNoGeoTasks(Context context) {
		Log.d("DEL TASKS clrNotStarted", clearAvailableTasks(context, false) + "");
	}

         /**
          * Demotes this geo flag's LIST_AND_REPORT tasks that have no scenario to REPORT_ONLY and
          * saves them. It then deletes the LIST_ONLY tasks with the same geo flag that have no
          * scenario, and returns how many rows the provider deleted.
          */
         private static int clearAvailableTasks(Context context, boolean geo) {
          List<Long> listOfTaskIds = new ArrayList<Long>();
          
          List<Long> allTasksIdsWithScenario = getTaskIdsOfScenarios(context);
		
          listOfTaskIds.addAll(allTasksIdsWithScenario);
          
          // getAvailableTasks itself leaves out tasks with scenarios, so this list holds only
          // tasks that have no scenario.
          List<Task> tasks = getAvailableTasks(context, geo, String.valueOf(Task.AvailabilityStatus.LIST_AND_REPORT));
          
          tasks.removeAll(allTasksIdsWithScenario);
          
          for (Task t : tasks) {
        	  t.setAvailabilityStatus(Task.AvailabilityStatus.REPORT_ONLY);
          }
          
          // Writing the demoted tasks back goes through saveTaskList, which carries over the
          // stored lastSyncAt and also bulk-inserts the tasks' related objects.
          saveTaskList(context, tasks);

          String selection = "geo=" + (geo ? "1" : "0");
          
          int size = listOfTaskIds.size();
          if (size > 0) {
               selection += " AND _id NOT IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(size) + ")";
          }
		
          // The array gets one slot more than the number of ids because the availability status
          // argument always goes last, after the id placeholders. With scenario task ids 5 and 7
          // and geo true, the selection is geo=1 AND _id NOT IN (?, ?) AND availability_status=?,
          // and the arguments are 5, 7 and the LIST_ONLY string.
          String[] selectionArgs = new String[size + 1];
          for (int z = 0; z < size; z++) {
               selectionArgs[z] = String.valueOf(listOfTaskIds.get(z));
          }
          
          selection += " AND availability_status=?";
          selectionArgs[size] = String.valueOf(Task.AvailabilityStatus.LIST_ONLY);
		
          return context.getContentResolver().delete(ProjectContentProvider.TASKS_CONTENT_URI,
			selection, selectionArgs);
	}
	
	/**
	 * Returns every geo task listed as LIST_AND_REPORT or LIST_ONLY, including tasks that already
	 * have a scenario.
	 */
	public static List<Task> getAllGeoTasks(Context context) {
		String[] selectionArgs = new String[] {String.valueOf(Task.AvailabilityStatus.LIST_AND_REPORT), String.valueOf(Task.AvailabilityStatus.LIST_ONLY)};
		
		List<Task> tasks = new ArrayList<Task>();
		
		String selection = "availability_status IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(2) + ")"
				+ " AND geo=1";
		
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TASKS_CONTENT_URI,
				TasksTable.ALL_COLUMNS, selection, selectionArgs, null);
		
		// Moving to position -1 places the cursor before the first row, so the following
		// moveToNext loop starts at row zero.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			tasks.add(new Task(context, cursor));
		}
		
		cursor.close();
		
		return tasks;
	}
	
	/**
	 * Queries tasks with the given geo flag and any of the given status strings, leaving out every
	 * task that has a scenario.
	 */
	private static List<Task> getAvailableTasks(Context context, boolean geo, String...availabilityStatuses) {
		List<Task> tasks = new ArrayList<Task>();
		
		List<Long> allTasksIdsWithScenario = getTaskIdsOfScenarios(context);
		
		// When no task has a scenario, the NOT IN clause and its trailing AND are left out
		// entirely, so the selection starts with the status filter.
		String selection = !allTasksIdsWithScenario.isEmpty() ? "_id NOT IN (" 
				+ DatabaseUtils.createComaSeparatedQuestionMarks(allTasksIdsWithScenario.size()) + ") AND " : "";
		selection  += "availability_status IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(availabilityStatuses.length) + ")";
		selection += " AND geo=" + (geo ? "1" : "0");
		
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TASKS_CONTENT_URI,
				TasksTable.ALL_COLUMNS, selection, ArrayUtils.addAll(DatabaseUtils.createStringArray(allTasksIdsWithScenario), availabilityStatuses), null);
		
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			tasks.add(new Task(context, cursor));
		}
		
		cursor.close();
		
		return tasks;
	}
	
	/**
	 * Deletes all reports except those in WORKING or UPLOADING status. Their answers are not
	 * touched here.
	 */
	public static void cleanReports(Context context) {
		context.getContentResolver().delete(ProjectContentProvider.REPORTS_CONTENT_URI,
				"status NOT IN (?, ?)",
				new String[] { Report.ReportStatus.WORKING.toString(), Report.ReportStatus.UPLOADING.toString() });
	}
	
	/**
	 * Removes every ticket row. Comments are not touched here.
	 */
	public static void cleanTickets(Context context) {
		context.getContentResolver().delete(ProjectContentProvider.TICKETS_CONTENT_URI, null, null);
    }

	/**
	 * Removes all scenarios of a task together with their hints, images, steps and step children,
	 * and deletes image files from disk first.
	 */
	public static void deleteScenariosByTaskId(Context context, long taskId) {
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.SCENARIOS_CONTENT_URI, ScenariosTable.ALL_COLUMNS,
				"task_id=?", new String[] { String.valueOf(taskId) }, null);
		
		// The scenario ids are read fully and the cursor is closed before any deletes, so the loop
		// does not iterate a cursor over rows it is deleting.
		List<String> scenarios = new ArrayList<String>();
		while (cursor.moveToNext()) {
			scenarios.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
		}
		
		cursor.close();

		for (String scenario : scenarios) {
			// Files must go first because their paths are read from the image rows, which are
			// deleted a few lines below.
			deleteImagesOnDiskForScenario(context, scenario);
			
			context.getContentResolver().delete(ProjectContentProvider.SCENARIOS_CONTENT_URI, "_id=?",
					new String[] { scenario });
			context.getContentResolver().delete(ProjectContentProvider.HINTS_CONTENT_URI, "scenario_id=?",
					new String[] { scenario });
			context.getContentResolver().delete(ProjectContentProvider.IMAGES_CONTENT_URI, "scenario_id=?",
					new String[] { scenario });
			// Step ids are read before the steps are deleted, because the elements, cases, logic
			// blocks and troubles are keyed by step_id and could not be found afterwards.
			Cursor tmp = context.getContentResolver().query(ProjectContentProvider.STEPS_CONTENT_URI, StepsTable.ALL_COLUMNS,
					"scenario_id=?", new String[] { scenario }, null);

			List<Long> stepIds = new ArrayList<Long>();
			if (tmp.moveToFirst()) {
				do {
					long taskId2 = tmp.getLong(tmp.getColumnIndexOrThrow("_id"));
					stepIds.add(taskId2);
				} while (tmp.moveToNext());
			}
			tmp.close();
			context.getContentResolver().delete(ProjectContentProvider.STEPS_CONTENT_URI, "scenario_id=?",
					new String[] { scenario });

			// Without steps there is no child data, and an IN list built from zero ids would have
			// no placeholders, so the scenario is skipped.
			if (stepIds.size() == 0) {
				continue;
			}

			// Builds the same placeholder list as createComaSeparatedQuestionMarks. For 3 steps
			// the clause is step_id IN (?, ?, ?).
			String whereStepsQuery = "step_id IN (";
			int count = stepIds.size();
			for (int ctx = 0; ctx < count; ctx++) {
				whereStepsQuery += (ctx == count - 1 ? "?)" : "?, ");
			}

			String[] stepIdsArray = new String[stepIds.size()];
			count = stepIds.size();
			for (int ctx = 0; ctx < count; ctx++) {
				stepIdsArray[ctx] = String.valueOf(stepIds.get(ctx));
			}

			// elements
			context.getContentResolver().delete(ProjectContentProvider.ELEMENTS_CONTENT_URI, whereStepsQuery, stepIdsArray);
			// cases
			context.getContentResolver().delete(ProjectContentProvider.CASES_CONTENT_URI, whereStepsQuery, stepIdsArray);
			// logicBlocks
			context.getContentResolver().delete(ProjectContentProvider.LOGICBLOCKS_CONTENT_URI, whereStepsQuery,
					stepIdsArray);
			// troubles
			context.getContentResolver().delete(ProjectContentProvider.TROUBLES_CONTENT_URI, whereStepsQuery,
					stepIdsArray);
		}
	}

	/**
	 * Applies the same cascade as deleteScenariosByTaskId to a single scenario id: files on disk,
	 * then the scenario, hints and images, then the steps and their child rows.
	 */
	public static void deleteScenarioById(Context context, String scenarioId) {
		
		deleteImagesOnDiskForScenario(context, scenarioId);

		context.getContentResolver().delete(ProjectContentProvider.SCENARIOS_CONTENT_URI, "_id=?",
				new String[] { scenarioId });
		context.getContentResolver().delete(ProjectContentProvider.HINTS_CONTENT_URI, "scenario_id=?",
				new String[] { scenarioId });
		context.getContentResolver().delete(ProjectContentProvider.IMAGES_CONTENT_URI, "scenario_id=?",
				new String[] { scenarioId });
		// The step ids must be collected before the steps are deleted, because the child tables
		// are matched by step_id afterwards.
		Cursor tmp = context.getContentResolver().query(ProjectContentProvider.STEPS_CONTENT_URI, StepsTable.ALL_COLUMNS,
				"scenario_id=?", new String[] { scenarioId }, null);

		List<Long> stepIds = new ArrayList<Long>();
		if (tmp.moveToFirst()) {
			do {
				long stepId = tmp.getLong(tmp.getColumnIndexOrThrow("_id"));
				stepIds.add(stepId);
			} while (tmp.moveToNext());
		}
		tmp.close();
		context.getContentResolver().delete(ProjectContentProvider.STEPS_CONTENT_URI, "scenario_id=?",
				new String[] { scenarioId });

		// no steps means nothing step-related to delete
		if (stepIds.isEmpty()) {
			return;
		}

		String whereStepsQuery = "step_id IN (";
		int count = stepIds.size();
		for (int ctx = 0; ctx < count; ctx++) {
			whereStepsQuery += (ctx == count - 1 ? "?)" : "?, ");
		}

		String[] stepIdsArray = new String[stepIds.size()];
		count = stepIds.size();
		for (int ctx = 0; ctx < count; ctx++) {
			stepIdsArray[ctx] = String.valueOf(stepIds.get(ctx));
		}

		// elements
		context.getContentResolver().delete(ProjectContentProvider.ELEMENTS_CONTENT_URI, whereStepsQuery, stepIdsArray);
		// cases
		context.getContentResolver().delete(ProjectContentProvider.CASES_CONTENT_URI,
				whereStepsQuery,
				stepIdsArray);
		// logicBlocks
		context.getContentResolver().delete(ProjectContentProvider.LOGICBLOCKS_CONTENT_URI, whereStepsQuery,
				stepIdsArray);
		// troubles
		context.getContentResolver().delete(ProjectContentProvider.TROUBLES_CONTENT_URI, whereStepsQuery, stepIdsArray);
	}

	/**
	 * Deletes the local file of each image row of the scenario. Empty paths are skipped, and files
	 * that no longer exist are left alone. The result of file.delete is ignored.
	 */
	private static void deleteImagesOnDiskForScenario(Context context, String scenarioId) {
		Cursor c = context.getContentResolver().query(ProjectContentProvider.IMAGES_CONTENT_URI, new String[] { "local_url" },
				"scenario_id=?", new String[] { scenarioId }, null);
		while (c.moveToNext()) {
			String id = c.getString(c.getColumnIndexOrThrow("local_url"));
			if (MAStringUtils.isNotEmpty(id)) {
				File file = new File(id);
				if (file.exists())
					file.delete();
			}
		}
		c.close();
	}
	
	/**
	 * Deletes all reports of the task, the answers of its working reports
	 * and clears the flow preferences of those working reports
	 * @param context
	 * @param taskId
	 */
	public static void deleteReportsByTaskId(Context context, long taskId) {

		// The WORKING report ids are captured before the bulk delete, because after it they can no
		// longer be queried for the answer and preference cleanup.
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, ReportsTable.ALL_COLUMNS,
				"task_id=? AND status=?", 
				new String[] {String.valueOf(taskId), Report.ReportStatus.WORKING.toString()}, null);
		
		List<Long> ids = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		}

		cursor.close();

		// This delete removes every report of the task, whatever its status.
		context.getContentResolver().delete(ProjectContentProvider.REPORTS_CONTENT_URI, "task_id=?",
				new String[] { String.valueOf(taskId) });

		if (!ids.isEmpty()) {
			// Answers are removed only for the reports that were WORKING. The IN list has one
			// placeholder per collected id.
			context.getContentResolver().delete(ProjectContentProvider.ANSWERS_CONTENT_URI,
					"report_id IN (" + createComaSeparatedQuestionMarks(ids.size()) + ")", createStringArray(ids));
		}

		for (long id : ids) {
			TaskFlowManager.getByReportId(context, id).clearPreferences();
		}
	}
	
	/**
	 * Deletes one report, its answers, its flow preferences and the media returned by
	 * Media.loadByReportId for it.
	 */
	public static void deleteReport(Context context, long id) {

		context.getContentResolver().delete(ProjectContentProvider.REPORTS_CONTENT_URI, "_id=?",
				new String[] { String.valueOf(id) });

		context.getContentResolver().delete(ProjectContentProvider.ANSWERS_CONTENT_URI, "report_id=?",
				new String[] { String.valueOf(id) });
		
		TaskFlowManager.getByReportId(context, id).clearPreferences();
		
		List<Media> mediaList = new ArrayList<Media>();
		mediaList.addAll(Media.loadByReportId(context, id));
		
		// The size check only guards the loop. An empty list already skips it.
		if (mediaList.size() > 0) {
			for (Media m : mediaList) {
				m.removeMedia();
			}
		}
		
	}
	
	/**
	 * Returns the geo tasks listed as LIST_AND_REPORT or LIST_ONLY that have no scenario yet.
	 */
	public static List<Task> getAvailableGeoTasks(Context context) {
		return getAvailableTasks(context, true, String.valueOf(Task.AvailabilityStatus.LIST_AND_REPORT), String.valueOf(Task.AvailabilityStatus.LIST_ONLY));
	}
	
	/**
	 * Returns the geo tasks that have a scenario and are not REPORT_ONLY. The task ids come from
	 * getTaskIdsOfScenarios.
	 */
	public static List<Task> getMyGeoTasks(Context context) {
		List<Task> tasks = new ArrayList<Task>();

		// The returned list of working-report task ids is not used by the query below.
		getTaskIdsOfWorkingReports(context);
		List<Long> taskIds = getTaskIdsOfScenarios(context);
		
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TASKS_CONTENT_URI,
				TasksTable.ALL_COLUMNS,	"_id IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(taskIds.size()) + ")"
						+ " AND availability_status!=?"
						+ " AND geo=1",
						ArrayUtils.addAll(DatabaseUtils.createStringArray(taskIds), new String[] { Task.AvailabilityStatus.REPORT_ONLY.toString() } ), null);
		
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			tasks.add(new Task(context, cursor));
		}
		
		cursor.close();
		
		return tasks;
	}

	/**
	 * The raw List types allow the mixed entity lists below to share one loop over bulkInsert.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void saveTaskList(Context context, List<Task> tasks) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		// The stored tasks are loaded so that each incoming task equal to a stored one gets the
		// stored lastSyncAt before it is written.
		List<Task> allTasks = getAllTasks(context);

		for (int i = 0; i < tasks.size(); i++) {
			if (allTasks.contains(tasks.get(i))) {
				// Matching uses Task equality through contains and indexOf, which makes the loop
				// quadratic in the number of tasks.
				tasks.get(i).setLastSyncAt(allTasks.get(allTasks.indexOf(tasks.get(i))).getLastSyncAt());
			}
		}

		bulkInsert(context, tasks);

		List<GeoObject> geoObjectList = new ArrayList<GeoObject>();
		List<GeoSector> geoSectorList = new ArrayList<GeoSector>();
		List<Scenario> scenarios = new ArrayList<Scenario>();

		List<Reservation> reservations = new ArrayList<Reservation>();
		
		GeoObject geoObject;
		GeoSector geoSector;
		Scenario scenario;

		Reservation reservation;
		
		// Reservations are collected without a duplicate check, while geo objects, geo sectors and
		// scenarios are added only once each by equality.
		for (Task task : tasks) {
			geoObject = task.getGeoObject();
			geoSector = task.getGeoSector();
			scenario = task.getScenario();
			reservation = task.reservation;
			
			if (reservation != null) {
				reservations.add(reservation);
			}
			
			if (geoObject != null && !geoObjectList.contains(geoObject)) {
				geoObjectList.add(geoObject);
			}
			if (geoSector != null && !geoSectorList.contains(geoSector)) {
				geoSectorList.add(geoSector);
			}
			if (scenario != null && !scenarios.contains(scenario)) {
				scenarios.add(scenario);
			}
		}

		bulkInsert(context, reservations);
		
		bulkInsert(context, geoObjectList);
		bulkInsert(context, geoSectorList);

		List<Step> steps = new ArrayList<Step>();
		List images = new ArrayList();
		List hints = new ArrayList();
		List troubles = new ArrayList();
		List elements = new ArrayList();
		List cases = new ArrayList();	
		
		// Steps, images and hints come from each unique scenario. Question steps add their
		// elements and logic steps add their cases, and every step with a trouble adds it.
		for (Scenario scenarioTemp : scenarios) {
			steps.addAll(scenarioTemp.getSteps());
			images.addAll(scenarioTemp.getImages());
			hints.addAll(scenarioTemp.getHints());
			for (Step step : scenarioTemp.getSteps()) {
				if (step instanceof StepQuestion) {
					elements.addAll(((StepQuestion) step).getElements());
				} else if (step instanceof StepLogic) {
					cases.addAll(((StepLogic) step).getCases());
				}
				if (step.getTrouble() != null) {
					troubles.add(step.getTrouble());
				}
			}
		}

		// Each list goes to its own bulkInsert, because bulkInsert writes a whole list to the URI
		// of its first entity. Empty lists are skipped there.
		List[] allListsWithEntities = new List[] { scenarios, steps, images, hints, troubles, cases, elements };
		for (List list : allListsWithEntities) {
			bulkInsert(context, list);
		}
	}
	
	public static void saveReservations(Context context, List<Reservation> reservations) {
		bulkInsert(context, reservations);
	}

	/**
	 * Precondition: every entity maps to the same content URI, since only the first entity's URI
	 * is used. An empty list returns before get(0) could fail.
	 */
	public static <T extends DBObject> void bulkInsert(Context context, List<T> entities) {
		if (entities.isEmpty()) {
			return;
		}

		int size = entities.size();

		Uri urlBasedOnEntityListContent = entities.get(0).getDBContentUri();
		ContentValues[] bulkArrays = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			bulkArrays[i] = entities.get(i).getContentValues();
		}

		context.getContentResolver().bulkInsert(urlBasedOnEntityListContent, bulkArrays);
	}
	
	/**
	 * Loads every task that is not REPORT_ONLY as a Task object. saveTaskList and the task JSON
	 * map rely on this set.
	 */
	public static List<Task> getAllTasks(Context context) {
		List<Task> tasks = new ArrayList<Task>();

		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TASKS_CONTENT_URI,
				TasksTable.ALL_COLUMNS, 
				"availability_status!=?", new String[] { Task.AvailabilityStatus.REPORT_ONLY.toString() }, null);
		
		if (cursor.moveToFirst()) {
			do {
				Task task = new Task(context, cursor);
				tasks.add(task);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return tasks;
	}

	//---------------------------------- Reports

	public static List<Report> getRunningReportsForTask(Context context, long id) {
		List<Report> list = new ArrayList<Report>();

		Cursor c1 = getRunningReportsCursor(context, id);

		c1.moveToPosition(-1);
		while (c1.moveToNext()) {
			list.add(new Report(context, c1));
		}
		
		c1.close();
		
		return list;
	}
	
	/**
	 * Counts a task's WORKING reports through the id-only cursor, so no report is built.
	 */
	public static int getRunningReportsCount(Context context, long id) {
		Cursor c1 = getRunningReportsIds(context, id);
		int count = c1.getCount();
		
		c1.close();
		
		return count;
	}

	/**
	 * Uses the same filter as getRunningReportsCursor but projects only _id and does not sort,
	 * since it is used only for counting.
	 */
	private static Cursor getRunningReportsIds(Context context, long id) {
		return context.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, new String[] {"_id"}, 
				"task_id=? AND status=?",	new String[] { String.valueOf(id), Report.ReportStatus.WORKING.toString() }, null);
	}
	
	/**
	 * Sorts ascending by created_at, so the oldest WORKING report of the task comes first.
	 */
	private static Cursor getRunningReportsCursor(Context context, long id) {
		return context.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, ReportsTable.ALL_COLUMNS, 
				"task_id=? AND status=?",	new String[] { String.valueOf(id), Report.ReportStatus.WORKING.toString() }, "created_at ASC");
	}
	
	/**
	 * Loads the answers of a report by the reportid column. A null cursor yields an empty list
	 * instead of an exception.
	 */
	public static ArrayList<ReportAnswer> getReportAnswersForReport(Context context, long id) {
		ArrayList<ReportAnswer> list = new ArrayList<ReportAnswer>();
		Cursor c = context.getContentResolver().query(ProjectContentProvider.REPORTANSWERS_CONTENT_URI, ReportAnswersTable.ALL_COLUMNS,
				"reportid=?", new String[] { "" + id }, null);
		if (c == null)
			return list;
		if (c.moveToFirst()) {
			do {
				list.add(new ReportAnswer(context, c));
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}
		
	/**
	 * Loads the images attached to one report answer by the reportanswerid column. A null cursor
	 * yields an empty list.
	 */
	public static ArrayList<ReportImage> getImagesForReportAnswer(Context context, long id) {
		ArrayList<ReportImage> list = new ArrayList<ReportImage>();
		Cursor c = context.getContentResolver().query(ProjectContentProvider.REPORTIMAGES_CONTENT_URI, ReportImagesTable.ALL_COLUMNS,
				"reportanswerid=?", new String[] { "" + id }, null);
		if (c == null)
			return list;
		if (c.moveToFirst()) {
			do {
				list.add(new ReportImage(context, c));
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * Returns all withdrawals, newest createdAt first.
	 */
	public static List<Withdrawal> getWithdrawals(Context context) {
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.WITHDRAWALS_CONTENT_URI, WithdrawalsTable.ALL_COLUMNS,
				null, null, "createdAt DESC");
		
		List<Withdrawal> list = new ArrayList<Withdrawal>();

		while (cursor.moveToNext()) {
			list.add(new Withdrawal(context, cursor));
		}

		cursor.close();

		return list;
		
	}
	
	/**
	 * Inserts the withdrawals in one bulk call to the URI of the first one. An empty list does
	 * nothing.
	 */
	public static void saveWithdrawals(Context context, List<Withdrawal> list) {
		bulkInsert(context, list);
	}
	
	/**
	 * Deletes every announcement row, whatever its view counter.
	 */
	public static void removeAllAnnouncements(Context context) {
		context.getContentResolver().delete(ProjectContentProvider.ANNOUNCEMENTS_CONTENT_URI, null, null);
	}
	
	/**
	 * Returns all tracking rows, oldest created_at first. A null cursor yields an empty list.
	 */
	public static List<TrackingObject> getTrackingData(Context context) {
		List<TrackingObject> result = new ArrayList<TrackingObject>();
		
		Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TRACKING_CONTENT_URI, TrackingTable.ALL_COLUMNS, 
				null, null, "created_at ASC");
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					result.add(new TrackingObject(context, cursor));
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Deletes every tracking row with no filter, for example after getTrackingData has read them.
	 */
	public static void removeTrackingData(Context context) {
		context.getContentResolver().delete(ProjectContentProvider.TRACKING_CONTENT_URI, null, null);
	}

}
