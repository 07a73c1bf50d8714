/*
 * Hosts one WebView that loads a bundled HTML page and acts as the native end of its JavaScript
 * bridge, while also driving a background service through Messengers. Page events reach
 * WebAppInterface.fireEvent and become messages for handler. Handler then does the native work on
 * the main thread, or starts an AsyncCall for file, SQLite and billing requests. Service replies
 * arrive in IncomingHandler and are forwarded to handler the same way. Results return to the page
 * as JavaScript strings queued in mWebViewReadyCommands, which the page pulls with getCallStack
 * and acknowledges with clearCallStack.
 */
package com.obnenor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.freakdev.phonegap.WebSocketFactory;
import com.obnenor.e_compass.e_compass;
import com.obnenor.e_location.e_location;
import com.obnenor.e_service.e_service;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most state lives in instance fields that the inner classes read and write. WebAppInterface
 * methods are called on the WebView's JavaScript bridge thread, so they post messages to handler
 * for anything that touches views or the service. Handler, IncomingHandler and
 * AsyncCall.onPostExecute run on the main thread.
 */
public class HrumhromAppActivity extends Activity
{
   /**
    * Name of the private SharedPreferences file. onCreate reads the five service options from it,
    * and the settings-change branch of handler writes them back.
    */
   public static final String PREFS_NAME = "HrumhromPrefs";
   /**
    * Reported to the page by WebAppInterface.isStackMode; with it true, the page fetches queued
    * commands through getCallStack.
    */
   public static final boolean USE_CALL_STACK = true;

   /**
    * Request code for the image chooser started by openFileChooser; onActivityResult matches it to
    * deliver the picked Uri.
    */
   private static final int FILECHOOSER_RESULTCODE = 1;
   /**
    * Both statics are filled in onCreate. VERSION is appended to the user agent, and PACKAGE_NAME
    * addresses the service intent and filters isServiceRunning, so neither holds a real value
    * before the first onCreate.
    */
   private static String VERSION = "";
   private static String PACKAGE_NAME = "";
   
   /**
    * Container found in the current layout. It is replaced on every setContentView, so the WebView
    * has to be moved from the old container to the new one.
    */
   protected FrameLayout mWebViewPlaceholder;

   /**
    * Created once in _uiInitialize and reused across configuration changes, which keeps the loaded
    * page alive through a rotation.
    */
   private WebView mWebView = null;
   /**
    * Set to true by the ready branch of handler once the page reports its core module.
    */
   private boolean mWebViewReady = false;
   /**
    * Outgoing JavaScript queue. webViewExecuteJS appends to it, webViewExecuteJSFilter drops
    * entries by prefix, getCallStack copies it into mWebViewTakenCommands and clearCallStack
    * removes that copy. Vector locks each call, and both the UI thread and the bridge thread use
    * these lists.
    */
   private List<String> mWebViewReadyCommands = new Vector<String>();
   private List<String> mWebViewTakenCommands = new Vector<String>();
   private Activity mActivity = null;
   private ProgressDialog mProgressDialog = null;
   private e_location location = null;
   private e_compass compass = null;
   /**
    * User identity supplied by the page. An ID of -1 and an empty key mean no session;
    * isValidUserSession needs an ID above zero and a non-empty key.
    */
   private long mUserID = -1;
   private String mUserSession = "";
   private boolean mServiceReady = false;
   /**
    * These service options are loaded from SharedPreferences in onCreate and replaced by the
    * page's settings event. The settings-change branch of handler persists them again. A timeout
    * of -1 is the default used when none is given.
    */
   private boolean mServiceBackground = true;
   private boolean mServiceSync = true;
   private boolean mServiceWakeLock = false;
   private long mServiceSyncTimeoutTime = -1;
   private boolean mServiceOutdoor = false;
   /**
    * True once onConfigurationChanged has run since the last onCreate; onRestoreInstanceState
    * restores WebView state only while it is set.
    */
   private boolean mChangeByConfigChange = false;
   private boolean mLandscape = false;

   /**
    * Message codes for handler, 9995 to 10012, all distinct, so at most one if-branch in
    * handleMessage matches. They are non-final instance fields and so not constant expressions,
    * which rules out using them as switch case labels.
    */
   public int HANDLER_MESSAGE_ON_USER_SESSION_CHANGED         = 9995;
   public int HANDLER_MESSAGE_ON_SERVICE_SETTINGS_CHANGE      = 9996;
   public int HANDLER_MESSAGE_ON_RESUME                       = 9997;
   public int HANDLER_MESSAGE_ON_LOCATION_CHANGE              = 9998;
   public int HANDLER_MESSAGE_ON_LOCATION_ERROR               = 9999;
   public int HANDLER_MESSAGE_ON_SYNC_TIME_CHANGE             = 10000;
   public int HANDLER_MESSAGE_ON_SYNC_TIME_ERROR              = 10001;
   public int HANDLER_MESSAGE_ON_SERVICE_CONNECTED            = 10002;
   public int HANDLER_MESSAGE_ON_WEBVIEW_READY                = 10003;
   public int HANDLER_MESSAGE_ON_WEBVIEW_MAPS_READY           = 10004;
   public int HANDLER_MESSAGE_ON_CLIPBOARD                    = 10005;
   public int HANDLER_MESSAGE_ON_COMPASS_CHANGE               = 10006;
   public int HANDLER_MESSAGE_ON_OPEN_GEOLOCATION_SETTINGS    = 10007;
   public int HANDLER_MESSAGE_ON_WEBVIEW_INPUT_FOCUS          = 10008;
   public int HANDLER_MESSAGE_ON_WEBVIEW_INPUT_BLUR           = 10009;
   public int HANDLER_MESSAGE_ON_UI_CALL                      = 10010;
   public int HANDLER_MESSAGE_ON_ROUTES                       = 10011;
   public int HANDLER_MESSAGE_ON_PAUSE                        = 10012;
   
   /**
    * Last clipboard toast. It is cancelled before a new one is shown, so rapid copies replace the
    * old toast instead of queuing behind it.
    */
   private Toast mToast = null;

   /**
    * Created at the end of onCreate, then released and nulled in onDestroy. The buy branches of
    * AsyncCall and onActivityResult use it in between.
    */
   private HrumhromBilling mBilling = null;

   /**
    * Order matters. The statics must be set before isServiceRunning and _getServiceIntent use
    * them. On API 19 and newer a service that is already running is stopped rather than
    * reattached; onResume or a session change starts it again once a valid session exists. On
    * older releases the activity binds to the running service. After that the layout and WebView
    * are built, the page is loaded and billing is created.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      e_service.log("MainActivity: running...");
      e_service.log("MainActivity: SDK version " + Build.VERSION.SDK_INT);
      this.mActivity = this;
      HrumhromAppActivity.VERSION = this.getString(R.string.app_version);
      HrumhromAppActivity.PACKAGE_NAME = this.getApplicationContext().getPackageName();
      // Hands the activity to FileDownloadTask before any download call from the page can reach
      // it.
      FileDownloadTask.useActivity(this.mActivity);
      
      SharedPreferences settings = getSharedPreferences(HrumhromAppActivity.PREFS_NAME, MODE_PRIVATE);
      this.mServiceBackground = settings.getBoolean("background", true);
      this.mServiceWakeLock = settings.getBoolean("wakeLock", false);
      this.mServiceSync = settings.getBoolean("sync", true);
      this.mServiceSyncTimeoutTime = settings.getLong("syncTimeoutTimeCustom", -1);
      this.mServiceOutdoor = settings.getBoolean("outdoor", false);
      
      if (this.isServiceRunning()) {
         e_service.log("MainActivity: service is running - connecting...");
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
           e_service.log("MainActivity: restarting service for Android 4.4+...");
           this.serviceStop();
         }
         else
           this.bindToService(false);
      }
      
      // setContentView must come before _uiInitialize, which looks up the placeholder in this
      // layout.
      setContentView(R.layout.hrumhrom_app_activity);
      this._uiInitialize();

      e_service.log("MainActivity: loading UI...");
      this._uiLoad();
      
      this.mBilling = new HrumhromBilling(this.mActivity); 
      this.mChangeByConfigChange = false;
   }
   
   /**
    * Unbinds without stopping, so a service started with startService keeps running. Billing is
    * released and nulled.
    */
   @Override
   public void onDestroy() {
     super.onDestroy();
     this.unbindFromService();
     this.mBilling.release();
     this.mBilling = null;
   }
   
   /**
    * A session counts only with a positive ID and a non-empty key; for example, ID 0 or an empty
    * key fails. This check gates binding, the service base URL and background work.
    */
   public boolean isValidUserSession() {
      return this.mUserID > 0 && this.mUserSession.length() > 0; 
   }
   
   /**
    * Creates a dialog only if none is showing, so several onPageStarted calls before
    * onPageFinished leave one dialog. The dialog is indeterminate and the user cannot cancel it.
    */
   private void showProgressDialog(String message) {
      if (this.mProgressDialog == null) {
         this.mProgressDialog = ProgressDialog.show(this.mActivity, "", message, true, false);
      }
   }
   
   /**
    * Nulls the field after cancel so that the next page start can show a fresh dialog.
    */
   private void hideProgressDialog() {
      if (this.mProgressDialog != null) {
         this.mProgressDialog.cancel();
         this.mProgressDialog = null;
      }
   }
   
   /**
    * Binds again only when a valid session exists and no service of this package is running;
    * bindToService starts the service before binding. The resume message is always posted: it
    * queues the page's resume call and notifies a running service.
    */
   @Override
   protected void onResume () {
     super.onResume();
     e_service.log("MainActivity: resuming...");
     if (this.isValidUserSession() && !this.isServiceRunning()) {
        this.bindToService(true);
     }
     this.handler.sendEmptyMessage(this.HANDLER_MESSAGE_ON_RESUME);
   }
   
   /**
    * Background work needs all three conditions: a valid session, the background option and the
    * outdoor option. If any one is false, pausing stops the service.
    */
   private boolean _canServiceWorkBackground() {
     return this.isValidUserSession() && this.mServiceBackground && this.mServiceOutdoor; 
   }
   
   /**
    * Either tells the service through handler that the activity paused, or unbinds and stops it.
    * Both onPause and onStop call this. unbindFromService simply returns false when nothing is
    * bound.
    */
   private void _solveActivityPause() {
     if (this._canServiceWorkBackground())
        this.handler.sendEmptyMessage(this.HANDLER_MESSAGE_ON_PAUSE);
     else if (this.isServiceRunning()) {
       if (this.isServiceBinded())
         this.unbindFromService();
       this.serviceStop();
     }
   }
   
   @Override
   protected void onPause () {
      super.onPause();
      this._solveActivityPause();
   }
   
   @Override
   protected void onStop () {
     super.onStop();
     this._solveActivityPause();
   }
   
   /**
    * Stores WebView history and state in the bundle. The matching restore happens only after a
    * configuration change.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      e_service.log("MainActivity: saving instance state...");
      this._uiSave(outState);
   }
   
   /**
    * After a full recreate, onCreate has already cleared mChangeByConfigChange and loaded the page
    * fresh, so the saved bundle is ignored here.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      e_service.log("MainActivity: restoring instance state...");
      if (this.mChangeByConfigChange)
         this._uiRestore(savedInstanceState);
   }
   
   /**
    * Reattaches the existing WebView instead of building a new one. It is removed from the old
    * placeholder first, because addView in _uiInitialize rejects a view that still has a parent.
    * The flag set here tells onRestoreInstanceState that it may restore.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
     this.mChangeByConfigChange = true;
     if (this.mWebView != null)
        this.mWebViewPlaceholder.removeView(this.mWebView);
     if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
       this.mLandscape = true; 
     }
     else {
       this.mLandscape = false;
     }
     super.onConfigurationChanged(newConfig);
     this.setContentView(R.layout.hrumhrom_app_activity);
     this._uiInitialize();
   }

   /**
    * Finds the placeholder in the current layout, builds and configures the WebView only if none
    * exists yet, then attaches it. The page gets two injected objects, NativeBridge and
    * WebSocketFactory, and a user agent with the app version appended.
    */
   private void _uiInitialize() {
      e_service.log("MainActivity: Initializing WebView...");
      this.mWebViewPlaceholder = this.findViewById(R.id.webViewPlaceholder);
      if (this.mWebView == null) {
        e_service.log("MainActivity: creating WebView...");
        this.mWebView = new WebView(this);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Registered before the first loadUrl, since the WebView exposes injected objects to pages
        // only from the next load onward.
        this.mWebView.addJavascriptInterface(new WebAppInterface(this), "NativeBridge");
        this.mWebView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on press and release so that text fields in the page can take keyboard
        // input. Returning false leaves the touch for the WebView to handle.
        this.mWebView.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch (View v, MotionEvent event) {
              switch (event.getAction()) {
                 case MotionEvent.ACTION_DOWN:
                 case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                       v.requestFocus();
                    }
                    break;
              }
              return false;
           }
        });
        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        // Each of these setters sits in its own try, so one failing call does not stop the rest of
        // the setup.
        try {
           webSettings.setLightTouchEnabled(false);
        } catch (Exception e) {}
        try {
           webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Exception e) {}
        try {
           webSettings.setSavePassword(false);
        } catch (Exception e) {}
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Web SQL databases and geolocation permissions are kept in separate app-private
        // directories.
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        try {
           webSettings.setDatabasePath(databasePath);   
        } catch (Exception e) {}

        String databaseGeoPath = this.getApplicationContext().getDir("database_geo", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(databaseGeoPath);
        webSettings.setGeolocationEnabled(true);
        // File-URL access is set only on API 16 and newer, where these setters exist; the page
        // itself is loaded from the app's assets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
           webSettings.setAllowFileAccessFromFileURLs(true);
           webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        String ua = webSettings.getUserAgentString();
        // The app_version string is appended in parentheses after the stock user agent.
        webSettings.setUserAgentString(ua + " (Hrumhrom Application " + HrumhromAppActivity.VERSION + ")");

        this.mWebView.setWebChromeClient(new MyWebChromeClient());
        this.mWebView.setWebViewClient(new MyWebViewClient());
        
        // Remote debugging of page content follows the service debug flag, on API 19 and newer
        // only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
           WebView.setWebContentsDebuggingEnabled(e_service.DEBUG);
        
        this.mWebView.addJavascriptInterface(new WebSocketFactory(this.mWebView), "WebSocketFactory");
      }
      else
        e_service.log("MainActivity: WebView already exists...");
      // Runs for both a new and a reused WebView; a reused one was detached from its old parent in
      // onConfigurationChanged.
      this.mWebViewPlaceholder.addView(this.mWebView);
   }
   
   /**
    * Requires mWebView, which onCreate builds before any state can be saved.
    */
   private void _uiSave(Bundle savedState) {
      this.mWebView.saveState(savedState);
   }
   
   private void _uiRestore(Bundle savedState) {
      this.mWebView.restoreState(savedState);
   }

   /**
    * Loads the bundled entry page. The page then reports readiness back through fireEvent with the
    * ready event.
    */
   private void _uiLoad() {
      this.mWebView.loadUrl("file:///android_asset/index.html");
   }
   
   /**
    * Explicit intent naming HrumhromAppService in this package. Start, stop and bind all use it,
    * so they all address the same service.
    */
   private Intent _getServiceIntent() {
      String serviceClassName = HrumhromAppService.class.getName();
      Intent i = new Intent();
      i.setClassName(HrumhromAppActivity.PACKAGE_NAME, serviceClassName);
      return i;
   }
   
   /**
    * Returns true whenever stopService does not throw, whether or not a service was running.
    */
   public boolean serviceStop() {
      boolean success = false;
      try {
         this.stopService(this._getServiceIntent());
         success = true;
      } catch (Exception e) {}
      return success;
   }
   
   /**
    * Starts the service, then binds with no flags. A bind with flags 0 does not create the
    * service, so the start call is needed first. Does nothing and returns false if a messenger is
    * already held. The connection completes later in mConnection, so mServiceMessenger is still
    * null when this returns.
    */
   public boolean bindToService(boolean forceStart) {
      boolean success = false;
      if (this.mServiceMessenger == null) {
         Intent i = this._getServiceIntent();
         this.startService(i);
         this.bindService(i, this.mConnection, 0);
         success = true;
      }
      return success;
   }
   
   /**
    * Asks the service for location, sync time and compass data; the replies arrive in
    * IncomingHandler. Does nothing unless bound, and send failures are ignored.
    */
   public void requestServiceData() {
      e_service.log("MainActivity: requesting service data...");
      if (this.isServiceBinded()) {
         e_service.log("MainActivity: requesting service data: service binded!");
         try {
            Message msg = Message.obtain(null, HrumhromAppService.MSG_COMMAND_LOCATION);
            Message msg2 = Message.obtain(null, HrumhromAppService.MSG_COMMAND_SYNC_TIME);
            Message msg3 = Message.obtain(null, HrumhromAppService.MSG_COMMAND_COMPASS);
            this.mServiceMessenger.send(msg);
            this.mServiceMessenger.send(msg2);
            this.mServiceMessenger.send(msg3);
         } catch (Exception e) {}
      }
   }
   
   /**
    * Sends the four options and a base URL to a bound service. Without a valid session the URL is
    * empty. Otherwise the ID and key are URL-encoded into the query. For example, ID 42 and key a
    * b produce a query ending in cx_cookie_id=42&cx_cookie_session=a+b&output=json&encoding=utf8&.
    */
   public void updateServiceSettings() {
      boolean serviceBinded = this.isServiceBinded();
      try {
         if (serviceBinded) {
            Message msg = Message.obtain(null, HrumhromAppService.MSG_UPDATE_SETTINGS);
            Bundle data = new Bundle();
            data.putBoolean("sync", this.mServiceSync);
            data.putBoolean("wakeLock", this.mServiceWakeLock);
            data.putLong("syncTimeoutTimeCustom", this.mServiceSyncTimeoutTime);
            data.putBoolean("outdoor", this.mServiceOutdoor);
            String baseUrl = "";
            if (this.isValidUserSession()) {
              baseUrl = "http://" + this.mActivity.getString(R.string.app_service_domain) + "/api/cars/data/";
              try {
                baseUrl += "?cx_cookie_id="+URLEncoder.encode(Long.toString(this.mUserID), "UTF-8")+"&cx_cookie_session=" + URLEncoder.encode(this.mUserSession, "UTF-8");
              } catch (Exception e) {
                 baseUrl += "?cx_cookie_id="+this.mUserID+"&cx_cookie_session=" + this.mUserSession;
              }
              baseUrl += "&output=json&encoding=utf8&";
            }
            // Passed as a char array; it is empty when there is no valid session.
            data.putCharArray("baseUrl", baseUrl.toCharArray());
            msg.setData(data);
            this.mServiceMessenger.send(msg);
         }
      } catch (Exception e) {}
   }
   
   /**
    * Clears the messenger and the ready flag itself, because onServiceDisconnected is not called
    * for a deliberate unbind. Returns false when nothing was bound.
    */
   public boolean unbindFromService() {
      boolean success = false;
      if (this.mServiceMessenger != null) {
         this.unbindService(this.mConnection);
         this.mServiceMessenger = null;
         this.mServiceReady = false;
         success = true;
      }
      return success;
   }
   
   /**
    * Bound here means the connection has delivered a messenger, not merely that bindService was
    * called.
    */
   public boolean isServiceBinded() {
      return this.mServiceMessenger != null;
   }
   
   /**
    * True if any running service belongs to this package, not only HrumhromAppService. The list is
    * fetched from ActivityManager on every call.
    */
   public boolean isServiceRunning() {
      ActivityManager service = (ActivityManager)this.mActivity.getSystemService(ACTIVITY_SERVICE);
      List<ActivityManager.RunningServiceInfo> services = service.getRunningServices(Integer.MAX_VALUE);
      boolean running = false;
      for (int i=0; i < services.size(); i++) {
         ComponentName runningService = services.get(i).service;
         if (HrumhromAppActivity.PACKAGE_NAME.equals(runningService.getPackageName())) {
            running = true;
            break;
         }
      }
      return running;
   }
   
   /**
    * On connect, wraps the binder and registers mMessenger as the reply target so the service can
    * push updates. It then posts the connected message so handler can send settings and request
    * data. If registration fails, the error is ignored and the connected message is still posted.
    */
   private ServiceConnection mConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         mServiceMessenger = new Messenger(service);
         try {
            Message msg = Message.obtain(null, HrumhromAppService.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            mServiceMessenger.send(msg);
         } catch (RemoteException e) {}
         handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SERVICE_CONNECTED);
      }
      
      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Clears only the messenger, so isServiceBinded turns false and a later bindToService can
         // bind again.
         mServiceMessenger = null;
      }
   };

   /**
    * Non-null from onServiceConnected until an unbind or a disconnect. isServiceBinded and
    * bindToService use it as the bound flag.
    */
   Messenger mServiceMessenger = null;
      
   /**
    * Receives service replies through mMessenger. Each known reply is relayed to handler under the
    * activity's own code with its bundle unchanged; unknown codes fall through to the default
    * handling.
    */
   class IncomingHandler extends Handler {
     @Override
     public void handleMessage(Message msg) {
       switch (msg.what) {
         case HrumhromAppService.MSG_LOCATION_FAILED:
           e_service.log("MainActivity::IncomingHandler: location error!");
           handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_LOCATION_ERROR);
           break;
         case HrumhromAppService.MSG_LOCATION_UPDATE:
           e_service.log("MainActivity::IncomingHandler: location update...");
           Bundle data = msg.getData();
           Message msgOutcome = Message.obtain(null, HrumhromAppActivity.this.HANDLER_MESSAGE_ON_LOCATION_CHANGE);
           msgOutcome.setData(data);
           handler.sendMessage(msgOutcome);
           break;
         case HrumhromAppService.MSG_COMPASS_UPDATE:
           Bundle dataCompass = msg.getData();
           Message msgOutcomeCompass = Message.obtain(null, HrumhromAppActivity.this.HANDLER_MESSAGE_ON_COMPASS_CHANGE);
           msgOutcomeCompass.setData(dataCompass);
           handler.sendMessage(msgOutcomeCompass);
          break;
         case HrumhromAppService.MSG_SYNC_TIME_UPDATE:
           e_service.log("MainActivity::IncomingHandler: sync time update...");
           Bundle dataSyncTime = msg.getData();
           Message msgOutcomeSyncTime = Message.obtain(null, HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SYNC_TIME_CHANGE);
           msgOutcomeSyncTime.setData(dataSyncTime);
           handler.sendMessage(msgOutcomeSyncTime);
           break;
         case HrumhromAppService.MSG_SYNC_TIME_FAILED:
           e_service.log("MainActivity::IncomingHandler: sync error!");
           handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SYNC_TIME_ERROR);
           break;
         default:
           super.handleMessage(msg);
       }
     }
   }

   /**
    * Created while the activity is constructed on the main thread, so its IncomingHandler runs on
    * the main looper.
    */
   final Messenger mMessenger = new Messenger(new IncomingHandler());
   
   /**
    * Main-thread dispatcher for everything the bridge and the service post. Results for the page
    * are queued with webViewExecuteJS. Usually webViewExecuteJSFilter first drops older queued
    * calls of the same kind, so only the latest value waits for the page.
    */
   public Handler handler = new Handler() {
     @Override
     public void handleMessage (Message msg) {
       super.handleMessage(msg);
       // AsyncTask.execute has to be called from the main thread. runOnUiThread runs the runnable
       // at once here, because handler is already on that thread.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_UI_CALL) {
         e_service.log("MainActivity::Handler ui call...");
         Bundle data = msg.getData();
         String method = data.getString("method", "");
         String id = data.getString("id", "");
         String args = data.getString("args", "");
         
         e_service.log("MainActivity::Handler ui call: '"+method+"' '"+id+"' '"+args+"'...");
         runOnUiThread(new AsyncCallRunnable(id, method, args));
       }
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_INPUT_BLUR) {
         e_service.log("MainActivity::Handler webview input blur...");
       }
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_INPUT_FOCUS) {
         e_service.log("MainActivity::Handler webview input focus...");
       }
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_OPEN_GEOLOCATION_SETTINGS) {
         e_service.log("MainActivity::Handler open geolocation settings...");
         startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
       }
       // Adds the screen rotation to the sensor heading. For example, 30 at ROTATION_90 becomes
       // 120. The sum is not wrapped, so 300 at ROTATION_270 is sent as 570.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_COMPASS_CHANGE) {
         Bundle data = msg.getData();
         double heading = data.getDouble("heading", 0);
         int rotate = getWindowManager().getDefaultDisplay().getRotation();
         switch (rotate)
         {
         case Surface.ROTATION_90:    
             heading += 90.0; 
             break;
         case Surface.ROTATION_180:   
             heading += 180.0; 
             break;
         case Surface.ROTATION_270:   
             heading += 270.0; 
             break;
         default:                     
             break;
         }
         HrumhromAppActivity.this.webViewExecuteJSFilter("NativeInterfaceBridge.updateCompassSuccess");
         HrumhromAppActivity.this.webViewExecuteJS("NativeInterfaceBridge.updateCompassSuccess("+heading+")");
       }
       // Builds a navigation intent to the given point. If the navigator package has an activity
       // for BUILD_ROUTE_ON_MAP, it receives lat_to and lon_to as doubles. Otherwise the maps
       // activity opens with a daddr query such as daddr=55.75,37.62. forceGoogle is always false
       // here, so only the package query decides.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_ROUTES) {
         e_service.log("MainActivity::Handler routes!");
         Bundle data = msg.getData();
         boolean forceGoogle = false;
         
         char[] latitude = data.getCharArray("latitude");
         char[] longitude = data.getCharArray("longitude");
         
         if (latitude != null && longitude != null) {
            Intent intent;
            String latitudeString = "";
            String longitudeString = "";
            // The bundle carries char arrays, so they are rebuilt into strings one character at a
            // time.
            for (Character c : latitude) {
              latitudeString += c.toString();
            }
            for (Character c : longitude) {
              longitudeString += c.toString();
            }
            
            e_service.log("MainActivity::Handler process routes "+latitudeString+", "+longitudeString);
            
            intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
            intent.setPackage("ru.yandex.yandexnavi");
            PackageManager pm = HrumhromAppActivity.this.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            if (forceGoogle || infos == null || infos.size() == 0) {
               e_service.log("MainActivity::Handler process routes: no Yandex Navigator.");
               intent = new Intent(Intent.ACTION_VIEW, 
                  Uri.parse("http://maps.google.com/maps?"+"daddr="+latitudeString+","+longitudeString+""));
               intent.setClassName("com.google.android.apps.maps",
                  "com.google.android.maps.MapsActivity");
            } else {
               e_service.log("MainActivity::Handler process routes: Yandex Navigator is ok!");
               intent.putExtra("lat_to", Double.parseDouble(latitudeString));
               intent.putExtra("lon_to", Double.parseDouble(longitudeString));
            }
            
            e_service.log("MainActivity::Handler process routes: runing activity...");
            startActivity(intent);
         }
       }
       // Copies the text with the API 11+ ClipboardManager and ClipData, or with the older text
       // ClipboardManager below that. Then it shows the message as a short toast, cancelling any
       // previous one.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_CLIPBOARD) {
         e_service.log("MainActivity::Handler clipboard!");
         Bundle data = msg.getData();
         char[] clipboardText = data.getCharArray("clipboardText");
         if (clipboardText != null) {
            String clipboardTextS = "";
            for (Character c : clipboardText) {
              clipboardTextS += c.toString();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
               @SuppressWarnings("deprecation")
               android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                     HrumhromAppActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
               android.content.ClipData clip = android.content.ClipData.
                     newPlainText("HrumhromClipboard", clipboardTextS);
               clipboard.setPrimaryClip(clip);
            } else{
               @SuppressWarnings("deprecation")
               android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                     HrumhromAppActivity.this.getSystemService(CLIPBOARD_SERVICE);
               clipboard.setText(clipboardTextS);
            }
            char[] clipboardMessage = data.getCharArray("clipboardMessage");
            if (clipboardMessage != null) {
               String clipboardMessageS = "";
               for (Character c : clipboardMessage) {
                 clipboardMessageS += c.toString();
               }
               if (HrumhromAppActivity.this.mToast != null)
                  HrumhromAppActivity.this.mToast.cancel();
               HrumhromAppActivity.this.mToast = Toast.makeText(HrumhromAppActivity.this.getApplicationContext(), 
                     clipboardMessageS, Toast.LENGTH_SHORT);
               HrumhromAppActivity.this.mToast.show();
            }
         }
       }
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_MAPS_READY) {
         e_service.log("MainActivity::Handler WebView maps ready!");
         HrumhromAppActivity.this.requestServiceData();
       }
       // Marks the page as ready and processes pending download jobs on the main thread.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_READY) {
         e_service.log("MainActivity::Handler WebView ready!");
         HrumhromAppActivity.this.mWebViewReady = true;
         HrumhromAppActivity.this.runOnUiThread(new Runnable() {
           @Override
           public void run() {
             FileDownloadJob.solve();
           }
         });
       }
       // Settings and data requests go out only with a valid session. Without one, the bound
       // service receives nothing from here until a session arrives.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SERVICE_CONNECTED) {
         e_service.log("MainActivity::Handler service connected...");
         if (HrumhromAppActivity.this.isValidUserSession()) {
            e_service.log("MainActivity::Handler service connected: requesting data from service...");
            HrumhromAppActivity.this.updateServiceSettings();
            HrumhromAppActivity.this.requestServiceData();
         }
         else
            e_service.log("MainActivity::Handler service connected: not valid user session!");
       }
       // A syncTime of 0, which is also the default when the key is missing, is treated as no
       // result, and nothing is queued.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SYNC_TIME_CHANGE) {         
         Bundle data = msg.getData();
         long syncTime = data.getLong("syncTime", 0);
         e_service.log("MainActivity::Handler sync success (syncTime="+syncTime+")...");
         if (syncTime != 0) {
           HrumhromAppActivity.this.webViewExecuteJSFilter("NativeInterfaceBridge.updateSyncTimeSuccess");
           HrumhromAppActivity.this.webViewExecuteJS("NativeInterfaceBridge.updateSyncTimeSuccess("+syncTime+")");
         }
       }
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SYNC_TIME_ERROR) {
         e_service.log("MainActivity::Handler sync error!");
         HrumhromAppActivity.this.webViewExecuteJS("NativeInterfaceBridge.updateSyncTimeError()");
       }
       // Missing keys default to 0 for lat and lon and to -1 for f. A fix is forwarded only when
       // both coordinates are non-zero and f is at least 0. Both success and failure calls are
       // filtered first, so only this newest result stays queued.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_LOCATION_CHANGE) {
         Bundle data = msg.getData();
         long time = data.getLong("time", 0);
         double lat = data.getDouble("lat", 0);
         double lon = data.getDouble("lon", 0);
         int f = data.getInt("f", -1);
         float speed = data.getFloat("speed", -1);
         float heading = data.getFloat("heading", 0);
         e_service.log("MainActivity::Handler geolocation success (time="+time+", lat="+lat+", lon="+lon+", float="+f+", speed="+speed+", heading="+heading+")...");
         if (lat != 0 && lon != 0 && f >= 0) {
           HrumhromAppActivity.this.webViewExecuteJSFilter("NativeInterfaceBridge.updateGeolocationSuccess");
           HrumhromAppActivity.this.webViewExecuteJSFilter("NativeInterfaceBridge.updateGeolocationFailed");
           HrumhromAppActivity.this.webViewExecuteJS("NativeInterfaceBridge.updateGeolocationSuccess("
               +time+","+lat+","+lon+","+f+","+speed+","+heading+")");
         }
       }
       // Uses the same filtering as the success branch, so a queued success is replaced by the
       // failure.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_LOCATION_ERROR) {         
         e_service.log("MainActivity::Handler geolocation error!");
         HrumhromAppActivity.this.webViewExecuteJSFilter("NativeInterfaceBridge.updateGeolocationSuccess");
         HrumhromAppActivity.this.webViewExecuteJSFilter("NativeInterfaceBridge.updateGeolocationFailed");
         HrumhromAppActivity.this.webViewExecuteJS("NativeInterfaceBridge.updateGeolocationFailed()");
       }
       // Sending needs a messenger. If the service runs but is not bound, the null messenger
       // raises an exception that the catch absorbs, and only the page is notified.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_RESUME) {
         e_service.log("MainActivity::Handler resume...");
         
         HrumhromAppActivity.this.webViewExecuteJS("NativeInterfaceBridge.resume()");
         
         if (HrumhromAppActivity.this.isServiceRunning()) {
            try {
               Message msg2send = Message.obtain(null, HrumhromAppService.MSG_MAIN_ACTIVITY_RESUME);
               HrumhromAppActivity.this.mServiceMessenger.send(msg2send);
            } catch (Exception e) {}
         }
       }
       // Posted only when background work is allowed. A null messenger is handled the same way as
       // in the resume branch.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_PAUSE) {
         e_service.log("MainActivity::Handler pause...");
         
         if (HrumhromAppActivity.this.isServiceRunning()) {
            try {
              Message msg2send = Message.obtain(null, HrumhromAppService.MSG_MAIN_ACTIVITY_PAUSE);
              HrumhromAppActivity.this.mServiceMessenger.send(msg2send);
            } catch (Exception e) {}
         }
       }
       // A running but unbound service gets bound, and onServiceConnected then sends the settings
       // if the session is valid. A bound service gets them immediately. The values are always
       // written to SharedPreferences with commit, which writes synchronously.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SERVICE_SETTINGS_CHANGE) {
         if (HrumhromAppActivity.this.isServiceRunning()) {
           if (!HrumhromAppActivity.this.isServiceBinded())
             HrumhromAppActivity.this.bindToService(false);
           else
             HrumhromAppActivity.this.updateServiceSettings();
         }
             
         SharedPreferences settings = getSharedPreferences(HrumhromAppActivity.PREFS_NAME, MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean("background", HrumhromAppActivity.this.mServiceBackground);
         editor.putBoolean("wakeLock", HrumhromAppActivity.this.mServiceWakeLock);
         editor.putBoolean("sync", HrumhromAppActivity.this.mServiceSync);
         editor.putLong("syncTimeoutTimeCustom", HrumhromAppActivity.this.mServiceSyncTimeoutTime);
         editor.putBoolean("outdoor", HrumhromAppActivity.this.mServiceOutdoor);
         editor.commit();
       }
       // When the session is valid, this starts and binds the service, or binds to one that is
       // already running. When the session has become invalid, it unbinds and stops the service.
       if (msg.what == HrumhromAppActivity.this.HANDLER_MESSAGE_ON_USER_SESSION_CHANGED) {
         if (HrumhromAppActivity.this.isValidUserSession()) {
           e_service.log("MainActivity::Handler user session: got ID and Session Key!");
           if (!HrumhromAppActivity.this.isServiceRunning()) {
              e_service.log("MainActivity::Handler service is not running now...");
              // bindToService returns false only when a messenger is already held.
              if (HrumhromAppActivity.this.bindToService(true)) {
                 e_service.log("MainActivity::Handler successfull binded to service!");
              }
              else
                 e_service.log("MainActivity::Handler Couldn't bind to service :(");
           }
           else {
             e_service.log("MainActivity::Handler service is running now...");
             if (!HrumhromAppActivity.this.isServiceBinded()) {
               e_service.log("MainActivity::Handler service is not binded now...");
               if (HrumhromAppActivity.this.bindToService(false)) {
                 e_service.log("MainActivity::Handler successfull binded to service!");
               }
               else
                 e_service.log("MainActivity::Handler Couldn't bind to service :(");
             }
             else
               e_service.log("MainActivity::Handler service is binded now...");
           }
         }
         else {
           e_service.log("MainActivity::Handler User session: empty user ID and Session Key!");
           if (HrumhromAppActivity.this.isServiceRunning()) {
              e_service.log("MainActivity::Handler service is running now...");
              if (HrumhromAppActivity.this.isServiceBinded()) {
                e_service.log("MainActivity::Handler service is binded now...");
                HrumhromAppActivity.this.unbindFromService();
              }
              else
                e_service.log("MainActivity::Handler service is not binded now...");
              HrumhromAppActivity.this.serviceStop();
           }
           else
              e_service.log("MainActivity::Handler service is not running now...");
         }
       }
     }
   };

   /**
    * WebView chrome hooks for file picking, geolocation prompts, storage quota, console logging
    * and alerts.
    */
   final class MyWebChromeClient extends WebChromeClient
   {
      /**
       * Keeps the page's callback in mUploadMessage and opens an image picker. onActivityResult
       * answers the callback, with null when nothing was picked.
       */
      @Override
      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
         e_service.log("MainActivity::WebViewChromeClient: upload '" + acceptType + "', '" + capture + "'...");
         mUploadMessage = uploadMsg;
         Intent i = new Intent(Intent.ACTION_GET_CONTENT);
         i.addCategory(Intent.CATEGORY_OPENABLE);
         i.setType("image/*");
         startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
      }
       
      /**
       * Grants geolocation to every origin without retaining the choice, so this callback runs
       * again on later requests.
       */
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         callback.invoke(origin, true, false);
      }

      /**
       * Always sets the quota to 1024*1024*5 = 5,242,880 bytes, whatever size was requested.
       */
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         quotaUpdater.updateQuota(1024 * 1024 * 5);
      }

      /**
       * Sends page console output to the service log; returning true marks the message as handled.
       */
      @Override
      public boolean onConsoleMessage(ConsoleMessage msg) {
        e_service.log("MainActivity::WebViewChromeClient: console ("+msg.lineNumber()+"): "+msg.message());
        return true;
      }

      /**
       * Shows the alert as a native dialog that can only be closed with OK, so result.confirm
       * always runs and the page's script continues. Returning true tells the WebView the alert is
       * handled.
       */
      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
          AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
          builder.setMessage(message)
              .setCancelable(false)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      result.confirm();
                  }
              });
          AlertDialog alert = builder.create();
          alert.show();
          return true;
      }
   }

   /**
    * WebView loading hooks for the progress dialog, map-cache interception and routing of
    * navigations.
    */
   final class MyWebViewClient extends WebViewClient
   {
      /**
       * Shows the loading dialog on every page start, including file: navigations that
       * shouldOverrideUrlLoading reloads into the WebView.
       */
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         super.onPageStarted(view, url, favicon);
         e_service.log("MainActivity::WebViewClient: page started: " + url);
         HrumhromAppActivity.this.showProgressDialog(HrumhromAppActivity.this.mActivity.getString(R.string.app_loading));
      }
   
      /**
       * Hides the dialog and gives focus back to the WebView after each finished load.
       */
      @Override
      public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);
         e_service.log("MainActivity::WebViewClient: page finished: " + url);
         HrumhromAppActivity.this.hideProgressDialog();
         HrumhromAppActivity.this.mWebView.requestFocus(View.FOCUS_DOWN);
      }
      
      /**
       * Answers map-cache: URLs from SQLite. With id db1 and query SELECT%201 after the two
       * slashes, the split gives map-cache:, an empty part, db1 and SELECT%201. So the id is db1
       * and the decoded query is SELECT 1. A raw slash inside the query splits it further, and
       * only the piece before it is used. Returning null lets the WebView fetch the URL itself.
       */
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         WebResourceResponse response = null;
         e_service.log("MainActivity::WebViewClient: resource '" + url + "'...");
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && url.startsWith("map-cache:")) {
            String[] parts = url.split("/");
            if (parts.length >= 4) {
               String id = parts[2];
               String sql;
               try {
                  sql = URLDecoder.decode(parts[3], "UTF-8");
               } catch (Exception e) {
                  return response;
               }
               InputStream is = SQLite.getData(id, sql);
               if (is != null) {
                  try {
                     response = new WebResourceResponse("application/octet-stream", "UTF-8", is);
                  } catch (Exception e) {}
               }
            }
         }
         return response;
      }

      /**
       * file: navigations stay in the WebView, and any other URL goes to another app through
       * ACTION_VIEW. Returning true in both cases stops the WebView's own handling.
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         e_service.log("MainActivity::WebViewClient: navigate to: " + url);
         if (url.startsWith("file:")) {
            view.loadUrl(url);
         }
         else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            HrumhromAppActivity.this.startActivity(intent);
         }
         return true;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         e_service.log("MainActivity::WebViewClient: error with code " + errorCode + ": " + description);
      }
   }

   /**
    * Runs one page call off the main thread. doInBackground returns JSON text, or an error object
    * built by _registerError. onPostExecute then queues resultSuccess or resultError with the call
    * id.
    */
   class AsyncCall extends AsyncTask<String, Void, String>
   {
      private String _id = "";
      private Boolean _error = false;
      private Boolean _downloadTasksUpdated = false;

      /**
       * Flags the call as failed and returns an object with name and message as text;
       * onPostExecute reads _error to choose the error callback.
       */
      String _registerError (String name, String message) {
         this._error = true;
         JSONObject errorObject = new JSONObject();
         try {
            errorObject.put("name", name);
            errorObject.put("message", message);
         } catch (Exception e) {}
         return errorObject.toString();
      }

      /**
       * params holds the id, the method and the JSON args, in that order. Args that do not parse
       * leave jsonArgs null, which each branch reports as its own error. An unknown method, or
       * socialFbGetLoginStatus, returns null, which onPostExecute turns into resultSuccess(id,
       * null).
       */
      @Override
      protected String doInBackground (String... params) {
         String result = null;
         JSONObject jsonArgs = null;
         try {
            jsonArgs = new JSONObject(params[2]);
         } catch (Exception e) {}
         String id = params[0];
         this._id = id;
         String method = params[1];
         
         if (method.equals("getFileSystemQuota")) {
            JSONObject resultJson = FileSystem.getQuota();
            if (resultJson != null)
               result = resultJson.toString();
            else
               result = this._registerError("GetQuotaException", "Couldn't get quota.");
         }
         else if (method.equals("getDownloadFileTasks")) {
            // Reloads all tasks before serialising them.
            FileDownloadTask.loadAll();
            result = FileDownloadTask.toJsonAll(true);
         }
         else if (method.equals("createDownloadFileTask")) {
            if (jsonArgs != null) {
               JSONObject downloadTaskData = new JSONObject();
               try {
                  downloadTaskData.put("url", jsonArgs.getString("url"));
                  downloadTaskData.put("file", jsonArgs.getString("file"));
               } catch (Exception e) {}
               try {
                  downloadTaskData.put("meta", jsonArgs.getJSONObject("meta"));
               } catch (Exception e) {}
               
               // Wrapped in single quotes, so the page receives the created task as a string
               // literal. A missing url or file is left out of the task data rather than failing
               // the call.
               result = "'"+FileDownloadTask.create(downloadTaskData).toString()+"'";
               this._downloadTasksUpdated = true;
            }
            else
               result = this._registerError("CreateDownloadTaskException", "Couldn't create download task.");
         }
         else if (method.equals("removeDownloadFileTask")) {
            String taskId = null;
            if (jsonArgs != null) {
               try {
                  taskId = jsonArgs.getString("taskID");
               } catch (Exception e) {
                  result = this._registerError("RemoveDownloadFileTaskException", "Couldn't remove download task.");
                  return result;
               }
               // Sets the download-changed flag so that onPostExecute runs FileDownloadJob.solve.
               FileDownloadTask.abort(taskId);
               this._downloadTasksUpdated = true;
               result = "true";
            }
            else
               result = this._registerError("RemoveDownloadFileTaskException", "Couldn't remove download task.");
         }
         else if (method.equals("resumeDownloadFileTask")) {
            String taskId = null;
            if (jsonArgs != null) {
               try {
                  taskId = jsonArgs.getString("taskID");
               } catch (Exception e) {
                  result = this._registerError("ResumeDownloadFileTaskException", "Couldn't resume download task.");
                  return result;
               }
               FileDownloadTask.resume(taskId);
               this._downloadTasksUpdated = true;
               result = "true";
            }
            else
               result = this._registerError("ResumeDownloadFileTaskException", "Couldn't resume download task.");
         }
         else if (method.equals("openSQLite")) {
            // Opens the file and optionally runs an initial query. After a successful open, every
            // failure closes the handle before returning an error. On success the result has the
            // form {"result":{"id":...}}, plus a result array when sql was given.
            String SQLiteSql = null;
            if (jsonArgs != null) {
               String SQLiteFile;
               try {
                  SQLiteFile = jsonArgs.getString("file");
               } catch (Exception e) {
                  result = this._registerError("SQLiteCloseException2", "Couldn't open SQLite DB.");
                  return result;
               }
               try {
                  SQLiteSql = jsonArgs.getString("sql");
               } catch (Exception e) {}
                   
               String SQLiteId = SQLite.open(SQLiteFile, SQLiteSql);
               if (SQLiteId == null) {
                  result = this._registerError("SQLiteCloseException3", "Couldn't open SQLite DB.");
                  return result;
               }
                   
               JSONArray sqlResult = null;
               if (SQLiteSql != null) {
                  sqlResult = SQLite.exec(SQLiteId, SQLiteSql, false);
                  if (sqlResult == null) {
                     SQLite.close(SQLiteId);
                     result = this._registerError("SQLiteCloseException7", "Couldn't open SQLite DB.");
                     return result;
                  }
               }
                   
               JSONObject resultJson = new JSONObject();
               JSONObject resultResultJson = new JSONObject();
               try {
                  resultResultJson.put("id", SQLiteId);
               } catch (Exception e) {
                  SQLite.close(SQLiteId);
                  result = this._registerError("SQLiteCloseException4", "Couldn't open SQLite DB.");
                  return result;
               }
               if (sqlResult != null) {
                  try {
                     resultResultJson.put("result", sqlResult);
                  } catch (Exception e) {
                     SQLite.close(SQLiteId);
                     result = this._registerError("SQLiteCloseException5", "Couldn't open SQLite DB.");
                     return result;
                  }
               }
               try {
                  resultJson.put("result", resultResultJson);
               } catch (Exception e) {
                  SQLite.close(SQLiteId);
                  result = this._registerError("SQLiteCloseException6", "Couldn't open SQLite DB.");
                  return result;
               }
                   
               result = resultJson.toString();
            }
            else
               result = this._registerError("SQLiteOpenException", "Couldn't open SQLite DB.");
         }
         else if (method.equals("execSQLite")) {
            // id and sql are both required; base64 is optional and defaults to false.
            Boolean SQLiteBase64Result = false;
            if (jsonArgs != null) {
               String SQLiteId;
               String SQLiteSql;
               try {
                  SQLiteId = jsonArgs.getString("id");
                  SQLiteSql = jsonArgs.getString("sql");
               } catch (Exception e) {
                  result = this._registerError("SQLiteExecException2", "Couldn't exec on SQLite DB.");
                  return result;
               }
               try {
                  SQLiteBase64Result = jsonArgs.getBoolean("base64");
               } catch (Exception e) {}
                   
               JSONArray resultSQLiteExec = SQLite.exec(SQLiteId, SQLiteSql, SQLiteBase64Result);
               if (resultSQLiteExec == null) {
                  result = this._registerError("SQLiteExecException3", "Couldn't exec on SQLite DB.");
                  return result;
               }
                   
               JSONObject resultJson = new JSONObject();
               try {
                  resultJson.put("result", resultSQLiteExec);
               } catch (Exception e) {
                  result = this._registerError("SQLiteExecException4", "Couldn't exec on SQLite DB.");
                  return result;
               }
                   
               result = resultJson.toString();
            }
            else
               result = this._registerError("SQLiteExecException", "Couldn't exec on SQLite DB.");
         }
         else if (method.equals("closeSQLite")) {
            if (jsonArgs != null) {
               String closeId;
               try {
                  closeId = jsonArgs.getString("id");
               } catch (Exception e) {
                  result = this._registerError("SQLiteCloseException", "Couldn't close SQLite DB.");
                  return result;
               }
                   
               // A failed close yields false rather than an error object, so the page receives it
               // through resultSuccess.
               if (!SQLite.close(closeId))
                  result = "false";
               else
                  result = "true";
            }
            else
               result = this._registerError("SQLiteCloseException", "Couldn't close SQLite DB.");
         }
         else if (method.equals("socialFbGetLoginStatus")) {
            ;
         }
         else if (method.equals("buy")) {
            // The three keys are read in one try, in the order userId, productId, source. A
            // missing userId stops the try before productId is set, which leads to No product id.
            // A missing source still buys, with source null. Billing failures report
            // mBilling.getError.
            if (jsonArgs != null) {
               String userId  = null;
               String productId  = null;
               String source  = null;
               try {
                  userId = jsonArgs.getString("userId");
                  productId = jsonArgs.getString("productId");
                  source = jsonArgs.getString("source");
               } catch (Exception e) {}
               if (productId != null) {
                  if (HrumhromAppActivity.this.mBilling.buy(userId, productId, source))
                     result = "true";
                  else
                     result = this._registerError("buy", HrumhromAppActivity.this.mBilling.getError());
               }
               else
                  result = this._registerError("buy", "No product id.");
                  
            }
            else
               result = this._registerError("buy", "Couldn't buy.");
         }
         else if (method.equals("consumeBuy")) {
            // Needs productId. Missing args or a missing key give an error object, and a billing
            // failure reports mBilling.getError.
            if (jsonArgs != null) {
               String productId  = null;
               try {
                  productId = jsonArgs.getString("productId");
               } catch (Exception e) {}
               if (productId != null) {
                  if (HrumhromAppActivity.this.mBilling.consumeBuy(productId))
                     result = "true";
                  else
                     result = this._registerError("consumeBuy", HrumhromAppActivity.this.mBilling.getError());
               }
               else
                  result = this._registerError("consumeBuy", "No product id.");
                  
            }
            else
               result = this._registerError("consumeBuy", "Couldn't consume buy.");
         }
         
         return result;
      }
      
      /**
       * For id 7 and result true this builds NativeInterfaceBridge.resultSuccess('7', true). The
       * id is quoted but the result is inserted as-is, so it must already be valid JavaScript.
       * Download changes trigger FileDownloadJob.solve only on success.
       */
      @Override
      protected void onPostExecute (String result) {
         super.onPostExecute(result);
         String toCall;
         if (this._error)
            toCall = "NativeInterfaceBridge.resultError('"+this._id+"', "+result+")";
         else {
            toCall = "NativeInterfaceBridge.resultSuccess('"+this._id+"', "+result+")";
            if (this._downloadTasksUpdated)
               FileDownloadJob.solve();
         }
         e_service.log("MainActivity::AsyncCall "+toCall);
         webViewExecuteJS(toCall);
      }
   }
   
   /**
    * Carries one call's id, method and args to the main thread, where AsyncTask.execute is called.
    */
   class AsyncCallRunnable implements Runnable {
      private String _id;
      private String _method;
      private String _args;
 
      AsyncCallRunnable(String id, String method, String args) {
         this._id = id;
         this._method = method;
         this._args = args;
      }
 
      @Override
      public void run() {
         new AsyncCall().execute(this._id, this._method, this._args);
      }
   }

   /**
    * Exposed to the page as NativeBridge. Event handling is posted to handler, while the
    * capability methods answer directly on the calling thread.
    */
   public class WebAppInterface
   {
      private Context mContext = null;
      private boolean mReady = false;

      WebAppInterface (Context context) {
         this.mContext = context;
      }
      
      /**
       * Dispatches on eventName. For call, routes, clipboard, ready, settings and session events,
       * eventData is the text of a JSON object. A payload that does not parse keeps the defaults,
       * so it either sends nothing or, for call, sends an empty method, id and args.
       */
      public void fireEvent (String eventName, String eventData) {
         JSONObject jsonObject = null;
         if (eventName.equals("call")) {
           e_service.log("MainActivity::WebAppInterface: call: " + eventData);
           String callMethod = "";
           String callId = "";
           String callArgs = "";
           JSONObject jsonObj =  null;
           try {
              jsonObj = (JSONObject)(new JSONTokener(eventData)).nextValue();
           } catch (Exception e) {}
           if (jsonObj != null) {
              try {
                 callMethod = jsonObj.getString("method");
              } catch (Exception e) {}
              try {
                 callId = jsonObj.getString("id");
              } catch (Exception e) {}
              try {
                 // args must be a JSON object; anything else leaves callArgs empty, which
                 // AsyncCall treats as having no arguments.
                 callArgs = jsonObj.getJSONObject("args").toString();
              } catch (Exception e) {}
           }
           // Always posts a UI-call message, even when the payload did not parse.
           Message msg = Message.obtain(null, HrumhromAppActivity.this.HANDLER_MESSAGE_ON_UI_CALL);
           Bundle data = new Bundle();
           data.putString("method", callMethod);
           data.putString("id", callId);
           data.putString("args", callArgs);
           msg.setData(data);
           handler.sendMessage(msg);
         }
         else if (eventName.equals("blur")) {
            e_service.log("MainActivity::WebAppInterface: blur: " + eventData);
            handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_INPUT_BLUR);
         }
         else if (eventName.equals("focus")) {
            e_service.log("MainActivity::WebAppInterface: focus: " + eventData);
            handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_INPUT_FOCUS);
         }
         else if (eventName.equals("routes")) {
            e_service.log("MainActivity::WebAppInterface: routes: " + eventData);
            String latitude = "";
            String longitude = "";
            JSONObject jsonObj = null;
            try {
               jsonObj = (JSONObject)(new JSONTokener(eventData)).nextValue();
            } catch (Exception e) {}
            if (jsonObj != null) {
               try {
                  latitude = jsonObj.getString("latitude");
               } catch (Exception e) {}
               try {
                  longitude = jsonObj.getString("longitude");
               } catch (Exception e) {}
            }
            // Routes are posted only when both coordinates were found.
            if (!latitude.equals("") && !longitude.equals("")) {
               Message msg = Message.obtain(null, HrumhromAppActivity.this.HANDLER_MESSAGE_ON_ROUTES);
               Bundle data = new Bundle();
               data.putCharArray("latitude", latitude.toCharArray());
               data.putCharArray("longitude", longitude.toCharArray());
               msg.setData(data);
               handler.sendMessage(msg);
            }
         }
         else if (eventName.equals("clipboard")) {
            e_service.log("MainActivity::WebAppInterface: clipboard: " + eventData);
            String clipboardText = "";
            String clipboardMessage = "";
            JSONObject jsonObj = null;
            try {
               jsonObj = (JSONObject)(new JSONTokener(eventData)).nextValue();
            } catch (Exception e) {}
            if (jsonObj != null) {
               try {
                  clipboardText = jsonObj.getString("clipboard");
               } catch (Exception e) {}
               try {
                  clipboardMessage = jsonObj.getString("message");
               } catch (Exception e) {}
            }
            // Empty clipboard text posts nothing; the message text may be empty.
            if (!clipboardText.equals("")) {
               Message msg = Message.obtain(null, HrumhromAppActivity.this.HANDLER_MESSAGE_ON_CLIPBOARD);
               Bundle data = new Bundle();
               data.putCharArray("clipboardText", clipboardText.toCharArray());
               data.putCharArray("clipboardMessage", clipboardMessage.toCharArray());
               msg.setData(data);
               handler.sendMessage(msg);
            }
         }
         else if (eventName.equals("ready")) {
            e_service.log("MainActivity::WebAppInterface: ready: " + eventData);
            String moduleName = "";
            JSONObject jsonObj = null;
            try {
               jsonObj = (JSONObject)(new JSONTokener(eventData)).nextValue();
            } catch (Exception e) {}
            if (jsonObj != null) {
               try {
                  moduleName = jsonObj.getString("module");
               } catch (Exception e) {}
            }
            e_service.log("MainActivity::WebAppInterface: module '" + moduleName + "'...");
            // Only the core and map modules are acted on; other module names are only logged.
            if (moduleName.equals("core"))
               handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_READY);
            else if (moduleName.equals("map"))
               handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_WEBVIEW_MAPS_READY);
         }
         else if (eventName.equals("openGeolocationSettings")) {
            e_service.log("MainActivity::WebAppInterface: obtained open geolocation settings: " + eventData);
            handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_OPEN_GEOLOCATION_SETTINGS);
         }
         else if (eventName.equals("backgroundLocationServiceSettingsChanged")) {
            // background, wakeLock and sync must all parse. syncTimeoutTimeCustom and outdoor are
            // optional and default to -1 and false. When the required keys parse, all five fields
            // are overwritten, so an omitted timeout resets to -1 instead of keeping the old
            // value.
            e_service.log("MainActivity::WebAppInterface: obtained location service settings: " + eventData);
            boolean background = false;
            boolean wakeLock = false;
            boolean sync = false;
            long syncTimeout = -1;
            boolean outdoor = false;
            try {
               jsonObject = (JSONObject)(new JSONTokener(eventData)).nextValue();
            } catch (Exception e) {}
            if (jsonObject != null) {
               boolean ok = false;
               try {
                  background = jsonObject.getBoolean("background");
                  wakeLock = jsonObject.getBoolean("wakeLock");
                  sync = jsonObject.getBoolean("sync");
                  ok = true;
               } catch (Exception e) {}
               try {
                  syncTimeout = jsonObject.getLong("syncTimeoutTimeCustom");
               } catch (Exception e) {}
               try {
                  outdoor = jsonObject.getBoolean("outdoor");
               } catch (Exception e) {}
               if (ok) {
                  HrumhromAppActivity.this.mServiceBackground = background;
                  HrumhromAppActivity.this.mServiceSync = sync;
                  HrumhromAppActivity.this.mServiceWakeLock = wakeLock;
                  HrumhromAppActivity.this.mServiceSyncTimeoutTime = syncTimeout;
                  HrumhromAppActivity.this.mServiceOutdoor = outdoor;
                  e_service.log("MainActivity::WebAppInterface: new service background: " + HrumhromAppActivity.this.mServiceBackground);
                  e_service.log("MainActivity::WebAppInterface: new service sync: " + HrumhromAppActivity.this.mServiceSync);
                  e_service.log("MainActivity::WebAppInterface: new service wake lock: " + HrumhromAppActivity.this.mServiceWakeLock);
                  e_service.log("MainActivity::WebAppInterface: new service sync timeout: " + HrumhromAppActivity.this.mServiceSyncTimeoutTime);
                  e_service.log("MainActivity::WebAppInterface: new service outdoor: " + HrumhromAppActivity.this.mServiceOutdoor);
                  handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_SERVICE_SETTINGS_CHANGE);
               }
               else
                  e_service.log("MainActivity::WebAppInterface: location settings parse error.");
            }
         }
         else if (eventName.equals("userSessionObtained")) {
           // -2 marks an ID that did not parse, and both id and session must be present. handler
           // is notified only when the ID or key actually changes, so repeating the same session
           // triggers no rebinding.
           e_service.log("MainActivity::WebAppInterface: obtained user session...");
           try {
              jsonObject = (JSONObject)(new JSONTokener(eventData)).nextValue();
           } catch (Exception e) {}
           if (jsonObject != null) {
              long newUserID = -2;
              String newUserSession = null;
              try {
                 newUserID = jsonObject.getLong("id");
                 newUserSession = jsonObject.getString("session");
                 e_service.log("MainActivity::WebAppInterface: new user ID: " + newUserID);
                 e_service.log("MainActivity::WebAppInterface: new user session received");
              } catch (Exception e) {}
              if (newUserID != -2 && newUserSession != null) {
                if (HrumhromAppActivity.this.mUserID != newUserID || !newUserSession.equals(HrumhromAppActivity.this.mUserSession)) {
                   HrumhromAppActivity.this.mUserID = newUserID;
                   HrumhromAppActivity.this.mUserSession = newUserSession;
                   HrumhromAppActivity.this.handler.sendEmptyMessage(HrumhromAppActivity.this.HANDLER_MESSAGE_ON_USER_SESSION_CHANGED);
                }
              }
           }
         }
      }
      
      /**
       * Copies the queue into mWebViewTakenCommands and joins it with ";\n" after each command;
       * for example, a() and b(1) give "a();\nb(1);\n". It pairs with clearCallStack: commands
       * queued between the two calls are not in the copy and stay queued.
       */
      public String getCallStack() {
         String s = "";
         HrumhromAppActivity.this.mWebViewTakenCommands = new Vector<String>(HrumhromAppActivity.this.mWebViewReadyCommands);
         if (HrumhromAppActivity.this.mWebViewTakenCommands.size() > 0) {
            for (int i=0; i < HrumhromAppActivity.this.mWebViewTakenCommands.size(); i++) {
               s = s + HrumhromAppActivity.this.mWebViewTakenCommands.get(i);
               s = s + ";\n";
            }
         }
         return s;
      }
      
      public boolean isStackMode() {
         return USE_CALL_STACK;
      }
      
      /**
       * Removes each copied command once from the live queue, matching by equals. If two identical
       * strings are queued and only one was taken, one of them remains.
       */
      public void clearCallStack() {
         for (String command : HrumhromAppActivity.this.mWebViewTakenCommands)
            HrumhromAppActivity.this.mWebViewReadyCommands.remove(command);
      }
      
      /**
       * Fixed capability answers for the page.
       */
      public boolean isClipboard() {
         return true;
      }
      
      public boolean isRoutes() {
         return true;
      }
      
      public boolean isBackgroundLocationService() {
        return true;
      }
      
      public boolean isNativeLocationService() {
        return true;
      }
      
      public boolean isWakeLock() {
        return true;
      }
      
      /**
       * Each provider check creates the shared e_location on first use and reuses it after that.
       */
      public boolean isAnyLocationProviderPhysicallyAvailable() {
        if (HrumhromAppActivity.this.location == null)
           HrumhromAppActivity.this.location = new e_location(HrumhromAppActivity.this.mActivity);
        return HrumhromAppActivity.this.location.isAnyLocationProviderPhysicallyAvailable();
      }
      
      public boolean isGPSLocationProviderPhysicallyAvailable() {
        if (HrumhromAppActivity.this.location == null)
           HrumhromAppActivity.this.location = new e_location(HrumhromAppActivity.this.mActivity);
        return HrumhromAppActivity.this.location.isGPSLocationProviderPhysicallyAvailable();
      }
      
      public boolean isNetworkLocationProviderPhysicallyAvailable() {
        if (HrumhromAppActivity.this.location == null)
           HrumhromAppActivity.this.location = new e_location(HrumhromAppActivity.this.mActivity);
        return HrumhromAppActivity.this.location.isNetworkLocationProviderPhysicallyAvailable();
      }
      
      public boolean isAnyLocationProviderAvailable() {
        if (HrumhromAppActivity.this.location == null)
           HrumhromAppActivity.this.location = new e_location(HrumhromAppActivity.this.mActivity);
        return HrumhromAppActivity.this.location.isAnyLocationProviderAvailable();
      }
      
      public boolean isGPSLocationProviderAvailable() {
        if (HrumhromAppActivity.this.location == null)
           HrumhromAppActivity.this.location = new e_location(HrumhromAppActivity.this.mActivity);
        return HrumhromAppActivity.this.location.isGPSLocationProviderAvailable();
      }
      
      public boolean isNetworkLocationProviderAvailable() {
        if (HrumhromAppActivity.this.location == null)
           HrumhromAppActivity.this.location = new e_location(HrumhromAppActivity.this.mActivity);
        return HrumhromAppActivity.this.location.isNetworkLocationProviderAvailable();
      }
      
      /**
       * The compass check creates e_compass on first use in the same lazy way.
       */
      public boolean isCompassAvailable() {
         if (HrumhromAppActivity.this.compass == null)
        	 HrumhromAppActivity.this.compass = new e_compass(HrumhromAppActivity.this.mActivity);
        return HrumhromAppActivity.this.compass.isAvailable();
      }
   }

   /**
    * Pending file-input callback from the page. openFileChooser sets it, and onActivityResult
    * answers it once and clears it.
    */
   private ValueCallback<Uri> mUploadMessage = null;
   
   /**
    * For FILECHOOSER_RESULTCODE, the page's file input receives the picked Uri, or null when
    * cancelled or when no data came back, and the callback is then forgotten. Request code 10001
    * passes a purchase result to mBilling.process.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      e_service.log("MainActivity onActivityResult for request "+requestCode+" with result "+resultCode+"...");
      if (requestCode == FILECHOOSER_RESULTCODE) {
         e_service.log("MainActivity onActivityResult process file upload...");
         if (mUploadMessage != null) {
            Uri uri = null;
            if (intent != null && resultCode == Activity.RESULT_OK)
               uri = intent.getData();
             mUploadMessage.onReceiveValue(uri);
             mUploadMessage = null;
         }
      }
      else if (requestCode == 10001) {
          e_service.log("MainActivity: onActivityResult process purchase...");
          if (resultCode == Activity.RESULT_OK) {
            e_service.log("MainActivity: onActivityResult process purchase... check billing...");
            if (this.mBilling.process(intent)) {
               e_service.log("MainActivity: onActivityResult process purchase... success!");
               String pdata = this.mBilling.getPurchaseData();
               byte[] data = null;
               try {
                 data = pdata.getBytes("UTF-8");
               } catch (Exception e) {}
               // Base64.DEFAULT inserts line breaks, so CR and LF are stripped to keep the value
               // inside one JavaScript string literal. The purchase data itself is inserted
               // unquoted.
               String base64 = Base64.encodeToString(data, android.util.Base64.DEFAULT).replace("\n","").replace("\r","");
               String callJs = "NativeInterfaceBridge.purchaseSuccess("+pdata+",\""+this.mBilling.getSignature()+"\",\""+base64+"\")";
               this.webViewExecuteJS(callJs);
            }
            else {
               e_service.log("MainActivity: onActivityResult process purchase... failed!");
               this.webViewExecuteJS("NativeInterfaceBridge.purchaseError('unknown')");
            }
         }
         else {
            e_service.log("MainActivity: onActivityResult process purchase... failed!");
            this.webViewExecuteJS("NativeInterfaceBridge.purchaseError('unknown')");
         }
      }
   }
   
   /**
    * Removes queued commands that start with the given prefix, such as a call name, so that a
    * newer call of that kind replaces older ones.
    */
   public void webViewExecuteJSFilter (String js) {
      for (int i=0; i < this.mWebViewReadyCommands.size(); i++) {
         String test = this.mWebViewReadyCommands.get(i);
         if (test.startsWith(js)) {
           this.mWebViewReadyCommands.remove(i);
         }
      }
   }
   
   /**
    * Only queues the script; nothing runs until the page pulls it through getCallStack. Always
    * returns true.
    */
   public boolean webViewExecuteJS (String js) {
      this.mWebViewReadyCommands.add(js);
      return true;
   }
}
