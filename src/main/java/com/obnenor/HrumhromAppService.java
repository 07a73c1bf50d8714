/*
 * A started and bound Android service that runs in the foreground, polls compass and location
 * providers on a timer, and periodically sends the current position to a configured server as an
 * HTTP GET. Clients talk to it through a Messenger: they register a reply Messenger, push settings
 * (server URL, sync flag, interval, wake lock), ask for the latest location, heading or sync time,
 * and receive broadcasts of updates and failures. Two Timer chains do the work. The location chain
 * reschedules itself each tick and refreshes the cached fix, provider flags, error flags and
 * notification; the sync chain reads that cached fix, runs one request on a worker thread and
 * reschedules after it ends. The handler, timer and worker threads share plain fields, and init
 * must run before anything that reads strings through mService.
 */
package com.obnenor;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.obnenor.e_compass.e_compass;
import com.obnenor.e_location.e_location;
import com.obnenor.e_service.e_http_request;
import com.obnenor.e_service.e_service;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HrumhromAppService extends Service {
	/**
	 * Set from the application context on the first init; empty until the service has been
	 * started.
	 */
	public static String PACKAGE_NAME = "";
	
	/**
	 * Guards init and stop so each body runs once per start and stop cycle; while false, every
	 * public availability query returns false.
	 */
	private boolean _alreadyRunning = false;
	
	private Intent notificationIntent = null;
	private PendingIntent contentIntent = null;
	
	final static int NOTIFICATION_ID = 1;
	final static int NOTIFY_STATE_UNKNOWN = 0;
	final static int NOTIFY_STATE_OK = 1;
	final static int NOTIFY_STATE_CONNECTION_ERROR = 2;
	final static int NOTIFY_STATE_GPS_ENABLE_ERROR = 3;
	final static int NOTIFY_STATE_GPS_AVAILABLE_ERROR = 4;
	/**
	 * Starts as UNKNOWN, which no solver branch produces, so the first _solveNotifyState call
	 * always sees a change and posts the foreground notification.
	 */
	private int _notifyState = NOTIFY_STATE_UNKNOWN; 
	/**
	 * Codes 1 to 4, 7 and 11 to 13 are handled by IncomingHandler; codes 5, 6, 8, 9 and 10 are
	 * only sent by the service to registered clients.
	 */
	final static int MSG_REGISTER_CLIENT		= 1;
	final static int MSG_UNREGISTER_CLIENT		= 2;
	final static int MSG_UPDATE_SETTINGS		= 3;
	final static int MSG_COMMAND_LOCATION		= 4;
	final static int MSG_LOCATION_FAILED 		= 5;
	final static int MSG_LOCATION_UPDATE 		= 6;
	final static int MSG_COMMAND_SYNC_TIME 		= 7;
	final static int MSG_SYNC_TIME_UPDATE 		= 8;
	final static int MSG_SYNC_TIME_FAILED 		= 9;
	final static int MSG_COMPASS_UPDATE			= 10;
	final static int MSG_COMMAND_COMPASS 		= 11;
	final static int MSG_MAIN_ACTIVITY_PAUSE 	= 12;
	final static int MSG_MAIN_ACTIVITY_RESUME	= 13;
	
	private Timer _syncTimer = null;
	/**
	 * Default sync interval in milliseconds; _solveServerResponse can replace it with the server's
	 * "time" value in seconds times 1000.
	 */
	private long _syncTimerDelay = 5000;
	/**
	 * Interval from MSG_UPDATE_SETTINGS; _getSyncTimerDelay prefers it whenever it is above zero.
	 */
	private long _syncTimerDelayCustom = -1;
	
	private e_compass _compass = null;
	private boolean _compassReady = false;
	private double _compassHeading = 0;
	
	private e_location _location = null;
	private Timer _locationTimer = null;
	/**
	 * Interval between location polls; also the delay before the first poll.
	 */
	private long _locationTimerDelay = 1000;
	/**
	 * Provider timeouts used while the main activity is visible, and the floor for the background
	 * timeouts in _restartLocation.
	 */
	private long _locationGPSTimeout = 1000;
	private long _locationCellIDTimeout = 1000;
	private float _locationDistance = 0;
	/**
	 * Distance passed to e_location in place of _locationDistance while the main activity is
	 * paused.
	 */
	private float _locationDistanceBackground = 10;
	
	private boolean _connectionError = false;
	private boolean _locationError = false;
	private boolean _gpsAvailable = true;
	private boolean _cellIDAvailable = true;
	private boolean _gpsPhysicallyAvailable = true;
	private boolean _cellIDPhysicallyAvailable = true;
	
	String link = "";
	
	private Service mService = null;
	private e_http_request _req = null;
	
	
	private int _serverProtocol = e_http_request.PROTOCOL_HTTP;
	
	private String _serverHost = "";
	private String _serverPath = "";
	private String _serverData = "";
	
	private int _serverTimeout = 7000; //TIMEOUT (miliseconds)
	private int _serverTimeoutRead = 5000; //TIMEOUT_READ (miliseconds)

	
	private long _currentTime = 0;
	
	private double _currentLat = 0;
	private double _currentLon = 0;
	private int _currentFloat = 0;
	
	private float _currentHeading = 0;
	/**
	 * -1 marks an unknown speed; _prepareRequest leaves the speed parameter out when it is
	 * negative.
	 */
	private float _currentSpeed = -1;
	
	/**
	 * True while the sync chain is active; every reschedule checks it, so clearing it ends the
	 * chain after the current tick.
	 */
	private boolean mSync = false;
	private long _syncTime = 0;
	/**
	 * Chooses between the foreground and the background parameters each time _restartLocation
	 * builds a provider.
	 */
	private boolean mMainActivityRunning = true;
	/**
	 * Interval the location provider was last started with; a settings message restarts location
	 * only when this changes, because background timeouts derive from it.
	 */
	private long _prevSyncTimeDelay = -1;
	/**
	 * Milliseconds by which a network fix must be newer than a cached GPS fix before it replaces
	 * it.
	 */
	long time_diff = 120000;
	PowerManager.WakeLock wl = null;
	
	/**
	 * True only after _updateUrl has set an http or https protocol and a non-empty host.
	 */
	private boolean isValidSyncUrl() {
		return ((_serverProtocol == e_http_request.PROTOCOL_HTTP || _serverProtocol == e_http_request.PROTOCOL_HTTPS) && _serverHost.length() > 0);
	}
	/**
	 * A partial wake lock keeps the CPU running with the screen off so the timer chains keep
	 * firing; calling it twice keeps the single lock.
	 */
	public void startWakeLock() {
		e_service.log("Service: wakelock starting...");
		
		if(wl != null) {
			e_service.log("Service: wakelock already running!");
		} else {
			PowerManager pm = (PowerManager) getSystemService(HrumhromAppService.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HrumhromWakeLock");
			wl.acquire();
			
			e_service.log("Service: wakelock started!");
		}
	}
	/**
	 * Clears wl after release so the next start acquires a new lock instead of reporting it as
	 * already running.
	 */
	public void stopWakeLock() {
		e_service.log("Service: wakelock stopping...");
		
		if(wl == null) {
			e_service.log("Service: wakelock not running!");
		} else {
			wl.release();
			wl = null;
			
			e_service.log("Service: wakelock stopped!");
		}
	}
	/**
	 * Resets the cached heading before creating the compass so _solveCompassData starts from the
	 * "no heading" state.
	 */
	public void startCompass() {
		e_service.log("Service: compass starting...");
		
		if(_compass != null) {
			e_service.log("Service: compass already running!");
		} else {
			_compassReady = false;
			_compassHeading = 0;
			_compass = new e_compass(this);
			_compass.run();
			
			e_service.log("Service: compass started!");
		}
	}
	public void stopCompass() {
		e_service.log("Service: compass stopping...");
		
		if(_compass == null) {
			e_service.log("Service: compass not running...");
		} else {
			_compass.stop();
			_compass = null;
			_compassReady = false;
			_compassHeading = 0;
			
			e_service.log("Service: compass stopped!");
		}
	}
	private Thread mSyncThread = null;
	/**
	 * Example: custom -1 or 0 gives the 5000 ms default; custom 30000 gives 30000.
	 */
	private long _getSyncTimerDelay() {
		return _syncTimerDelayCustom > 0 ? _syncTimerDelayCustom : _syncTimerDelay;
	}
	/**
	 * Schedules only the first tick; each ServiceSyncTimer or its worker thread schedules the
	 * next. Clearing the connection error here sends no failure broadcast, since only a change to
	 * true broadcasts.
	 */
	public void startSyncCoords() {
		e_service.log("Service: coordinates sync starting...");
		
		if(mSync) {
			e_service.log("Service: not running now!");
		} else {
			if(_syncTimer == null) _syncTimer = new Timer();
			_syncTimer.schedule(new ServiceSyncTimer(), new Date(System.currentTimeMillis() + _getSyncTimerDelay())); //first time
			mSync = true;
			
			_solveConnectionErrorChange(false);
			_solveNotifyState();
			
			e_service.log("Service: coordinates sync started!");
		}
	}
	/**
	 * Cancelling the timer drops queued ticks; the worker checks its interrupt flag between steps
	 * and returns before it reschedules, and mSync false stops any tick already in progress from
	 * rescheduling.
	 */
	public void stopSyncCoords() {
		e_service.log("Service: coordinates sync stopping...");
		
		if(!mSync) {
			e_service.log("Service: sync not running!");
		} else {
			if(_syncTimer != null) {
				_syncTimer.cancel();
				_syncTimer = null;
			}
			
			if(mSyncThread != null) {
				try {
					mSyncThread.interrupt();
				} catch(Exception ex) {
					try {
						mSyncThread.stop();
					} catch(Exception ex2) {
					}
				}
				mSyncThread = null;
			}
			
			mSync = false;
			
			_solveConnectionErrorChange(false);
			_solveNotifyState();
			
			e_service.log("Service: coordinates sync stopped!");
		}
	}
	
	
	public boolean isConnectionAvailable() {
		return _alreadyRunning && _connectionError == false;
	}
	public boolean isNetworkLocationProviderAvailable() {
		// The condition binds as (_alreadyRunning && _location != null) ? ... : false, so the
		// provider is asked only when both hold.
		return _alreadyRunning && _location != null ? _location.isNetworkLocationProviderAvailable() : false;
	}
	public boolean isGPSLocationProviderAvailable() {
		return _alreadyRunning && _location != null ? _location.isGPSLocationProviderAvailable() : false;
	}
	public boolean isNetworkLocationProviderPhysicallyAvailable() {
		return _alreadyRunning && _location != null ? _location.isNetworkLocationProviderPhysicallyAvailable() : false;
	}
	public boolean isGPSLocationProviderPhysicallyAvailable() {
		return _alreadyRunning && _location != null ? _location.isGPSLocationProviderPhysicallyAvailable() : false;
	}
	
	/**
	 * Stops sync first so no request thread reschedules, then releases the wake lock, location
	 * timer and compass before removing the foreground notification.
	 */
	private void stop() {
		if(_alreadyRunning) {
			stopSyncCoords();
			stopWakeLock();
			stopLocation();
			stopCompass();
			
			stopForeground(true);
			
			/* reset all */
			_updateLocation(0, 0, 0, 0, -1, 0, true);
			_syncTime = 0;
			_connectionError = false;
			_locationError = false;
			_gpsAvailable = true;
			_cellIDAvailable = true;
			_gpsPhysicallyAvailable = true;
			_cellIDPhysicallyAvailable = true;
			/* reset all */
			
			_alreadyRunning = false;
		}
	}
	/**
	 * mService must be set before _solveNotifyState, which reads strings through it. Both
	 * onStartCommand and onStart call this, and the guard makes later calls no-ops.
	 */
	private void init() {
		e_service.log("Service: Is service already running? "+_alreadyRunning);
		
		if(_alreadyRunning == false) {
			PACKAGE_NAME = getApplicationContext().getPackageName();
			mService = this;
			_solveNotifyState();
			
			_alreadyRunning = true;
		}
	}
	/**
	 * The PendingIntent is built once and reused. Both icon cases post the same notification apart
	 * from the icon; any other icon posts nothing. startForeground with the same ID replaces the
	 * shown notification.
	 */
	private void _notify(String content, int icon) {
		if(notificationIntent == null) {
			notificationIntent = new Intent(this, HrumhromAppActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		}
		
		switch(icon) {
			case R.drawable.app_icon_notify: {
				NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext())
					.setAutoCancel(false)
					.setSmallIcon(icon)
					.setContentTitle(mService.getString(R.string.app_label))
					.setContentText(content)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setWhen(0);
				startForeground(NOTIFICATION_ID, nb.build());
			} break;	
			case R.drawable.app_icon_notify_fail: {
				NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext())
					.setAutoCancel(false)
					.setSmallIcon(icon)
					.setContentTitle(mService.getString(R.string.app_label))
					.setContentText(content)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setWhen(0);
				startForeground(NOTIFICATION_ID, nb.build());
			} break;
		}
	}
	
	@Override
	public void onDestroy() {
		e_service.log("Service: destroing...");
		
    	super.onDestroy();
    	
    	// stop is a no-op if the service was never started, because _alreadyRunning stays false.
    	stop();
    	
    	e_service.log("Service: destroyed!");
	}
	@Override
	public void onCreate() {
		e_service.log("Service: creating...");
		
		super.onCreate();
		
		e_service.log("Service: created!");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		e_service.log("Service: starting (command)...");
		
		init();
		
		e_service.log("Service: started (command)!");
		
		// START_STICKY asks the system to recreate the service after it is killed; init then runs
		// again.
		return START_STICKY;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		e_service.log("Service: starting...");
		
		super.onStart(intent, startId);
		
		init();
		
    	e_service.log("Service: started!");
	}
	
	/**
	 * Walks the list backward so removing a dead client at index i does not skip the next one;
	 * each client gets its own copy of msg.
	 */
	private void broadcastMessage(Message msg) {
		synchronized(mClients) {
			for(int i = mClients.size()-1; i >= 0; i--) {
		        try {
		            mClients.get(i).send(Message.obtain(msg));
		        } catch(RemoteException e) {
		            mClients.remove(i);
		        }
		    }
		}
	}
	
	
	/**
	 * Guarded by synchronizing on the list itself, because timer and worker threads broadcast
	 * while the handler registers and unregisters clients.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * The Handler binds to the looper of the thread that constructs the service, so incoming
	 * messages are handled there.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	class IncomingHandler extends Handler {
	     @Override
	     public void handleMessage(Message msg) {
	         switch (msg.what) {
	             case MSG_REGISTER_CLIENT:
	                         synchronized(mClients) { mClients.add(msg.replyTo); }
	                         break;
	             case MSG_UNREGISTER_CLIENT:
	            	 		synchronized(mClients) { mClients.remove(msg.replyTo); }
	                         break;
	             case MSG_UPDATE_SETTINGS:
	            	 		Bundle data = msg.getData();
	                        // Missing keys fall back to these defaults: sync on, outdoor off, wake
	                        // lock off, custom interval -1.
	                        boolean sync = data.getBoolean("sync", true);
	                        boolean outdoor = data.getBoolean("outdoor", false);
	                        boolean wakeLock = data.getBoolean("wakeLock", false);
	                        long syncTimeout = data.getLong("syncTimeoutTimeCustom", -1);
	                        String baseUrl = "";
	                        // The URL arrives as a char array. A null array leaves the string
	                        // empty, which _updateUrl rejects with an empty host, so sync is
	                        // stopped below.
	                        char[] baseUrlArr = data.getCharArray("baseUrl");
	                        if(baseUrlArr != null) for(char c : baseUrlArr) baseUrl += c;
	                        
	                        e_service.log("Service: got MSG_UPDATE_SETTINGS with data: sync="+sync+" wakeLock="+wakeLock+" syncTimeout="+syncTimeout+" outdoor="+outdoor+" baseUrl="+baseUrl);
	                        
	                        _updateUrl(baseUrl);
	                        e_service.log("Service: baseUrl.protocol="+_serverProtocol+" baseUrl.host="+_serverHost+" baseUrl.path="+_serverPath+" baseUrl.data="+_serverData);
	                        
	                        // The custom interval must be stored before _getSyncTimerDelay is
	                        // read, or the comparison below would use the old value.
	                        _syncTimerDelayCustom = syncTimeout;
	                        
	                        long newSyncTimeDelay = _getSyncTimerDelay();
	                        // The first settings message starts location; later ones restart it
	                        // only when the effective sync interval has changed.
	                        if(_location == null) {
	                        	startLocation();
	                        } else if(newSyncTimeDelay != _prevSyncTimeDelay) {
	                        	stopLocation();
	                        	startLocation();
							}
	                        
	                        _prevSyncTimeDelay = newSyncTimeDelay;
	                        
	                        startCompass();
	                        
	                        // Sync needs all three: the sync flag, the outdoor flag and a usable
	                        // URL; otherwise any running sync is stopped.
	                        if(sync && outdoor && isValidSyncUrl()) {
	                        	startSyncCoords();
								} else {
	                        	stopSyncCoords();
								}
	                        if(wakeLock) {
	                        	startWakeLock();
	                        } else {
	                        	stopWakeLock();
							}
	                        break;
	             case MSG_COMMAND_LOCATION:
	            	 		e_service.log("Service: got MSG_COMMAND_LOCATION");
	                         _notifyLocation();
	                         break;
	             case MSG_COMMAND_SYNC_TIME:
	            	 		e_service.log("Service: got MSG_COMMAND_SYNC_TIME");
	                         _notifySyncTime();
	                         break;
	             case MSG_COMMAND_COMPASS:
	            	 		e_service.log("Service: got MSG_COMMAND_COMPASS");
	            	 		_notifyCompass();
	            	 		break;
	             case MSG_MAIN_ACTIVITY_PAUSE:
	            	 		e_service.log("Service: got MSG_MAIN_ACTIVITY_PAUSE");
	            	 		mMainActivityRunning = false;
	            	 		// Rebuilds the provider with foreground or background timeouts; the
	            	 		// polling timer is left running.
	            	 		if(_location != null) _restartLocation();
	            	 		break;
	             case MSG_MAIN_ACTIVITY_RESUME:
	            	 		e_service.log("Service: got MSG_MAIN_ACTIVITY_RESUME");
	            	 		mMainActivityRunning = true;
	            	 		if(_location != null) _restartLocation();
	            	 		break;
	             default:
	                 super.handleMessage(msg);
	         }
	     }
	}
	/**
	 * Creates the provider through _restartLocation and starts the polling chain only if no timer
	 * exists. Returns false if location was already running.
	 */
	private boolean startLocation() {
		e_service.log("Service: starting location service...");
		
		boolean started = false;
		
		if(_location != null) {
			e_service.log("Service: location service already running!");
		} else {
			_restartLocation();
			if(_locationTimer == null) {
				_locationTimer = new Timer();
				_locationTimer.schedule(new ServiceLocationTimer(), new Date(System.currentTimeMillis() + _locationTimerDelay)); //first time
			}
			
			started = true;
			
			e_service.log("Service: location service started!");
		}
		
		return started;
	}
	/**
	 * Example in background: a sync delay of 5000 gives 4000 ms timeouts; a delay of 1000 gives
	 * 800, which the floor raises to 1000. The polling timer is not touched.
	 */
	private void _restartLocation() {
		if(_location != null) {
			_location.stop();
			_location = null;
		}
		
		long syncDelay = _getSyncTimerDelay();
		long gpsTimeout = _locationGPSTimeout;
		long cellIDTimeout = _locationCellIDTimeout;
		float distance = _locationDistance;
		if(mMainActivityRunning == false) {
			gpsTimeout = ((long)(syncDelay * 0.8));
			cellIDTimeout = ((long)(syncDelay * 0.8));
			if(gpsTimeout < _locationGPSTimeout) gpsTimeout = _locationGPSTimeout;
			if(cellIDTimeout < _locationCellIDTimeout) cellIDTimeout = _locationCellIDTimeout;
			distance = _locationDistanceBackground;
		}
		e_service.log("Service: run location with timeouts: "+gpsTimeout+", "+cellIDTimeout+" and distance: "+distance+" and timer: "+syncDelay);
		_location = new e_location(this);
        _location.run(gpsTimeout, cellIDTimeout, distance, distance, true);
	}
	/**
	 * Relies on _locationTimer being set whenever _location is, which startLocation ensures. A
	 * poll that is running when the timer is cancelled hits IllegalStateException on reschedule
	 * and ends its chain.
	 */
	private boolean stopLocation() {
		e_service.log("Service: stopping location...");
		
		boolean stopped = false;
		
		if(_location == null) {
			e_service.log("Service: location is not running!");
		} else {
			_location.stop();
			_location = null;
			_locationTimer.cancel();
			_locationTimer = null;
			
			stopped = true;
			
			e_service.log("Service: location is stopped!");
		}
		
		return stopped;
	}
	private void _notifyLocation() {
		// A latitude or longitude of exactly 0 is treated as "no fix yet", so nothing is sent.
		if(_currentLat == 0 || _currentLon == 0) return;
		
        Message msg = Message.obtain(null, MSG_LOCATION_UPDATE);
        Bundle data = new Bundle();
        data.putLong("time", _currentTime);
        data.putDouble("lat", _currentLat);
        data.putDouble("lon", _currentLon);
        data.putInt("f", _currentFloat);
        data.putFloat("speed", _currentSpeed);
        data.putFloat("heading", _currentHeading);
        msg.setData(data);

        broadcastMessage(msg);
	}
	private void _notifySyncTimeDelayOptions() {
	}
	/**
	 * Returns without notifying when time, coordinates, float and heading match the cached values.
	 * silent suppresses the broadcast, as stop needs.
	 */
	private void _updateLocation(long time, double lat, double lon, int f, float s, float h, boolean silent) {
		if(_currentTime == time && _currentLat == lat && _currentLon == lon && _currentFloat == f && _currentHeading == h) return;
		
		_currentTime = time;
		_currentLat = lat;
		_currentLon = lon;
		_currentFloat = f;
		_currentSpeed = s;
		_currentHeading = h;
		
        if(!silent) _notifyLocation();
	}
	/**
	 * With checkPrev, a network fix replaces the cache when the cached fix has float above 0, when
	 * there is no cached time, or when it is at least time_diff newer. Example: a cached GPS fix
	 * at 1,000,000 and a network fix at 1,100,000 differ by 100,000 and are kept apart; at
	 * 1,120,000 the network fix wins.
	 */
	private void _updateWithCellID(boolean checkPrev) {
		if(_location != null) {
    		if(!checkPrev || (_currentFloat > 0 || _currentTime <= 0 || (_location.getNetworkProviderTime()-_currentTime) >= time_diff)) {
    			_updateLocation(_location.getNetworkProviderTime(), _location.getNetworkProviderLat(), _location.getNetworkProviderLon(), _location.getNetworkProviderFloat(), _location.getNetworkProviderSpeed(), _location.getNetworkProviderHeading(), false);
			}
		}
	}
	private void _notifyCompass() {
		// 0 means "no heading", which is why _solveCompassData stores 0.00001 for a true zero
		// reading.
		if(_compassHeading == 0) return;
		
        Message msg = Message.obtain(null, MSG_COMPASS_UPDATE);
        Bundle data = new Bundle();
        data.putDouble("heading", _compassHeading);
        msg.setData(data);

        broadcastMessage(msg);
	}
	/**
	 * Returns true whenever a compass object exists, even without a reading. It broadcasts only on
	 * change, and losing the compass resets the heading to 0, which _notifyCompass does not send.
	 */
	private boolean _solveCompassData() {
		boolean solved = false;
		
    	if(_compass != null) {
    		double prevCompassHeading = _compassHeading;
    		
    		if(_compass.isAvailable() && _compass.isReady()) {
	    		if(!_compassReady) _compassReady = true;
	    		_compassHeading = _compass.getHeading();
	    		if(_compassHeading == 0) _compassHeading = 0.00001; //so compass knows, that there is a heading
    		} else {
    			if(_compassReady) {
    				_compassHeading = 0;
    				_compassReady = false;
    			}
    		}
    		
    		if(prevCompassHeading != _compassHeading) _notifyCompass();
    		
    		solved = true;
    	}
    	
    	return solved;
	}
	/**
	 * Refreshes the four availability flags, then prefers a non-zero GPS fix, which is stored with
	 * float 0 and negative speeds turned into -1. Otherwise it falls back to the network provider.
	 * Returns false when neither provider is enabled and present, or when GPS gives zero
	 * coordinates and the network provider is unusable.
	 */
	private boolean _solveLocationData() {
		boolean solved = false;
		
    	if(_location != null) {
    		_cellIDAvailable = _location.isNetworkLocationProviderAvailable();
    		_gpsAvailable = _location.isGPSLocationProviderAvailable();
    		_cellIDPhysicallyAvailable = _location.isNetworkLocationProviderPhysicallyAvailable();
    		_gpsPhysicallyAvailable = _location.isGPSLocationProviderPhysicallyAvailable();
    		
    		if(_gpsAvailable && _gpsPhysicallyAvailable) {
        		double newCurrentLat = _location.getGPSProviderLat();
            	double newCurrentLon = _location.getGPSProviderLon();
            	float newCurrentSpeed = _location.getGPSProviderSpeed();
            	
                if(newCurrentLat != 0 && newCurrentLon != 0) {
                	_updateLocation(_location.getGPSProviderTime(), newCurrentLat, newCurrentLon, 0, newCurrentSpeed >= 0 ? newCurrentSpeed : -1, _location.getGPSProviderHeading(), false);
                	solved = true;
        		} else if(_cellIDAvailable && _cellIDPhysicallyAvailable) {
        			_updateWithCellID(true);
        			solved = true;
        		}
    		} else {
    			if(_cellIDAvailable && _cellIDPhysicallyAvailable) {
    				_updateWithCellID(true);
    				solved = true;
     			}
    		}
    	}
    	
    	return solved;
	}
	/**
	 * Broadcasts only on a change to true; clearing the error is silent. The notification is
	 * updated by the caller or by the next location poll.
	 */
	private void _solveConnectionErrorChange(boolean newValue) {
		if(_connectionError != newValue) {
			_connectionError = newValue;
			if(newValue) {
				broadcastMessage(Message.obtain(null, MSG_SYNC_TIME_FAILED));
			}
		}
	}
	private void _solveLocationErrorChange(boolean newValue) {
		if(_locationError != newValue) {
			_locationError = newValue;
			if(newValue) {
				broadcastMessage(Message.obtain(null, MSG_LOCATION_FAILED));
			}
		}
	}
	private void _notifySyncTime() {
		// 0 means no request has succeeded since start or stop.
		if(_syncTime == 0) return;
		
		Message msg = Message.obtain(null, MSG_SYNC_TIME_UPDATE);
        Bundle data = new Bundle();
        data.putLong("syncTime", _syncTime);
        msg.setData(data);

        broadcastMessage(msg);
	}
	private void _solveSyncTimeChange() {
		// Wall-clock time of the last successful request, reported to clients in milliseconds.
		_syncTime = System.currentTimeMillis();
		_notifySyncTime();
	}
	/**
	 * Expects a JSON object whose "time" holds seconds; "missed" is the sentinel for absent or
	 * unparsable input. Example: {"time":"30"} sets a 30000 ms interval; a non-positive or
	 * non-numeric value leaves the interval unchanged. The custom interval, when set, still takes
	 * precedence.
	 */
	private void _solveServerResponse(String jsonResult) {
		String timeString = "missed";
		try {
			JSONObject jsonObject = (JSONObject)(new JSONTokener(jsonResult)).nextValue();
			timeString = jsonObject.getString("time");
		} catch(Exception ex) {
		}
		if(timeString.equals("missed") == false) {
			long timeLong = 0;
			try {
				timeLong = Long.parseLong(timeString.trim());
			} catch(Exception ex) {
			}
			if(timeLong > 0) {
				_syncTimerDelay = timeLong * 1000;
			}
		}
	}
	/**
	 * A location error outranks a connection error. With both providers disabled it asks the user
	 * to enable GPS; otherwise it reports a temporary outage. The notification is reposted only
	 * when the state changes.
	 */
	private void _solveNotifyState() {
		int prevNotifyState = _notifyState;
		
		/* solver */
		if(_locationError) {
			if(_cellIDAvailable == false && _gpsAvailable == false) {
				_notifyState = NOTIFY_STATE_GPS_ENABLE_ERROR;
			} else {
				_notifyState = NOTIFY_STATE_GPS_AVAILABLE_ERROR;
			}
		} else if(_connectionError) {
			_notifyState = NOTIFY_STATE_CONNECTION_ERROR;
		} else {
			_notifyState = NOTIFY_STATE_OK;
		}
		/* solver */
		
		if(prevNotifyState != _notifyState) {
			switch(_notifyState) {
				default:
				case NOTIFY_STATE_OK: {
					_notify("", R.drawable.app_icon_notify);
				} break;
				case NOTIFY_STATE_CONNECTION_ERROR: {
					_notify(mService.getString(R.string.app_connection), R.drawable.app_icon_notify_fail);
				} break;
				case NOTIFY_STATE_GPS_ENABLE_ERROR: {
					_notify(mService.getString(R.string.app_enable_gps), R.drawable.app_icon_notify_fail);
				} break;
				case NOTIFY_STATE_GPS_AVAILABLE_ERROR: {
					_notify(mService.getString(R.string.app_tempery_not_available), R.drawable.app_icon_notify_fail);
				} break;
			}
		}
	}
	/**
	 * _serverData is prepended with no separator, so a URL query such as "id=7&" yields
	 * "id=7&lat=...". Values are cut to 9 characters: 55.7558261 becomes "55.755826" and
	 * -122.4194155 becomes "-122.4194". Speed is sent only when non-negative, heading only when
	 * non-zero.
	 */
	private void _prepareRequest() {
    	String currentLatStr = Double.toString(_currentLat);
		String currentLonStr = Double.toString(_currentLon);
		
		if(currentLatStr.length() > 9) currentLatStr = currentLatStr.substring(0, 9);
		if(currentLonStr.length() > 9) currentLonStr = currentLonStr.substring(0, 9);
		
		String newServerData = _serverData
								+ "lat=" + currentLatStr
								+ "&lon=" + currentLonStr
								+ "&float=" + _currentFloat
								;
		
		if(_currentSpeed >= 0) {
			String currentSpeedStr = Float.toString(_currentSpeed);
			if(currentSpeedStr.length() > 9) currentSpeedStr = currentSpeedStr.substring(0, 9);
			newServerData += "&speed=" + currentSpeedStr;
		}
		if(_currentHeading != 0) {
			String currentHeadingStr = Float.toString(_currentHeading);
			if(currentHeadingStr.length() > 9) currentHeadingStr = currentHeadingStr.substring(0, 9);
			newServerData += "&heading=" + currentHeadingStr;
		}
		
		_req = new e_http_request();
		_req.setMethod(e_http_request.METHOD_GET);
		_req.setTimeout(_serverTimeout);
		_req.setTimeoutRead(_serverTimeoutRead);
		_req.setProtocol(_serverProtocol);
		_req.setServer(_serverHost);
		_req.setPath(_serverPath);
		_req.setData(newServerData.getBytes());
		try {
			// If building the agent with the SDK level throws, a shorter agent without it is used.
			_req.setAgent(mService.getString(R.string.app_ua)+" ("+Build.DEVICE+"; Android API "+Build.VERSION.SDK+")");
		} catch(Exception ex) {
			_req.setAgent(mService.getString(R.string.app_ua)+" ("+Build.DEVICE+")");
		}
	}
	/**
	 * Runs on the sync Timer's thread. If a worker is still running, the tick does nothing,
	 * because that worker schedules the next tick itself.
	 */
	class ServiceSyncTimer extends TimerTask {
		public ServiceSyncTimer() {
		}
		public void run() {
			if(mSyncThread == null) {
    			if(_solveLocationData() == true) {
    				_solveLocationErrorChange(false);
    				
    				// With no fix yet, it skips the request but keeps the chain alive.
    				if(_currentLat != 0 && _currentLon != 0) {
    					_prepareRequest();
    				} else {
    					_setSyncTimer();
    					return;
    				}
        			
        			if(mSyncThread == null) {
	        			// The blocking request runs off the timer thread. The interrupt checks
	        			// between steps let stopSyncCoords stop it before it changes shared state
	        			// or reschedules. The response is parsed before rescheduling, so a new
	        			// interval from the server applies to the next tick.
	        			mSyncThread = new Thread(new Runnable() {
	                   		 public void run() {
	                   			 try {
	                   				 if(Thread.currentThread().isInterrupted()) return;
	                   			 } catch (Exception ex) {
	                        	 }
	                        	 
	                			 e_service.log("Service::SyncThread: running request...");
	                			 if(_req.request()) {
	                				 _solveServerResponse(new String(_req.getResponse()));
	                				 try {
		                   				 if(Thread.currentThread().isInterrupted()) return;
		                   			 } catch (Exception ex) {
		                        	 }
	                   				 _solveConnectionErrorChange(false);
	                   				 try {
		                   				 if(Thread.currentThread().isInterrupted()) return;
		                   			 } catch (Exception ex) {
		                        	 }
	                   				 _solveSyncTimeChange();
	                   				 try {
		                   				 if(Thread.currentThread().isInterrupted()) return;
		                   			 } catch (Exception ex) {
		                        	 }
	                			 } else {
	                				 try {
		                   				 if(Thread.currentThread().isInterrupted()) return;
		                   			 } catch (Exception ex) {
		                        	 }
	                				 _solveConnectionErrorChange(true);
	                				 try {
		                				 if(Thread.currentThread().isInterrupted()) return;
		                			 } catch (Exception ex) {
		                			 }
	                			 }
	                			 try {
	                				 if(Thread.currentThread().isInterrupted()) return;
	                			 } catch (Exception ex) {
	                			 }
	                			 _req = null;
	                			 try {
	                				 if(Thread.currentThread().isInterrupted()) return;
	                			 } catch (Exception ex) {
	                			 }
	                			 // Scheduling after the request finishes measures the interval
	                			 // from its end. Example: a 5000 ms delay and a 2000 ms request
	                			 // give about 7000 ms between request starts.
	                			 if(_syncTimer != null && mSync) _syncTimer.schedule(new ServiceSyncTimer(), new Date(System.currentTimeMillis() + _getSyncTimerDelay())); //every time
	                			 try {
	                				 if(Thread.currentThread().isInterrupted()) return;
	                			 } catch (Exception ex) {
	                			 }
	                			 // Cleared last so the next tick can start a new worker.
	                			 mSyncThread = null;
	                   		 }
	                    });
	        			mSyncThread.start();
        			}
    			} else {
    				// The location data is unusable: it abandons any worker, flags the location
    				// error, updates the notification and keeps the chain going.
    				if(mSyncThread != null) {
    					try {
    						mSyncThread.interrupt();
    					} catch(Exception ex) {
    						try {
    							mSyncThread.stop();
    						} catch(Exception ex2) {
    						}
    					}
    					mSyncThread = null;
    				}
    				
    				_solveLocationErrorChange(true);
    				_solveNotifyState();
    				_setSyncTimer();
    			}
			}
    	}
	}
	private void _setSyncTimer() {
		// Does nothing once sync is stopped, which ends the chain.
		if(_syncTimer != null && mSync) _syncTimer.schedule(new ServiceSyncTimer(), new Date(System.currentTimeMillis() + _getSyncTimerDelay())); //every time
	}
	private boolean _updateUrl(String urlInput) {
		boolean parsed = false;
		
		String urlTmp = urlInput;
		
		_serverProtocol = e_http_request.PROTOCOL_HTTP;
		_serverHost = "";
		_serverPath = "";
		_serverData = "";
		
		if(urlTmp.indexOf("http://") == 0) {
			_serverProtocol = e_http_request.PROTOCOL_HTTP;
			urlTmp = urlTmp.substring(7);
		} else if(urlTmp.indexOf("https://") == 0) {
			_serverProtocol = e_http_request.PROTOCOL_HTTPS;
			urlTmp = urlTmp.substring(8);
		} else {
			return parsed;
		}
		
		if(urlTmp.length() > 0) {
			int p = urlTmp.indexOf("/");
			if(p > 0) {
				_serverHost = urlTmp.substring(0, p);
				urlTmp = urlTmp.substring(p);
				
				if(urlTmp.length() > 0) {
					p = urlTmp.lastIndexOf("?");
					if(p > 0) {
						_serverPath = urlTmp.substring(1, p);
						urlTmp = urlTmp.substring(p);
					} else if(p < 0) {
						_serverPath = urlTmp.substring(1);
						urlTmp = "";
					}
				}
				
				if(urlTmp.length() >= 2) {
					_serverData = urlTmp.substring(1);
				}
				
				parsed = true;
			}
		}
		
		return parsed;
	}
	class ServiceLocationTimer extends TimerTask {
		// The timer this polling chain runs on; a restart replaces _locationTimer, not this.
		private Timer mTimer = _locationTimer;
		public ServiceLocationTimer() {
		}
		/**
		 * Runs on the location Timer's thread: it updates the compass, then the location and its
		 * error flag, then the notification, and schedules the next poll on the timer it captured.
		 */
		public void run() {
    		_solveCompassData();
			if(_solveLocationData()) {
    			_solveLocationErrorChange(false);
    		} else {
    			_solveLocationErrorChange(true);
    		}
    		_solveNotifyState();
    		try {
    			mTimer.schedule(new ServiceLocationTimer(), new Date(System.currentTimeMillis() + _locationTimerDelay)); //every time
    		} catch(IllegalStateException ex) {
    			// stopLocation cancelled this chain's timer while it polled
    		}
    	}
	}
}
