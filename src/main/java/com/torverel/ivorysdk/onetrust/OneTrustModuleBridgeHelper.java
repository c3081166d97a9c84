/*
 * Connects a headless consent SDK to the Ivory runtime: it reads a JSON config, starts the SDK,
 * shows its consent screens, answers consent queries, and forwards SDK events to Ivory analytics
 * and, through JNI native methods, to native code. LoadConfig must run before Initialize, because
 * Initialize and the SDK start read the fields it fills. Initialize builds SDK parameters (a debug
 * geo override or a JWT-signed profile sync), may load offline domain and vendor JSON from assets
 * on a worker thread, and then starts the SDK. On a successful start the consent UI type is mapped
 * and persisted, and a one-time carry-over of legacy GDPR consent may run before native code is
 * told the SDK is ready. The query and display methods use the _sdk instance that Initialize
 * creates, and RenderDebug draws an ImGui panel that edits persisted debug geo codes, which are
 * read at the next start.
 */
package com.torverel.ivorysdk.onetrust;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.lansano.otpublishers.headless.Public.DataModel.OTProfileSyncParams;
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.lansano.otpublishers.headless.Public.OTCallback;
import com.lansano.otpublishers.headless.Public.OTEventListener;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;
import com.lansano.otpublishers.headless.Public.Response.OTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OneTrustModuleBridgeHelper extends OTEventListener
{
	// Private Types
	private interface OfflineDataListener { void onCompleted(boolean success); }

	// Static
	private static final Map<Ivory_Java.ConsentCategory, String> _IvoryToOneTrustConsentCategoryMap = new HashMap<>();
	/**
	 * Keys are rule names read from the SDK's domain info at start; a name not among these four
	 * leaves _consentUIType and its persisted copy unchanged.
	 */
	private static final Map<String, Ivory_Java.ConsentUIType> _OneTrustToIvoryConsentUITypeMap;

	// Instance
	// - Config
	private String _storageLocation;
	private String _languageCode;
	private String _prodDomainIdentifier;
	private String _devDomainIdentifier;
	private String _offlineDomainDataPath;
	private String _offlineIABVendorsPath;
	private String _offlineGoogleVendorsPath;
	private String _syncProfileAuthPublicKey;
	// - Config Dev
	private JSONArray _debugLocations;
	// - Core
	private OTSdkParams _sdkParams;
	private OTPublishersHeadlessSDK _sdk;
	private String _initResponse;
	private Ivory_Java.ConsentUIType _consentUIType;


	/**
	 * Both maps are filled once at class load and only read afterwards; a ConsentCategory without
	 * an entry here makes GetUserConsentStatus return ValueUnavailable.
	 */
	static
	{
		_IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.StrictlyNecessary, "C0001");
		_IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.Performance, "C0002");
		_IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.Functional, "C0003");
		_IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.Targeting, "C0004");
		_IvoryToOneTrustConsentCategoryMap.put(Ivory_Java.ConsentCategory.SocialMedia, "C0005");

		_OneTrustToIvoryConsentUITypeMap = new HashMap<>();
		_OneTrustToIvoryConsentUITypeMap.put("Global", Ivory_Java.ConsentUIType.Global);
		_OneTrustToIvoryConsentUITypeMap.put("GDPR", Ivory_Java.ConsentUIType.GDPR);
		_OneTrustToIvoryConsentUITypeMap.put("CPRA", Ivory_Java.ConsentUIType.CPRA);
		_OneTrustToIvoryConsentUITypeMap.put("ValueUnavailable", Ivory_Java.ConsentUIType.ValueUnavailable);
	}

	// Constructor
	public OneTrustModuleBridgeHelper()
	{
		_sdk = null;
		_sdkParams = null;
		_debugLocations = null;
		_initResponse = "";
		// _consentUIType stays ValueUnavailable until a successful start maps a rule name, so
		// until then GetConsentUIType falls back to the persisted value.
		_consentUIType = Ivory_Java.ConsentUIType.ValueUnavailable;
	}


	/**
	 * The show events log the SDK's display reason code as a one-field JSON payload; if the put
	 * fails, the trace is printed and the event is still logged with whatever was added.
	 */
	@Override
	public void onShowBanner(OTUIDisplayReason reason) {
		JSONObject result = new JSONObject();
		try {
			result.put("responseCode", reason.getResponseCode());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Ivory_Java.Instance.Analytics.LogEvent(
				Ivory_Java.SystemAnalytics.CONSENTS_UI_Shown, result.toString());
	}

	@Override
	public void onHideBanner() {
		// Hiding the banner only logs analytics; native code hears about hiding through
		// allSDKViewsDismissed.
		Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_UI_Hidden);
	}

	@Override
	public void onBannerClickedAcceptAll() {
		// Each bulk decision (accept all, reject all, confirm choices) logs analytics and then
		// calls OnSdkConsentChanged, so native code learns of every such decision.
		Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_UI_AcceptAll);
		OnSdkConsentChanged();
	}

	@Override
	public void onBannerClickedRejectAll() {
		Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_UI_RejectAll);
		OnSdkConsentChanged();
	}

	@Override
	public void onShowPreferenceCenter(OTUIDisplayReason reason) {
		JSONObject result = new JSONObject();
		try {
			result.put("responseCode", reason.getResponseCode());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Ivory_Java.Instance.Analytics.LogEvent(
				Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_Shown, result.toString());
	}

	@Override
	public void onHidePreferenceCenter() {
		Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_Hidden);
	}

	@Override
	public void onPreferenceCenterAcceptAll() {
		Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_AcceptAll);
		OnSdkConsentChanged();
	}

	@Override
	public void onPreferenceCenterRejectAll() {
		Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_RejectAll);
		OnSdkConsentChanged();
	}

	@Override
	public void onPreferenceCenterConfirmChoices() {
		Ivory_Java.Instance.Analytics.LogEvent(Ivory_Java.SystemAnalytics.CONSENTS_DETAILED_UI_ConfirmChoices);
		OnSdkConsentChanged();
	}

	@Override
	public void allSDKViewsDismissed(String closeEvent) {
		// closeEvent is ignored; this is the only callback that reports hiding to native code.
		OnConsentUIHidden();
	}

	@Override
	public void onVendorListVendorConsentChanged(String vendorId, int status) {
		// This overload writes the key vendorID, while the three-argument overload writes vendorId
		// plus vendorListMode; neither one notifies native code.
		JSONObject result = new JSONObject();
		try {
			result.put("vendorID", vendorId);
			result.put("consentStatus", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Ivory_Java.Instance.Analytics.LogEvent(
				Ivory_Java.SystemAnalytics.CONSENTS_VendorConsentChanged, result.toString());
	}

	@Override
	public void onPreferenceCenterPurposeConsentChanged(String id, int consentStatus) {
		// Per-purpose toggles are only logged, so native code learns of consent changes from the
		// bulk callbacks and SDK-list changes.
		JSONObject result = new JSONObject();
		try {
			result.put("purposeId", id);
			result.put("consentStatus", consentStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Ivory_Java.Instance.Analytics.LogEvent(
				Ivory_Java.SystemAnalytics.CONSENTS_SdkConsentChanged, result.toString() );
	}

	@Override
	public void onVendorListVendorConsentChanged(String vendorListMode, String vendorId, int consentStatus) {
		JSONObject result = new JSONObject();
		try {
			result.put("vendorListMode", vendorListMode);
			result.put("vendorId", vendorId);
			result.put("consentStatus", consentStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Ivory_Java.Instance.Analytics.LogEvent(
				Ivory_Java.SystemAnalytics.CONSENTS_VendorConsentChanged, result.toString());
	}

	@Override
	public void onSdkListSdkConsentChanged(String id, int status) {
		// Unlike vendor and purpose toggles, an SDK-list change also calls OnSdkConsentChanged.
		JSONObject result = new JSONObject();
		try {
			result.put("sdkId", id);
			result.put("consentStatus", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Ivory_Java.Instance.Analytics.LogEvent(
				Ivory_Java.SystemAnalytics.CONSENTS_SdkConsentChanged, result.toString() );

		OnSdkConsentChanged();
	}

	// Private Functions
	private boolean LoadConfig(String config)
	{
		// The six path and identifier keys and debug_locations are required: a missing one throws
		// JSONException and the method returns false, with the fields read before it already
		// assigned. For example, a config lacking only debug_locations sets every other field but
		// still returns false.
		try
		{
			JSONObject json = new JSONObject(config);

			_storageLocation = json.getString("storage_location");
			_prodDomainIdentifier = json.getString("prod_domain_identifier");
			_devDomainIdentifier = json.getString("dev_domain_identifier");
			_offlineDomainDataPath = json.getString("offline_domain_data_path");
			_offlineIABVendorsPath = json.getString("offline_iab_vendors_path");
			_offlineGoogleVendorsPath = json.getString("offline_google_vendors_path");

			// When the key is absent, _syncProfileAuthPublicKey keeps its earlier value (null on a
			// fresh instance), and a null value turns off profile sync in Initialize.
			if(json.has("sync_profile_auth_public_key"))
				_syncProfileAuthPublicKey = json.getString("sync_profile_auth_public_key");

			// language_code overrides the device language; without it the SDK starts in the
			// language PlatformHelper reports for the device.
			if(json.has("language_code"))
				_languageCode = json.getString("language_code");
			else
				_languageCode = PlatformHelper.Instance.GetDeviceLanguageCode();

			_debugLocations = json.getJSONArray("debug_locations");

			return true;
		}
		catch (JSONException error)
		{
			error.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true whenever it reaches the end; whether the start worked is reported later,
	 * asynchronously, through OnInitializedNative or OnInitializeFailedNative.
	 */
	private boolean Initialize()
	{
		Context application = PlatformHelper.Instance.GetApplication();
		_sdk = new OTPublishersHeadlessSDK(application);

		// Logging
		switch (PlatformHelper.Instance.GetLogLevel())
		{
		    case Error       : OTPublishersHeadlessSDK.enableOTSDKLog(Log.ERROR); break;
			case Warning     : OTPublishersHeadlessSDK.enableOTSDKLog(Log.WARN); break;
			case All         : OTPublishersHeadlessSDK.enableOTSDKLog(Log.VERBOSE); break;
			// Error, Warning and All map to Android Log priorities and None passes -1; any other
			// level leaves the SDK's log setting untouched.
			case None        : OTPublishersHeadlessSDK.enableOTSDKLog(-1); break;
			default:
				break;
		}

		// Check Profile data
		String userIdentifier = Ivory_Java.Instance.UserProfile.GetUserId();
		// A stored debug country code takes precedence over profile sync. For example, with
		// country code set by the geo buttons, the SDK gets only country and region codes even
		// when a user ID and public key exist; when neither branch applies, _sdkParams stays null.
		String debug_countryCode = PlatformHelper.Instance.GetPersistentData("debug_ot_country_code", "");
		if(!debug_countryCode.isEmpty())
		{
			String debug_regionCode = PlatformHelper.Instance.GetPersistentData("debug_ot_region_code", "");
			_sdkParams = OTSdkParams.SdkParamsBuilder
					.newInstance()
					.setOTCountryCode(debug_countryCode)
					.setOTRegionCode(debug_regionCode)
					.build();
		}
		else if (!userIdentifier.isEmpty() && _syncProfileAuthPublicKey != null)
		{
			// If the token cannot be built, _sdkParams is left as it was and the SDK starts
			// without profile sync.
			String syncProfileAuth = generateToken(userIdentifier, _syncProfileAuthPublicKey);
			if (syncProfileAuth != null)
			{
				OTProfileSyncParams otProfileSyncParams = OTProfileSyncParams.OTProfileSyncParamsBuilder
						.newInstance()
						.setSyncProfile("true")
						.setSyncProfileAuth(syncProfileAuth)
						.setIdentifier(userIdentifier)
				   		.build();

				_sdkParams = OTSdkParams.SdkParamsBuilder
						.newInstance()
						.setProfileSyncParams(otProfileSyncParams)
						.build();
			}
		}

		// Setup Data
		if (TextUtils.isEmpty(_offlineDomainDataPath))
		{
			// Without an offline path the SDK starts right away; otherwise it starts from the load
			// callback, which runs on the UI thread, whether loading succeeded or not, with only a
			// warning added on failure.
			InitializeOneTrust();
		}
		else
		{
			SetOfflineData(application, success ->
			{
				if(!success)
					Ivory_Java.Instance.Debug.AddWarning("OneTrust : Error setting offline data", false);

				InitializeOneTrust();
			});
		}

		return true;
	}
	
	/**
	 * Requires Initialize to have created _sdk; the listener is added before startSDK, so this
	 * object is already registered when the SDK starts.
	 */
	private void InitializeOneTrust()
	{
		// Add event listener and start OneTrust's SDK
		_sdk.addEventListener(this);

		// The persisted debug flag picks the dev domain identifier; by default the prod one is
		// used.
		boolean useDevEnvironment = Ivory_Java.Instance.UserProfile.IsDebugFlagActive("user_consent_dev_environment", false);
		String domainIdentifier = useDevEnvironment ? _devDomainIdentifier : _prodDomainIdentifier;
		_sdk.startSDK(_storageLocation, domainIdentifier, _languageCode, _sdkParams, new OTCallback()
		{	@Override
			public void onSuccess(OTResponse otResponse)
			{
				// _initResponse keeps the raw response for the debug panel's Init Response
				// section.
				_initResponse = otResponse.getResponseData();

				// Get Consent UI type
				String uiType = "ValueUnavailable";
				try
				{
					// If ruleDetails.name is read but countryCode is missing, uiType keeps the
					// name and no region is stored. If ruleDetails is missing, uiType stays
					// ValueUnavailable, which is in the map, so ValueUnavailable's ordinal
					// overwrites the persisted type.
					uiType = _sdk.getDomainInfo().getJSONObject("ruleDetails").getString("name");

					// While we are at it - get Country/Region codes as well and store them in User Profile
					SetUserProfileCountryCode(_sdk.getDomainInfo().getString("countryCode"));
					if(_sdk.getDomainInfo().has("regionCode"))
						SetUserProfileRegionCode(_sdk.getDomainInfo().getString("regionCode"));
				}
				catch (JSONException e)
				{	e.printStackTrace();
				}

				if(_OneTrustToIvoryConsentUITypeMap.containsKey(uiType))
				{
					_consentUIType = _OneTrustToIvoryConsentUITypeMap.get(uiType);
					PlatformHelper.Instance.SetPersistentData("last_consent_ui_type", _consentUIType.ordinal());
				}

				// Check for Legacy GDPR transition
				if(PlatformHelper.Instance.GetPersistentData("ivory_ot_check_consent_transfer", false) ||
						!PlatformHelper.Instance.Legacy_IsGDPRConsentSet() ||
						!PlatformHelper.Instance.Legacy_HasGDPRConsent())
				{
					// Native code is told at once when the transfer already ran, when no legacy
					// GDPR consent was recorded, or when it was recorded as not granted.
					OnInitializedNative();
				}
				else
				{
					// Otherwise a granted legacy consent is carried over by saving allow-all for
					// both banner and preference center; the persisted flag then short-circuits
					// this branch on later starts.
					_sdk.saveConsent("Banner - Allow All");
					_sdk.saveConsent("Preference Center - Allow All");

					// The zero-delay post runs after the current main-thread message rather than
					// inline, and the flag is set only after both saves were issued.
					new Handler(Looper.getMainLooper()).postDelayed( () ->
					{
						PlatformHelper.Instance.SetPersistentData("ivory_ot_check_consent_transfer", true);
						OnInitializedNative();
					}, 0L);
				}
			}
			
			@Override
			public void onFailure(OTResponse otErrorResponse)
			{	
				// Message and code are joined, e.g. "Timeout" with code 3 becomes
				// "Timeout\nresponseCode:3", and the same text goes to the debug error list and to
				// native code.
				_initResponse = otErrorResponse.getResponseMessage() + "\nresponseCode:" + otErrorResponse.getResponseCode();
				Ivory_Java.Instance.Debug.AddError("OneTrust Error:\n"+_initResponse, false);
				OnInitializeFailedNative(_initResponse);
			}
		});
	}

	/**
	 * Builds an HMAC-SHA256 JWT whose only claim is the subject; returns null after logging
	 * natively if the library cannot create it.
	 */
	private String generateToken(String subject, String signingSecret)
	{
		String jwtToken = null;
		try
		{
			Algorithm algorithm = Algorithm.HMAC256(signingSecret);
			jwtToken = JWT.create().withSubject(subject).sign(algorithm);
		}
		catch (JWTCreationException exception)
		{
			PlatformHelper.Instance.LogErrorNative("Error creating JWT token: " + exception.getMessage());
		}

		return jwtToken;
	}

	private void RenderDebug()
	{
		// The persisted ordinal indexes ConsentUIType.values(), defaulting to ValueUnavailable
		// when nothing was stored.
		Ivory_Java.Instance.Debug.ImGuiText("last_consent_ui_type:" + Ivory_Java.ConsentUIType.values()[PlatformHelper.Instance.GetPersistentData("last_consent_ui_type", Ivory_Java.ConsentUIType.ValueUnavailable.ordinal())].toString());

		// Debug geo simulation
		if(Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Geo Simulation"))
		{
			String debugCountryCode = PlatformHelper.Instance.GetPersistentData("debug_ot_country_code", "");
			String debugRegionCode = PlatformHelper.Instance.GetPersistentData("debug_ot_region_code", "");
			Ivory_Java.Instance.Debug.ImGuiText("Country Code:" + debugCountryCode);
			Ivory_Java.Instance.Debug.ImGuiText("Region Code:" + debugRegionCode);
			// Each debug location needs name, country_code and region_code; a malformed entry
			// shows the exception message in place and the loop moves on to the next entry.
			for (int i = 0; i < _debugLocations.length(); i++)
			{
				try
				{
					JSONObject location = _debugLocations.getJSONObject(i);
					if(Ivory_Java.Instance.Debug.ImGuiButton(location.getString("name")))
					{
						// The codes take effect only at the next Initialize, which reads them
						// once, hence the restart warning.
						PlatformHelper.Instance.SetPersistentData("debug_ot_country_code", location.getString("country_code"));
						PlatformHelper.Instance.SetPersistentData("debug_ot_region_code", location.getString("region_code"));
						Ivory_Java.Instance.Debug.AddWarning("Please restart app.", true);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					if(e.getMessage() != null)
						Ivory_Java.Instance.Debug.ImGuiText(e.getMessage());
				}
			}
			if(Ivory_Java.Instance.Debug.ImGuiButton("Clear"))
			{
				// Empty strings turn the override off, since Initialize checks isEmpty on the
				// country code.
				PlatformHelper.Instance.SetPersistentData("debug_ot_country_code", "");
				PlatformHelper.Instance.SetPersistentData("debug_ot_region_code", "");
				Ivory_Java.Instance.Debug.AddWarning("Please restart app.", true);
			}
		}


		// The SDK sections are hidden until Initialize has created _sdk, and the activity sections
		// until an activity exists.
		if(_sdk != null)
		{
			// Show debug responses
			if(Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Init Response"))
			{
				// Clipboard and consent UI calls are posted to the UI thread instead of running
				// from the debug draw.
				if( Ivory_Java.Instance.Debug.ImGuiButton("Copy") ) { PlatformHelper.Instance.RunOnUiThread( () -> PlatformHelper.Instance.CopyToClipboard(_initResponse) ); }
				Ivory_Java.Instance.Debug.ImGuiRenderJSON(_initResponse);
			}

			// Check activity
			AppCompatActivity activity = (AppCompatActivity)PlatformHelper.Instance.GetActivity();
			if (activity != null)
			{
				// Show Consent Strings
				if(Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("IABUSPrivacy_String"))
				{
					// These values are read from persistent data under their IAB key names, with
					// "MISSING" or 0 shown when absent.
					Ivory_Java.Instance.Debug.ImGuiTextWrapped(PlatformHelper.Instance.GetPersistentData("IABUSPrivacy_String", "MISSING"));
				}
				if(Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("IABTCF_TCString"))
				{
					Ivory_Java.Instance.Debug.ImGuiTextWrapped(PlatformHelper.Instance.GetPersistentData("IABTCF_TCString", "MISSING"));
				}
				if(Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("IABTCF_gdprApplies"))
				{
					Ivory_Java.Instance.Debug.ImGuiTextWrapped(String.valueOf(PlatformHelper.Instance.GetPersistentData("IABTCF_gdprApplies", 0)));
				}


				if(Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Consent UI Info"))
				{
					Ivory_Java.Instance.Debug.ImGuiText("Is Consent UI Shown:" + _sdk.isBannerShown(activity));
					Ivory_Java.Instance.Debug.ImGuiText("Should Show Consent UI:" + _sdk.shouldShowBanner());
					Ivory_Java.Instance.Debug.ImGuiText("Show Consent UI Reason:" + _sdk.showBannerReason());
				}

				if( Ivory_Java.Instance.Debug.ImGuiButton("Show Consent UI") ) { PlatformHelper.Instance.RunOnUiThread( () -> _sdk.showBannerUI(activity) ); }
				if( Ivory_Java.Instance.Debug.ImGuiButton("Show Detailed Consent UI") ) { PlatformHelper.Instance.RunOnUiThread( () -> _sdk.showPreferenceCenterUI(activity) ); }
			}
		}
	}

	/**
	 * Shows the banner whether or not the SDK thinks it is needed, then tells native code; returns
	 * false without touching the SDK when there is no activity. Requires _sdk from Initialize.
	 */
	private boolean ShowConsentUI()
	{
		AppCompatActivity activity  = (AppCompatActivity)PlatformHelper.Instance.GetActivity();
		if(activity != null)
		{
			_sdk.showBannerUI( activity );
			OnConsentUIShown();
			return true;
		}

		return false;
	}

	/**
	 * Same flow as ShowConsentUI but opens the preference center.
	 */
	private boolean ShowDetailedConsentUI()
	{
		AppCompatActivity activity  = (AppCompatActivity)PlatformHelper.Instance.GetActivity();
		if(activity != null)
		{
			_sdk.showPreferenceCenterUI( activity );
			OnConsentUIShown();
			return true;
		}

		return false;
	}

	/**
	 * Unlike ShowConsentUI, this shows UI only when the SDK reports that the banner should show;
	 * returns false when it should not or no activity exists.
	 */
	private boolean TryShowConsentUI()
	{
		if(_sdk.shouldShowBanner())
		{
			AppCompatActivity activity = (AppCompatActivity) PlatformHelper.Instance.GetActivity();
			if (activity != null)
			{
				_sdk.setupUI(activity, 0);
				OnConsentUIShown();
				return true;
			}
		}

		return false;
	}

	private String GetConsentJSForWebView()
	{
		return _sdk.getOTConsentJSForWebView();
	}
	
	/**
	 * category is a ConsentCategory ordinal, and the result is a ConsentStatus ordinal. For
	 * example, Performance maps to group C0002: an SDK status of 1 returns ConsentGiven, 0 returns
	 * ConsentNotGiven, and any other value returns NotSet.
	 */
	private int GetUserConsentStatus(int category)
	{
		Ivory_Java.ConsentCategory ivoryCategory = Ivory_Java.ConsentCategory.values()[category];
		String groupId;
		int oneTrustConsentStatus;

		// Early out if consent category is not in map, or the system has not been initialized
		if(_sdk == null || !_IvoryToOneTrustConsentCategoryMap.containsKey(ivoryCategory))
			return Ivory_Java.ConsentStatus.ValueUnavailable.ordinal();

		groupId = _IvoryToOneTrustConsentCategoryMap.get(ivoryCategory);
		oneTrustConsentStatus = _sdk.getConsentStatusForGroupId(groupId);

		if (oneTrustConsentStatus == 1)
			return Ivory_Java.ConsentStatus.ConsentGiven.ordinal();

		else if (oneTrustConsentStatus == 0)
			return Ivory_Java.ConsentStatus.ConsentNotGiven.ordinal();

		return Ivory_Java.ConsentStatus.NotSet.ordinal();
	}

	/**
	 * Prefers the type mapped during this session's start and falls back to the value persisted by
	 * an earlier successful start.
	 */
	private int GetConsentUIType()
	{
		if(_consentUIType != Ivory_Java.ConsentUIType.ValueUnavailable)
			return _consentUIType.ordinal();

		return PlatformHelper.Instance.GetPersistentData("last_consent_ui_type", Ivory_Java.ConsentUIType.ValueUnavailable.ordinal());
	}

	/**
	 * Reads the three asset files on a new single worker thread and calls the SDK and callback on
	 * the UI thread. The files are read in order domain, IAB, Google, and the first empty or
	 * unreadable one stops the load and reports false.
	 */
	private void SetOfflineData(Context context, OfflineDataListener callback)
	{
		ExecutorService executorService = Executors.newSingleThreadExecutor();

		executorService.execute( () ->
		{
			try
			{
				// Assemble offline data json
				JSONObject offlineData = new JSONObject();

				// OTData
				String otFileData = ReadAssetFile(context, _offlineDomainDataPath);
				if (TextUtils.isEmpty(otFileData))
				{
					PlatformHelper.Instance.RunOnUiThread( () -> callback.onCompleted(false) );
					return;
				}
				JSONObject otData = new JSONObject(otFileData);
				// The domain data sits at the top level under otData, while both vendor lists nest
				// under vendorListData.
				offlineData.put("otData", otData);

				// VendorListData
				JSONObject vendorListData = new JSONObject();

				// IAB Data
				String iabFileData = ReadAssetFile(context, _offlineIABVendorsPath);
				if (TextUtils.isEmpty(iabFileData))
				{
					PlatformHelper.Instance.RunOnUiThread( () -> callback.onCompleted(false) );
					return;
				}
				JSONObject iabData = new JSONObject(iabFileData);
				vendorListData.put("iabData", iabData);

				// Google Data
				String googleFileData = ReadAssetFile(context, _offlineGoogleVendorsPath);
				if (TextUtils.isEmpty(googleFileData))
				{
					PlatformHelper.Instance.RunOnUiThread( () -> callback.onCompleted(false) );
					return;
				}
				JSONObject googleData = new JSONObject(googleFileData);
				vendorListData.put("googleData", googleData);

				// Add vendor list to offline data
				if (vendorListData.length() > 0)
				{
					offlineData.put("vendorListData", vendorListData);
				}

				// Set data
				PlatformHelper.Instance.RunOnUiThread( () ->
				{
					// The offline data is handed to the SDK before the callback, so
					// InitializeOneTrust starts the SDK with it already set.
					_sdk.setOTOfflineData(offlineData);
					callback.onCompleted(true);
				} );

			}
			catch (JSONException inner)
			{
				// Malformed JSON in any file ends up here and also reports false.
				PlatformHelper.Instance.LogErrorNative("Error setting offline data: " + inner.getMessage());
				PlatformHelper.Instance.RunOnUiThread( () -> callback.onCompleted(false) );
			}
		});
		// shutdown lets the queued task finish and the worker thread exit, and no further tasks
		// are accepted.
		executorService.shutdown();
	}

	/**
	 * Returns null on IOException and decodes with the platform default charset; callers test with
	 * TextUtils.isEmpty, so a missing file and an empty file both count as failure.
	 */
	private String ReadAssetFile(Context context, String fileName)
	{
		String content = null;
		InputStream inputStream = null;
		try
		{
			inputStream = context.getAssets().open(fileName);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);

			inputStream.close();
			content = new String(buffer);
		}
		catch (IOException inner)
		{
			PlatformHelper.Instance.LogErrorNative("Error reading file: " + fileName + ", " + inner.getMessage());
		} finally {
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ignored) { }
			}
		}
		return content;
	}

	// Native bridges
	private native void OnInitializedNative();
	/**
	 * These JNI hooks carry results to native code: start success or failure, consent UI shown or
	 * hidden, consent changes, and the country and region codes from domain info.
	 */
	private native void OnInitializeFailedNative(String otErrorResponse);
	private native void OnConsentUIHidden();
	private native void OnConsentUIShown();
	private native void OnSdkConsentChanged();
	private native void SetUserProfileCountryCode(String countryCode);
	private native void SetUserProfileRegionCode(String regionCode);

	// Ignored callbacks
	@Override public void onShowVendorList() { }
	@Override public void onHideVendorList() { }

	/**
	 * Vendor-list and SDK-list UI events, plus legitimate-interest toggles, neither log analytics
	 * nor notify native code.
	 */
	@Override public void onShowSdkList() { }
	@Override public void onHideSdkList() { }
	@Override public void onSDKNoAction(String id) { }
	@Override public void onVendorListRejectAll() { }
	@Override public void onVendorListAcceptAll() { }
	@Override public void onVendorListVendorLegitimateInterestChanged(String vendorId, int status) { }
	@Override public void onVendorConfirmChoices() { }
	@Override public void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int status) { }

	/**
	 * Does nothing; the SDK and its listener stay in place.
	 */
	private void Disable() { }
};
