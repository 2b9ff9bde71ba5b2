/*
 * A single instance that checks location permission for the current activity, sends the freshest
 * cached fix to WebClient, and subscribes to GPS and network updates, forwarding each one as it
 * arrives. When no provider is enabled, it shows GpsDialog and acts as its listener: OK retries
 * registration and reports onGpsEnabled, while cancel reports onGpsUnchanged. The join-session
 * flag is carried through the dialog and cleared after either answer. setCurrentActivity must be
 * called before registering or unregistering, since both use that activity.
 */
package com.teldetor.mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

public class GpsManager implements LocationListener, GpsDialog.Listener {
	public interface Listener {
		void onGpsEnabled(boolean shouldJoinSession);
		void onGpsUnchanged();
	}

	/**
	 * Created eagerly, and the constructor is private, so this is the only instance.
	 */
	public static GpsManager sInstance = new GpsManager();

	/**
	 * The request code handed to requestPermissions, which comes back with the permission result.
	 */
	public static final int REQUEST_ACCESS_LOCATION_PERMISSION = 2;

	private Activity mCurrentActivity;
	private Listener mListener;
	private GpsDialog mDialog;
	private boolean mShouldJoinSession;
	/**
	 * Set once any provider is registered, and not cleared by unregisterLocationCallback.
	 */
	private boolean mLocationEnabled = false;

	private GpsManager() {
	}

	public void setCurrentActivity(Activity currentActivity) {
		mCurrentActivity = currentActivity;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean isLocationEnabled() {
		return mLocationEnabled;
	}

	public boolean shouldJoinSession() {
		return mShouldJoinSession;
	}

	// Android 6 permissions
	protected boolean registerLocationCallback(boolean shouldJoinSession) {
		// Stored before anything else so the dialog path can pass it on to onGpsEnabled.
		mShouldJoinSession = shouldJoinSession;
		boolean ok;
		// Before Android 6 there are no runtime permission checks. From Android 6 on, either fine
		// or coarse permission is enough.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| mCurrentActivity.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| mCurrentActivity.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			LocationManager locationManager = (LocationManager) mCurrentActivity.getSystemService(Context.LOCATION_SERVICE);

			// Among fixes newer than 30 minutes, the one with the smallest accuracy radius wins.
			// Only when none is recent does the newest stale fix win. Example: a GPS fix 5 minutes
			// old at 20 m beats a network fix 2 minutes old at 50 m. A recent fix always replaces
			// a stale one, because bestAccuracy is still Float.MAX_VALUE.
			float bestAccuracy = Float.MAX_VALUE;
			long bestTime = Long.MIN_VALUE;
			// 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes.
			long minTime = System.currentTimeMillis() - (1000 * 60 * 30);
			Location bestResult = null;

			boolean hasGpsProvider = false;
			boolean hasNetworkProvider = false;
			// This includes disabled providers, whose last known fix is still considered.
			List<String> matchingProviders = locationManager.getAllProviders();
			for (String provider: matchingProviders) {
				if (provider.equals(LocationManager.GPS_PROVIDER)) {
					hasGpsProvider = true;
				}
				if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
					hasNetworkProvider = true;
				}
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					float accuracy = location.getAccuracy();
					long time = location.getTime();

					if ((time > minTime && accuracy < bestAccuracy)){
						bestResult = location;
						bestAccuracy = accuracy;
						bestTime = time;
					} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime){
						bestResult = location;
						bestTime = time;
					}
				}
			}
			if (null != bestResult) {
				WebClient.sInstance.sendCoordinates(bestResult);
			}

			Log.d("GPS location: " + (hasGpsProvider ? "yes" : "no"));
			Log.d("Network location: " + (hasNetworkProvider ? "yes" : "no"));
			boolean ret = false;
			if (hasGpsProvider) {
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// Updates come at most every 10,000 ms and after 1 m of movement. Both
					// providers may be registered at once, and both feed onLocationChanged.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1, this);
					ret = true;
				}
			}
			if (hasNetworkProvider) {
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1, this);
					ret = true;
				}
			}
			// Only reached with permission but with neither provider enabled, so the user is asked
			// to turn location on.
			if (!ret) {
				showDialog();
				ok = false;
			} else {
				mLocationEnabled = true;
				ok = true;
			}
		} else {
			// no location permission yet
			mCurrentActivity.requestPermissions(
					new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
					REQUEST_ACCESS_LOCATION_PERMISSION);
			ok = false;
		}
		return ok;
	}

	protected void unregisterLocationCallback() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| mCurrentActivity.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| mCurrentActivity.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager = (LocationManager) mCurrentActivity.getSystemService(Context.LOCATION_SERVICE);
			// Guarded by the same permission check as registration.
			locationManager.removeUpdates(this);
		}
	}

	private void showDialog() {
		// Dismissing any earlier dialog first keeps at most one on screen.
		hideDialog();
		mDialog = new GpsDialog(mCurrentActivity);
		mDialog.setListener(this);
		mDialog.show();
	}

	private void hideDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("Received coords update " + location.toString());
		WebClient.sInstance.sendCoordinates(location);
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}

	@Override
	public void onDialogGpsClick() {
		hideDialog();
		// OK re-runs the whole registration. If location is still off, a new dialog is shown and
		// the listener is not called.
		if (registerLocationCallback(mShouldJoinSession)) {
			if (mListener != null) {
				mListener.onGpsEnabled(mShouldJoinSession);
			} else {
				Log.w("No listener for GpsManager when enabling GPS");
			}
		}
		mShouldJoinSession = false;
	}

	@Override
	public void onDialogGpsCancel() {
		hideDialog();
		if (mListener != null) {
			mListener.onGpsUnchanged();
		} else {
			Log.w("No listener for GpsManager when GPS left unchanged");
		}
		mShouldJoinSession = false;
	}
}
