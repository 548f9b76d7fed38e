/*
 * Gets one device location and turns it into a small JSON object for a delegate. parseLocation
 * registers this listener with both the GPS and network providers. The first fix from either one
 * removes both registrations and starts a background task. That task reverse-geocodes the
 * coordinates and returns latitude, longitude, locality and postal code, or null if no address is
 * found. The result is passed to the delegate on the main thread and, when it is not null, also
 * saved through AppHelper as the last location.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInterface implements LocationListener{

    public interface LocationInterfaceDelegate{
        void locationParsed(JSONObject responseObject);
    }

    private LocationManager locationManager;
    private LocationInterfaceDelegate delegate;
    private Context context;

    public LocationInterface(Context curContext, LocationInterfaceDelegate curDelegate){
        context = curContext;
        delegate = curDelegate;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void parseLocation(){
        // get the locations from GPS and Network provider
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        // Both providers use zero minimum time and distance, so whichever reports first supplies
        // the fix; the single removeUpdates call in onLocationChanged cancels both registrations.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    public boolean isGPSEnabled(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Updates are removed before the task starts, so later fixes do not start more geocoding tasks
     * for this request.
     */
    @Override
    public void onLocationChanged(Location location) {
        // remove the locationUpdate callbacks
        locationManager.removeUpdates(this);

        // start the location parser networking background thread
        new LocationParser(context,delegate,location).execute();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    private class LocationParser extends AsyncTask<Double, Void, JSONObject>{
        private Context parseContext;
        private LocationInterfaceDelegate parseDelegate;
        private Location parseLocation;


        /**
         * The task gets its context, delegate and location through this constructor, because
         * execute is called with no arguments.
         */
        private LocationParser(Context curContext, LocationInterfaceDelegate curDelegate, Location curLocation){
            parseContext = curContext;
            parseDelegate = curDelegate;
            parseLocation = curLocation;
        }

        @Override
        protected JSONObject doInBackground(Double... doubles) {
            // init the response object
            JSONObject responseObject = null;

            // init the geocoder
            final Geocoder geocoder = new Geocoder(parseContext, Locale.getDefault());

            // Getting Address Object from Geocoder
            List<Address> addresses = null;
            try {
                // This asks for at most one address. An IOException leaves addresses null, and the
                // method then returns null instead of a partial object.
                addresses = geocoder.getFromLocation(parseLocation.getLatitude(),parseLocation.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Check if the addresses are not null
            if(addresses != null && addresses.size() > 0){
                // finally we have an address object
                Address address = addresses.get(0);
                // The object is only built once an address exists. A null locality or postal code
                // leaves that key out, since org.json drops null values.
                responseObject = new JSONObject();
                try {
                    responseObject.put("latitude", parseLocation.getLatitude());
                    responseObject.put("longitude",parseLocation.getLongitude());
                    responseObject.put("locality", address.getLocality());
                    responseObject.put("postalcode", address.getPostalCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return responseObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The delegate is called even when the lookup failed, so it must handle a null
            // argument; only non-null results are stored.
            super.onPostExecute(jsonObject);
            // return to the delegate
            parseDelegate.locationParsed(jsonObject);

            // save the location
            if(parseContext != null && jsonObject != null){
                // store it as the last location
                AppHelper.setLastLocation(parseContext,jsonObject);
            }
        }
    }
}
