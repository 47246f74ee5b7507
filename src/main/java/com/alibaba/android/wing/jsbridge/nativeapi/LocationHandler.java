/*
 * Handles the "location" bridge call by reading two options from a JSON string, then asking
 * Android for a single location fix and posting the result to the calling component as an event.
 * The handler returns at once and posts a WingLocationTask to the web view. That task builds the
 * provider criteria and registers a WingLocationListener. The listener turns the first fix into a
 * JSON payload, optionally adds a reverse-geocoded address, and posts it under the "location"
 * event. Every failure path posts an "error" event to the same component ID instead.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridComponentEventMessage;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationHandler implements JSNativeInterface {


    private static final String TAG = "WingLocation";

    /**
     * Returns null because the answer never comes back through the result object. It arrives later
     * as an event tagged with the web view's component ID.
     */
    @Override
    public JSNativeResult handler(JSBridgeContext context, String... params) {
        // Both options default to true, so a missing, empty or literal "null" argument asks for a
        // high-accuracy fix with an address.
        boolean enableHighAccuracy = true;
        boolean enableAddress = true;

        if (params != null && params.length > 0) {
            String jsonStr = params[0];
            if (!TextUtils.isEmpty(jsonStr) && !"null".equalsIgnoreCase(jsonStr)) {
                JSONObject json = JSON.parseObject(jsonStr);
                if (json != null) {
                    // A key turns an option off only when it is present and false. For example,
                    // {"address":false} leaves enableHighAccuracy true and sets enableAddress
                    // false, and {} keeps both true.
                    enableHighAccuracy = !json.containsKey("enableHighAccuracy") || json.getBooleanValue("enableHighAccuracy");
                    enableAddress = !json.containsKey("address") || json.getBooleanValue("address");
                }
            }
        }

        // The context is assumed to be a web view context; any other JSBridgeContext fails this
        // cast.
        WingWebView wv = ((JSBridgeWebViewContext) context).getWebView();
        // View.post runs the task on the main thread. requestSingleUpdate is later given a null
        // looper, so it binds to that thread's looper and the listener callbacks arrive there.
        wv.post(new WingLocationTask(wv.getComponentId(), enableHighAccuracy, enableAddress));

        return null;
    }

    /**
     * Carries the caller's options from the bridge thread to the main thread, where it registers
     * for one location update.
     */
    private static class WingLocationTask implements Runnable {
        private final int componentId;
        private final boolean enableHighAccuracy;
        private final boolean enableAddress;

        public WingLocationTask(int componentId, boolean enableHighAccuracy, boolean enableAddress) {
            this.componentId = componentId;
            this.enableHighAccuracy = enableHighAccuracy;
            this.enableAddress = enableAddress;
        }


        /**
         * Fine accuracy is requested only in high-accuracy mode; otherwise accuracy is left at the
         * Criteria default. Altitude and bearing are required because both are reported in the
         * result, while speed is reported but not required.
         */
        private Criteria getCriteria() {
            Criteria c = new Criteria();
            if (enableHighAccuracy) {
                c.setAccuracy(Criteria.ACCURACY_FINE);
            }
            c.setAltitudeRequired(true);
            c.setBearingRequired(true);
            c.setSpeedRequired(false);
            c.setCostAllowed(false);
            c.setPowerRequirement(Criteria.POWER_HIGH);
            return c;
        }


        @TargetApi(9)
        @Override
        public void run() {

            LocationManager lm = (LocationManager) Setting.getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = getCriteria();

            try {
                // Registration can throw, for example when the app lacks location permission or no
                // provider matches. The catch turns that into an "error" event so the page is not
                // left waiting.
                lm.requestSingleUpdate(criteria, new WingLocationListener(lm, componentId, enableAddress), null);
                if (WingConstants.isDebug) {
                    WingLOG.i(TAG, "LocationManager.requestSingleUpdate with criteria:" + JSON.toJSONString(criteria));
                }
            } catch (Exception e) {
                WingLOG.e(TAG, "LocationManager.requestSingleUpdate error: " + e.getMessage());
                // 通知前端获取定位失败
                WingContextImpl.postOnActiveWingContext(new HybridComponentEventMessage(componentId, "error"));
            }
        }
    }

    /**
     * Receives at most one fix, builds the reply, and signals failure when the chosen provider is
     * switched off.
     */
    private static class WingLocationListener implements LocationListener {

        private final LocationManager locationManager;
        private final int componentId;
        private final boolean enableAddress;

        public WingLocationListener(LocationManager lm, int componentId, boolean enableAddress) {
            this.locationManager = lm;
            this.componentId = componentId;
            this.enableAddress = enableAddress;
        }

        @Override
        public void onLocationChanged(final Location location) {
            // Called when a new location is found.
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, " onLocationChanged. ");
            }
            // With addresses enabled, the whole reply, including the Geocoder lookup, is built on
            // a new background thread. Without addresses it is built directly on the callback
            // thread.
            if (enableAddress) {
                // The address lookup may go to the network, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wrapResult(location);
                    }
                }).start();
            } else {
                wrapResult(location);
            }
            // Unregisters the listener right after dispatching, while the background thread may
            // still be building the reply.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Called when the provider status changes (OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or AVAILABLE).
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, " onStatusChanged. provider: " + provider + ";status: " + status);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, " onProviderEnabled. provider: " + provider);
            }
        }

        /**
         * A disabled provider is reported to the page as "error", whether or not a fix has already
         * been delivered.
         */
        @Override
        public void onProviderDisabled(String provider) {
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, " onProviderDisabled. provider: " + provider);
            }
            // 通知前端获取定位失败
            WingContextImpl.postOnActiveWingContext(new HybridComponentEventMessage(componentId, "error"));
        }

        /**
         * Builds {"coords":{...}} and, when enabled, an "address" object. The result goes to the
         * component as a "location" event. A null location becomes an "error" event instead.
         */
        private void wrapResult(Location location) {
            if (location == null) {
                WingLOG.w(TAG, "getLocation: location is null");
                // 通知前端获取定位失败
                WingContextImpl.postOnActiveWingContext(new HybridComponentEventMessage(this.componentId, "error"));
                return;
            }
            JSONObject json = new JSONObject();
            JSONObject coords = new JSONObject();

            double longitude = location.getLongitude();
            double latitude = location.getLatitude();

            coords.put("longitude", longitude);
            coords.put("latitude", latitude);
            coords.put("altitude", location.getAltitude());
            coords.put("accuracy", location.getAccuracy());
            // The page reads the bearing under the key "heading".
            coords.put("heading", location.getBearing());
            coords.put("speed", location.getSpeed());

            json.put("coords", coords);

            if (WingConstants.isDebug) {
                WingLOG.i(TAG, " getLocation success. latitude: " + latitude + "; longitude: " + longitude);
            }

            // The "address" key is always added in this mode. When the lookup fails it holds an
            // empty map, and single fields can be null when the Address lacks them.
            if (enableAddress) {
                Address address = getAddress(latitude, longitude);
                Map<String, String> addressMap = new HashMap<String, String>();
                if (address != null) {
                    addressMap.put("country", address.getCountryName());
                    addressMap.put("province", address.getAdminArea());
                    addressMap.put("city", address.getLocality());
                    addressMap.put("cityCode", address.getPostalCode());
                    addressMap.put("area", address.getSubLocality());
                    addressMap.put("road", address.getThoroughfare());
                    addressMap.put("addressLine", address.getAddressLine(0));
                    if (WingConstants.isDebug) {
                        WingLOG.i(TAG, " getAddress success. " + address.getAddressLine(0));
                    }
                } else {
                    WingLOG.w(TAG, " getAddress fail. ");
                }
                json.put("address", addressMap);
            }
            WingContextImpl.postOnActiveWingContext(new HybridComponentEventMessage(this.componentId, "location", json));
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, "callback success. retString: " + json.toJSONString());
            }
        }

        /**
         * Asks the Geocoder for at most one match and returns the first one. It returns null for
         * no match and for any exception, such as a failed network lookup.
         */
        private Address getAddress(double latitude, double longitude) {
            Geocoder geocoder = new Geocoder(Setting.getContext());
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (Exception e) {
                WingLOG.e(TAG, "getAddress: getFromLocation error. " + e.getMessage());
            }
            return null;
        }
    }

    @Override
    public String getAPIName() {
        return "location";
    }
}
