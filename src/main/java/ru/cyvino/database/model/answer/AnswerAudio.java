/*
 * Keeps the audio recordings for an element, stored in value as a JSON array of serialized
 * AudioFile objects. Adding or removing a record saves the answer at once and adds or drops a
 * Media row, keyed by path, for the file under the app's audios directory. serializeValue sends
 * the files under names rebuilt from the element, the report's task id and the number in each file
 * name.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.cyvino.database.model.Media;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementAudio;
import ru.cyvino.database.model.element.ElementHiddenAudio;
import ru.cyvino.models.AudioFile;
import ru.cyvino.utils.MediaFileNamingUtils;

public class AnswerAudio extends Answer {
    /**
     * Set by restoreValue during construction, so it is non-null after either constructor.
     */
    private List<AudioFile> records;

    public AnswerAudio(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerAudio(Context context, Cursor cursor) {
        super(context, cursor);
    }


    public List<AudioFile> getRecords() {
        return records;
    }

    /**
     * Does not save; the empty list reaches the database only on the next saveToDB.
     */
    public void clearRecords() {
        records = new ArrayList<>();
    }

    public List<String> getRecordUris() {
        List<String> uris = new ArrayList<>();
        for (AudioFile audioFile : records) {
            uris.add(audioFile.getFilePath());
        }
        return uris;
    }

    public void addRecord(AudioFile audioFile) {
        records.add(audioFile);
        saveToDB();

        // A Media row is added only when none exists for this full path, so adding the same file
        // twice leaves one Media row.
        String audioPath = mContext.getFilesDir()+
                "/audios/" + audioFile.getFilePath();
        if (!Media.existPath(mContext, audioPath)) {
            Media audioMedia = new Media(mContext, null);
            audioMedia.setPath(audioPath);
            audioMedia.setReportId(getReportId());
            audioMedia.saveToDB();
        }
    }

    public void removeRecord(int index) {
        String audioPath = mContext.getFilesDir()+
                "/audios/" + records.get(index).getFilePath();
        // The path is read before the record leaves the list, because it comes from that index.
        Media.removeByPath(mContext, audioPath);

        records.remove(index);
        saveToDB();
    }

    /**
     * Удаляет по имени аудио файла
     * @param audioFileName имя файла
     */
    public void removeRecord(String audioFileName) {
        // Matches the name against getFilePath of each record; the first match is removed, and an
        // unknown name does nothing.
        int index = getRecordUris().indexOf(audioFileName);
        if (-1 != index) {
            removeRecord(index);
        }
    }

    @Override
    protected void saveValue() throws JSONException {
        if (records == null) {
            records = new ArrayList<>();
        }

        JSONArray audiosArray = new JSONArray();
        for (AudioFile audioFile : records) {
            audiosArray.put(audioFile.serialize());
        }

        value = audiosArray.toString();
    }

    @Override
    protected void restoreValue() throws JSONException {
        records = new ArrayList<>();

        if (value == null)
            return;

        JSONArray audios = new JSONArray(value);
        for (int i = 0; i < audios.length(); i++) {
            AudioFile audio = new AudioFile();
            audio.deserialize(audios.getJSONObject(i));
            records.add(audio);
        }
    }

    @Override
    protected Object serializeValue() throws JSONException {
        JSONArray audios = new JSONArray();
        for (AudioFile audioFile : records) {
            String typical = audioFile.getFilePath();
            // The number is the text between the first underscore and the first dot, for example
            // 12 for rec_12.m4a; a name without that shape throws.
            long number = Long.valueOf(typical.substring(typical.indexOf('_') + 1, typical.indexOf('.')));

            File newAudioFile = MediaFileNamingUtils.getFileForAudio(mContext, element,
                    Report.loadById(mContext, getReportId()).getTaskId(), number);
            String path = newAudioFile.getPath();
            audios.put(path.substring(path.lastIndexOf('/') + 1));
        }

        return audios;
    }

    @Override
    public boolean isValid() {
        if (this.element instanceof ElementHiddenAudio) {
            return true;
        }

        ElementAudio el = (ElementAudio) this.element;
        // Hidden audio is always valid. Otherwise the count must lie within min and max, so with
        // min 1 and max 3, zero or four records are invalid; any other element type fails the
        // cast.
        return !(records.size() < el.getMin() ||
                records.size() > el.getMax());
    }

    @Override
    public boolean isEmpty() {
        return records.isEmpty();
    }

    @Override
    public String getAnswerAsTextValue() {
        return "";
    }
}
