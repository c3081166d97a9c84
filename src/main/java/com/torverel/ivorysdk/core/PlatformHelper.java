/*
 * Bridges the Android app to the SDK's native layer through one enum singleton. Initialize stores
 * the Application, registers lifecycle and component callbacks, records device type and
 * orientation, and starts asynchronous fetches of the advertising and app set IDs. After that,
 * activity lifecycle and configuration callbacks update the shared fields `_activity`,
 * `_resumedActivity`, `_activities` and three state flags, and turn those changes into system
 * events on `Ivory_Java.Instance.Events`. The remaining methods are helpers that use the same
 * state: device and locale queries, JSON-driven dialogs, default SharedPreferences storage, file
 * I/O, intent routing and a document-picker move whose result the host must pass back through
 * onActivityResult. Most methods need Initialize to have run first, because they use
 * `_application` or the activity whitelist.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with a single constant acts as a process-wide singleton. Initialize registers it as both
 * the activity lifecycle observer and the component callback, so the same object receives every
 * callback.
 */
public enum PlatformHelper implements
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2 {
    /**
     * The only instance; all callers, including code inside this class, reach state through it.
     */
    Instance;

    private static final String LOG_TAG = "IvorySDK";
    public static final String INTENT_HOST_NAME = "isdk";
    /**
     * Passed to startActivityForResult in MoveFileDialog and matched again in onActivityResult, so
     * the two values must stay equal.
     */
    public static final int IVORY_MOVE_FILE_DIALOG_REQUEST_CODE = 17057;
    /**
     * Holds the source path between MoveFileDialog and HandleActivityWriteIntent. It is static and
     * overwritten on each launch, so only one move can be pending at a time.
     * HandleActivityWriteIntent resets it to empty once it has handled a result.
     */
    public static String IVORY_MOVING_FILE_PATH = "";

    /**
     * Set once in Initialize from the screen's physical size. GetDeviceType exposes its ordinal.
     */
    private DeviceType _deviceType = DeviceType.Unknown;
    /**
     * Seeded in Initialize from display rotation, then updated by onConfigurationChanged.
     * GetDeviceOrientationType exposes its ordinal.
     */
    private DeviceOrientationType _deviceOrientationType = DeviceOrientationType.Unknown;

    private Application _application = null;
    /**
     * The "main" whitelisted activity that drives application-level events. It is set by the first
     * whitelisted create or by resuming a different whitelisted activity, and nulled when that
     * activity is destroyed.
     */
    private Activity _activity = null;
    /**
     * Tracks the most recently resumed activity of any kind, whitelisted or not. It is cleared
     * when that same activity stops, and GetReqGlEsVersion and the debug overlay depend on it.
     */
    private Activity _resumedActivity = null;
    /**
     * Stays null until Initialize runs. Every lifecycle callback goes through
     * IsActivityWhitelisted, which dereferences this list.
     */
    private List<String> _activityWhitelist = null;
    /**
     * Whitelisted activities that have been created and not yet destroyed, in creation order.
     * GetActivity falls back to the last entry when `_activity` is null.
     */
    private ArrayList<Activity> _activities = new ArrayList<>();
    /**
     * Kept free of duplicates by AddIvoryActivityLifecycleListener. Listeners only hear about
     * whitelisted activities.
     */
    private ArrayList<IvoryActivityLifecycleListener> _ivoryActivityLifecycleListeners = new ArrayList<>();

    /**
     * Set when the main activity stops without a configuration change, and cleared on its next
     * start, which then emits StartedFromBackground. While set, it also suppresses
     * StartedFromLaunch and the trim-memory WillLoseFocus.
     */
    private boolean _applicationIsInBackground = false;
    /**
     * Marks an orientation change whose OrientationChanged event must wait. The wait happens when
     * there is no main activity yet or the activity is about to be recreated, and
     * onActivityResumed emits the event after the next layout.
     */
    private boolean _orientationWillChange = false;
    /**
     * Set when the main activity pauses, saves state, stops or is destroyed during a configuration
     * change. It suppresses launch and focus events while the new instance is built, and the
     * resume of that instance clears it.
     */
    private boolean _activityWillRecreate = false;

    /**
     * Callers receive ordinals: Unknown=0, Phone=1, Tablet=2. Reordering the constants changes the
     * integers they receive.
     */
    public enum DeviceType {
        Unknown,
        Phone,
        Tablet,
    }
    /**
     * Exposed as ordinals as well: Unknown=0, Portrait=1, Landscape=2.
     */
    public enum DeviceOrientationType {
        Unknown,
        Portrait,
        Landscape,
    }
    /**
     * GetLogLevel indexes this enum with the native integer, so 0 maps to None and 3 maps to All.
     * Any value outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public enum LogLevel {
        None,
        Error,
        Warning,
        All,
    }

    // Native Interface

    private native void Initialize(Application application);
    public native long GetSystemTimestamp ();
    private native void AddUserData(String key, String value);
    private native int GetLogLevelNative();

    public native void HandleBroadcastWithArguments(String actionName, String arguments);

    public native void LogInfoNative(String message);
    public native void LogWarningNative(String message);
    public native void LogErrorNative(String message);

    /**
     * Takes the same CompletionListener type that StartTosPpConsentProcess uses for its result.
     */
    public native void StartConsentProcess(final CompletionListener callback);
    private void CollectConsentsIds() {}

    // Initialization

    void Initialize(Application application, List<String> activityWhitelist) {
        // The whitelist is replaced on every call, including repeated ones. Everything under the
        // guard below runs only on the first call.
        _activityWhitelist = activityWhitelist;
        // Later calls skip registration, the preference scan, the ID fetches and native
        // initialization. This keeps callbacks from being registered twice.
        if (_application == null) {
            _application = application;
            // Activities created before this registration never reach onActivityCreated, so they
            // are not tracked.
            application.registerComponentCallbacks(this);
            _application.registerActivityLifecycleCallbacks(this);

            // Report the type of every stored persistent value
            for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(_application).getAll().entrySet()) {
                // Reports each stored preference key with a type name to native code. Values of
                // any other type, such as string sets, are skipped. A double saved through
                // SetPersistentData(double) is stored as long bits, so it is reported here as
                // "Long".
                if (entry != null && entry.getValue() != null) {
                    Class<?> valueClass = entry.getValue().getClass();
                    if (valueClass.equals(Boolean.class)) {
                        AddUserData(entry.getKey(), "Boolean");
                    } else if (valueClass.equals(Integer.class)) {
                        AddUserData(entry.getKey(), "Integer");
                    } else if (valueClass.equals(Long.class)) {
                        AddUserData(entry.getKey(), "Long");
                    } else if (valueClass.equals(Float.class)) {
                        AddUserData(entry.getKey(), "Float");
                    } else if (valueClass.equals(Double.class)) {
                        AddUserData(entry.getKey(), "Double");
                    } else if (valueClass.equals(String.class)) {
                        AddUserData(entry.getKey(), "String");
                    }
                }
            }

            // If the window manager is unavailable, device type and orientation both stay Unknown.
            WindowManager windowManager = (WindowManager) _application.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // Physical size per axis is pixels divided by dots per inch. For example,
                // 1080x2340 at 400 dpi gives 2.7 and 5.85 inches, a squared diagonal of about
                // 41.5, so Phone. 1600x2560 at 320 dpi gives 5 and 8 inches, a squared diagonal of
                // 89, so Tablet.
                float yInches = metrics.heightPixels / metrics.ydpi;
                float xInches = metrics.widthPixels / metrics.xdpi;
                // Screens with a diagonal of 7 inches or more count as tablets
                _deviceType = (xInches * xInches + yInches * yInches >= 49.0f) ? DeviceType.Tablet : DeviceType.Phone;
                // Rotation is measured from the display's natural orientation, not from its width
                // and height. ROTATION_0 and ROTATION_180 are labelled Portrait here whatever the
                // natural orientation is.
                switch (windowManager.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        _deviceOrientationType = DeviceOrientationType.Portrait;
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        _deviceOrientationType = DeviceOrientationType.Landscape;
                        break;
                    default:
                        _deviceOrientationType = DeviceOrientationType.Unknown;
                        break;
                }
            }

            // The advertising ID lookup blocks, so it runs on a background executor. An empty ID
            // is stored as the literal "NULL". Failures, such as missing Play services, are only
            // printed and no consent ID is set.
            AsyncTask.execute(() -> {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_application);
                    String adId = (!adInfo.getId().isEmpty()) ? adInfo.getId() : "NULL";
                    Ivory_Java.Instance.Consents.SetConsentId("advertising_id", adId);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            });

            // The app set ID arrives asynchronously and is stored in the user profile under
            // "google_idfv", which GetVendorIdentifier reads. Until the listener fires, that key
            // holds whatever value was stored earlier.
            AppSet
                    .getClient(_application)
                    .getAppSetIdInfo()
                    .addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                        @Override
                        public void onSuccess(AppSetIdInfo appSetIdInfo) {
                            if (Ivory_Java.Instance.UserProfile.GetString("google_idfv") != appSetIdInfo.getId()) {
                                Ivory_Java.Instance.UserProfile.SetString("google_idfv", appSetIdInfo.getId());
                            }
                        }
                    });

            // Native initialization runs last, on the first call only, after the Java-side fields
            // above have been filled.
            Initialize(_application);
        }
    }

    // Getters

    public Application GetApplication() {
        return _application;
    }
    public Activity GetActivity() {
        // Prefers the main activity. Between a main activity's destruction and the next create or
        // resume it falls back to the newest tracked activity, or null if none is left.
        return _activity != null ? _activity : (_activities.isEmpty() ? null : _activities.get(_activities.size() - 1));
    }
    private boolean IsActivityWhitelisted(Activity activity) {
        // Matches the exact getLocalClassName value, which is relative to the package. For
        // example, com.example.app.MainActivity in package com.example.app must be listed as
        // "MainActivity". Calling this before Initialize dereferences a null list.
        return _activityWhitelist.contains(activity.getLocalClassName());
    }
    public ArrayList<Activity> GetActivities() {
        // Returns the live tracking list itself, so changes made by a caller alter what
        // GetActivity and the lifecycle code see.
        return _activities;
    }
    public void AddIvoryActivityLifecycleListener(IvoryActivityLifecycleListener ivoryActivityLifecycleListener) {
        // Duplicates are detected with equals, so adding the same listener twice has no effect.
        if(!_ivoryActivityLifecycleListeners.contains(ivoryActivityLifecycleListener)) {
            _ivoryActivityLifecycleListeners.add(ivoryActivityLifecycleListener);
        }
    }
    public void RemoveIvoryActivityLifecycleListener(IvoryActivityLifecycleListener ivoryActivityLifecycleListener) {
        // Removing a listener that was never added does nothing.
        _ivoryActivityLifecycleListeners.remove(ivoryActivityLifecycleListener);
    }
    public int GetDeviceType() {
        return _deviceType.ordinal();
    }
    public int GetReqGlEsVersion() {
        // Without a resumed activity this returns 0, which is distinct from the 1.0 fallback
        // below.
        if (_resumedActivity == null) {
            return 0;
        }
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower
        // 16. For example, 0x30002 means 3.2 and 0x10000 means 1.0.
        ConfigurationInfo configurationInfo = ((ActivityManager) _resumedActivity.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
        // Fall back to OpenGL ES 1.0 when no version is reported
        return configurationInfo.reqGlEsVersion != 0 ? configurationInfo.reqGlEsVersion : 0x10000;
    }
    public int GetDeviceOrientationType() {
        return _deviceOrientationType.ordinal();
    }
    /**
     * Reads the device's system locale rather than the app's configuration, taking the first entry
     * of the locale list on Android N and later. It returns a language code such as "en".
     */
    public String GetDeviceLanguageCode() {
        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = Resources.getSystem().getConfiguration().locale;
        }
        return currentLocale.getLanguage();
    }
    public String GetDeviceCountryCode() {
        // Unlike the language, this reads the JVM default locale, so the two can disagree if the
        // app changes the default. A country "US" becomes "us", and a locale without a country
        // gives "".
        return Locale.getDefault().getCountry().toLowerCase();
    }
    public String GetDeviceOSVersion() {
        // The user-visible release string, for example "14", rather than the API level.
        return Build.VERSION.RELEASE;
    }
    public String GetApplicationName() {
        // The label from the application manifest, resolved through the package manager so
        // localized labels apply.
        return _application.getApplicationInfo().loadLabel(GetApplication().getPackageManager()).toString();
    }
    public String GetApplicationVersion() {
        String applicationVersion = "";
        try {
            PackageInfo application = _application.getPackageManager().getPackageInfo(
                    GetApplication().getPackageName(), 0);
            // Produces "versionName(versionCode)", for example "1.4.2(57)". If the package lookup
            // fails, the result stays "".
            applicationVersion = String.format(Locale.getDefault(), "%s(%d)", application.versionName, application.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationVersion;
    }
    public String GetApplicationDomainIdentifier() {
        // The package name, for example "com.example.app".
        return _application.getPackageName();
    }
    public String GetVendorIdentifier() {
        // Returns the app set ID cached by the listener registered in Initialize.
        return Ivory_Java.Instance.UserProfile.GetString("google_idfv");
    }

    public void SetThreadName(String threadName) {
        // Renames whichever thread calls it, so a call from a native worker renames that worker.
        Thread.currentThread().setName(threadName);
    }

    // Alert Dialog

    public void ShowMessageDialog(String jsonString) {
        try {
            // Expects "title", "message" and a "buttons" array whose entries each have "title" and
            // "action". An empty array makes getJSONObject(0) throw, which is caught below, so no
            // dialog appears. Only the first three buttons are used. For example,
            // [{"title":"OK","action":"ok"},{"title":"No","action":"no"}] gives a positive OK that
            // emits "ok" and a negative No that emits "no".
            JSONObject messageDialogJSON = new JSONObject(jsonString);
            AlertDialog.Builder builder = new AlertDialog.Builder(PlatformHelper.Instance.GetActivity());
            builder.setTitle(messageDialogJSON.getString("title"));
            builder.setMessage(messageDialogJSON.getString("message"));
            JSONArray actionsJSON = messageDialogJSON.getJSONArray("buttons");
            // Positive
            builder.setPositiveButton(actionsJSON.getJSONObject(0).getString("title"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The action is read again from the captured JSON at click time. A JSON
                        // error here becomes a RuntimeException on the thread that dispatches the
                        // click.
                        Ivory_Java.Instance.Events.Emit(messageDialogJSON.getJSONArray("buttons").getJSONObject(0).getString("action"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            // The nesting means a neutral button appears only when a negative one exists too, that
            // is, with three or more entries.
            if (actionsJSON.length() > 1) {
                // Negative
                builder.setNegativeButton(actionsJSON.getJSONObject(1).getString("title"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Ivory_Java.Instance.Events.Emit(messageDialogJSON.getJSONArray("buttons").getJSONObject(1).getString("action"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                if (actionsJSON.length() > 2) {
                    // Neutral
                    builder.setNeutralButton(actionsJSON.getJSONObject(2).getString("title"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Ivory_Java.Instance.Events.Emit(messageDialogJSON.getJSONArray("buttons").getJSONObject(2).getString("action"));
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }
            // Buttons dismiss the dialog after their click handler runs, so Hidden follows
            // whichever action event was emitted.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_MESSAGE_DIALOG_Hidden);
                }
            });
            builder.show();
            // Emitted right after show() returns, so Shown always comes before the dismiss
            // listener's Hidden.
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_MESSAGE_DIALOG_Shown);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Input Dialog

    public void ShowInputTextDialog(String jsonString) {
        try {
            // Reads the keys "title", "message", "default_value" and "button", plus an optional
            // "cancel". Any missing required key throws, which is caught at the end, and no dialog
            // is shown.
            JSONObject inputDialogJSON = new JSONObject(jsonString);
            AlertDialog.Builder builder = new AlertDialog.Builder(PlatformHelper.Instance.GetActivity());
            builder.setTitle(inputDialogJSON.getString("title"));
            builder.setMessage(inputDialogJSON.getString("message"));
            // Set up the input
            final EditText input = new EditText(PlatformHelper.Instance.GetActivity());
            // Specify the type of input expected;
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefills the field so a user who only taps the button returns the default value.
            input.setText(inputDialogJSON.getString("default_value"));
            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton(inputDialogJSON.getString("button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is wrapped as JSON. For example, typing "Bob" sends {"input":"Bob"}
                    // with the positive action event.
                    JSONObject inputMessage = new JSONObject();
                    try {
                        inputMessage.put("input", input.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_PositiveAction, inputMessage.toString());
                }
            });
            // Without "cancel" there is no negative button. The dialog can still be dismissed by
            // back or an outside touch, which emits only Hidden.
            if (inputDialogJSON.has("cancel")) {
                builder.setNegativeButton(inputDialogJSON.getString("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also dismisses the dialog, so the dismiss listener emits
                        // Hidden in addition to NegativeAction.
                        dialog.cancel();
                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_NegativeAction);
                    }
                });
            }
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Hidden);
                }
            });
            builder.show();
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Shown);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Open URL

    public boolean OpenURL(String url) {
        // The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
        // required. NO_HISTORY keeps the viewer off the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a separate task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // If no app can handle the URL, startActivity throws and the method does not return.
        // Otherwise it always returns true.
        _application.startActivity(intent);
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_URL_Opened);
        return true;
    }

    // Open Web View

    public boolean OpenWebView(String url) {
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        // Returns false unless the current activity is a live FragmentActivity. Otherwise the
        // fragment's own result is returned.
        if (currentActivity == null || currentActivity.isFinishing() || !(currentActivity instanceof FragmentActivity)) {
            return false;
        }
        return WebViewFragment.show((FragmentActivity) currentActivity, url);
    }

    // DataEncoding

    public String Base64Encode(String text) {
        String encodedString = "";
        try {
            // Base64.DEFAULT wraps lines at 76 characters and appends a newline. For example, "hi"
            // becomes "aGk=\n".
            encodedString = Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedString;
    }
    public void CopyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) _application.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label describes the clip to the system. The text itself is copied as plain text.
        ClipData clip = ClipData.newPlainText("IvorySDK Clipboard", text);
        clipboard.setPrimaryClip(clip);
    }

    // Manifest Values

    public String GetManifestValue(String key) {
        // Returns "" when there is no activity, the manifest has no meta-data, or the key is
        // absent.
        String value = "";
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        if (currentActivity != null) {
            try {
                PackageManager pm = currentActivity.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(currentActivity.getPackageName(), PackageManager.GET_META_DATA);
                Object object = ai.metaData != null ? ai.metaData.get(key) : null;
                if (object != null) {
                    // Meta-data values keep their declared type, so toString turns an integer 5
                    // into "5" and a boolean into "true" or "false".
                    value = object.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    // Persistent Data

    public boolean HasPersistentData(String key) {
        // All persistent-data methods use the application's default SharedPreferences, the same
        // store Initialize scans.
        return PreferenceManager.getDefaultSharedPreferences(_application).contains(key);
    }
    /**
     * Returns whether the key existed. apply updates memory at once and writes to disk in the
     * background.
     */
    public boolean DeletePersistentData(String key) {
        if (HasPersistentData(key)) {
            PreferenceManager.getDefaultSharedPreferences(_application).edit().remove(key).apply();
            return true;
        }
        return false;
    }

    /**
     * Each setter overwrites any earlier value under the key, even one of a different type. A
     * later getter of the old type then falls back to its default.
     */
    public void SetPersistentData(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putBoolean(key, value).apply();
    }
    public void SetPersistentData(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putInt(key, value).apply();
    }
    public void SetPersistentData(String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(key, value).apply();
    }
    public void SetPersistentData(String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putFloat(key, value).apply();
    }
    public void SetPersistentData(String key, double value) {
        // Doubles are stored as their raw 64-bit pattern in a long slot. For example, 1.5 is
        // stored as 4609434218613702656 (0x3FF8000000000000).
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }
    public void SetPersistentData(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putString(key, value).apply();
    }

    public boolean GetPersistentData(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (sharedPreferences != null) {
            try {
                // SharedPreferences throws ClassCastException when the stored type differs. For
                // example, an int stored under the key makes this return the default.
                return sharedPreferences.getBoolean(key, defaultValue);
            } catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    public int GetPersistentData(String key, int defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (sharedPreferences != null) {
            try {
                // A long or float stored under the key also throws here, and the default is
                // returned.
                return sharedPreferences.getInt(key, defaultValue);
            } catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    public long GetPersistentData(String key, long defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (sharedPreferences != null) {
            try {
                // Reading a key written by the double setter returns its raw bit pattern rather
                // than the number.
                return sharedPreferences.getLong(key, defaultValue);
            } catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    public float GetPersistentData(String key, float defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (sharedPreferences != null) {
            try {
                // A float stored under the key is returned as is. An int stored under it fails the
                // cast and yields the default.
                return sharedPreferences.getFloat(key, defaultValue);
            } catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    public double GetPersistentData(String key, double defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (sharedPreferences != null) {
            try {
                // The default's bits are passed as the fallback, so a missing key returns
                // defaultValue exactly. A key written with the long setter is reinterpreted as
                // double bits.
                return Double.longBitsToDouble(sharedPreferences.getLong(key, Double.doubleToRawLongBits(defaultValue)));
            } catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    public String GetPersistentData(String key, String defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (sharedPreferences != null) {
            try {
                // With a null defaultValue and an absent key, this returns null.
                return sharedPreferences.getString(key, defaultValue);
            } catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    // File Access

    public String GetIvoryDirectory() {
        // Has a trailing separator so callers can append a file name, for example
        // <filesDir>/ivory/config.json. The directory itself is not created here.
        return GetApplication().getFilesDir() + File.separator + "ivory" + File.separator;
    }
    public String GetApplicationRootDirectory() {
        // The app's internal files directory with a trailing separator.
        return GetApplication().getFilesDir() + File.separator;
    }

    /**
     * Any exception, such as a null path, is logged through native code and reported as false.
     */
    public boolean FileExists(String path) {
        try {
            File file = new File(path);
            return file.exists();
        } catch (Exception error) {
            LogErrorNative(error.getMessage());
        }
        return false;
    }

    /**
     * The result of delete is ignored. A non-empty directory, for example, stays in place without
     * any error.
     */
    public void DeleteFile(String path) {
        try {
            if (FileExists(path)) {
                File file = new File(path);
                file.delete();
            }
        } catch (Exception error) {
            LogErrorNative(error.getMessage());
        }
    }

    public byte[] LoadBinaryFile(String path) {
        // Reads 1 KB chunks until read returns -1, and try-with-resources closes the stream on
        // every path. An empty file gives a zero-length array, while any failure is logged and
        // returns null.
        try (FileInputStream fis = new FileInputStream(new File(path))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            LogErrorNative("Exception when reading binary file:\n" + e.getMessage());
        }
        return null;
    }

    public String LoadTextFile(String path) {
        // Decodes the bytes as UTF-8. Failure returns "", so it cannot be told apart from an empty
        // file.
        try (FileInputStream fis = new FileInputStream(new File(path))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            return bos.toString("UTF-8");
        } catch (Exception e) {
            LogErrorNative("Exception when reading text file:\n" + e.getMessage());
        }
        return "";
    }

    public void SaveBinaryFile(String path, byte[] data) {
        // Only proceeds after Initialize has set `_application`, even though the path is used as
        // given.
        if (_application != null) {
            try {
                File outputFile = new File(path);
                //Also creating any parent directories, if necessary
                outputFile.getParentFile().mkdirs();
                // Opening the stream truncates any existing file, so the new data replaces the old
                // rather than appending.
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    fos.write(data);
                } catch (Exception error) {
                    LogErrorNative("SaveTextFile failed: " + error.toString());
                } finally {
                    // Closing in finally releases the stream even when write fails. A failure on
                    // close is caught by the outer IOException handler.
                    fos.close();
                }
            } catch (IOException error) {
                LogErrorNative("SaveTextFile failed: " + error.toString());
            }
        } else {
            LogErrorNative("SaveTextFile failed. _activity is null");
        }
    }

    public void SaveTextFile(String path, String data) {
        // String.getBytes uses the platform charset, which is UTF-8 on Android, matching
        // LoadTextFile's decoding.
        SaveBinaryFile(path, data.getBytes());
    }

    public void BroadcastAction(String actionName, String arguments) {
        // Sends an implicit broadcast whose action is actionName and whose "arguments" extra
        // carries the payload. Nothing is sent when there is no live activity.
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            Intent intent = new Intent(actionName);
            intent.putExtra("arguments", arguments);
            currentActivity.sendBroadcast(intent);
        }
    }
    public void MoveFileDialog(String filePath) {
        // Nothing happens, and no event is emitted, if there is no live activity or the file does
        // not exist.
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            File currentFile = new File(filePath);
            if(currentFile.exists()) {
                // The path is recorded before launching, because the picker's result only carries
                // the destination URI.
                IVORY_MOVING_FILE_PATH = filePath;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, currentFile.getName());
                // The result arrives at the calling activity's onActivityResult, which must
                // forward it to this class's onActivityResult. The picker suggests the source
                // file's name and accepts any MIME type.
                currentActivity.startActivityForResult(intent, IVORY_MOVE_FILE_DIALOG_REQUEST_CODE);
            }
        }
    }

    public void ShareTextDialog(String text) {
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            Intent shareIntent = ShareCompat.IntentBuilder.from(currentActivity)
                    .setType("text/plain")
                    .setText(text)
                    .getIntent();
            // The chooser titled "Share Text" lets the user pick a target. Nothing is shown
            // without a live activity.
            currentActivity.startActivity(Intent.createChooser(shareIntent, "Share Text"));
        }
    }

    public boolean HandleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getData() != null && intent.getData().getHost() != null && intent.getData().getHost().equals(INTENT_HOST_NAME)) {
            return Ivory_Java.Instance.Console.HandleDeepLinkFromURL(intent.getData().toString());
        }
        if(intent.getAction() != null && intent.getExtras() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
            try {
                // The extras are nested as notification.request.content.userInfo. For example,
                // {"campaign":"spring"} becomes
                // {"notification":{"request":{"content":{"userInfo":{"campaign":"spring"}}}},"action":"android.intent.action.MAIN","flags":...}.
                JSONObject arguments = new JSONObject();
                for(String key : intent.getExtras().keySet()) {
                    arguments.put(key, JSONObject.wrap(intent.getExtras().get(key)));
                }
                JSONObject userInfo = new JSONObject();
                userInfo.put("userInfo", arguments);
                JSONObject content = new JSONObject();
                content.put("content", userInfo);
                JSONObject request = new JSONObject();
                request.put("request", content);
                JSONObject notification = new JSONObject();
                notification.put("notification", request);
                notification.put("action", intent.getAction());
                if (intent.getPackage() != null) {
                    notification.put("package", intent.getPackage());
                }
                if (intent.getScheme() != null) {
                    notification.put("scheme", intent.getScheme());
                }
                if (intent.getType() != null) {
                    notification.put("type", intent.getType());
                }
                // Intent.getIdentifier exists only from Android Q, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && intent.getIdentifier() != null) {
                    notification.put("id", intent.getIdentifier());
                }
                notification.put("flags", intent.getFlags());
                // The console gets the first chance to consume the payload. Otherwise
                // NOTIFICATIONS_MESSAGE_Clicked is emitted and the method still returns false.
                if (Ivory_Java.Instance.Console.HandleNotification(notification.toString())) {
                    return true;
                }
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Clicked, notification.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Activity Result

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Only the move-file request code is handled. Results for any other request are ignored.
        switch (requestCode) {
            case IVORY_MOVE_FILE_DIALOG_REQUEST_CODE:
                HandleActivityWriteIntent(activity, resultCode, intent);
                break;
        }
    }
    private void HandleActivityWriteIntent(Activity activity, int resultCode, Intent intent) {
        JSONObject instanceInfo = new JSONObject();
        // A cancelled picker, missing data or a null activity all take the cancel path, which
        // emits MoveDialogCancelled with the source path.
        if (resultCode != Activity.RESULT_OK || intent == null || activity == null) {
            try {
                instanceInfo.put("absolute_path", IVORY_MOVING_FILE_PATH);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogCancelled, instanceInfo.toString());
        }
        else {
            // If the source cannot be read, LoadBinaryFile returns null and this branch emits no
            // event. The path is still cleared below.
            byte[] inputData = LoadBinaryFile(IVORY_MOVING_FILE_PATH);
            if (inputData != null) {
                try {
                    OutputStream ros = activity.getContentResolver().openOutputStream(intent.getData());
                    if (ros == null) {
                        // openOutputStream can return null, so that case is turned into an
                        // IOException and reported as a failed move.
                        throw new IOException("No output stream for " + intent.getData());
                    }
                    try {
                        ros.write(inputData);
                    } finally {
                        // The stream is closed before the source is deleted, so the data is
                        // written out first.
                        ros.close();
                    }
                    File fileToBeMoved = new File(IVORY_MOVING_FILE_PATH);
                    if (fileToBeMoved.exists()) {
                        // The source is deleted only after the write and close succeeded, so a
                        // failed write leaves the original in place.
                        fileToBeMoved.delete();
                    }
                    try {
                        instanceInfo.put("absolute_path", IVORY_MOVING_FILE_PATH);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogSuccessful, instanceInfo.toString());
                } catch (IOException e) {
                    LogErrorNative(e.getMessage());
                    try {
                        instanceInfo.put("absolute_path", IVORY_MOVING_FILE_PATH);
                        instanceInfo.put("error", e.getMessage());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // The failure event carries the source path and the exception message, so the
                    // caller can retry.
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogFailed, instanceInfo.toString());
                }
            }
        }
        // Clearing on every path means a stray later result for this request code reports an empty
        // path.
        IVORY_MOVING_FILE_PATH = "";
    }

    // Logs

    private void Log(String message) {
        // These helpers write to logcat under the "IvorySDK" tag at verbose, info, warning and
        // error levels.
        Log.v(LOG_TAG, message);
    }
    private void LogInfo(String message) {
        Log.i(LOG_TAG, message);
    }
    private void LogWarning(String message) {
        Log.w(LOG_TAG, message);
    }
    private void LogError(String message) {
        Log.e(LOG_TAG, message);
    }

    public void ShowIvoryDebug() {
        // Adds the debug overlay over the resumed FragmentActivity's content view. The tag check
        // stops a second copy, and the named back-stack entry lets back or HideIvoryDebug remove
        // it. commitAllowingStateLoss lets this run after state is saved, at the risk of losing
        // the transaction on restore.
        if (_resumedActivity != null && _resumedActivity instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) _resumedActivity;
            if (activity.getSupportFragmentManager().findFragmentByTag("IvoryDebugFragment") == null) {
                activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IvoryDebugFragment(), "IvoryDebugFragment").addToBackStack("IvoryDebug").commitAllowingStateLoss();
            }
        }
    }
    public void HideIvoryDebug() {
        if (_resumedActivity != null && _resumedActivity instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) _resumedActivity;
            // POP_BACK_STACK_INCLUSIVE pops the "IvoryDebug" entry itself along with anything
            // added above it.
            activity.getSupportFragmentManager().popBackStack("IvoryDebug", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void SetIvoryDebugRect(final float x, final float y, final float w, final float h) {
        if (IvoryDebugFragment.instance != null) {
            // RunOnUiThread drops the update when there is no main activity.
            RunOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         IvoryDebugFragment.instance.SetGLSurfaceViewRect(x, y, w, h);
                     }
                 }
            );
        }
    }

    public void RenderDebug() {
        // Lists each whitelisted activity name while the collapsible header is open.
        if (Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Activity White List")) {
            for (int i = 0; i < _activityWhitelist.size() ; i += 1) {
                Ivory_Java.Instance.Debug.ImGuiText(_activityWhitelist.get(i));
            }
        }
    }

    // Run on UI Thread

    public void RunOnUiThread(Runnable runnable) {
        // The runnable is silently dropped when there is no main activity. runOnUiThread runs it
        // at once if the caller is already on the UI thread.
        if (_activity != null && runnable != null) {
            _activity.runOnUiThread(runnable);
        }
    }

    // Log Level

    public LogLevel GetLogLevel() {
        // Maps the native integer to a constant: 0 None, 1 Error, 2 Warning, 3 All.
        return PlatformHelper.LogLevel.values()[GetLogLevelNative()];
    }

    // TOS and PP

    public static class TosPpDialogFragment extends DialogFragment {
        /**
         * Builds a consent dialog from localized strings with a single agree button, and it cannot
         * be cancelled. Agreeing is the only way to close it.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
        {
            String title = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_pp_title");
            String message = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_pp_message");
            String agreeText = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_pp_agree");
            // The message's first %s receives the terms link and its second the policy link. For
            // example, "Accept our %s and %s" yields two anchors built from the tos, tos_url, pp
            // and pp_url texts. A third %s would throw MissingFormatArgumentException.
            if (message.contains("%s")) {
                String tos = Ivory_Java.Instance.Localizations.GetLocalizedText("tos");
                String tosUrl = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_url");
                String pp = Ivory_Java.Instance.Localizations.GetLocalizedText("pp");
                String ppUrl = Ivory_Java.Instance.Localizations.GetLocalizedText("pp_url");
                message = String.format(message, String.format("<a href=\"%s\">%s</a>", tosUrl, tos), String.format("<a href=\"%s\">%s</a>", ppUrl, pp));
            }
            // On Android N and later the flag-taking fromHtml is used, and the one-argument form
            // covers older versions.
            return new AlertDialog.Builder(PlatformHelper.Instance.GetActivity())
                    .setTitle(title)
                    .setMessage((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message))
                    .setPositiveButton(agreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Consent is recorded in native code. The dialog closes because the
                            // positive button dismisses it.
                            PlatformHelper.Instance.GrantTosPpConsent();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // The message view only exists once the dialog is built, so links are made clickable
            // here rather than in onCreateDialog.
            TextView textView = this.getDialog().findViewById(android.R.id.message);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Returns false unless the current activity is a live FragmentActivity. setCancelable on
         * the fragment blocks back and outside dismissal in addition to the builder's flag.
         */
        public static boolean Show() {
            Activity currentActivity = PlatformHelper.Instance.GetActivity();
            if (currentActivity == null || currentActivity.isFinishing() || !(currentActivity instanceof FragmentActivity)) {
                return false;
            }
            TosPpDialogFragment tosPpDialogFragment = new TosPpDialogFragment();
            tosPpDialogFragment.setCancelable(false);
            ((FragmentActivity) currentActivity).getSupportFragmentManager().beginTransaction().add(tosPpDialogFragment,"TosPpDialogFragment").commitAllowingStateLoss();
            return true;
        }
    }

    public native void GrantTosPpConsent();
    public native boolean HasTosPpConsent();
    public native void StartTosPpConsentProcess(final CompletionListener callback);

    public void ShowTosPpConsentDialog() {
        // The success flag from Show is discarded.
        TosPpDialogFragment.Show();
    }

    // AppTrackingTransparency

    public boolean HasAppTrackingConsent() {
        boolean success = false;
        try {
            // Returns true only when limit-ad-tracking is off. The lookup blocks, and on the main
            // thread it throws IllegalStateException, which lands in the catch and yields false.
            success = !AdvertisingIdClient.getAdvertisingIdInfo(_activity != null ? _activity : _application).isLimitAdTrackingEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
    public String GetAppTrackingIdentifier() {
        String adId = "";
        try {
            // Any failure leaves the result as "".
            adId = AdvertisingIdClient.getAdvertisingIdInfo(_activity != null ? _activity : _application).getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adId;
    }

    // Timezone

    public String GetTimezone() {
        // An IANA zone ID, for example "Europe/Paris".
        return TimeZone.getDefault().getID();
    }

    // Privacy Center

    public boolean ShowPrivacyCenter() {
        Activity currentActivity = PlatformHelper.Instance.GetActivity();
        // Same precondition as OpenWebView: a live FragmentActivity, otherwise false.
        if (currentActivity == null || currentActivity.isFinishing() || !(currentActivity instanceof FragmentActivity)) {
            return false;
        }
        return PrivacyCenterFragment.show((FragmentActivity) currentActivity);
    }

    @Deprecated
    public boolean Legacy_IsGDPRConsentSet() {
        // Checks only for the presence of the stored "has_gdpr_consent" key.
        return HasPersistentData("has_gdpr_consent");
    }
    @Deprecated
    public boolean Legacy_HasGDPRConsent() {
        // Reads the same key as a boolean. A missing key or a value of another type gives false.
        return GetPersistentData("has_gdpr_consent", false);
    }

    // Lifecycle Callbacks

    public void onConfigurationChanged(@NonNull Configuration configuration) {
        // All three branches follow the same steps for their target state. WillChange is emitted
        // only when the state really changes. Then, with no main activity, OrientationChanged is
        // deferred to the next resume. If the activity does not handle orientation itself it will
        // be recreated, so the event is deferred as well. If it does handle orientation, a
        // one-shot layout listener emits OrientationChanged after the next layout pass.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                if (_deviceOrientationType != DeviceOrientationType.Landscape) {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Landscape;
                    if (_activity == null) {
                        _orientationWillChange = true;
                    } else {
                        PackageManager packageManager = _application.getPackageManager();
                        try {
                            ActivityInfo info = packageManager.getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);
                            // CONFIG_ORIENTATION is missing from the manifest's configChanges, so
                            // the system will recreate the activity and onActivityResumed emits
                            // the event instead.
                            if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) {
                                _orientationWillChange = true;
                            } else {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (_activity != null) {
                                            // The listener removes itself, so only the first
                                            // layout after the change emits OrientationChanged.
                                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                if (_deviceOrientationType != DeviceOrientationType.Portrait) {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Portrait;
                    if (_activity == null) {
                        _orientationWillChange = true;
                    } else {
                        PackageManager packageManager = _application.getPackageManager();
                        try {
                            ActivityInfo info = packageManager.getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);
                            if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) {
                                _orientationWillChange = true;
                            } else {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (_activity != null) {
                                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            // Reached for ORIENTATION_UNDEFINED and any other value, and records Unknown.
            default: {
                if (_deviceOrientationType != DeviceOrientationType.Unknown) {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Unknown;
                    if (_activity == null) {
                        _orientationWillChange = true;
                    } else {
                        PackageManager packageManager = _application.getPackageManager();
                        try {
                            ActivityInfo info = packageManager.getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);
                            if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) {
                                _orientationWillChange = true;
                            } else {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (_activity != null) {
                                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
        }
    }
    public void onLowMemory () {
    }

    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has been hidden. WillLoseFocus is
        // skipped if the app is already marked background or the main activity is changing
        // configuration.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && !_applicationIsInBackground) {
            if (_activity != null && !_activity.isChangingConfigurations()) {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
            }
        }
    }

    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // Check if the activity is whitelisted
        if (!IsActivityWhitelisted(activity)) {
            // Non-whitelisted activities get no tracking, listener calls or window events.
            return;
        }

        // Add to list of activities if not already added
        if (!_activities.contains(activity)) {
            _activities.add(activity);
        }

        // Set first activity
        if (_activity == null) {
            // StartedFromLaunch fires only when the first main activity appears on a cold start.
            // After a recreation the flag suppresses it, and after a return from background the
            // background flag does.
            if (!_applicationIsInBackground && !_activityWillRecreate) {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch);
            }
            // Only the first whitelisted activity becomes the main one at creation. Others take
            // over only when they are resumed.
            _activity = activity;
        }
        // Call listeners
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
            listener.OnActivityCreated(activity, bundle);
        }
        // Every window event carries the activity's local class name, for example
        // {"name":"MainActivity"}.
        JSONObject window_message = new JSONObject();
        try {
            window_message.put("name", activity.getLocalClassName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Created, window_message.toString());
    }
    public void onActivityStarted(Activity activity) {
        // Check if the activity is whitelisted
        if (!IsActivityWhitelisted(activity)) {
            return;
        }

        // Window is back to focus
        if (_activity == activity && !_activityWillRecreate) {
            // A return from background emits StartedFromBackground before WillGainFocus. During a
            // recreation both are skipped, because the recreate flag is still set.
            if (_applicationIsInBackground) {
                _applicationIsInBackground = false;
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromBackground);
            }
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillGainFocus);
        }
        // Call listeners
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
            listener.OnActivityStarted(activity);
        }
        JSONObject window_message = new JSONObject();
        try {
            window_message.put("name", activity.getLocalClassName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillShow, window_message.toString());
    }
    /**
     * `_resumedActivity` is updated before the whitelist check, so it follows every activity. A
     * rotation with recreation runs in this order: pause, save and stop set the recreate flag,
     * destroy clears `_activity`, the new instance's create becomes main without a launch event,
     * start is skipped, and this resume clears the flag.
     */
    public void onActivityResumed(Activity activity) {
        // Resumed Activity cache
        _resumedActivity = activity;

        // Check if the activity is whitelisted
        if (!IsActivityWhitelisted(activity)) {
            return;
        }

        // Set current activity
        if (_activity == activity) {
            // Completes a recreation by clearing the flag and skipping GainedFocus, so the
            // rotation does not appear to the SDK as a focus change.
            if (_activityWillRecreate) {
                _activityWillRecreate = false;
            } else {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_GainedFocus);
            }
            // Window orientation change
            if (_orientationWillChange) {
                // A deferred orientation change is reported only after the recreated window's
                // first layout, when its new size is known.
                _orientationWillChange = false;
                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (_activity != null) {
                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                    }
                });
            }
        } else {
            // Resuming a different whitelisted activity makes it the main one. From then on its
            // lifecycle, not the previous activity's, drives the application events.
            _activity = activity;
        }
        // Call listeners
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
            listener.OnActivityResumed(activity);
        }
        JSONObject window_message = new JSONObject();
        try {
            window_message.put("name", activity.getLocalClassName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Shown, window_message.toString());
    }
    public void onActivityPaused(@NonNull Activity activity) {
        // Check if the activity is whitelisted
        if (!IsActivityWhitelisted(activity)) {
            return;
        }

        // The recreation flag is set as early as pause, so every later callback for this instance
        // skips focus events.
        if (_activity == activity) {
            if (_activity.isChangingConfigurations()) {
                _activityWillRecreate = true;
            }
        }
        // Call listeners
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
            listener.OnActivityPaused(activity);
        }
        JSONObject window_message = new JSONObject();
        try {
            window_message.put("name", activity.getLocalClassName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillHide, window_message.toString());
    }
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Check if the activity is whitelisted
        if (!IsActivityWhitelisted(activity)) {
            return;
        }

        // Window orientation change
        if (_activity == activity) {
            // Check whether activity is recreating
            if (_activity.isChangingConfigurations()) {
                // If the activity is not changing configuration, saving state means it is leaving
                // the screen, for example on Home, and WillLoseFocus is emitted. Unlike the other
                // callbacks, this one emits no window event.
                _activityWillRecreate = true;
            } else {
                // Window lost focus
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
            }
        }
        // Call listeners
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
            listener.OnActivitySaveInstanceState(activity, bundle);
        }
    }
    public void onActivityStopped(Activity activity) {
        // Cleared before the whitelist check, and only when the stopping activity is the one last
        // resumed.
        if (_resumedActivity == activity) {
            _resumedActivity = null;
        }

        // Check if the activity is whitelisted
        if (!IsActivityWhitelisted(activity)) {
            return;
        }

        // Application went to background
        if (_activity == activity) {
            // Check whether activity is recreating
            if (_activity.isChangingConfigurations()) {
                // A recreation is not treated as backgrounding.
                _activityWillRecreate = true;
            } else {
                // Window lost focus
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_LostFocus);
                // LostFocus is emitted first and then the background flag is set. The next start
                // of the main activity reports StartedFromBackground.
                _applicationIsInBackground = true;
            }
        }
        // Call listeners
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
            listener.OnActivityStopped(activity);
        }
        JSONObject window_message = new JSONObject();
        try {
            window_message.put("name", activity.getLocalClassName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Hidden, window_message.toString());
    }
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Check if the activity is whitelisted
        if (!IsActivityWhitelisted(activity)) {
            return;
        }

        // Remove activity from the list
        if (_activities.contains(activity)) {
            // Once removed, GetActivity can no longer fall back to this activity.
            _activities.remove(activity);
        }
        // Delete main activity if necessary
        if (_activity == activity) {
            if (_activity.isChangingConfigurations()) {
                _activityWillRecreate = true;
            }
            // Clearing `_activity` lets the next create or resume install a new main activity. The
            // recreate flag set just above keeps that create from reporting a launch.
            _activity = null;
        }
        // Call listeners
        for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
            listener.OnActivityDestroyed(activity);
        }
        JSONObject window_message = new JSONObject();
        try {
            window_message.put("name", activity.getLocalClassName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Destroyed, window_message.toString());
    }

    // Callback Interfaces & Helpers

    public interface CompletionListener {
        /**
         * The callback type taken by StartConsentProcess and StartTosPpConsentProcess, which
         * receives a single response string.
         */
        void invoke(String response);
    }

    /**
     * Mirrors the platform lifecycle callbacks. The methods are called only for whitelisted
     * activities, after this class has updated its own state and before it emits the matching
     * window event.
     */
    public interface IvoryActivityLifecycleListener {
        void OnActivityCreated(Activity activity, Bundle bundle);
        void OnActivityStarted(Activity activity);
        void OnActivityResumed(Activity activity);
        void OnActivityPaused(Activity activity);
        void OnActivitySaveInstanceState(Activity activity, Bundle bundle);
        void OnActivityStopped(Activity activity);
        void OnActivityDestroyed(Activity activity);
    }
}
