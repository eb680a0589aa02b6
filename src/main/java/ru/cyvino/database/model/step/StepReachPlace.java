/*
 * Step that is passed when the distance reported by its fragment is within an allowed radius,
 * adding that radius to the base step fields. The radius is read from JSON "allowed_radius" or
 * from the "radius" column, and getContentValues writes it back. The screen is a
 * ReachPlaceFragment created once by the three-argument getFragment. isValid reads that fragment's
 * distance and accuracy, so the fragment must be created first.
 */
package ru.cyvino.database.model.step;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.project.fragment.ReachPlaceFragment;

public class StepReachPlace extends Step {

    private int radius;

    private ReachPlaceFragment fragment = null;

    public StepReachPlace(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public StepReachPlace(Context context, JSONObject object, String scenarioId) throws JSONException {
        super(context, object, scenarioId);
    }

    @Override
    protected void fillWithJSON(JSONObject object) throws JSONException {
        super.fillWithJSON(object);
        // getInt throws if allowed_radius is missing, so JSON without it fails to build the step.
        this.radius = object.getInt("allowed_radius");
    }

    @Override protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);
        this.radius = cursor.getInt(cursor.getColumnIndexOrThrow("radius"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("radius", getRadius());
        return contentValues;
    }

    @Override
    public boolean isValid(long completionId) {
        // Not valid until the fragment has been created through the three-argument getFragment.
        if (fragment == null) {
            return false;
        }
        // The larger of the reported accuracy and the allowed radius is the limit, e.g. accuracy
        // 30 and radius 20 accept distances up to 30.
        int acceptable = Math.max(fragment.getAccuracy(), getRadius());
        return fragment.getDistance() <= acceptable;
    }

    @Override
    public Fragment getFragment(Context context, long userId) {
        return null;
    }

    public Fragment getFragment(Context context, long userId, long stepId) {
        // Created once and reused; later calls ignore their arguments, so a changed radius does
        // not reach an existing fragment.
        if (fragment == null) {
            fragment = ReachPlaceFragment.newInstance(userId, stepId, radius);
        }
        return fragment;
    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public boolean markInHistory() {
        return true;
    }

    @Override
    public int getInvalidMessage() {
        return R.string.dialog_reachplace_invalid_message;
    }

    @Override
    public int getPositiveInvalidButton() {
        return R.string.dialog_reachplace_invalid_trouble;
    }

    @Override
    public int getNegativeInvalidButton() {
        return R.string.dialog_reachplace_invalid_cancel;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

}
