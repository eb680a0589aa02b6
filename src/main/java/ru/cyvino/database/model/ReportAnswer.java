/*
 * Represents one answer within a report, together with its images and an optional geo object,
 * loaded from server JSON or from a cursor and saved through the report answers table. From JSON,
 * list options keep only the names whose value is "true", and empty barcodes are dropped. In the
 * table, both lists are stored as single strings joined by "<::>" and split apart again on load.
 * Saving writes the geo object, then the answer, then each image. equals and hashCode use only id,
 * and getBarcodesForUI renders the barcodes with an icon before each line.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.ReportAnswersTable;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MAStringUtils;

public class ReportAnswer extends DBObject {

    // DB Fields
    public long id, reportId, performedAt;
    public String type, value, question;

    /* Используется для вопроса типа Список, множественные ответы.
    Хранит наименования checkbox'ов, отмеченных, как true. */
    public ArrayList<String> options;
    /**
     * From JSON, barcodes stay null when the array is missing or empty; from a cursor they are
     * always a list, possibly empty.
     */
    public ArrayList<String> barcodes;
    public GeoObject geoObject;
    public ArrayList<ReportImage> images;

    /**
     * reportId is set after the base constructor because fillWithJSON does not read it. Entries of
     * the images array that are not objects are skipped, and images stays an empty list if none
     * remain. geoObject stays null when there is no geo_object object.
     */
    public ReportAnswer(Context context, long reportId, JSONObject json) throws JSONException {
        super(context, json);
        this.reportId = reportId;

        // Images
        images = new ArrayList<ReportImage>();
        JSONArray imagesArray = json.optJSONArray("images");
        if (imagesArray != null && imagesArray.length() > 0) {
            for (int i = 0; i < imagesArray.length(); i++) {
                JSONObject ansImageJSON = imagesArray.optJSONObject(i);
                if (ansImageJSON != null) {
                    ReportImage image = new ReportImage(context, ansImageJSON);
                    images.add(image);
                }
            }
        }

        // Geo object
        JSONObject geoObjJSON = json.optJSONObject("geo_object");
        if (geoObjJSON != null) {
            this.geoObject = new GeoObject(context, geoObjJSON);
        }

    }


    /**
     * Images are fetched by this answer's id. A geoobject column of 0 means no geo object,
     * matching the 0 that getContentValues writes when geoObject is null.
     */
    public ReportAnswer(Context context, Cursor cursor) {
        super(context, cursor);
        images = DatabaseUtils.getImagesForReportAnswer(context, id);

        long geoObjId = cursor.getLong(cursor.getColumnIndexOrThrow("geoobject"));
        if (geoObjId != 0) {
            this.geoObject = GeoObject.loadById(context, geoObjId);
        }


    }


    /**
     * The geo object is saved ahead of the answer's own save, and getContentValues reads its id
     * for the geoobject column. Images are saved afterwards, and a null images list is skipped.
     */
    @Override
    public Uri saveToDB() {

        if (geoObject != null) {
            geoObject.saveToDB();
        }


        Uri uri = super.saveToDB();

        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                ReportImage image = images.get(i);
                image.saveToDB();
            }
        }

        return uri;
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Unlike Report, the row's _id is taken from this object's id.
        values.put("_id", id);
        values.put("reportid", reportId);
        values.put("performed_at", performedAt);
        values.put("type", type);
        values.put("value", value);
        values.put("question", question);
        // Options are joined with "<::>" for storage, and fillWithCursor splits on the same token.
        values.put("options", optionsAsString(false));
        values.put("barcodes", barcodesAsString());
        values.put("geoobject", geoObject == null ? 0L : geoObject.getId());

        return values;
    }


    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.REPORTANSWERS_CONTENT_URI;
    }


    /**
     * Returns null when no row has this _id.
     */
    public static ReportAnswer loadById(Context context, long id) {
        ReportAnswer task = null;
        Cursor cursor = context.getContentResolver().query(
                ProjectContentProvider.REPORTANSWERS_CONTENT_URI,
                ReportAnswersTable.ALL_COLUMNS,
                "_id=?", new String[]{String.valueOf(id)},
                null );
        if (cursor.moveToFirst()) {
            task = new ReportAnswer(context, cursor);
        }
        cursor.close();
        return task;
    }


    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        // optLong and optString give 0 or "" for missing keys, so absent fields do not throw.
        id = json.optLong("id");
        type = json.optString("type");
        value = json.optString("value");
        performedAt = json.optLong("performed_at");
        question = json.optString("question");

        // options stays null when the array is missing or empty. For
        // [{name:"A",value:"true"},{name:"B",value:"false"}] it becomes ["A"].
        JSONArray options = json.optJSONArray("options");
        if (options != null && options.length() > 0) {
            this.options = new ArrayList<String>();
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                /* Если опция отмечена, как true, то добавить ее в список опций, чтобы
                потом красиво выводить пользователю в адаптере. */
                if (option != null && option.optString("value").equals("true")) {
                    String name = option.optString("name");
                    this.options.add(name);
                }
            }
        }

        JSONArray barcodes = json.optJSONArray("barcodes");
        if (barcodes != null && barcodes.length() > 0) {
            this.barcodes = new ArrayList<String>();
            for (int i = 0; i < barcodes.length(); i++) {
                String barcode = barcodes.optString(i);
                // Empty barcode entries are dropped.
                if (!MAStringUtils.isEmpty(barcode)) {
                    this.barcodes.add(barcode);
                }
            }
        }
    }


    @Override
    protected void fillWithCursor(Cursor cursor) {
        // Fill fields from cursor.
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        reportId = cursor.getLong(cursor.getColumnIndexOrThrow("reportid"));
        type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        question = cursor.getString(cursor.getColumnIndexOrThrow("question"));
        value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        performedAt = cursor.getLong(cursor.getColumnIndexOrThrow("performed_at"));

        // A stored "A<::>B" splits back into ["A","B"], and an empty or null string gives an empty
        // list.
        String optionsString = cursor.getString(cursor.getColumnIndexOrThrow("options"));
        options = new ArrayList<String>();
        if (!MAStringUtils.isEmpty(optionsString)) {
            String[] optionsArray = optionsString.split("<::>");
            for (int i = 0; i < optionsArray.length; i++) {
                options.add(optionsArray[i]);
            }
        }

        String barcodesString = cursor.getString(cursor.getColumnIndexOrThrow("barcodes"));
        barcodes = new ArrayList<String>();
        if (!MAStringUtils.isEmpty(barcodesString)) {
            String[] barcodesArray = barcodesString.split("<::>");
            for (int i = 0; i < barcodesArray.length; i++) {
                barcodes.add(barcodesArray[i]);
            }
        }
    }


    /**
     * Deletes only this answer's row; image and geo object rows are left in place.
     */
    public void delete(Context context) {
        context.getContentResolver().delete(
                ProjectContentProvider.REPORTANSWERS_CONTENT_URI,
                "_id=?", new String[]{"" + id});
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ReportAnswer) {
            return ((ReportAnswer) o).id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its two halves, so equal ids give equal hashes
        // as equals requires; for example, id 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }


    /* Возвращает опции, разделенные строками (\n) или разделительной последовательностью "<::>" */
    public String optionsAsString(boolean linebrakes) {
        // Если опций для вопроса нет, то запихиваем в базу строку с пустыми кавычками
        if (options == null || options.size() == 0) {
            return "";
        }

        // true gives one option per line for display; false gives the storage form that
        // fillWithCursor can split.
        String separator = linebrakes ? "\n" : "<::>";

        StringBuilder result = new StringBuilder();
        result.append(options.get(0));
        for (int i = 1; i < options.size(); i++) {
            result.append(separator).append(options.get(i));
        }

        return result.toString();
    }


    public String barcodesAsString() {
        // Если штрихкодов нет, то запихиваем в базу строку с пустыми кавычками
        if (barcodes == null || barcodes.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        result.append(barcodes.get(0));
        for (int i = 1; i < barcodes.size(); i++) {
            result.append("<::>").append(barcodes.get(i));
        }

        return result.toString();
    }


    /**
     * Returns null when there are no barcodes. Each line starts with three spaces, the first of
     * which carries an ImageSpan of the barcode icon, and all spans share one decoded Bitmap.
     */
    public SpannableStringBuilder getBarcodesForUI(Context context) {
        if (barcodes == null || barcodes.size() == 0) {
            return null;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder("   ");
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.bar_code_icon);
        ImageSpan img = new ImageSpan(b);
        // Вставляем картинку перед первым добавленным инструментом
        builder.setSpan(img, 0,1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        builder.append(barcodes.get(0));
        for (int i = 1; i < barcodes.size(); i++) {
            builder.append("\n");
            builder.append("   ");
            ImageSpan imgToolBarCode = new ImageSpan(b);
            // Вставляем картинку перед добавленным инструментом
            builder.setSpan(imgToolBarCode, builder.length() - 3, builder.length() - 2,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder.append(barcodes.get(i));
        }

        return builder;
    }

}
