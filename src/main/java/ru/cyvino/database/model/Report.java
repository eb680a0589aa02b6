/*
 * Maps a report between server JSON, the reports content provider table and a Java object, and
 * keeps the linked task row in step. JSON and cursor rows each fill the fields through their own
 * fill method, and getContentValues writes them back. The status enum is stored as its name and
 * read back through a case-insensitive parser. Saving chooses between update and insert by first
 * looking up an existing row: by local _id while the report is WORKING or UPLOADING, otherwise by
 * server id. New local reports start as WORKING with no server id and a random uuid.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.User;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.ReportsTable;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class Report extends DBObject {


	/**
	 * parseStatus maps state strings onto these case-insensitively, and any string it does not
	 * match becomes UNKNOWN, which saveToDB treats like the server states.
	 */
	public enum ReportStatus {
		WORKING, UPLOADING, PENDING, ACCEPTED, REJECTED, UNKNOWN
	}


	// DB Fields
	private long id, serverId, taskId, createdAt, updatedAt;
	private String reportFile, comment, reason, title, uuid;
	public String scenarioId;
	private ReportStatus status;
	private int payment;
	public ArrayList<ReportAnswer> answers;


	/**
	 * The report is stored first, then a task is built from the nested "task" object. If a task
	 * with this taskId is already stored, its last sync time and running reports are copied onto
	 * the new task before the row is updated, so those stored values survive; otherwise the task
	 * is inserted.
	 */
	public Report(Context context, JSONObject json) throws JSONException {
		super(context, json);
		saveToDB();

		Task existing = Task.loadById(context, taskId);
		Task t = new Task(context, json.getJSONObject("task"), true);

		if (existing != null) {
			t.setLastSyncAt(existing.getLastSyncAt());
			t.runningReports = existing.runningReports;
			t.update(context);
		} else {
			t.saveToDB();
		}
	}


	/**
	 * Answers are loaded only for reports that have a server id, so a local report with serverId 0
	 * keeps answers null.
	 */
	public Report(Context context, Cursor cursor) {
		super(context, cursor);
		if (serverId != 0) {
			answers = DatabaseUtils.getReportAnswersForReport(context, serverId);
		}
	}


	/**
	 * Builds a report from explicit values and saves it at once. status must be an exact enum name
	 * such as "WORKING", because valueOf is case-sensitive and throws otherwise. updatedAt starts
	 * equal to createdAt, a null reason becomes "", and a fresh random uuid is assigned.
	 */
	private Report(Context context, long id, long taskId, String scenarioId,
				  long serverId, String status, String reportFile, int payment,
				  String reason, String comment, long createdAt, String title) {
		super(context);
		setId(id);
		setTaskId(taskId);
		setScenarioId(scenarioId);
		setServerId(serverId);
		setStatus(ReportStatus.valueOf(status));
		setReportFile(reportFile);
		setPayment(payment);
		setReason(reason);
		setComment(comment);
		setCreatedAt(createdAt);
		setUpdatedAt(createdAt);
		setTitle(title);

		uuid = UUID.randomUUID().toString();

		saveToDB();
	}


	/**
	 * With id 0 and status WORKING, saveToDB skips the lookup and inserts, so each call adds a new
	 * row and the returned report carries the new _id.
	 */
	public static Report createNewWorkingReport(Context context, long taskId, String scenarioId) {
		return new Report(context, 0, taskId, scenarioId, 0,
				ReportStatus.WORKING.toString(), null, 0, null, null, System.currentTimeMillis(), "");
	}


	/**
	 * Returns null, after logging, when no row has this _id.
	 */
	public static Report loadById(Context context, long id) {
		Cursor cursor = context.getContentResolver().query(
				ProjectContentProvider.REPORTS_CONTENT_URI,
				ReportsTable.ALL_COLUMNS,
				"_id=?", new String[]{"" + id},
				null);
		Report report = null;
		if (cursor.moveToFirst()) {
			report = new Report(context, cursor);
		}

		if (report == null) {
			MALogger.df("Report with ID = " + id + ", not loaded from db");
		}

		cursor.close();
		return report;
	}


	/**
	 * Matches on server_id and returns null when no row matches.
	 */
	public static Report loadByServerId(Context context, long id) {
		Report report = null;
		Cursor cursor = context.getContentResolver().query(
				ProjectContentProvider.REPORTS_CONTENT_URI,
				ReportsTable.ALL_COLUMNS,
				"server_id=?",
				new String[]{String.valueOf(id)}, null);
		if (cursor.moveToFirst()) {
			report = new Report(context, cursor);
		}
		cursor.close();
		return report;
	}


	/**
	 * The lookup key depends on status: a WORKING or UPLOADING report is matched by local _id, and
	 * one with id 0 is always inserted. Any other status, UNKNOWN included, is matched by server
	 * id. On a match, the row with that _id is updated and null is returned. Otherwise the insert
	 * Uri is returned, and the number left after stripping "reports/" from it becomes this
	 * report's id.
	 */
	@Override
	public Uri saveToDB() {

		Report existing = null;
		switch (getStatus()) {
			case WORKING:
			case UPLOADING:
				if (getId() != 0) {
					existing = loadById(mContext, getId());
				}
				break;
			default:
				existing = loadByServerId(mContext, getServerId());
				break;
		}

		if (existing != null) {
			mContext.getContentResolver().update(
					ProjectContentProvider.REPORTS_CONTENT_URI,
					getContentValues(),
					"_id=?",
					new String[]{String.valueOf(existing.getId())});
			return null;
		} else {
			Uri returnUri = mContext.getContentResolver().insert(
					ProjectContentProvider.REPORTS_CONTENT_URI, getContentValues());
			setId(Long.decode(returnUri.toString().replaceAll("reports/","")));
			return returnUri;
		}

	}


	/**
	 * answers are not written here; only the report's own columns go into the row.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		values.put("task_id", getTaskId());
		values.put("scenario_id", getScenarioId());
		values.put("server_id", getServerId());
		values.put("status", getStatus().toString());
		values.put("report_file", getReportFile());
		values.put("payment", getPayment());
		values.put("reason", getReason());
		values.put("comment", getComment());
		values.put("created_at", getCreatedAt());
		values.put("updated_at", getUpdatedAt());
		values.put("title", getTitle());
		values.put("uuid", uuid);

		return values;
	}

	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.REPORTS_CONTENT_URI;
	}

	/**
	 * reason is set only when the JSON has a non-null reason object, taking its name or "" if that
	 * is absent; otherwise the field keeps its current value. Both timestamps take created_at.
	 */
	@Override
	protected void fillWithJSON(JSONObject object) throws JSONException {
		serverId = object.getLong("id");
		status = parseStatus(object.getString("state"));
		payment = object.optInt("payment", 0);
		if (object.has("reason") && !object.isNull("reason")) {
			reason = object.getJSONObject("reason").optString("name", "");
		}
		comment = object.optString("comment", "");
		title = object.getString("title");
		taskId = object.getJSONObject("task").getLong("id");
		createdAt = updatedAt = object.getLong("created_at");
	}

	@Override
	protected void fillWithCursor(Cursor cursor) {
		// Fill fields from cursor
		id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id"));
		scenarioId = cursor.getString(cursor.getColumnIndexOrThrow("scenario_id"));
		serverId = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
		// A stored enum name such as "ACCEPTED" goes back through parseStatus, which matches it
		// case-insensitively.
		status = parseStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
		reportFile = cursor.getString(cursor.getColumnIndexOrThrow("report_file"));
		payment = cursor.getInt(cursor.getColumnIndexOrThrow("payment"));
		reason = cursor.getString(cursor.getColumnIndexOrThrow("reason"));
		comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
		createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
		updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
	}


	public Task loadTask(Context context) {
		return Task.loadById(context, getTaskId());
	}


	private static ReportStatus parseStatus(String strStatus) {
		if ("accepted".equalsIgnoreCase(strStatus)) {
			return ReportStatus.ACCEPTED;
		} else if ("rejected".equalsIgnoreCase(strStatus)) {
			return ReportStatus.REJECTED;
		} else if ("pending".equalsIgnoreCase(strStatus)) {
			return ReportStatus.PENDING;
		} else if ("working".equalsIgnoreCase(strStatus)) {
			return ReportStatus.WORKING;
		} else if ("uploading".equalsIgnoreCase(strStatus)) {
			return ReportStatus.UPLOADING;
		}else {
			return ReportStatus.UNKNOWN;
		}
	}


	/**
	 * With user 7, task 42, createdAt 1000 and uuid "abc", the result is
	 * "android_u7_t42_c1000_uabc"; an empty uuid is written as "_".
	 */
	public String getUUID() {
		// Create report UUID
		return String.format("android_u%d_t%d_c%d_u%s",
				User.getInstance().getUserId(mContext), taskId, createdAt,
				MAStringUtils.isEmpty(uuid) ? "_" : uuid);
	}


	// Getters and setters
	public long getCreatedAt() {
		return createdAt;
	}


	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}


	public String getComment() {
		return comment;
	}


	public void setComment(String comment) {
		this.comment = comment;
	}


	public String getReason() {
		return reason;
	}


	public void setReason(String reason) {
		// Null becomes "", so this setter never leaves reason null.
		this.reason = reason == null ? "" : reason;
	}


	public int getPayment() {
		return payment;
	}


	public void setPayment(int payment) {
		this.payment = payment;
	}


	public long getTaskId() {
		return taskId;
	}


	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	public String getScenarioId() {
		return scenarioId;
	}


	public void setScenarioId(String scenarioId) {
		this.scenarioId = scenarioId;
	}


	public long getServerId() {
		return serverId;
	}


	public void setServerId(long serverId) {
		this.serverId = serverId;
	}


	public ReportStatus getStatus() {
		return status;
	}


	public void setStatus(ReportStatus status) {
		this.status = status;
	}


	public String getReportFile() {
		return reportFile;
	}


	public void setReportFile(String reportFile) {
		this.reportFile = reportFile;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public long getUpdatedAt() {
		return updatedAt;
	}


	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}
}
