/*
 * Maps one scenario row of the content provider to a Java object and back, together with its child
 * steps, hints and images. An instance is filled either from a server JSON object, which carries
 * the children inline, or from a cursor row, after which the children can be fetched by separate
 * queries keyed on the scenario id. saveToDB writes the scenario row through the superclass first,
 * then each child in turn. If any child fails to save, it deletes the scenario by id and returns
 * null.
 */
package ru.cyvino.database.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.step.Step;
import ru.cyvino.database.table.HintsTable;
import ru.cyvino.database.table.ImagesTable;
import ru.cyvino.database.table.ScenariosTable;
import ru.cyvino.database.table.StepsTable;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MALogger;

public class Scenario extends DBObject {

	private String id;
	private long taskId;
	private long updatedAt;
	/**
	 * Both counters are public fields, and getContentValues and fillWithCursor read and write them
	 * directly alongside the private ones.
	 */
	public long lastSyncAt;
	/**
	 * Counts the steps array entries in the JSON, including any that Step.fromJSON dropped, so it
	 * can exceed steps.size(). From a cursor it comes from the stored column, even when steps are
	 * not loaded.
	 */
	public int stepsSize;
	private List<Step> steps;
	private List<Hint> hints;
	private List<Image> images;


	public Scenario(Context context, JSONObject jo, long taskId) throws JSONException {
        super(context, jo);
        // fillWithJSON never reads a task id, so the caller supplies it and it is set after the
        // superclass constructor.
        this.taskId = taskId;
    }

    public Scenario(Context context, Cursor cursor, boolean loadChildren) {
        super(context, cursor);
        // When false, steps, hints and images stay null, and saveToDB then skips them.
        if (loadChildren) {
            loadAllChildren();
        }
    }


	// ----------------------- ABOUT SUB-OBJECTS ------------------------
	
	public void loadAllChildren() {
		// Each loader builds a fresh list and queries by the current id, so id must already be
		// filled from the cursor.
		loadSteps();
		loadHints();
		loadImages();
	}
	
	public void loadSteps() {
    	steps = new ArrayList<Step>();
        ContentResolver cr = mContext.getContentResolver();
        // Steps are ordered by position, while hints and images come back in provider order.
        Cursor c = cr.query(ProjectContentProvider.STEPS_CONTENT_URI, 
        		StepsTable.ALL_COLUMNS, 
        		"scenario_id=?", new String[]{id},
        		"position ASC"
        		);
        while (c.moveToNext()) {
        	steps.add( Step.fromCursor(mContext, c) );
        }
        c.close();
	}
	
	public void loadHints() {
    	hints = new ArrayList<Hint>();
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(ProjectContentProvider.HINTS_CONTENT_URI, 
        		HintsTable.ALL_COLUMNS, 
        		"scenario_id=?", new String[]{id},
        		null
        		);
        while (c.moveToNext()) {
        	hints.add( new Hint(mContext, c) );
        }
        c.close();
	}
	
	public void loadImages() {
    	images = new ArrayList<Image>();
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(ProjectContentProvider.IMAGES_CONTENT_URI, 
        		ImagesTable.ALL_COLUMNS, 
        		"scenario_id=?", new String[]{id},
        		null
        		);
        while (c.moveToNext()) {
        	images.add( new Image(mContext, c) );
        }
        c.close();
	}

    public static Scenario loadById(Context context, String id) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(
                ProjectContentProvider.SCENARIOS_CONTENT_URI,
                ScenariosTable.ALL_COLUMNS,
                "_id=?", new String[]{id},
                null
        );
        // Returns null when no row matches the id. Otherwise only the first row is used, and its
        // children are loaded too.
        Scenario scenario = null;
        if (c.moveToFirst()) {
            scenario = new Scenario(context, c, true);
        }
        c.close();
        return scenario;
    }
	
	
	// ---------------------- DATABASE -----------------------

	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.SCENARIOS_CONTENT_URI;
	}

	@Override
    public ContentValues getContentValues() {
    	ContentValues values = new ContentValues();
    	// These keys match the columns fillWithCursor reads, so a saved scenario reloads with the
    	// same field values.
    	values.put("_id", getId());
    	values.put("task_id", getTaskId());
    	values.put("updated_at", getUpdatedAt());
        values.put("last_sync_at", lastSyncAt);
        values.put("steps_size", stepsSize);
    	return values;
    }
	
	@Override
	public Uri saveToDB() {
		// The parent row is written before any child; a null result stops here without saving
		// children.
		Uri uri = super.saveToDB();
		if (uri == null) {
			return null;
		}

        // Save steps
		if (getSteps() != null)
		for (Step step : getSteps()) {
			Uri stepUri = step.saveToDB();
			if(stepUri == null) {
                // Deletion and logging happen before returning null, so the caller sees the same
                // result as a failed parent save.
                DatabaseUtils.deleteScenarioById(mContext, id);
				MALogger.df("Failed to save step for Scenario " + id);
				return null;
			}
		}

		// Save Hints
		if (getHints() != null)
		for (Hint hint : getHints()) {
			Uri hintUri = hint.saveToDB();
			if(hintUri == null) {
                DatabaseUtils.deleteScenarioById(mContext, id);
				MALogger.df("Failed to save Hint for Scenario " + id);
				return null;
			}
		}

		// Save images
		if (images != null)
		for (Image image : images) {
			Uri imageUri = image.saveToDB();
			if (imageUri == null) {
                DatabaseUtils.deleteScenarioById(mContext, id);
				MALogger.df("Failed to save Image object for Scenario " + id);
				return null;
			}
		}
		
		return uri;
    }
	

	// -------------------- JSON -------------------------
	
	@Override
	public void fillWithJSON(JSONObject json) throws JSONException {
		// id, updated_at, scenario_last_sync_at and steps are required and throw JSONException if
		// absent. images and hints are optional.
		this.id = json.getString("id");
		this.updatedAt = json.getLong("updated_at");
        this.lastSyncAt = json.getLong("scenario_last_sync_at");

		JSONArray stepsJSONArray = json.getJSONArray("steps");
        // For example, five step objects where Step.fromJSON returns null for one give stepsSize 5
        // and a steps list of 4.
        stepsSize = stepsJSONArray.length();
	    this.steps = new ArrayList<Step>();
	    int stepsJSONArrayLength = stepsJSONArray.length();
	    for (int i = 0; i < stepsJSONArrayLength; i++) {
	    	JSONObject stepJSON = stepsJSONArray.getJSONObject(i);
			// The scenario id read above is passed to every child, which is why it must be parsed
			// before the arrays.
			Step step = Step.fromJSON(mContext, stepJSON, id);
			if(step != null) {
				this.steps.add(step);
			}
	    }

		JSONArray imagesJSONArray = json.optJSONArray("images");
		// A missing images or hints array yields an empty list rather than null, so saveToDB loops
		// zero times for it.
		this.images = new ArrayList<Image>();
		if(imagesJSONArray != null) {
			int imagesJSONArrayLength = imagesJSONArray.length();
			for (int i = 0; i < imagesJSONArrayLength; i++) {
				JSONObject imageJSONObject = imagesJSONArray.getJSONObject(i);
				Image image = new Image(mContext, imageJSONObject, id);
				this.images.add(image);
			}
		}

		JSONArray hintsJSONArray = json.optJSONArray("hints");
		this.hints = new ArrayList<Hint>();
		if(hintsJSONArray != null) {
			int hintsJSONArrayLength = hintsJSONArray.length();
			for (int i = 0; i < hintsJSONArrayLength; i++) {
				JSONObject jsonObj = hintsJSONArray.getJSONObject(i);
				Hint hint = new Hint(mContext, jsonObj, id);
				this.hints.add(hint);
			}
		}
	}


	// --------------------- DB IO ------------------

	@Override
	public void fillWithCursor(Cursor cursor) {
		// getColumnIndexOrThrow throws if the cursor lacks a column, so the query projection must
		// include all five; loadById uses ScenariosTable.ALL_COLUMNS.
		id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id"));
    	updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
        lastSyncAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_sync_at"));
        stepsSize = cursor.getInt(cursor.getColumnIndexOrThrow("steps_size"));
	}


    // ------------------- GETTERS & SETTERS --------------------

    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public long getTaskId() {
		return taskId;
	}
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public List<Step> getSteps() {
		// Returns the held list itself, so changes through it affect what saveToDB writes.
		return steps;
	}
	public void setSteps(List<Step> steps) {
		// A list set here is saved as is by saveToDB, and null skips saving steps.
		this.steps = steps;
	}

	public List<Hint> getHints() {
		return hints;
	}
	public void setHints(List<Hint> hints) {
		this.hints = hints;
	}

	public List<Image> getImages() {
		return images;
	}
	public void setImages(List<Image> images) {
		this.images = images;
	}
}
