/*
 * Looks up addresses and places, either on a background task or, for autocomplete, on the calling
 * thread. GetAddressFromLocationTask geocodes a name or a coordinate with the platform Geocoder.
 * GetPlaceDetails and getPlacesSync build a URL from placesBaseUrl() plus a fixed path and query,
 * then call requestAPI, which turns the whole response into one JSONObject. Failures are logged
 * and swallowed: the tasks return null, and getPlacesSync returns whatever it had collected. A
 * search result's description and reference fit the Pair that GetPlaceDetails reads: first becomes
 * the address line, second the reference.
 */
package com.du.android.core.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.du.android.core.LocationFragment;
import com.du.android.core.LocationFragment.PlaceSearchResult;
import com.du.android.core.util.AsyncTaskCallback;
import com.du.android.core.util.BaseAsyncTask;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapAsyncTasks {
	private static final String LOG_TAG = "MapAsyncTasks";

	/** The Places service's base; the default preference "places_base_url" can name another. */
	private static final String PLACES_BASE_URL = "https://maps.googleapis.com";
	/**
	 * The path and query are appended to the base, and the request then adds "&reference=" with
	 * the place reference.
	 */
	private static String PLACE_DETAILS_URL = 
			"/maps/api/place/details/json?sensor=true&key=YOUR_API_KEY";
	private static String GET_PLACES_URL = 
		"/maps/api/place/autocomplete/json?"
		+ "types=geocode|establishment&sensor=false&key=YOUR_API_KEY";

	/**
	 * Used for the Geocoder and the default preferences; the inner task classes reach it through
	 * their enclosing instance.
	 */
	private final Context context;
	
	public MapAsyncTasks(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Read on every request, so a changed preference takes effect on the next call.
	 */
	private String placesBaseUrl() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("places_base_url", PLACES_BASE_URL);
	}

	/**
	 * A non-static inner class, so it is created from an instance, as in outer.new
	 * GetAddressFromLocationTask(callback).
	 */
	public class GetAddressFromLocationTask extends
			BaseAsyncTask<Pair<String, LatLng>, Void, List<Address>> {

		public GetAddressFromLocationTask(
				AsyncTaskCallback<List<Address>> callback) {
			super(callback);
		}

		/**
		 * Only params[0] is read, and a name takes precedence. Pair("Paris", x) searches by name
		 * for up to 10 matches. Pair(null, latLng) does a reverse lookup for at most 1 match. Any
		 * exception, including a geocoder I/O failure or a null coordinate, yields null rather
		 * than an empty list.
		 */
		@Override
		protected List<Address> doInBackgroundImpl(
				@SuppressWarnings("unchecked") Pair<String, LatLng>... params) {
			List<Address> addresses = null;
			try {
				Log.d(LOG_TAG, "SearchAddressTask starting: " + params[0].first);
				addresses = new ArrayList<Address>();
				Geocoder geo = new Geocoder(context);
				Pair<String, LatLng> pair = params[0];
				if (pair.first != null) {
					Log.d(LOG_TAG, "Searching by location name " + pair.first);
					addresses = geo.getFromLocationName(pair.first, 10);
				} else {
					addresses = geo.getFromLocation(pair.second.latitude,
							pair.second.longitude, 1);
				}
				Log.d(LOG_TAG, "Results size from geocoder: " + addresses.size());
				for (Address address : addresses) {
					Log.d(LOG_TAG, "--------------- ADDRESS: "
							+ address.getAddressLine(0));
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Something went wrong: ", e);
				addresses = null;
			}
			return addresses;
		}

		@Override
		protected void onPostExecuteImpl(List<Address> result) {
		}
	}

	public class GetPlaceDetails extends BaseAsyncTask<Pair<String, String>, Void, Address> {

		public GetPlaceDetails(AsyncTaskCallback<Address> callback) {
			super(callback);
		}

		@Override
		protected Address doInBackgroundImpl(
				@SuppressWarnings("unchecked") Pair<String, String>... params) {
			Address result = null;
			try {
				Log.i(LOG_TAG, "Getting details for ref: " + params[0].second);
				String url = placesBaseUrl() + PLACE_DETAILS_URL + "&reference=" + params[0].second;
				// Throws JSONException when the response has no "result" object; the catch below
				// turns that into a null result.
				JSONObject place = requestAPI(url).getJSONObject("result");
				JSONObject loc = place.getJSONObject("geometry").getJSONObject("location");
				double lat = loc.getDouble("lat");
				double lon = loc.getDouble("lng");
				result = new Address(Locale.getDefault());
				result.setAddressLine(0, params[0].first);
				result.setLongitude(lon);
				result.setLatitude(lat);
				
				Log.i(LOG_TAG,
						"Got Address from Place details API: " + result.toString());
			} catch (Exception e) {
				Log.e(LOG_TAG, "GetPlaceDetails : doInBackground", e);
				result = null;
			}
			return result;
		}
	
		@Override
		protected void onPostExecuteImpl(Address result) {
		}
	}

	/**
	 * Lines are joined without separators, which leaves the JSON valid because newlines there are
	 * only whitespace. A failing status makes getInputStream throw IOException, which goes to the
	 * caller. The connection is disconnected in every case.
	 */
	private static JSONObject requestAPI(String url) throws IOException, JSONException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader jsonResults = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuffer jsonResponse = new StringBuffer();
			String line = "";
			while ((line = jsonResults.readLine()) != null) {
				jsonResponse.append(line);
			}
			return new JSONObject(jsonResponse.toString());
			
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Runs the network request on the calling thread, so it has to be called off the Android main
	 * thread. The parent argument is needed because PlaceSearchResult is an inner class of
	 * LocationFragment.
	 */
	public ArrayList<PlaceSearchResult> getPlacesSync(String input, 
			LocationFragment parent) {
		ArrayList<PlaceSearchResult> result = 
				new ArrayList<PlaceSearchResult>();
		try {			
			// Encoding keeps spaces and '&' from breaking the query: "Main St & 5th" becomes
			// "Main+St+%26+5th".
			input = URLEncoder.encode(input, "UTF-8");
			String url = placesBaseUrl() + GET_PLACES_URL + "&input=" + input;
			JSONObject json = requestAPI(url);
			// The predictions array is read as a string and then parsed again into a JSONArray.
			JSONArray array = new JSONArray(json.getString("predictions"));

			for (int i = 0; i < array.length(); i++) {
				JSONObject prediction = (JSONObject) array.get(i);
				PlaceSearchResult res = parent.new PlaceSearchResult();
				res.place = prediction.getString("description");
				res.ref = prediction.getString("reference");
				result.add(res);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "GetPlaces : doInBackground", e);
		}
		return result;
	}
}
