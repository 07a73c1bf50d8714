/*
 * Tracks the latest fix and status reported by the network and GPS location providers and exposes
 * them through getters with fallback values. init() fetches the LocationManager once and logs each
 * provider name. run() replaces any listeners and requests updates either on the calling thread or
 * on a new thread that prepares a Looper and loops, so callbacks arrive there; stop() tears down
 * the thread, looper and listeners. The two inner listeners write the last location and status
 * into fields that the getters and checks read, and each getter or check returns its default while
 * init has not run. run and stop are synchronized on the instance, and the worker thread registers
 * under the same lock.
 */
package com.obnenor.e_location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.obnenor.e_compass.e_compass;
import com.obnenor.e_service.e_service;

import java.util.List;

public class e_location {
	private LocationManager locationManager = null;
	private boolean inited = false;			// inited flag
	private Thread mThread = null;			// thread
	private Looper mLooper = null;			// looper of that thread, quit when it is replaced or stopped
	/**
	 * -1 means no status callback has arrived yet; the physical availability checks count it as
	 * available.
	 */
	private int network_provider_status = -1; // network provider status
	private int gps_provider_status = -1; // gps provider status
	/**
	 * Last fix written by a listener; it is not cleared by stop(), so getters keep returning it
	 * afterwards.
	 */
	private Location network_location = null;	// network provider location
	private Location gps_location = null;	// gps provider location
	private LocationListener network_listener = null;
	private LocationListener gps_listener = null;
	/**
	 * Copies of the run() arguments, set before the worker thread starts so it can read them under
	 * the lock.
	 */
	private long _network_min_time = -1;
	private long _gps_min_time = -1;
	private float _network_min_distance = -1;
	private float _gps_min_distance = -1;
	private String _networkProviderName = LocationManager.NETWORK_PROVIDER;
	private String _gpsProviderName = LocationManager.GPS_PROVIDER;
	private e_compass compass = null;
	
    /** constructor */
	public e_location(Context context) {
		init(context);
	}
	
    /** get network provider time */
	public long getNetworkProviderTime() {
		// 0 is returned when there is no fix.
		return (((inited == true) && (network_location != null)) ? network_location.getTime() : 0);
	}
	
    /** get gps provider time */
	public long getGPSProviderTime() {
		return (((inited == true) && (gps_location != null)) ? gps_location.getTime() : 0);
	}
	
    /** get network provider speed */
	public float getNetworkProviderSpeed() {
		// -1 signals that there is no fix or that the fix carries no speed.
		return (((inited == true) && (network_location != null) && (network_location.hasSpeed())) ? network_location.getSpeed() : -1.0f);
	}
	
    /** get gps provider speed */
	public float getGPSProviderSpeed() {
		return (((inited == true) && (gps_location != null) && (gps_location.hasSpeed())) ? gps_location.getSpeed() : -1.0f);
	}
	
    /** get network provider heading */
	public float getNetworkProviderHeading() {
		if((inited == true) && (network_location != null) && (network_location.hasBearing())) {
			// A true bearing of exactly 0 (north) is returned as 0.0001 so that 0.0 can mean no
			// bearing: bearing 0 gives 0.0001, and a fix without a bearing gives 0.0.
			return ((network_location.getBearing() == 0.0) ? 0.0001f : network_location.getBearing());
		}else {
			return 0.0f;
		}
	}
	
    /** gps heading */
	public float getGPSProviderHeading() {
		if((inited == true) && (gps_location != null) && (gps_location.hasBearing())) {
			return ((gps_location.getBearing() == 0.0) ? 0.0001f : gps_location.getBearing());
		}else {
			return 0.0f;
		}
	}
	
    /** get approximated location accuracy in [meters] for network provider */
	public int getNetworkProviderFloat() {
		if(inited == false) {
			return 0;
		}
		// Without a fix, 100 meters is assumed; otherwise the accuracy is truncated, so 12.7 m
		// becomes 12.
		return (int)((network_location == null) ? 100 :  network_location.getAccuracy());
	}
	
    /** get network provider latitude */
	public double getNetworkProviderLat() {
		return (((inited == true) && (network_location != null)) ? network_location.getLatitude() : 0.0);
	}
	
    /** get network provider longitude */
	public double getNetworkProviderLon() {
		return (((inited == true) && (network_location != null)) ? network_location.getLongitude() : 0.0);
	}
	
    /** get gps provider latitude */
	public double getGPSProviderLat() {
		return (((inited == true) && (gps_location != null)) ? gps_location.getLatitude() : 0.0);
	}
	
    /** get gps provider longitude */
	public double getGPSProviderLon() {
		return (((inited == true) && (gps_location != null)) ? gps_location.getLongitude() : 0.0);
	}
	
    /** init class */
	public boolean init(Context context) {
		// Only the first call has an effect; every call returns true.
		if(inited == false) {
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getAllProviders();
			for(int i = 0; i < providers.size(); i++) {
				e_service.log("Location: provider '" + providers.get(i) + "'...");
			}
			inited = true;
		}
		return true;
	}
	
    /** check if network location provider available */
	public boolean isNetworkLocationProviderAvailable() {
		boolean b = false;
        do {
        	if(inited == false) {
        		break;
        	}
            try {
                // A failing isProviderEnabled call is logged and treated as disabled.
                if (locationManager.isProviderEnabled (_networkProviderName) == true) {
                    b = true;
                }
                else {
                    b = false;
                }
            }
            catch (Exception e) {
            	e_service.log("isProviderEnabled (LocationManager.NETWORK_PROVIDER) exception");
                b = false;
            }
        }while(false);
        return b;
	}
	
    /** check if gps location provider available */
	public boolean isGPSLocationProviderAvailable() {
		boolean b = false;
        do {
        	if(inited == false) {
        		break;
        	}
            try {
                if (locationManager.isProviderEnabled (_gpsProviderName) == true) {
                    b = true;
                }
                else {
                    b = false;
                }
            }
            catch (Exception e) {
            	e_service.log("isProviderEnabled (LocationManager.GPS_PROVIDER) exception");
                b = false;
            }
        }while(false);
        return b;
	}
	
    /** check if network location provider is physically available */
	public boolean isNetworkLocationProviderPhysicallyAvailable() {
		boolean b = false;
        do {
        	if(inited == false) {
        		break;
        	}
        	// A provider that never reported a status is presumed present; any reported status
        	// other than AVAILABLE gives false.
        	if(network_provider_status == -1) {
        		b = true;
        	}else if(network_provider_status == LocationProvider.AVAILABLE) {
        		b = true;
        	}else {
        		b = false;
        	}
        }while(false);
        return b;
	}
	
    /** check if gps location provider is physically available */
	public boolean isGPSLocationProviderPhysicallyAvailable() {
		boolean b = false;
        do {
        	if(inited == false) {
        		break;
        	}
        	if(gps_provider_status == -1) {
        		b = true;
        	}else if(gps_provider_status == LocationProvider.AVAILABLE) {
        		b = true;
        	}else {
        		b = false;
        	}
        }while(false);
        return b;
	}
		
    /** check if any location provider available */
	public boolean isAnyLocationProviderAvailable() {
        boolean b = false;
        do {
        	if(inited == false) {
        		break;
        	}
        	// The GPS check runs only when the network provider is not enabled.
        	b = ((isNetworkLocationProviderAvailable() == true) || (isGPSLocationProviderAvailable() == true));
        }while(false);
        return b;
	}
	
    /** check if any location provider is physically available */
	public boolean isAnyLocationProviderPhysicallyAvailable() {
        boolean b = false;
        do {
        	if(inited == false) {
        		break;
        	}
        	b = ((isNetworkLocationProviderPhysicallyAvailable() == true) || (isGPSLocationProviderPhysicallyAvailable() == true));
        }while(false);
        return b;
	}
	
	/** stop location */
	public synchronized boolean stop() {
		boolean b = false;
		do {
			if(inited == false) {
				break;
			}
			if(mThread != null) {
				// Interrupt only sets a flag that the worker checks between steps; if the worker
				// is already inside Looper.loop(), the quit() below is what ends it.
				mThread.interrupt();
				mThread = null;
			}
			if(mLooper != null) {
				mLooper.quit();
				mLooper = null;
			}
			// Removing the listeners stops further callbacks, but the last locations and statuses
			// stay in their fields.
			if(network_listener != null) {
				locationManager.removeUpdates(network_listener);
				network_listener = null;
			}
			if(gps_listener != null) {
				locationManager.removeUpdates(gps_listener);
				gps_listener = null;
			}
			b = true;
		}while(false);
		return b;
	}
	
    /** run location */
	public synchronized boolean run(long network_min_time, long gps_min_time, float network_min_distance, float gps_min_distance, boolean invokeLooper) {
		boolean b = false;
		do {
			e_service.log("Location: running location...");
			e_service.log("Location: GPS, time=" + gps_min_time + "; distance=" + gps_min_distance + ".");
			e_service.log("Location: Network, time=" + network_min_time + "; distance=" + network_min_distance + ".");
			if(inited == false) {
				e_service.log("Location: not inited...");
				break;
			}
			// One enabled provider is enough to continue, yet updates are then requested from both
			// providers.
			if(isAnyLocationProviderAvailable() == false) {
				e_service.log("Location: no any location provider...");
				break;
			}
			// Old listeners are removed before new ones are made, so a repeated run() does not
			// leave earlier registrations delivering updates.
			if(network_listener != null) {
				locationManager.removeUpdates(network_listener);
				network_listener = null;
			}
			if(gps_listener != null) {
				locationManager.removeUpdates(gps_listener);
				gps_listener = null;
			}
			network_listener = new NetworkProviderListener();
			gps_listener = new GPSProviderListener();
			this._network_min_time = network_min_time;
			this._gps_min_time = gps_min_time;
			this._network_min_distance = network_min_distance;
			this._gps_min_distance = gps_min_distance;
			// The previous looper thread is interrupted and dropped, and its looper quit.
			// Thread.stop() is tried only if interrupt() throws.
			if(mThread != null) {
				try {
					mThread.interrupt();
				}catch(Exception e) {
					try {
						mThread.stop();
					}catch(Exception q) {
					}
				}
				mThread = null;
			}
			if(mLooper != null) {
				mLooper.quit();
				mLooper = null;
			}
			// With invokeLooper true, callbacks run on a dedicated looper thread; otherwise they
			// are delivered through the calling thread's Looper, which that thread must therefore
			// have.
			if(invokeLooper == true) {
				e_service.log("Location: invoker thread mode...");
				// requests are made on a dedicated looper thread
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A thread that was interrupted before it started working exits
							// without registering anything.
							if(Thread.currentThread().isInterrupted()) {
				    			e_service.log("Location: thread stopped, exiting...");
				    			return;
				    		}
						}catch (Exception q) {
						}
						try {
			    	    	// Looper.prepare() gives this thread a message queue so the location
			    	    	// callbacks have a thread to be delivered on.
			    	    	Looper.prepare();
			    	    	// Registered under the lock that run() and stop() hold, so a thread they
			    	    	// have replaced or stopped registers nothing.
			    	    	synchronized(e_location.this) {
				    	    	try {
					    	    	if(Thread.currentThread().isInterrupted()) {
					    				e_service.log("Location: thread stopped, exiting...");
					    				return;
					    			}
				    	    	}catch (Exception q) {
								}
				    	    	// Stored while the lock is held, so a later stop() or run() can
				    	    	// find this looper and quit it.
				    	    	mLooper = Looper.myLooper();
	
		    	    	    	e_service.log("Location: running network '" + _networkProviderName + "'...");
		            			locationManager.requestLocationUpdates(_networkProviderName, _network_min_time, _network_min_distance, network_listener);
				    	    	try {
			    	    	    	// Checked between the two requests so an interrupt arriving
			    	    	    	// mid-registration skips the GPS request.
			    	    	    	if(Thread.currentThread().isInterrupted()) {
			    	    	    		e_service.log("Location: thread stopped, exiting...");
			    	    	    		return;
			    	    	    	}
				    	    	}catch (Exception q) {
								}
	
		    	    	    	e_service.log("Location: running gps '" + _gpsProviderName + "'...");
				    	    	locationManager.requestLocationUpdates(_gpsProviderName, _gps_min_time, _gps_min_distance, gps_listener);
				    	    	try {
			    	    	    	if(Thread.currentThread().isInterrupted()) {
			    	    	    		e_service.log("Location: thread stopped, exiting...");
			    	    	    		return;
			    	    	    	}
				    	    	}catch (Exception q) {
								}
			    	    	}
			    	    	// Blocks, outside the lock, until the looper is quit; run() and stop()
			    	    	// can therefore take the lock while the thread waits here.
			    	    	Looper.loop();
			    	    	if(Thread.currentThread().isInterrupted()) {
			    	    		e_service.log("Location: thread stopped, exiting...");
			    	    		return;
			    	    	}
						}catch (Exception q) {
						}
					}
				});
				mThread.start();
			}else {
				e_service.log("Location: single thread mode...");
    	    	// Both requests are made even if only one provider is enabled.
    	    	locationManager.requestLocationUpdates(_networkProviderName, network_min_time, network_min_distance, network_listener);
    	    	locationManager.requestLocationUpdates(_gpsProviderName, gps_min_time, gps_min_distance, gps_listener);
			}
			// True means the listeners were set up, not that any fix has arrived.
			b = true;
		}while(false);
		return b;
	}
	
    /** GPS listener */
    private class GPSProviderListener implements LocationListener {  
        @Override  
        public void onLocationChanged(Location location) {
        	// Runs on whichever thread's looper was used for the request; the stored fix is read
        	// by the GPS getters.
        	gps_location = location;
        	e_service.log("Location: got gps provider location...");
        }  
        @Override  
        public void onStatusChanged(String provider, int status, Bundle extras) { 
        	// Kept for isGPSLocationProviderPhysicallyAvailable().
        	gps_provider_status = status;
        	e_service.log("GPS status " + status);
        }  
        
        @Override  
        public void onProviderEnabled(String provider) {  
        }  
        
        @Override  
        public void onProviderDisabled(String provider) {  
        }
    }
    
    /** network listener */
    private class NetworkProviderListener implements LocationListener { 
        @Override  
        public void onLocationChanged(Location location) {
        	// Stored fix is read by the network getters.
        	network_location = location;
        	e_service.log("Location: got network provider location...");
        }  
        @Override  
        public void onStatusChanged(String provider, int status, Bundle extras) {
        	// Kept for isNetworkLocationProviderPhysicallyAvailable().
        	network_provider_status = status;
        	e_service.log("Network status " + status);
        }
        
        @Override  
        public void onProviderEnabled(String provider) {  
        }  
        
        @Override  
        public void onProviderDisabled(String provider) {  
        }
    } 
}
