/*
 * Keeps the step-by-step position of one report's task run, so each report has its own current
 * step, back-stack history, trouble flag and per-step show-error flags. The in-memory history
 * stack and showErrorMap are loaded from that report's preferences file on construction. They are
 * written back by setCurrentStepNum and saveShowError. goForward, jumpTo and goBack change the
 * stack and then call setCurrentStepNum, which saves step and history together and clears the
 * trouble flag. The static methods instead use the shared "report" file for app-wide values:
 * whether a task is running, the last run task and whether the task list needs refreshing.
 */
package ru.cyvino.project;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.table.ReportsTable;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

/*
	Data about task execution flow (current step, history, status...) is stored in SharedPreferences.
	Для каждого таска должны быть свои префы, поэтому их имена создаются по reportID 
 */

public class TaskFlowManager
{
	private static final String DEFAULT_PREFERENCES_NAME = "report";
	private static final String CURRENT_STEP_PARAM = "currentStep";
	private static final String HISTORY_PARAM = "history";
	private static final String TROUBLE_PARAM = "trouble";
	private static final String SHOW_ERROR_PARAM = "show_error";
	private Context context;
	private String mPreferences;
	/**
	 * Step numbers as strings, oldest at the bottom; saved only when setCurrentStepNum runs,
	 * joined with "::".
	 */
	public Stack<String> history = new Stack<String>();
	private long reportId;
	/**
	 * Maps a step number to whether that step shows its error; saved as text such as
	 * "2:true;5:false;".
	 */
	private Map<Integer, Boolean> showErrorMap = new HashMap<>();

	/** Используйте метод getByReportId, чтобы создать объект */
	private TaskFlowManager(Context context, long reportId)
	{
		this.context = context;
		this.reportId = reportId;
		// For example, report id 42 gives the file "report42", separate from the shared "report"
		// file used by the static methods.
		mPreferences = DEFAULT_PREFERENCES_NAME + reportId;
		restoreHistory();
		restoreShowError();
	}
	
	/** Можно ли вернуться назад */
	public boolean canGoBack()
	{
		boolean result = history.size()>0;
		return result;
	}
	
	public void setTrouble()
	{
		setTrouble(true);
	}
	
	public void clearTrouble()
	{
		setTrouble(false);
	}
	
	private void setTrouble(boolean trouble)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE).edit();
		editor.putBoolean(TROUBLE_PARAM, trouble);
		editor.commit();
	}
	
	public boolean isTrouble()
	{
		SharedPreferences preferences = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
		return preferences.getBoolean(TROUBLE_PARAM, false);
	}
	
	public void goBack()
	{
		if (!canGoBack())
			return;

		// The popped entry becomes the current step, and setCurrentStepNum then saves the
		// shortened history, so repeated goBack calls walk the stack down to empty.
		int stepNumber = Integer.parseInt(history.pop());

		MALogger.vdf(String.format("Report %d flow. Moving back to step %d.", reportId, stepNumber));

		setCurrentStepNum(stepNumber);
	}
	
	public static TaskFlowManager getByReportId(Context context, long reportId)
	{
		return new TaskFlowManager(context, reportId);
	}
	
	private void restoreHistory()
	{
		history.clear();
		
		SharedPreferences preferences = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
		String historyString = preferences.getString(HISTORY_PARAM, "");
		// StringUtils.split treats each ':' as a separator and merges adjacent ones, so "3::5::7"
		// gives [3, 5, 7] and an empty string gives no entries.
		history.addAll(Arrays.asList(StringUtils.split(historyString, "::")));
	}
	
	/**
	 * Saves the step and the current history in one commit and resets the trouble flag; callers
	 * push or pop history before calling it so both are stored together.
	 */
	public void setCurrentStepNum(int stepNum)
	{
		SharedPreferences preferences = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(CURRENT_STEP_PARAM, stepNum);
		editor.putString(HISTORY_PARAM, StringUtils.join(history.toArray(), "::"));
		editor.commit();
		
		setTrouble(false);
		
		MALogger.d("Scenario history: "+StringUtils.join(history.toArray(), "::"));
	}
	
	public int getCurrentStepNum(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
		// A report with no saved step starts at step 1.
		return preferences.getInt(CURRENT_STEP_PARAM, 1);
	}
	
	public int getCurrentStepNum()
	{
		return getCurrentStepNum(context);
	}
	
	public void goForward(boolean addCurrentStepToHistory)
	{
		MALogger.vdf(String.format("Report %d flow. Moving forward to step %d.", reportId, getCurrentStepNum() + 1));

		int currentStepNum = getCurrentStepNum();
		System.out.println("TEST1 CURRENT STEP NUM IN GO FROWARD = "+currentStepNum);
		if (addCurrentStepToHistory)
			history.push(String.valueOf(currentStepNum));
		
		// The show-error flag is cleared while the current step is still the one being left,
		// because setShowError keys on getCurrentStepNum.
		setShowError(false);
		
		//Step 0 is followed by step -1, any other step by the next number
		if (currentStepNum == 0)
		{
			System.out.println("TEST1 SETTING CURRENT STEP NUM TO -1");
			setCurrentStepNum(-1);
		}
		else
			setCurrentStepNum(currentStepNum + 1);
	}
	
	/**
	 * Unlike goForward, this leaves the show-error flag unchanged.
	 */
	public void jumpTo(int stepNum, boolean addCurrentStepToHistory)
	{
		MALogger.vdf(String.format("Report %d flow. Jumping to step %d.", reportId, stepNum));
		
		int currentStepNum = getCurrentStepNum();
		if (addCurrentStepToHistory)
			history.push(String.valueOf(currentStepNum));
		
		setCurrentStepNum(stepNum);
	}
	
	public void clear()
	{
		MALogger.df("Clearing task flow for report "+reportId);
		
		clearPreferences();
		context.getContentResolver()
				.query(ProjectContentProvider.REPORTS_CONTENT_URI, ReportsTable.ALL_COLUMNS, "status=?",
						new String[]{Report.ReportStatus.WORKING.toString()}, null).close();
	}
	
	public void clearPreferences()
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE).edit();
		editor.remove(CURRENT_STEP_PARAM);
		editor.remove(HISTORY_PARAM);
		editor.remove(SHOW_ERROR_PARAM);
		editor.remove(TROUBLE_PARAM);
		// apply() writes in the background, unlike the commit() used elsewhere; only this report's
		// file is touched, not the shared one.
		editor.apply();
	}
	
	/** Информация о том, выполняется сейчас задача или нет */
	public static void setIsRunningTask(Context context, boolean isRunningTask)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean("is_running_task", isRunningTask);
		editor.commit();
	}
	
	/** Выполняется ли сейчас задача */
	public static boolean isRunningTask(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean("is_running_task", false);
	}
	
	/** ИД последней запущенной задачи */
	public static void setLastRunningTask(Context context, long taskId, String taskStatus, long reportId)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("last_running_task", taskId+"_"+taskStatus+"_"+reportId);
		editor.commit();
	}
	
	/** Получить ИД последней запущенной задачи */
	public static long[] getLastRunningTask(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Stored as id_status_reportId, each of the three parts parsed as a long; with nothing
		// saved the default "0_0_0" yields {0, 0, 0}.
		String string = preferences.getString("last_running_task", "0_0_0");
		String[] split = string.split("_");
		long[] result = {Long.valueOf(split[0]), Long.valueOf(split[1]), Long.valueOf(split[2])};
		return result;
	}

	/** Установить, что список заданий нуждается в обновлении */
	public static void setTaskListNeedsRefresh(Context context, boolean needsTaskListRefresh)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean("needs_refresh", needsTaskListRefresh);
		editor.commit();
	}
	
	/** Нужно ли обновлять список заданий */
	public static boolean taskListNeedsRefresh(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean("needs_refresh", false);
	}

	public void setShowError(boolean showError)
	{
		// The flag belongs to whatever step is current at the moment of the call.
		showErrorMap.put(getCurrentStepNum(), showError);
		saveShowError();
	}
	
	public boolean getShowError()
	{
		// Reloads from preferences first, so a value saved by another instance for the same report
		// is seen.
		restoreShowError();
		
		boolean result = false;
		
		int currentStepNum = getCurrentStepNum();
		if (showErrorMap.containsKey(currentStepNum))
			result = showErrorMap.get(currentStepNum);
		
		return result;
	}
	
	private void saveShowError()
	{
		String str = "";
		// Rewrites the whole map each time; for example {2=true, 5=false} becomes
		// "2:true;5:false;", in HashMap iteration order.
		for (int stepNum : showErrorMap.keySet())
		{
			str+= stepNum+":"+showErrorMap.get(stepNum)+";";
		}
		
		SharedPreferences.Editor editor = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE).edit();
		editor.putString(SHOW_ERROR_PARAM, str);
		editor.commit();
	}
	
	private void restoreShowError()
	{
		showErrorMap.clear();
		
		SharedPreferences preferences = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
		String showErrorString = preferences.getString(SHOW_ERROR_PARAM, "");
		
		if (MAStringUtils.isBlank(showErrorString))
			return;
		
		// String.split drops the trailing empty piece after the last ';', so each pair has both
		// parts.
		String[] pairs = showErrorString.split(";");
		for (String pair : pairs)
		{
			String[] split = pair.split(":");
			showErrorMap.put(Integer.valueOf(split[0]), Boolean.valueOf(split[1]));
		}
	}


	/** Возвращает индекс текущего шага в истории, считая от самого раннего.
	 * Если шага нет в истории, возвращает history.size()+1.
	 */
	public int getPositionInHistory(){

		restoreHistory();

		// restoreHistory first replaces the stack with the saved one. Stack.search counts from the
		// top starting at 1: with history [3, 5, 7] and current step 5 it returns 2, giving 3 - 2
		// = 1, the index counted from the bottom.
		return history.size() - history.search( String.valueOf( getCurrentStepNum() ));
	}

}
