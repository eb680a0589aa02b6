/*
 * Holds a location answer: coordinates, a free-text address, the parts country, region, city,
 * street and house, a comment and a manual flag, all stored as one JSON object in the inherited
 * value text. Setting any address part rebuilds the address from country, city, street and house
 * and saves; region is stored but left out of the built address. The coordinate setters and the
 * manual field only change memory and reach storage on the next save. The answer counts as given
 * only when the coordinates are not both zero, whatever the address says.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.model.element.Element;
import ru.cyvino.utils.MAStringUtils;

public class AnswerGeoTag extends Answer {

    /**
     * Stored with the answer but stripped from the exported JSON by serializeValue.
     */
    public boolean manual;

    private double latitude;

    private double longitude;

    private String address;
    private String country;
    private String region;
    private String city;
    private String street;
    private String house;
    private String comment;

    public AnswerGeoTag(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerGeoTag(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        saveToDB();
    }

    @Override
    protected void saveValue() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("lat", latitude);
        data.put("lon", longitude);
        data.put("address", address);
        // Null parts are written as "", so after a restore they are never null.
        data.put("country", country == null ? "" : country);
        data.put("region", region == null ? "" : region);
        data.put("city", city == null ? "" : city);
        data.put("street", street == null ? "" : street);
        data.put("house", house == null ? "" : house);
        data.put("comment", comment == null ? "" : comment);

        data.put("manual", manual);

        value = data.toString();
    }

    @Override
    protected void restoreValue() throws JSONException {
        // Coordinates are reset first so that a null value leaves an answer isValid reports as not
        // given.
        latitude = 0;
        longitude = 0;

        if (value == null) {
            return;
        }

        JSONObject data = new JSONObject(value);
        // getDouble throws JSONException when lat or lon is missing, unlike the optional keys read
        // below.
        latitude = data.getDouble("lat");
        longitude = data.getDouble("lon");
        address = data.optString("address", "");
        country = data.optString("country", "");
        region = data.optString("region", "");
        city = data.optString("city", "");
        street = data.optString("street", "");
        house = data.optString("house", "");
        manual = data.optBoolean("manual");
        comment = data.optString("comment", "");
    }

    @Override
    public boolean isValid() {
        // The point (0, 0) is read as no location, since 0 is also the unset value.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public boolean isEmpty() {
        return !isValid();
    }

    @Override
    protected Object serializeValue() throws JSONException {
        if (value == null) {
            return null;
        }
        // Built from the stored text, so it reflects the last save rather than unsaved fields.
        JSONObject obj = new JSONObject(value);
        if(obj.has("manual"))obj.remove("manual");
        return obj;
    }

    @Override
    public String getAnswerAsTextValue() {
        // A filled address wins over coordinates; otherwise the text is the pair joined by a
        // comma, e.g. "55.75, 37.61".
        if (!MAStringUtils.isEmpty(address)) {
            return address;
        } else if (latitude != 0 || longitude != 0) {
            return latitude + ", " + longitude;
        }
        return "";
    }

    public void clear(Context context) {
        // Only the address text is emptied; coordinates and the address parts stay as they are.
        address = "";
        saveToDB();
    }

    public void setDetailedAddress(Context context, String country, String region,
                                   String city, String street, String house) {
        this.country = country;
        this.region = region;
        this.city = city;
        this.street = street;
        this.house = house;

        buildAddress(context);
    }


    public void setCountry(Context context, String country) {
        this.country = country;
        buildAddress(context);
    }

    public void setRegion(Context context, String region) {
        this.region = region;
        buildAddress(context);
    }

    public void setCity(Context context, String city) {
        this.city = city;
        buildAddress(context);
    }

    public void setStreet(Context context, String street) {
        this.street = street;
        buildAddress(context);
    }

    public void setHouse(Context context, String house) {
        this.house = house;
        buildAddress(context);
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

    public String getComment() {
        return comment;
    }

    public String getRegion() {
        return region;
    }

    public void setComment(Context context, String comment) {
        this.comment = comment;
        saveToDB();
    }

    private void buildAddress(Context context) {
        // Each non-empty part ends with ", ". Example: country "Russia", city "Moscow", empty
        // street and house "5" give "Russia, Moscow, 5, ".
        String address = String.format("%s%s%s%s",
                buildAddressPart(country),
                buildAddressPart(city),
                buildAddressPart(street),
                buildAddressPart(house));
        // Cuts the trailing ", ", turning the example into "Russia, Moscow, 5"; with all parts
        // empty the string is "" and nothing is cut.
        if(address.length()>=2 && address.charAt(address.length()-1)==' ') {
            address = address.substring(0,address.length()-2);
        }
        // setAddress stores the result and saves it.
        setAddress(address);
        saveToDB();
    }

    private String buildAddressPart(String part) {
        return MAStringUtils.isEmpty(part) ? "" : part + ", ";
    }
}
