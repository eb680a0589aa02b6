/*
 * Builds a zip report for one scenario run on a background AsyncTask. run starts generate off the
 * main thread. generate serializes every scenario step into JSON, gathers image URIs and audio
 * file mappings from the answers, writes report.json to app storage, zips it with the media, backs
 * up the zip, records its name on the report row and deletes report.json. The Listener gets
 * onSuccess with the zip, which is null when zipping failed, or onFail when generation threw or
 * stop cancelled the task. Static helpers format times and read files as text.
 */
package ru.cyvino.project.report;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.User;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Scenario;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerAudio;
import ru.cyvino.database.model.answer.AnswerPhoto;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.step.Step;
import ru.cyvino.database.model.step.StepQuestion;
import ru.cyvino.utils.BackupUtility;
import ru.cyvino.utils.Compress;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MediaFileNamingUtils;

public class Reporter {

    public static final String ROOT = "report";
    public static final String STEP = "step";
    public static final String RESULT = "result";
    public static final String LOG = "log";
    public static final String MESSAGE = "message";
    protected Context context;
    private Listener listener;
    /**
     * Volatile because generate writes these on the background thread; imageFiles and audioFiles
     * are replaced on each generate call.
     */
    private volatile String scenarioId;
    private volatile long reportId;
    private volatile long taskId;
    private volatile List<String> imageFiles;
    private volatile Map<String, String> audioFiles;

    public interface Listener {
        void onSuccess(File zip);
        void onFail();
    }

    public Reporter(Context context, long taskId, String scenarioId, long reportId, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.scenarioId = scenarioId;
        this.reportId = reportId;
        this.taskId = taskId;
    }

    /**
     * A new SimpleDateFormat is made on each call because instances are not thread-safe; time 0
     * yields "n/a" instead of a formatted epoch.
     */
    public static String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        return time == 0 ? "n/a" : format.format(time);
    }

    /**
     * An AsyncTask runs only once, so a second call to run throws IllegalStateException.
     */
    public void run() {
        task.execute();
    }

    public void stop() {
        task.cancel(true);
    }


    /**
     * doInBackground calls cancel(true) on any exception, so onCancelled, and with it onFail, runs
     * instead of onPostExecute.
     */
    private AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected File doInBackground(Void... nothing) {
            File result;
            try {
                MALogger.vdf("Reporter for task " + taskId + " started");
                result = generate();
                return result;
            } catch (Exception e) {
                MALogger.logException(e);
                cancel(true);
                return null;
            }
        }
        @Override
        protected void onPostExecute(File zip) {
            MALogger.vdf("Reporter for task " + taskId + " finished");
            if (listener != null) {
                listener.onSuccess(zip);
            }
        }
        @Override
        protected void onCancelled (File result) {
            MALogger.vdf("Reporter for task " + taskId + " canceled");
            if (listener != null) {
                listener.onFail();
            }
        }
    };

    public File generate() throws JSONException, IOException {
        // Output shape: {"report": {"steps": [...], "scenario_id": ...}, "additionalData":
        // {appVersion, innerReportId, innerScenarioId}}.
        JSONObject report = new JSONObject();

        JSONObject root = new JSONObject();
        report.put("report", root);

        JSONObject additionalData = new JSONObject();
        additionalData.put("appVersion", User.getAppVersion(context));
        additionalData.put("innerReportId", reportId);
        additionalData.put("innerScenarioId", scenarioId);
        report.put("additionalData", additionalData);

        JSONArray steps = new JSONArray();
        root.put("steps", steps);
        root.put("scenario_id", scenarioId);

        Scenario scenario = Scenario.loadById(context, scenarioId);

        imageFiles = new ArrayList<String>();
        audioFiles = new HashMap<String, String>();

        // Steps keep the scenario's order. Both a step's trouble elements and a question step's
        // elements add media files.
        for (Step step: scenario.getSteps()) {
            steps.put(step.serialize(reportId));
            if (step.getTrouble() != null) {
                List<Element> elements = step.getTrouble().getElements();
                addUris(elements);
            }
            // Only steps with exactly this type string are cast to StepQuestion; other step types
            // add no media of their own.
            if (step.getType().equals("Scenario::Step::Question")) {
                List<Element> elements = ((StepQuestion) step).getElements();
                addUris(elements);
            }
        }

        // The writer is closed in finally, so a failed write does not leak the file handle.
        FileWriter writer = new FileWriter(context.getFileStreamPath("report.json"));
        try {
            writer.write(report.toString());
        } finally {
            writer.close();
        }

        // For example, task 12 and user 7 give report_t12_u7_ followed by a 14-digit local
        // timestamp and .zip.
        String zipName = String.format("report_t%d_u%d_%s.zip", taskId, User.getInstance().getUserId(context),
                new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()));

        // On failure report.json is left in place and null is returned, which onPostExecute still
        // passes to onSuccess.
        if (Compress.zip(context, imageFiles, audioFiles, "report.json", zipName)) {
            MALogger.df("Report file created: " + context.getFilesDir() + "/" + zipName);
            copyReport(context.getFilesDir() + "/" + zipName);
            setReport(zipName);
            context.getFileStreamPath("report.json").delete();
            return context.getFileStreamPath(zipName);
        } else {
            MALogger.ef("Could not create report file " + zipName);
            return null;
        }
    }

    /**
     * Image elements add all their answer URIs. Audio and hidden_audio elements map each record
     * URI to the path that MediaFileNamingUtils builds for it.
     */
    private void addUris(List<Element> elements) {
        for (Element elem : elements) {
            if (elem.getFormat().equals("image")) {
                AnswerPhoto answer = (AnswerPhoto) Answer.getOrCreateAnswerForElement(context, elem, reportId);
                imageFiles.addAll(answer.getUris());
            } else if (elem.getFormat().equals("audio") || elem.getFormat().equals("hidden_audio")) {
                AnswerAudio answer = (AnswerAudio) Answer.getOrCreateAnswerForElement(context, elem, reportId);
                // For a URI such as audio_12345.3gp the timestamp is 12345. If either character is
                // missing, or there are non-digits between them, an exception is thrown that fails
                // the whole generate.
                for (String uri : answer.getRecordUris()) {
                    // The record timestamp sits between the first '_' and the first '.'
                    long ts = Long.valueOf(uri.substring(uri.indexOf('_') + 1, uri.indexOf('.')));
                    String fileName = MediaFileNamingUtils.getFileForAudio(context, elem, taskId, ts).getPath();
                    audioFiles.put(uri, fileName);
                }
            }
        }
    }

    /**
     * Writes the zip name into report_file of the report row whose _id equals reportId.
     */
    protected void setReport(String reportFile) {
        ContentValues values = new ContentValues();
        values.put("report_file", reportFile);
        context.getContentResolver().update(ProjectContentProvider.REPORTS_CONTENT_URI, values,
                "_id=?", new String[]{ String.valueOf(reportId) });
    }

    private void deleteOldReports() {
        File folder = BackupUtility.getBackupDirectory(context);
        folder.mkdirs();
        MALogger.d("OLD REPORTS: " + Arrays.deepToString(folder.list()));
        int reportsKept = 4;
        String names[] = folder.list();
        Arrays.sort(names);
        for (int i = 0; i < names.length - reportsKept; ++i) {
            File file = new File(folder, names[i]);
            MALogger.d("Deleting file " + names[i]);
            file.delete();
        }
    }

    /**
     * The backup name is taskId_userId_dd_MM_yyyy_millis.zip. Any error is only logged, so a
     * failed backup does not stop generate.
     */
    protected void copyReport(String path) {
        try {
            File folder = BackupUtility.getBackupDirectory(context);

            String dateFormat = "dd_MM_yyyy";
            String dateString = new SimpleDateFormat(dateFormat).format(System.currentTimeMillis());
            String name = taskId + "_" + User.getInstance().getUserId(context) + "_" +
                    dateString + "_" + System.currentTimeMillis() + ".zip";

            File result = new File(folder, name);
            folder.mkdirs();

            copy(new File(path), result);

            MALogger.df("New report copied: " + result.getName());
        } catch (Exception e) {
            MALogger.ef("Error while copying report file");
            MALogger.logException(e);
        }
    }

    /**
     * Copies in 1 KB chunks; the nested finally blocks close the output and then the input, even
     * if the copy fails.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Any failure is wrapped in a RuntimeException. indent-amount is an Apache XSLT output
     * property that sets the spaces per level next to the standard INDENT flag.
     */
    public String prettyFormat(String input, int indent) {
        try {
            Source xmlInput = new StreamSource(new StringReader(input));
            StringWriter stringWriter = new StringWriter();
            StreamResult xmlOutput = new StreamResult(stringWriter);
            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();
            // Block external DTDs and stylesheets where the factory supports it
            try {
                transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            } catch (IllegalArgumentException ignored) {
            }
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(
                    "{http://xml.apache.org/xslt}indent-amount",
                    String.valueOf(indent));
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlInput, xmlOutput);
            return xmlOutput.getWriter().toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the platform default charset. Every line, including the last, ends with "\n", whatever
     * terminator the input used.
     */
    public static String convertStreamToString(InputStream inputStream) throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        while((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Closes the stream in finally even when reading throws.
     */
    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        try {
            return convertStreamToString(fin);
        } finally {
            fin.close();
        }
    }

}
