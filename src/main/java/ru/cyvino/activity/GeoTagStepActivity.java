/*
 * Lets the user pick a point for a geo-tag answer by moving a map's center, and fills in a
 * detailed address for that point. The map is either MapKit or Google Maps, depending on the
 * configured provider. onCreate loads the element and its answer from intent extras, wires the
 * address EditTexts, builds one of the two maps and asks the location service for frequent
 * updates. onResume registers this activity as the service's location listener and installs the
 * geocoder callback. Each accepted camera move sets centerPoint, pulls it back inside the
 * element's radius around the user if needed, stores it in the answer and requests reverse
 * geocoding, whose reply fills the address parts.
 */
package ru.cyvino.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.user_location.UserLocationLayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.activity.map.GoogleMapFragment;
import ru.cyvino.activity.map.GoogleMapListener;
import ru.cyvino.adapters.SearchMapAdapter;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerGeoTag;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementGeoTag;
import ru.cyvino.geolocation.GeoPoint;
import ru.cyvino.geolocation.LocationPermissionCallback;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.MapProvider;

/**
 * Registered in onResume as SingleLocationService.geoTagListener to receive position fixes, and
 * passed to GoogleMapFragment as the listener whose onMapCreated receives the created GoogleMap.
 */
public class GeoTagStepActivity extends BaseMAActivity implements LocationListener, GoogleMapListener {

	/**
	 * The element being answered and its answer record, both loaded in onCreate; map moves and
	 * address edits write into answer, which onDoneClick saves and onBackPressed clears.
	 */
	private ElementGeoTag element;
	private AnswerGeoTag answer;

	/**
	 * Current map-center target and the coordinate sent to the reverse geocoder; it is 0,0 on both
	 * providers until the map reports a real camera position.
	 */
	private GeoPoint centerPoint;
	private TextView addressText;
    private FrameLayout googleMapView;

    /**
     * Предыдущая доступная точка центра.
     * Используется для возврата центра, если центр вышел за допустимый радиус.
     */
    private GeoPoint lastAvailablePoint;

    /**
     * Overlay that is visible from the start and again whenever the gps provider is disabled; it
     * is hidden by its cancel view, by any location fix, or by gps coming back after the first
     * fix.
     */
    private View blokerTextView;
    private View blokerCancel;
	/**
	 * True until the first location fix has positioned the camera; also keeps the blocker up when
	 * gps is enabled before that fix.
	 */
	private boolean firstStart;
	private ProgressDialog servicesConnectionDialog;
	private SearchMapAdapter searchAdapter;

    /**
     * введенный в ручную адрес
     */
    boolean manual;

	/**
	 * точка месоположения пользователя
	 */
	private GeoPoint myPoint;

	/**
	 * MapKit view, assigned only when the provider is yandex, so the null checks in onStart and
	 * onStop run the MapKit lifecycle only for that provider.
	 */
	private MapView map;

	/**
	 * google карты
	 */
	private GoogleMap googleMap;
	/**
	 * Custom marker for the user's position; updateGoogleLocation removes the old one before
	 * adding a new one, so at most one exists.
	 */
	private Marker googleLocationMarker;

    /**
     * Fraction of the radius at which a pulled-back center lands, so it sits just inside the limit
     * instead of on its edge.
     */
    private final double RETURN_COEFFICIENT = 0.9;
    private Handler handler;
    private TextView fillAutomaticallyButton;

	/**
	 * Вьюшки для редактирования адреса
	 */
	private View editAddressLayout;
	private EditText countryEt;
	private EditText regionEt;
	private EditText cityEt;
	private EditText streetEt;
	private EditText houseEt;
	private EditText commentEt;

	private boolean twoGisInit;

	private boolean twoGisMapMoving;

	/**
	 * Forwards MapKit camera changes only when the last flag is true, which MapKit sets when a
	 * movement has finished, so the radius check and geocoding run once per gesture, not for each
	 * intermediate frame.
	 */
	CameraListener cameraListener = new CameraListener() {
		@Override
		public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean b) {
			if (b) {
				callChanges(map, cameraPosition, cameraUpdateReason, b);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.element_geo_tag_activity_map);
		String mapProvider = MapProvider.getMapProvider(this);
		// The element id is required; without it the activity closes at once, because everything
		// below is loaded from it.
		final String elementContextId = getIntent().getStringExtra("element_id");
		getIntent().getIntExtra("iteration", 0);
		// report_id selects which answer getOrCreateAnswerForElement returns or creates; it is 0
		// when the extra is absent.
		long answer_id = getIntent().getLongExtra("report_id", 0);
		if (elementContextId == null) {
			finish();
			return;
		}
		// Set before any location callback can arrive, so the first fix moves the camera.
		firstStart = true;
		element = (ElementGeoTag) Element.loadById(this, elementContextId);
		answer = (AnswerGeoTag) Answer.getOrCreateAnswerForElement(this, element, answer_id);

		googleMapView = (FrameLayout)findViewById(R.id.map_google);

		blokerTextView = findViewById(R.id.myLocationBlockerText);
		blokerTextView.setVisibility(View.VISIBLE);
		blokerCancel = findViewById(R.id.blockcancel);
		// Cancel only hides the blocker; location updates keep running.
		blokerCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				blokerTextView.setVisibility(View.GONE);
			}
		});

		addressText = (TextView) findViewById(R.id.address_text);

		editAddressLayout = findViewById(R.id.edit_address_layout);
		countryEt = (EditText) findViewById(R.id.country_et);
		regionEt = (EditText)  findViewById(R.id.region_et);
		cityEt = (EditText)  findViewById(R.id.city_et);
		streetEt = (EditText) findViewById(R.id.street_et);
		houseEt = (EditText) findViewById(R.id.house_et);
		commentEt = (EditText) findViewById(R.id.comment_et);
		fillAutomaticallyButton = (TextView) findViewById(R.id.fill_automatically_button);
		// Starts a fresh reverse geocoding request for the current center; the callback installed
		// in onResume writes the returned parts into the answer through setDetailedAddress.
		fillAutomaticallyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAddressFromServer();
			}
		});

		// Each watcher receives its array index as its field type, so this order must match the
		// COUNTRY to COMMENT constants (0 to 5) in AddressTextWatcher.
		EditText[] editTexts = {countryEt, regionEt, cityEt, streetEt, houseEt, commentEt};
		for (int i = 0; i < editTexts.length; i++) {
			EditText editText = editTexts[i];
			editText.addTextChangedListener(new AddressTextWatcher(i));
		}

		// Only the exact value yandex selects MapKit; every other provider, osm included, uses the
		// Google fragment, while updateAddressFromServer geocodes osm the same way as yandex.
		if (mapProvider.equals("yandex")){

			map = (MapView)findViewById(R.id.map);

			MapKitFactory.initialize(this);
			// Removes the Google container from the shared parent so only the MapKit view stays in
			// the layout.
			ViewParent viewParent = map.getParent();
			((ViewGroup)viewParent).removeView(googleMapView);
			UserLocationLayer userLocation = MapKitFactory.getInstance().createUserLocationLayer(map.getMapWindow());
			userLocation.setVisible(true);
			// Starts at 0,0 and zoom 16; centerPoint is read back from the camera, so it stays 0,0
			// until the first fix moves the map.
			map.getMap().move(new CameraPosition(new Point(0d, 0d), 16f, 0f, 0f));
			map.getMap().addCameraListener(cameraListener);
			Point googlePoint = map.getMap().getCameraPosition().getTarget();
			centerPoint = new GeoPoint(googlePoint.getLatitude(), googlePoint.getLongitude());
		} else {
			if (map != null) {
				map.setVisibility(View.GONE);
				ViewParent viewParent = map.getParent();
				((ViewGroup)viewParent).removeView(map);
			}
			googleMapView.setVisibility(View.VISIBLE);
			// Placeholder until onMapLoaded reads the real camera target; onResume skips geocoding
			// while the center is still 0,0.
			centerPoint = new GeoPoint(0,0);

            List<GeoPoint> geoPoints = new ArrayList<>();
            List<ElementGeoTag.GeoObject> elementGeoPoints = element.getPoints();
            // A single point and several points produce the same list, one GeoPoint per element
            // point; with none the list stays empty.
            if(elementGeoPoints.size() ==1){
                geoPoints.add(new GeoPoint(elementGeoPoints.get(0).getLatitude(),elementGeoPoints.get(0).getLongitude()));
            }else if (elementGeoPoints.size()>1) {
                for (ElementGeoTag.GeoObject object : elementGeoPoints) {
                    geoPoints.add(new GeoPoint(object.getLatitude(), object.getLongitude()));
                }
            }

            // The fragment receives the points and later reports the created map through
            // onMapCreated, where the camera listener is attached.
            GoogleMapFragment googleMapFragment = GoogleMapFragment.getNewInstance(geoPoints);
            googleMapFragment.setListener(this);
			getSupportFragmentManager().beginTransaction().replace(R.id.map_google, googleMapFragment).commit();
		}



		// Hiding the action bar is best effort; any exception is swallowed.
		if (getSupportActionBar() != null){
			try {
				getSupportActionBar().hide();
			} catch (Exception ex) {};
		}


		// Switches the location service to frequent updates; onStop switches it back with
		// resumeDefaultLocationUpdates.
		startFrequentLocationUpdate();
	}

    /**
     * Stores the map and turns on its my-location layer if permission is already held; otherwise
     * the permission callback in onResume turns it on later.
     */
    @Override
    public void onMapCreated(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (SingleLocationService.hasLocationPermission(this)) {
            googleMap.setMyLocationEnabled(true);
        }
        // The camera listener is attached only after the map has loaded, so centerPoint starts
        // from the real camera target.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                GeoTagStepActivity.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                centerPoint = new GeoPoint(GeoTagStepActivity.this.googleMap.getCameraPosition().target.latitude, GeoTagStepActivity.this.googleMap.getCameraPosition().target.longitude);
                GeoTagStepActivity.this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(com.google.android.gms.maps.model.CameraPosition cameraPosition) {
                        centerPoint = new GeoPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
                        // The pull-back applies only once the user position and a previous point
                        // both exist and the radius is positive; a radius of 0 or less means no
                        // limit, and a distance exactly equal to the radius is still accepted.
                        if (myPoint != null && lastAvailablePoint != null && element.getRadius()>0 && element.getRadius() < MapProvider.distance(myPoint, centerPoint)) {
                            //too large distance
                            Log.i("too large distance", "my point=" + myPoint.toString() + " lastavailabel=" + lastAvailablePoint.toString() + " center=" + centerPoint.toString() + " RADIUS=" + element.getRadius() + " distance=" + MapProvider.distance(myPoint, centerPoint));
                            centerPoint = getReturnGeoPoint(myPoint, centerPoint);
                            // The corrected camera is set to zoom 16, which overrides the user's
                            // current zoom level.
                            com.google.android.gms.maps.model.CameraPosition position = com.google.android.gms.maps.model.CameraPosition.builder().target(new LatLng(centerPoint.getLat(), centerPoint.getLon())).zoom(16).build();
                            CameraUpdate yourLocation = CameraUpdateFactory.newCameraPosition(position);
                            // Animating the camera fires this listener again with the corrected
                            // target, which lies at about 90% of the radius and is expected to
                            // pass the check.
                            GeoTagStepActivity.this.googleMap.animateCamera(yourLocation);
                            lastAvailablePoint = new GeoPoint(centerPoint.getLat(), centerPoint.getLon());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The radius is formatted into the radius_hint string so the
                                    // user sees the allowed distance.
                                    Toast.makeText(GeoTagStepActivity.this, String.format(GeoTagStepActivity.this.getResources().getString(R.string.radius_hint), element.getRadius()), Toast.LENGTH_SHORT).show();

                                }
                            });
                        } else {
                            lastAvailablePoint = new GeoPoint(centerPoint.getLat(), centerPoint.getLon());
                        }
                        // Runs for every accepted camera change, so each move rewrites the answer
                        // coordinates and fires a new geocoder request.
                        updateAnswer(lastAvailablePoint);
                    }
                });
            }
        });
    }

	/**
	 * Stores the point in the answer and shows raw coordinates as placeholder text until the
	 * geocoder reply arrives. updateAddressFromServer geocodes centerPoint rather than this
	 * argument; every caller sets both to the same coordinates first.
	 */
	private void updateAnswer(GeoPoint point) {
        answer.setLatitude(point.getLat());
        answer.setLongitude(point.getLon());
        addressText.setText(point.getLat() + ", " + point.getLon());
        updateAddressFromServer();
    }

    /**
     * Chooses the geocoder by provider: yandex and osm use the Yandex request, any other value
     * uses the Google one. The result arrives asynchronously in the RequestCallBack set in
     * onResume, not as a return value. The Yandex branch does nothing when centerPoint is null.
     */
    private void updateAddressFromServer() {
		String mapProvider = MapProvider.getMapProvider(this);
		if (mapProvider.equals("yandex") || mapProvider.equals("osm")) {
			if (centerPoint != null)AndroidAPIManager.getInstance(this).yandexGeoCoderRequest(centerPoint.getLat(), centerPoint.getLon());
		} else {
			AndroidAPIManager.getInstance(this).googleGeoCoderRequest(centerPoint.getLat(), centerPoint.getLon());
		}
	}

	/**
	 * Moves the center back along the straight line in lat/lon space from the user toward the
	 * center, to 90% of the radius. It expects a distance greater than the radius. Example: radius
	 * 100, distance 200 gives coef 0.5 and a factor of 0.45, so user (55.0, 37.0) and center
	 * (55.002, 37.004) give (55.0009, 37.0018).
	 */
	private GeoPoint getReturnGeoPoint(GeoPoint myPoint, GeoPoint centerPoint) {
        double totalDistance = element.getRadius();
        double dist = MapProvider.distance(myPoint, centerPoint);
        double coef = totalDistance / dist;
        double newLat = myPoint.getLat() + ((centerPoint.getLat() - myPoint.getLat()) * coef * RETURN_COEFFICIENT);
        double newLon = myPoint.getLon() + ((centerPoint.getLon() - myPoint.getLon()) * coef * RETURN_COEFFICIENT);
        return new GeoPoint(newLat, newLon);
    }

    /**
     * Refreshes the text, asks for location permission if it is missing, registers with the
     * location service and installs the geocoder callback; all of this repeats on every resume.
     */
    @Override
	protected void onResume() {
		super.onResume();
        updateAddressText();
		if (!SingleLocationService.hasLocationPermission(this)) {
			SingleLocationService.checkAndGetLocationPermission(this, new LocationPermissionCallback() {
				@Override
				public void onPermissionGranted() {
					if (googleMap != null) {
						googleMap.setMyLocationEnabled(true);
					}
					// Seeds the position from the last known location only when no valid point
					// exists yet; a longitude of exactly 0 counts as unset.
					if (lastAvailablePoint == null || lastAvailablePoint.getLon() == 0) {
						Location location = SingleLocationService.getLastOverallLocation(GeoTagStepActivity.this, true);
						if (location != null) {
							onLocationChanged(location);
						}
					}
				}
			});
		}
        // Static hook through which the location service reaches this activity; onStop sets it
        // back to null.
        SingleLocationService.geoTagListener = this;

		AndroidAPIManager.getInstance(this).setRequestCallBack(new RequestCallBack() {
			@Override
			public void onApiRequestResult(AndroidApiVolleyResponse response) {

				// Failed responses skip parsing and only refresh the text from what the answer
				// already holds.
				if (ResponseStatus.isSuccess(response.getCode())){

                    String country = "", region = "", city = "", street = "", house = "";

                        String place = MapProvider.getMapProvider(GeoTagStepActivity.this);
                        // Parsing follows the same provider split as the request: yandex and osm
                        // replies are read as Yandex geocoder JSON, everything else as Google
                        // geocoding JSON.
                        if (place.equals("yandex") || place.equals("osm")) {
                        // A missing response, GeoObjectCollection or featureMember key throws
                        // JSONException, caught below so nothing is written; the deeper keys are
                        // read with opt calls and only leave parts empty.
                        try {
                            JSONObject json_root = response.getJson();
                            JSONObject response_obj = json_root.getJSONObject("response");
                            JSONObject geo_obj = response_obj.getJSONObject("GeoObjectCollection");
                            JSONArray collection = geo_obj.getJSONArray("featureMember");

                            // Only the first feature is used; an empty collection leaves every
                            // part empty.
                            JSONObject info = (collection.length()!=0)? collection.optJSONObject(0) : null;

                            JSONObject country_obj = null;
                            JSONObject temp_object = null;
                            JSONObject locality_obj = null;
                            JSONObject thorofare_obj = null;
                            JSONObject premise_obj = null;

                            JSONObject geo = null;
                            if (info != null) {
                                geo = info.optJSONObject("GeoObject");
                            }
                            if (geo != null) {
                                JSONObject meta = geo.optJSONObject("metaDataProperty");
                                if (meta != null) {
                                    JSONObject meta_two = meta.optJSONObject("GeocoderMetaData");
                                    if (meta_two != null) {
                                        JSONObject way = meta_two.optJSONObject("AddressDetails");
                                        if (way != null) {
                                            country_obj = way.optJSONObject("Country");
                                            if (country_obj != null) {
                                                temp_object = country_obj.optJSONObject("AdministrativeArea");
                                                if (temp_object != null) {
                                                    locality_obj = temp_object.optJSONObject("Locality");
                                                    // Locality may sit directly under AdministrativeArea
                                                    // or one level lower under SubAdministrativeArea;
                                                    // both are tried in that order.
                                                    if (locality_obj == null) {
                                                        locality_obj = temp_object.optJSONObject("SubAdministrativeArea");
                                                        if (locality_obj != null) {
                                                            locality_obj = locality_obj.optJSONObject("Locality");
                                                        }
                                                    }
                                                    if (locality_obj != null) {
                                                        thorofare_obj = locality_obj.optJSONObject("Thoroughfare");
                                                        // Premise is taken from the thoroughfare when there
                                                        // is one, otherwise directly from the locality.
                                                        if (thorofare_obj != null) {
                                                            premise_obj = thorofare_obj.optJSONObject("Premise");
                                                        } else {
                                                            premise_obj = locality_obj.optJSONObject("Premise");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Each missing level gives an empty string, and optString also yields
                            // an empty string for a missing name key.
                            country = (country_obj != null)? country_obj.optString("CountryName") : "";
                            region = (temp_object != null)? temp_object.optString("AdministrativeAreaName") : "";
                            city = (locality_obj != null)? locality_obj.optString("LocalityName") : "";
                            street = (thorofare_obj != null)? thorofare_obj.optString("ThoroughfareName") : "";
                            house = (premise_obj != null)? premise_obj.optString("PremiseNumber") : "";
                            answer.setDetailedAddress(GeoTagStepActivity.this, country, region, city, street, house);
                            updateAddressText();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
					} else {
                        String street_number = "";
                        String route = "";
                        String sublocality = "";
                        String locality = "";
                        JSONObject json_obj = response.getJson();
						if (json_obj != null) {
							String status = json_obj.optString("status");
							if (status == null) {return;}
							// Any status other than OK leaves all parts empty, and those empty
							// parts are still written to the answer below.
							if (status.equals("OK")){
								// Only the first result is read.
								JSONObject results_object = json_obj.optJSONArray("results").optJSONObject(0);
                                if (results_object != null) {
                                    JSONArray array = results_object.optJSONArray("address_components");
                                    if (array != null) {
                                        // Each component fills at most one part, because the inner
                                        // loop stops at its first recognized type; if several
                                        // components share a type, the last one wins.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.optJSONObject(i);
                                            if (object != null) {
                                                String longName = object.optString("long_name");
                                                JSONArray typeArray = object.optJSONArray("types");
                                                if (typeArray != null) {
                                                    for (int j = 0; j < typeArray.length(); j++) {
                                                        String type = typeArray.optString(j);
                                                        if (type.equals("country")) {
                                                            country = longName;
                                                            break;
                                                        } else if (type.equals("locality")) {
                                                            locality = longName;
                                                            break;
                                                        } else if (type.equals("route")) {
                                                            route = longName;
                                                            break;
                                                        } else if (type.equals("street_number")) {
                                                            street_number = longName;
                                                            break;
                                                        } else if (type.equals("sublocality")) {
                                                            sublocality = longName;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
							}
						}
                        // Google parts are mapped onto answer fields as country, sublocality as
                        // region, locality as city, route as street and street_number as house.
                        answer.setDetailedAddress(GeoTagStepActivity.this, country, sublocality, locality, route, street_number);
                        updateAddressText();
                        fillEditTexts();
					}

				} else {
                    updateAddressText();
					fillEditTexts();
				}
			}
		});

        // Geocodes on resume only after the center has moved off the 0,0 placeholder.
        if (centerPoint != null && (centerPoint.getLat() != 0 || centerPoint.getLon() != 0)) {
            updateAddressFromServer();
        }
    }

	private void fillEditTexts() {
	}

    /**
     * Shows the answer's address. When it is empty, osm with a nonzero longitude shows raw
     * coordinates, and every other case shows the no_address string.
     */
    private void updateAddressText() {
        if (MAStringUtils.isEmpty(answer.getAddress())) {
            if (MapProvider.getMapProvider(this).equals("osm") && answer.getLongitude() != 0) {
                addressText.setText(answer.getLatitude() + ", " + answer.getLongitude());
            } else {
                addressText.setText(getString(R.string.no_address));
            }
        } else {
            addressText.setText(answer.getAddress());
        }

    }

    /**
	 *  Запуск частых обновлений геолокации
	 */
	private void startFrequentLocationUpdate() {
		// The service reads the status extra to pick its update mode; startService delivers the
		// intent to the running service or starts it.
		Intent i = new Intent(this, SingleLocationService.class);
        i.putExtra("status", "update_frequent");
		startService(i);
	}

    /**
	 *  Возврат к обычному режиму обновления геолокации
	 */
	private void resumeDefaultLocationUpdates() {
		Intent i = new Intent(this, SingleLocationService.class);
        i.putExtra("status", "");
		startService(i);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Copies the manual flag into the answer, then saves it and closes; the flag is set by any
	 * change to the address fields.
	 */
	public void onDoneClick(View view) {	
		answer.manual = manual;
		answer.saveToDB();
		finish();
	}


	/**
	 * Moves the camera to the user's position and accepts it directly, without a radius check,
	 * because the user is the center of the allowed circle.
	 */
	public void onMyLocationClick(View view){
		// местоположение пользователя ещё не получено
		if (myPoint == null) {
			return;
		}
		if (MapProvider.getMapProvider(GeoTagStepActivity.this).equals("yandex")){
			map.getMap().move(new CameraPosition(new Point(myPoint.getLat(), myPoint.getLon()), 16f, 0f, 0f));

		} else {
			if (googleMap != null) {
				com.google.android.gms.maps.model.CameraPosition position = com.google.android.gms.maps.model.CameraPosition.builder().target(new LatLng(myPoint.getLat(), myPoint.getLon())).zoom(16).build();
				CameraUpdate yourLocation = CameraUpdateFactory.newCameraPosition(position);
				googleMap.animateCamera(yourLocation);
			}
		}
        // The center and last point are set here as well as by the camera listener, so the answer
        // updates even when the Google map is not created yet.
        centerPoint = new GeoPoint(myPoint.getLat(), myPoint.getLon());
        lastAvailablePoint = new GeoPoint(myPoint.getLat(), myPoint.getLon());
        updateAnswer(lastAvailablePoint);
	}

	/**
	 * Back discards the answer with clear instead of saving it as onDoneClick does.
	 */
	@Override
	public void onBackPressed() {
		answer.clear(this);
		super.onBackPressed();
	}

	/**
	 * Called by the location service, or by onResume with the last known fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i("LOCATION", "onLocationChanged " + location.getLatitude() + " " + location.getLongitude());
        // Must run first, because the next line reads myPoint, which updateMyBalloon sets.
        updateMyBalloon(location.getLatitude(), location.getLongitude());
        // Makes lastAvailablePoint non-null, which turns on the radius check in both camera
        // handlers.
        lastAvailablePoint = new GeoPoint(myPoint.getLat(), myPoint.getLon());

        String mapProvider = MapProvider.getMapProvider(this);
        // Only the first fix positions the camera. It goes to the saved answer when either of its
        // coordinates is nonzero, otherwise to the user. On Google, the move is skipped if the
        // map is not created yet, but firstStart is still cleared.
        if (firstStart) {
            //zoomToPoint

            if (answer.getLatitude() != 0 || answer.getLongitude() != 0) {
                centerPoint = new GeoPoint(answer.getLatitude(), answer.getLongitude());
                if (mapProvider.equals("yandex")) {
                    map.getMap().move(new CameraPosition(new Point(centerPoint.getLat(), centerPoint.getLon()), 16f, 0f, 0f));
                } else {
                    // The Google first move uses zoom 14, while MapKit uses 16.
                    com.google.android.gms.maps.model.CameraPosition position = com.google.android.gms.maps.model.CameraPosition.builder().target(new LatLng(answer.getLatitude(), answer.getLongitude())).zoom(14).build();
                    CameraUpdate map = CameraUpdateFactory.newCameraPosition(position);
                    if (googleMap != null) {
                        googleMap.moveCamera(map);
                    }
                }
            } else {
                if (mapProvider.equals("yandex")) {
                    map.getMap().move(new CameraPosition(new Point(myPoint.getLat(), myPoint.getLon()), 16f, 0f, 0f));
                } else {
                    com.google.android.gms.maps.model.CameraPosition position = com.google.android.gms.maps.model.CameraPosition.builder().target(new LatLng(myPoint.getLat(), myPoint.getLon())).zoom(14).build();
                    CameraUpdate map = CameraUpdateFactory.newCameraPosition(position);
                    if (googleMap != null) {
                        googleMap.moveCamera(map);
                    }
                }
            }
            firstStart = false;
        }
		// Any fix hides the location blocker.
		blokerTextView.setVisibility(View.GONE);
	}

	/**
	 * The MapKit view and the factory are started together with the activity, and only when the
	 * MapKit view exists.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (map != null) {
			map.onStart();
			MapKitFactory.getInstance().onStart();
		}
	}

	/**
	 * Removes the static listener set in onResume and returns the location service to its default
	 * mode; MapKit is stopped as well when it is in use.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SingleLocationService.geoTagListener = null;
		resumeDefaultLocationUpdates();
		if (map != null) {
			map.onStop();
			MapKitFactory.getInstance().onStop();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i("LOCATION", "onStatusChanged " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Re-enabling gps hides the blocker only after the first fix; before that it stays up
		// until onLocationChanged.
		if (provider.equalsIgnoreCase("gps")){
			if (blokerTextView.getVisibility() == View.VISIBLE && !firstStart) blokerTextView.setVisibility(View.GONE);
		}
		Log.i("LOCATION", "onProviderEnabled " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Losing gps shows the blocker again; other providers are only logged.
		if (provider.equalsIgnoreCase("gps")){
			blokerTextView.setVisibility(View.VISIBLE);
		}
		Log.i("LOCATION", "onProviderDisabled " + provider);
	}

	/**
	 * Stores the user position that the radius checks, the my-location button and the first camera
	 * move read.
	 */
	private void updateMyBalloon(double lat, double lon) {
	    myPoint = new GeoPoint(lat, lon);
	    if (MapProvider.getMapProvider(this).equals("yandex")){

        }
	}

	/**
	 * Replaces the custom Google marker with one at myPoint; both myPoint and googleMap must be
	 * set before calling.
	 */
	public void updateGoogleLocation(){
		if (googleLocationMarker != null) {
			googleLocationMarker.remove();
		}
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(myPoint.getLat(), myPoint.getLon()));
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_my_location));
		googleLocationMarker = googleMap.addMarker(markerOptions);
	}

	/**
	 * Consumes the menu key so no options menu opens; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MapKit counterpart of the Google camera handler in onMapCreated, with the same radius check
	 * and pull-back. It reads the target from the map itself rather than from the cameraPosition
	 * argument.
	 */
	private void callChanges(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean b) {
		Point googlePoint = map.getCameraPosition().getTarget();
		centerPoint = new GeoPoint(googlePoint.getLatitude(), googlePoint.getLongitude());
		if (myPoint != null && lastAvailablePoint != null && element.getRadius()>0 && element.getRadius() < MapProvider.distance(myPoint, centerPoint)) {
			//too large distance
			Log.i("too large distance", "my point=" + myPoint.toString() + " lastavailabel=" + lastAvailablePoint.toString() + " center=" + centerPoint.toString() + " RADIUS=" + element.getRadius() + " distance=" + MapProvider.distance(myPoint, centerPoint));
			centerPoint = getReturnGeoPoint(myPoint, centerPoint);
			// Moves instantly without animation and resets the zoom to 16.
			map.move(new CameraPosition(new Point(centerPoint.getLat(), centerPoint.getLon()), 16f, 0f, 0f));
			lastAvailablePoint = new GeoPoint(centerPoint.getLat(), centerPoint.getLon());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GeoTagStepActivity.this, String.format(GeoTagStepActivity.this.getResources().getString(R.string.radius_hint), element.getRadius()), Toast.LENGTH_SHORT).show();

				}
			});
		} else {
			lastAvailablePoint = new GeoPoint(centerPoint.getLat(), centerPoint.getLon());
		}
		updateAnswer(lastAvailablePoint);
	}

	/**
	 * Sends edits from one address field to the matching answer setter, chosen by the index given
	 * at construction.
	 */
	private class AddressTextWatcher implements TextWatcher {
		public static final int COUNTRY = 0;
		public static final int REGION = 1;
		public static final int CITY = 2;
		public static final int STREET = 3;
		public static final int HOUSE = 4;
		public static final int COMMENT = 5;

		private int type;

		public AddressTextWatcher(int type) {
			this.type = type;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Any text change marks the answer as manual, including a programmatic setText on
            // these fields, because that also fires the watcher.
            manual = true;
			switch (type) {
				case COUNTRY:
					answer.setCountry(GeoTagStepActivity.this, text.toString());
					break;
				case REGION:
					answer.setRegion(GeoTagStepActivity.this, text.toString());
					break;
				case CITY:
					answer.setCity(GeoTagStepActivity.this, text.toString());
					break;
				case STREET:
					answer.setStreet(GeoTagStepActivity.this, text.toString());
					break;
				case HOUSE:
					answer.setHouse(GeoTagStepActivity.this, text.toString());
					break;
				case COMMENT:
					answer.setComment(GeoTagStepActivity.this, text.toString());
					break;
			}
			// Refreshes the address text after each change so it shows the edited address.
			updateAddressText();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

}
