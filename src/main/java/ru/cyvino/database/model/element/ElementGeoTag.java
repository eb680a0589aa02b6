/*
 * Shows a location answer as an address box that opens a map screen, and stores the element's
 * search radius and a list of named points. getView keeps the AnswerGeoTag and the views in
 * fields, hides the progress row, and fills the texts through setText; tapping the box starts
 * GeoTagStepActivity with this element's id and the answer's report id. The radius moves between
 * JSON, database rows and ContentValues through the fill and getContentValues overrides, while
 * getData and setData turn the radius and points into a JSON string and back. A geocoder request
 * and its callback turn coordinates into address parts that are saved into the answer and shown.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.activity.GeoTagStepActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerGeoTag;
import ru.cyvino.utils.MAStringUtils;

public class ElementGeoTag extends Element {
    /**
     * Read from the element JSON key "value" (500 when absent) or from the "radius" column, and
     * written under "radius".
     */
    private int radius;
    private TextView mediaText;
    private TextView addressText;
    private TextView coordinatesText;
    private View fillErrorBackground;
    private TextView requiredAsterisk;
    /**
     * Progress row that is visible only while a geocoder request is running; the callback hides it
     * again.
     */
    private View getAddressContainer;
    private AnswerGeoTag answerGeoTag;
    /**
     * Both constructors create it empty after the base constructor returns, so it is non-null
     * unless setPoints is given null; getData calls isEmpty on it.
     */
    private List<GeoObject> points;

    protected ElementGeoTag(Context context, JSONObject json, String formCreateDate, String clientLocalDbUpdateDate) throws JSONException {
        super(context, json, formCreateDate, clientLocalDbUpdateDate);
        loadPoints();
    }

    protected ElementGeoTag(Context context, Cursor cursor) {
        super(context, cursor);
        loadPoints();
    }

    private void loadPoints() {
        points = new ArrayList<>();
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public List<GeoObject> getPoints() {
        return points;
    }

    public void setPoints(List<GeoObject> points) {
        this.points = points;
    }

    @Override
    public View getView(final Activity context, Answer answer) {
        // Kept in a field because setText and the geocoder callback read it later; the cast fails
        // for any answer that is not an AnswerGeoTag.
        answerGeoTag = (AnswerGeoTag) answer;
        ViewGroup view = (ViewGroup) View.inflate(context, R.layout.element_geo_tag, null);
        mediaText = view.findViewById(R.id.media_text);
        addressText = view.findViewById(R.id.address_text);
        coordinatesText = view.findViewById(R.id.coordinates_text);
        fillErrorBackground = view.findViewById(R.id.containeradress);
        requiredAsterisk = view.findViewById(R.id.required_asterisk);
        getAddressContainer = view.findViewById(R.id.detectAddressContainer);
        // Hidden on every new view; only updateAddressFromServer shows it.
        getAddressContainer.setVisibility(View.GONE);
        
        LinearLayout containeradress = view.findViewById(R.id.containeradress);
        containeradress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map screen gets the element id and report id as extras and is started with
                // startActivity, so no result comes back to this view.
                Intent mapIntent = new Intent(context, GeoTagStepActivity.class);
                mapIntent.putExtra("element_id", ElementGeoTag.this.getId());
                mapIntent.putExtra("report_id", answerGeoTag.getReportId());
                context.startActivity(mapIntent);
            }

        });

        // setText depends on mediaText, addressText, coordinatesText and answerGeoTag, which are
        // all assigned above.
        setText();
        drawRequired(fillErrorBackground, requiredAsterisk, answer, mediaText);
        return view;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        super.fillWithJSON(json);
        // The JSON key "value" carries the radius; 500 applies when it is missing or cannot be
        // read as a number.
        radius = json.optInt("value", 500);
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no "radius"
        // column.
        radius = cursor.getInt(cursor.getColumnIndexOrThrow("radius"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        // Adds the radius to the base values so it is saved with the other element columns, under
        // the same column that fillWithCursor reads.
        contentValues.put("radius", radius);
        return contentValues;
    }

    private void setText() {
        // The caption is the placeholder if non-empty, otherwise the set_address string resource.
        String placeholder = getPlaceholder();
        if (MAStringUtils.isNotEmpty(placeholder)) {
            mediaText.setText(getPlaceholder());
        } else {
            mediaText.setText(mContext.getResources().getString(R.string.set_address));
        }

        String text = mContext.getString(R.string.not_selected);
        // Three display cases. A manual answer shows its typed address and no coordinates.
        // Coordinates that are both exactly 0 count as nothing chosen and show the not_selected
        // text. Otherwise the lat_lon format is filled with latitude then longitude and the
        // address is shown below it.
        if (answerGeoTag.manual) {
            coordinatesText.setVisibility(View.GONE);
            addressText.setText(answerGeoTag.getAddress());
        } else if (answerGeoTag.getLongitude() == 0 && answerGeoTag.getLatitude() == 0) {
            coordinatesText.setVisibility(View.GONE);
            addressText.setText(text);
        } else {
            coordinatesText.setVisibility(View.VISIBLE);
            coordinatesText.setText(String.format(mContext.getString(R.string.lat_lon),
                    answerGeoTag.getLatitude(), answerGeoTag.getLongitude()));
            addressText.setText(answerGeoTag.getAddress());
        }
    }

    private void updateAddressFromServer() {
        // Shows the progress row, then asks the shared API manager to geocode the answer's
        // latitude and longitude; in this class the reply is handled by the callback that
        // setCallback registers.
        getAddressContainer.setVisibility(View.VISIBLE);
        AndroidAPIManager apiManager = AndroidAPIManager.getInstance(getAddressContainer.getContext());
        //start background request to detection location
        apiManager.yandexGeoCoderRequest(answerGeoTag.getLatitude(),
                        answerGeoTag.getLongitude());
    }

    private void setCallback() {
        AndroidAPIManager apiManager = AndroidAPIManager.getInstance(getAddressContainer.getContext());
        // The callback hides the progress row first, so the row disappears on success, failure and
        // parse errors alike.
        apiManager.setRequestCallBack(new RequestCallBack() {
            @Override
            public void onApiRequestResult(AndroidApiVolleyResponse result) {
                getAddressContainer.setVisibility(View.GONE);

                // Non-success codes and JSON errors both show the coordinates followed by the
                // no_address text and leave the answer's address unchanged.
                if (ResponseStatus.isSuccess(result.getCode())) {
                    String countryName = "", areaName = "", cityName = "", streetName = "", buildingNumber = "";
                    try {
                        // response, GeoObjectCollection and featureMember are read with
                        // getJSONObject and getJSONArray, so a missing one throws and lands in the
                        // catch. Every deeper level uses opt calls, so a missing level only leaves
                        // the later parts empty.
                        JSONObject geoObjectCollection = result.getJson().getJSONObject("response")
                                .getJSONObject("GeoObjectCollection");
                        JSONArray featureMember = geoObjectCollection.getJSONArray("featureMember");
                        JSONObject firstPoint = featureMember.optJSONObject(0);

                        JSONObject country = null, administrativeArea = null, subAdministrativeArea = null;
                        JSONObject locality = null, thoroughfare = null, premise = null;

                        // Walks the first feature member down to AddressDetails, then Country,
                        // AdministrativeArea, Locality, Thoroughfare and Premise, stopping at the
                        // first absent level.
                        if (firstPoint != null) {
                            JSONObject geoObject = firstPoint.optJSONObject("GeoObject");
                            if (geoObject != null) {
                                JSONObject metaDataProperty = geoObject.optJSONObject("metaDataProperty");
                                if (metaDataProperty != null) {
                                    JSONObject geocoderMetaData = metaDataProperty.optJSONObject("GeocoderMetaData");
                                    if (geocoderMetaData != null) {
                                        JSONObject addressDetails = geocoderMetaData.optJSONObject("AddressDetails");
                                        if (addressDetails != null) {
                                            country = addressDetails.optJSONObject("Country");
                                            if (country != null) {
                                                administrativeArea = country.optJSONObject("AdministrativeArea");
                                                if (administrativeArea != null) {
                                                    // The locality is looked up under
                                                    // SubAdministrativeArea, or directly under
                                                    // AdministrativeArea when that level is absent.
                                                    subAdministrativeArea = administrativeArea.optJSONObject("SubAdministrativeArea");
                                                    JSONObject localityParent = subAdministrativeArea != null
                                                            ? subAdministrativeArea : administrativeArea;
                                                    if (localityParent != null) {
                                                        locality = localityParent.optJSONObject("Locality");
                                                        if(locality != null) {
                                                            thoroughfare = locality.optJSONObject("Thoroughfare");
                                                            if (thoroughfare != null) {
                                                                // A missing Premise leaves the house number empty.
                                                                premise = thoroughfare.optJSONObject("Premise");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Each name starts as "", and optString also yields "" for a missing key,
                        // so setDetailedAddress receives non-null strings.
                        if (country != null) {
                            countryName = country.optString("CountryName");
                        }
                        if (administrativeArea != null) {
                            areaName = administrativeArea.optString("AdministrativeAreaName");
                        }
                        if (locality != null) {
                            cityName = locality.optString("LocalityName");
                        }
                        if (thoroughfare != null) {
                            streetName = thoroughfare.optString("ThoroughfareName");
                        }
                        if (premise != null) {
                            buildingNumber = premise.optString("PremiseNumber");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        addressText.setText(String.format(mContext.getString(R.string.lat_lon),
                                answerGeoTag.getLatitude(), answerGeoTag.getLongitude())
                                + " " + mContext.getString(R.string.no_address));
                        return;
                    }
                    // Parts go to the answer in the order country, area, city, street, building,
                    // and the displayed address is whatever the answer builds from them.
                    answerGeoTag.setDetailedAddress(getAddressContainer.getContext(),
                            countryName, areaName, cityName, streetName, buildingNumber);
                    addressText.setText(answerGeoTag.getAddress());
                } else {
                    addressText.setText(String.format(mContext.getString(R.string.lat_lon),
                            answerGeoTag.getLatitude(), answerGeoTag.getLongitude())
                            + " " + mContext.getString(R.string.no_address));
                }
            }
        });
    }

    /**
     * Always writes the radius, but writes points only when the list has entries. An empty list
     * therefore produces JSON with no "points" key, which setData reads back as an empty list.
     */
    protected String getData() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("radius", radius);
        if (!points.isEmpty()) {
            JSONArray pointsJson = new JSONArray();
            for (GeoObject point : points) {
                JSONObject pointJson = new JSONObject();
                pointJson.put("lat", point.getLatitude());
                pointJson.put("lon", point.getLongitude());
                pointJson.put("object_name", point.getName());
                pointJson.put("address", point.getAddress());
                pointJson.put("country", point.getCountry());
                pointJson.put("city", point.getCity());
                pointJson.put("street", point.getStreet());
                pointJson.put("house", point.getHouse());
                pointsJson.put(pointJson);
            }
            json.put("points", pointsJson);
        }
        return json.toString();
    }

    protected void setData(JSONObject json) throws JSONException {
        // A missing radius becomes 0 here, unlike the 500 default in fillWithJSON.
        setRadius(json.optInt("radius", 0));
        // The field is reset before the local JSONArray of the same name shadows it, which is why
        // the loop adds through this.points.
        points = new ArrayList<>();
        JSONArray points = json.optJSONArray("points");

        if (points == null) {
            return;
        }

        for (int i = 0, length = points.length(); i < length; ++i) {
            JSONObject pointJson = points.getJSONObject(i);
            // lat and lon are required: getDouble throws JSONException, which stops the loop and
            // keeps the points already added. The name and address parts default to "".
            GeoObject point = new GeoObject(
                    pointJson.getDouble("lat"), pointJson.getDouble("lon"),
                    pointJson.optString("object_name"), pointJson.optString("address")
            );
            // setDetailedAddress rebuilds the address from the parts, so the "address" value
            // passed to the constructor is replaced; when all parts are empty the address becomes
            // "".
            point.setDetailedAddress(pointJson.optString("country"), pointJson.optString("city"),
                    pointJson.optString("street"), pointJson.optString("house"));
            this.points.add(point);
        }
    }

    /**
     * Inner (non-static) class, so each point is tied to an ElementGeoTag instance; setData
     * creates its points through this element.
     */
    public class GeoObject {
        private double latitude;
        private double longitude;
        private String name;
        private String address;
        private String country;
        private String city;
        private String street;
        private String house;

        public GeoObject(double latitude, double longitude, String name, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.address = address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        @Override
        public boolean equals(Object obj) {
            // Two points are equal when latitude and longitude match exactly, whatever their names
            // and addresses; hashCode combines the same two values.
            if (obj instanceof GeoObject) {
                GeoObject geoObject = (GeoObject) obj;

                return geoObject.getLongitude() == this.getLongitude()
                        && geoObject.getLatitude() == this.getLatitude();
            }

            return false;
        }

        @Override
        public int hashCode() {
            return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
        }

        public void setDetailedAddress(String country, String city, String street, String house){
            this.country = country;
            this.city = city;
            this.street = street;
            this.house = house;
            buildAddress();
        }

        public String getCountry() {
            return country;
        }

        public String getCity() {
            return city;
        }

        public String getStreet() {
            return street;
        }

        public String getHouse() {
            return house;
        }

        private void buildAddress(){
            // Each non-empty part is followed by ", ", then the final ", " is cut off. Country
            // "A", an empty city, street "B" and house "C" give "A, B, C, " and then "A, B, C".
            // With all parts empty the result is "", and the length check skips the cut.
            String result = String.format("%s%s%s%s",
                    buildAddressPart(country),
                    buildAddressPart(city),
                    buildAddressPart(street),
                    buildAddressPart(house));
            //delete last comma
            if(result.length() >= 2 && result.charAt(result.length() - 1) == ' ') {
                result = result.substring(0, result.length() - 2);
            }
            address = result;
        }

        private String buildAddressPart(String addressPart) {
            // Parts that MAStringUtils.isEmpty rejects contribute nothing; every other part gets a
            // trailing comma and space.
            return !MAStringUtils.isEmpty(addressPart)?addressPart + ", ":"";
        }
    }
}
