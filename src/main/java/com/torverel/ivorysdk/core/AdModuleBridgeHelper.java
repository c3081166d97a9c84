/*
 * Connects native ad code to ad network adapters. Subclasses supply the per-network load, show,
 * reload and unload operations. This class keeps registries of banner and interstitial instances,
 * hands each network callback to the instance that owns the reference, and forwards the result to
 * native methods. A banner instance is a FrameLayout holding network banner views, and it can
 * place itself in the activity's content view at a position computed natively in dp.
 * Activity-scoped instances keep one network reference per live activity and report only the
 * focused one, replaying stored state when focus moves; single instances keep one reference.
 * Initialize(String) stores the display density used for all dp-to-pixel conversion, so banners
 * created before it succeeds are sized at density 1.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdModuleBridgeHelper
{
    /**
     * Registries that the dispatch methods search in insertion order. LoadBanner and
     * LoadInterstitial add entries, and the matching Unload methods remove them, so a destroyed
     * instance no longer receives network callbacks.
     */
    private final ArrayList<BannerAdInstance>       _bannerAdInstances      = new ArrayList<>();
    private final ArrayList<InterstitialAdInstance> _interstitialAdInstances = new ArrayList<>();

    protected static native boolean TrySettingAdNetworkInitialized(String adNetwork);
    protected static native boolean IsAdNetworkInitialized(String adNetwork);
    protected native String GetAdNetworkIdValue(String adNetworkTag, String key);

    protected native void OnInitializedNative();
    protected native void OnInitializeFailedNative(String error);

    /**
     * Rewarded video callbacks pass the network's own object straight to native. Unlike banners
     * and interstitials, there is no wrapper instance and no dispatch loop for them in this class.
     */
    protected native void OnRewardedVideoLoadingNative(Object rewardedVideo);
    protected native void OnRewardedVideoLoadedNative(Object rewardedVideo);
    protected native void OnRewardedVideoLoadFailedNative(Object rewardedVideo, String error);
    protected native void OnRewardedVideoWillShowNative(Object rewardedVideo);
    protected native void OnRewardedVideoShownNative(Object rewardedVideo);
    protected native void OnRewardedVideoPlayFailedNative(Object rewardedVideo, String error);
    protected native void OnRewardedVideoRewardedNative(Object rewardedVideo, String rewardKey);
    protected native void OnRewardedVideoWillHideNative(Object rewardedVideo);
    protected native void OnRewardedVideoHiddenNative(Object rewardedVideo);
    protected native void OnRewardedVideoExpiredNative(Object rewardedVideo);
    protected native void OnRewardedVideoClickedNative(Object rewardedVideo);

    /**
     * Banner and interstitial callbacks take the wrapper instance, not the network reference.
     * Native code therefore sees one stable object per placement, however many per-activity
     * references sit behind it.
     */
    private native void OnBannerLoadingNative(BannerAdInstance banner);
    private native void OnBannerLoadedNative(BannerAdInstance banner);
    private native void OnBannerLoadFailedNative(BannerAdInstance banner, String error);
    private native void OnBannerShownNative(BannerAdInstance banner);
    private native void OnBannerHiddenNative(BannerAdInstance banner);
    private native void OnBannerModalShownNative(BannerAdInstance banner);
    private native void OnBannerModalHiddenNative(BannerAdInstance banner);
    private native void OnBannerModalClickedNative(BannerAdInstance banner);

    private native void OnInterstitialLoadingNative(InterstitialAdInstance interstitial);
    private native void OnInterstitialLoadedNative(InterstitialAdInstance interstitial);
    private native void OnInterstitialLoadFailedNative(InterstitialAdInstance interstitial, String error);
    private native void OnInterstitialWillShowNative(InterstitialAdInstance interstitial);
    private native void OnInterstitialShownNative(InterstitialAdInstance interstitial);
    private native void OnInterstitialWillHideNative(InterstitialAdInstance interstitial);
    private native void OnInterstitialHiddenNative(InterstitialAdInstance interstitial);
    private native void OnInterstitialExpiredNative(InterstitialAdInstance interstitial);
    private native void OnInterstitialClickedNative(InterstitialAdInstance interstitial);

    private native void OnAdImpressionTrackedNative(String adNetworkTag);

    /**
     * Returns the banner's left and top offsets in dp at indexes 0 and 1, from the banner and
     * parent sizes also given in dp; AttachToRootView converts them back to pixels.
     */
    private native float[] BannerComputePosition(BannerAdInstance bannerAd, float bannerWidth, float bannerHeight, float parentWidth, float parentHeight);

    /**
     * The handle returned by LoadRewardedVideo is the network's own object, and the other rewarded
     * methods take it as their argument.
     */
    protected abstract Object LoadRewardedVideo(String adUnitId);
    protected abstract boolean IsRewardedVideoLoaded(Object rewardedVideoReference);
    protected abstract boolean ShowRewardedVideo(Object rewardedVideoReference);
    protected abstract boolean ReloadRewardedVideo(Object rewardedVideoReference);
    protected abstract void UnloadRewardedVideo(Object rewardedVideoReference);

    /**
     * A null return means no reference was made; each caller in this class checks for null and
     * either skips the activity or tries again later.
     */
    protected abstract Object LoadInterstitial(Activity activity, String adUnitId, String bidderName, JSONObject bidderParamsJSON);
    protected abstract boolean IsInterstitialLoaded(Object interstitialReference);
    protected abstract boolean ShowInterstitial(Object interstitialReference);
    protected abstract boolean ReloadInterstitial(Object interstitialReference);
    protected abstract void UnloadInterstitial(Object interstitialReference);

    /**
     * Same null convention as LoadInterstitial; the returned reference must expose the view the
     * network renders, which banner instances add as a child.
     */
    protected abstract BannerReference LoadBanner(Activity activity, String adUnitId, float adWidth, float adHeight, String bidderName, JSONObject bidderParamsJSON);
    protected abstract boolean ShowBanner(BannerReference bannerReference);
    protected abstract boolean HideBanner(BannerReference bannerReference);
    protected abstract boolean ReloadBanner(BannerReference bannerReference);
    protected abstract void UnloadBanner(BannerReference bannerReference);

    /**
     * Network-specific setup, called from the private Initialize(String) only after the display
     * density has been stored.
     */
    protected abstract boolean Initialize(Activity activity, String config);
    /**
     * Default accepts any config; subclasses override it when they need to parse one.
     */
    protected boolean LoadConfig(String config)
    {
        return true;
    }
    protected void RenderDebug()
    {
        // Do nothing
    }

    /**
     * View container for one banner placement that also listens for activity lifecycle events.
     * Subclasses decide how many network references back it. The base constructor registers it as
     * a lifecycle listener and only Destroy unregisters it, so an instance keeps getting callbacks
     * until it is destroyed.
     */
    public abstract static class BannerAdInstance extends FrameLayout implements PlatformHelper.IvoryActivityLifecycleListener
    {
        /**
         * The ad unit arrays are parallel: adUnitId.length sets the count, and width, height,
         * bidderName and bidderParamsJSON must be at least that long or indexing throws. adWidth
         * and adHeight are the container size in dp.
         */
        public BannerAdInstance(AdModuleBridgeHelper adModuleBridgeHelper, String name, float adWidth, float adHeight, String[] adUnitId, float[] width, float[] height, String[] bidderName, String[] bidderParamsJSON)
        {
            super(PlatformHelper.Instance.GetApplication());
            _adModuleBridgeHelper = adModuleBridgeHelper;
            _name = name;
            _width = adWidth;
            _height = adHeight;
            for(int i = 0; i < adUnitId.length; i++)
            {
                JSONObject bidderParamsJson = null;
                // Null or empty params give a null JSON object. A parse error is printed and also
                // leaves null, so the ad unit is still added, just without bidder params.
                if(bidderParamsJSON[i] != null && !bidderParamsJSON[i].isEmpty())
                {
                    try { bidderParamsJson = JSONHelper.JsonStringToJson(bidderParamsJSON[i], false); }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                _adUnitDatas.add(new AdUnitData(adUnitId[i], width[i], height[i], bidderName[i], bidderParamsJson));
            }

            // Pixels = dp × display density. For example, 320 × 50 dp at density 2.625 gives 840 ×
            // 131 px, since the cast truncates 131.25. A width of 0 or less fills the parent's
            // width instead.
            setLayoutParams(new LayoutParams(_width > 0 ? (int)(_width * _adModuleBridgeHelper._displayDensity) : LayoutParams.MATCH_PARENT, (int)(_height * _adModuleBridgeHelper._displayDensity)));
            // Registration lasts until Destroy; lifecycle events drive the per-activity behaviour
            // of the subclasses.
            PlatformHelper.Instance.AddIvoryActivityLifecycleListener(this);
        }

        public abstract boolean Reload(boolean fromStart);
        public abstract boolean Show();
        public abstract boolean Hide();
        public abstract boolean IsShown();
        public abstract boolean IsLoading();
        public abstract boolean IsLoaded();
        public abstract boolean HasLoadFailed();

        public abstract boolean OnBannerViewLoaded(BannerReference bannerReference);
        public abstract boolean OnBannerViewLoadFailed(BannerReference bannerReference, String error);

        protected abstract void CreateBannerReferences();
        protected abstract void DestroyBannerReferences();
        protected abstract boolean HandlesBannerReference(BannerReference bannerReference);

        /**
         * Only unregisters the listener; subclasses override this to also remove the view and
         * unload their references, and they call this first.
         */
        public void Destroy()
        {
            PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this);
        }

        public void SetAutoAttachToRootView(boolean autoAttach)
        {
            _autoAttachToRootView = autoAttach;
        }

        public boolean GetAutoAttachToRootView()
        {
            return _autoAttachToRootView;
        }

        /**
         * Puts the banner into the activity's content view and sets its margins from the natively
         * computed position. There are three cases: no parent, so it is added; a parent from
         * another activity or one that is not the content view, so it is moved; already in this
         * activity's content view, so only the margins are refreshed.
         */
        public void AttachToRootView(Activity activity)
        {
            ViewGroup contentView = (ViewGroup)getParent();
            if(contentView == null)
            {
                contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                contentView.addView(this);
            }
            else if(!contentView.getContext().equals(activity) || contentView.getId() != android.R.id.content)
            {
                // A view may have only one parent, so it is removed from the old one before
                // addView, which throws if the view is still attached.
                contentView.removeView(this);
                contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                contentView.addView(this);
            }

            // The unqualified LayoutParams here is FrameLayout's, the same type the constructor
            // set, so the cast matches what this class assigned.
            LayoutParams lp = (LayoutParams)this.getLayoutParams();
            // A MATCH_PARENT width, which is negative, is replaced by the content view's width.
            // Example at density 2: a 640 × 100 px banner in a 1080 × 1920 px parent passes 320,
            // 50, 540 and 960; a result of [110, 910] becomes margins of 220 and 1820 px. The
            // content view reports zero size until it has been laid out.
            float[] adPosition = _adModuleBridgeHelper.BannerComputePosition(this,
                    (lp.width > 0 ? lp.width : contentView.getWidth()) / _adModuleBridgeHelper._displayDensity,
                    lp.height / _adModuleBridgeHelper._displayDensity,
                    contentView.getWidth() / _adModuleBridgeHelper._displayDensity,
                    contentView.getHeight() / _adModuleBridgeHelper._displayDensity);

            // The int casts truncate, so margins can be up to one pixel short of the exact
            // product.
            lp.leftMargin = (int)(adPosition[0] * _adModuleBridgeHelper._displayDensity);
            lp.topMargin = (int)(adPosition[1] * _adModuleBridgeHelper._displayDensity);
            setLayoutParams(lp);

        }

        /**
         * Removes the banner only when its parent is a content view; a banner placed in some other
         * parent is left where it is.
         */
        public void DetachFromRootView()
        {
            ViewGroup contentView = (ViewGroup)getParent();
            if(contentView != null && contentView.getId() == android.R.id.content)
            {
                contentView.removeView(this);
            }
        }

        /**
         * Has no bounds check. The index is read only when new references are created, so
         * references that already exist keep the ad unit they were loaded with.
         */
        private void SetAdUnitIndex(int adUnitIndex)
        {
            _adUnitDataIndex = adUnitIndex;
        }

        protected AdUnitData GetCurrentAdUnitData()
        {
            // Throws IndexOutOfBoundsException when the index is out of range, including when no
            // ad units were configured.
            return _adUnitDatas.get(_adUnitDataIndex);
        }

        /**
         * Empty defaults, so each subclass overrides only the lifecycle events it reacts to.
         */
        @Override public void OnActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void OnActivityStarted(Activity activity) { }
        @Override public void OnActivityResumed(Activity activity){ }
        @Override public void OnActivityPaused(Activity activity) { }
        @Override public void OnActivityStopped(Activity activity) { }
        @Override public void OnActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) { }
        @Override public void OnActivityDestroyed(Activity activity) { }

        /**
         * One entry per configured ad unit. Its width and height are the dp size requested from
         * the network, separate from the container's own size.
         */
        private static class AdUnitData
        {
            public String _adUnitId;
            public float _width;
            public float _height;
            public String _bidderName;
            public JSONObject _bidderParamsJSON;

            AdUnitData(String adUnitId, float width, float height, String bidderName, JSONObject bidderParamsJSON)
            {
                _adUnitId = adUnitId;
                _width = width;
                _height = height;
                _bidderName = bidderName;
                _bidderParamsJSON = bidderParamsJSON;
            }
        }

        /**
         * Per-reference load state, set by reloads and by the network's load callbacks.
         */
        protected enum LoadState
        {
            Loading,
            Loaded,
            LoadFailed
        }

        /**
         * Position in _adUnitDatas chosen by SetAdUnitIndex; starts at the first configured unit.
         */
        private int                     _adUnitDataIndex    = 0;
        private ArrayList<AdUnitData>   _adUnitDatas        = new ArrayList<>();

        protected final AdModuleBridgeHelper _adModuleBridgeHelper;
        private String _name;
        private float _width;
        private float _height;

        /**
         * When true, resume, orientation and layout updates re-attach the banner to the current
         * activity's content view.
         */
        protected boolean _autoAttachToRootView = false;
    }

    /**
     * Keeps one network banner per live activity so each has its own loaded ad. Only the banner of
     * _focusedActivity is a child of this container, and only its load events reach native code.
     * Focus moves on resume, and the stored state is replayed so native code matches the newly
     * focused activity.
     */
    protected static class ActivityBannerAdInstance extends BannerAdInstance
    {
        public ActivityBannerAdInstance(AdModuleBridgeHelper adModuleBridgeHelper, String name, float adWidth, float adHeight, String[] adUnitId, float[] width, float[] height, String[] bidderName, String[] bidderParamsJSON)
        {
            super(adModuleBridgeHelper, name, adWidth, adHeight, adUnitId, width, height, bidderName, bidderParamsJSON);
            // Focus is set before CreateBannerReferences, which uses it to pick the single view to
            // add as a child.
            _focusedActivity = PlatformHelper.Instance.GetActivity();
            CreateBannerReferences();
        }

        @Override
        protected void CreateBannerReferences()
        {
            // Finishing activities are skipped. A null reference is dropped here, but
            // OnActivityCreated loads one for each activity created later.
            for(Activity activity : PlatformHelper.Instance.GetActivities())
            {
                if (activity.isFinishing())
                {
                    continue;
                }

                // All references created in one pass use the same current ad unit.
                BannerReference reference = _adModuleBridgeHelper.LoadBanner(activity,
                        GetCurrentAdUnitData()._adUnitId,
                        GetCurrentAdUnitData()._width,
                        GetCurrentAdUnitData()._height,
                        GetCurrentAdUnitData()._bidderName,
                        GetCurrentAdUnitData()._bidderParamsJSON);
                if(reference != null)
                {
                    _bannerReferences.put(reference, LoadState.Loading);
                    if(activity.equals(_focusedActivity))
                    {
                        // Views of other activities are only recorded in the map; each is added
                        // when its activity resumes.
                        addView(reference.GetBannerView());
                    }
                }
            }
        }

        @Override
        protected void DestroyBannerReferences()
        {
            // Child views are removed before unloading, so the container never holds the view of a
            // banner that has been unloaded.
            removeAllViews();
            for(BannerReference reference : _bannerReferences.keySet())
            {
                _adModuleBridgeHelper.UnloadBanner(reference);
            }

            _bannerReferences.clear();
        }

        @Override
        protected boolean HandlesBannerReference(BannerReference bannerReference)
        {
            return _bannerReferences.containsKey(bannerReference);
        }

        @Override
        public void Destroy()
        {
            // Unregisters first, then removes the banner from any parent (not only a content view,
            // unlike DetachFromRootView), then unloads every reference.
            super.Destroy();
            ViewGroup contentView = (ViewGroup)getParent();
            if(contentView != null)
            {
                contentView.removeView(this);
            }
            DestroyBannerReferences();
        }

        @Override
        public boolean Reload(boolean fromStart)
        {
            // Becomes true only when the focused activity's reference is reloaded. Background
            // references are still reloaded but do not change the result and do not notify native
            // code.
            boolean hasReloaded = false;
            for(Map.Entry<BannerReference, LoadState> entry : _bannerReferences.entrySet())
            {
                // A reference still loading is never restarted. Example: with the focused one
                // Loaded and another LoadFailed, Reload(false) reloads only the other and returns
                // false, while Reload(true) reloads both and returns true.
                if((fromStart && entry.getValue() != LoadState.Loading) || entry.getValue() == LoadState.LoadFailed)
                {
                    if (_adModuleBridgeHelper.ReloadBanner(entry.getKey()))
                    {
                        // The state becomes Loading only after ReloadBanner accepts the request;
                        // on refusal the old state stays, so a later call can try again.
                        entry.setValue(LoadState.Loading);
                        if (_focusedActivity != null && _focusedActivity.equals(entry.getKey().GetBannerView().getContext()))
                        {
                            hasReloaded = true;
                            _adModuleBridgeHelper.OnBannerLoadingNative(this);
                        }
                    }
                }
            }
            return hasReloaded;
        }

        @Override
        public boolean Show()
        {
            boolean hasShown = false;
            for(BannerReference reference : _bannerReferences.keySet())
            {
                // |= does not short-circuit, so every reference is asked to show, background
                // activities included. The result is true if any of them succeeded.
                hasShown |= _adModuleBridgeHelper.ShowBanner(reference);
            }
            return hasShown;
        }

        @Override
        public boolean Hide()
        {
            boolean hasHidden = true;
            for(BannerReference reference : _bannerReferences.keySet())
            {
                // &= also calls HideBanner on each reference. The result is true only if all of
                // them hid, and true when there are no references.
                hasHidden &= _adModuleBridgeHelper.HideBanner(reference);
            }
            return hasHidden;
        }

        @Override
        public boolean IsShown()
        {
            // True as soon as any reference is shown, checked through IsBannerShown, which tests
            // view visibility unless a subclass overrides it.
            for(BannerReference reference : _bannerReferences.keySet())
            {
                if(_adModuleBridgeHelper.IsBannerShown(reference))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean IsLoading()
        {
            for(LoadState loadState : _bannerReferences.values())
            {
                if(loadState == LoadState.Loading)
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean IsLoaded()
        {
            // Requires every reference to be Loaded, so an instance with no references reports
            // true.
            for(LoadState loadState : _bannerReferences.values())
            {
                if(loadState != LoadState.Loaded)
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean HasLoadFailed()
        {
            for(LoadState loadState : _bannerReferences.values())
            {
                if(loadState == LoadState.LoadFailed)
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean OnBannerViewLoaded(BannerReference bannerReference)
        {
            // Returning true tells OnBannerLoaded to stop searching. The state is updated for
            // background references too, but only the focused activity's load reaches native code.
            if(_bannerReferences.containsKey(bannerReference))
            {
                _bannerReferences.put(bannerReference, LoadState.Loaded);
                if(_focusedActivity != null && _focusedActivity.equals(bannerReference.GetBannerView().getContext()))
                {
                    _adModuleBridgeHelper.OnBannerLoadedNative(this);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnBannerViewLoadFailed(BannerReference bannerReference, String error)
        {
            if(_bannerReferences.containsKey(bannerReference))
            {
                _bannerReferences.put(bannerReference, LoadState.LoadFailed);
                if(_focusedActivity != null && _focusedActivity.equals(bannerReference.GetBannerView().getContext()))
                {
                    _adModuleBridgeHelper.OnBannerLoadFailedNative(this, error);
                }
                return true;
            }
            return false;
        }

        @Override
        public void OnActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // When the focused activity was destroyed or none existed, the first newly created
            // activity becomes the focus.
            if(_focusedActivity == null)
            {
                _focusedActivity = activity;
            }
            // Keeps at most one reference per activity; an activity already covered, for example
            // by the constructor, is left alone.
            for(BannerReference reference : _bannerReferences.keySet())
            {
                if(activity.equals(reference.GetBannerView().getContext()))
                {
                    return;
                }
            }

            BannerReference bannerReference = _adModuleBridgeHelper.LoadBanner(activity,
                    GetCurrentAdUnitData()._adUnitId,
                    GetCurrentAdUnitData()._width,
                    GetCurrentAdUnitData()._height,
                    GetCurrentAdUnitData()._bidderName,
                    GetCurrentAdUnitData()._bidderParamsJSON);
            if(bannerReference != null)
            {
                // IsShown runs before the new reference is added to the map, so it reflects the
                // existing banners. If any is visible, the new one is shown too, keeping
                // visibility the same across activities.
                if(IsShown())
                {
                    _adModuleBridgeHelper.ShowBanner(bannerReference);
                }
                _bannerReferences.put(bannerReference, LoadState.Loading);
                if(activity.equals(_focusedActivity))
                {
                    // Native code hears Loading only when the new activity is the focus; otherwise
                    // the state is replayed when it resumes.
                    _adModuleBridgeHelper.OnBannerLoadingNative(this);
                }
            }
        }

        @Override
        public void OnActivityResumed(Activity activity)
        {
            boolean isFocusChange = false;
            if(!activity.equals(_focusedActivity))
            {
                isFocusChange = true;
                _focusedActivity = activity;
            }

            if(_autoAttachToRootView)
            {
                // The attach is posted so it runs after the current message, once layout has given
                // the content view a size. The flag is checked again inside because
                // DisableBannerAutoPosition may clear it before the runnable runs.
                activity.getWindow().getDecorView().findViewById(android.R.id.content).post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_autoAttachToRootView)
                            {
                                AttachToRootView(activity);
                            }
                        }
                    });
            }

            for(Map.Entry<BannerReference, LoadState> entry : _bannerReferences.entrySet())
            {
                // Looks for the resumed activity's reference; the break below relies on there
                // being at most one per activity.
                if(activity.equals(entry.getKey().GetBannerView().getContext()))
                {
                    View bannerView = entry.getKey().GetBannerView();
                    ViewGroup parent = ((ViewGroup)bannerView.getParent());
                    // Re-adds the view if OnActivityPaused removed it or if it sits under another
                    // parent; it must be detached from that parent first.
                    if(parent != this)
                    {
                        if (parent != null)
                        {
                            parent.removeView(entry.getKey().GetBannerView());
                        }
                        addView(entry.getKey().GetBannerView());
                    }

                    // On a focus change, the stored state is replayed so native code reflects the
                    // new activity's banner. For example, a load that failed in the background is
                    // reported as failed with a fixed message, since the original error is not
                    // kept.
                    if(isFocusChange)
                    {
                        switch(entry.getValue())
                        {
                            case Loading:
                            {
                                _adModuleBridgeHelper.OnBannerLoadingNative(this);
                                break;
                            }
                            case Loaded:
                            {
                                _adModuleBridgeHelper.OnBannerLoadedNative(this);
                                break;
                            }
                            case LoadFailed:
                            {
                                _adModuleBridgeHelper.OnBannerLoadFailedNative(this, "Has failed to load in background");
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void OnActivityPaused(Activity activity)
        {
            // Takes the paused activity's view out of the container; OnActivityResumed puts it
            // back.
            for(BannerReference reference : _bannerReferences.keySet())
            {
                if(activity.equals(reference.GetBannerView().getContext()))
                {
                    removeView(reference.GetBannerView());
                    break;
                }
            }
        }

        @Override
        public void OnActivityStopped(Activity activity)
        {
            // Only stopping the focused activity detaches the container. The auto-attach flag is
            // kept, so the next resume attaches it again.
            if(activity.equals(_focusedActivity))
            {
                DetachFromRootView();
            }
        }

        @Override
        public void OnActivityDestroyed(Activity activity)
        {
            for(BannerReference reference : _bannerReferences.keySet())
            {
                if(activity.equals(reference.GetBannerView().getContext()))
                {
                    // The loop breaks right after this removal, so the HashMap iterator is never
                    // advanced after the map changes, which would throw
                    // ConcurrentModificationException.
                    _bannerReferences.remove(reference);
                    _adModuleBridgeHelper.UnloadBanner(reference);
                    break;
                }
            }

            if(activity.equals(_focusedActivity))
            {
                // With focus cleared, the next created or resumed activity takes it over.
                _focusedActivity = null;
            }
        }

        /**
         * Network reference mapped to its last known load state, at most one entry per activity.
         */
        private HashMap<BannerReference, LoadState>    _bannerReferences = new HashMap<>();
        private Activity                               _focusedActivity = null;
    }

    /**
     * Backs the placement with one network banner, created in the activity that is current at
     * construction. Every event is reported to native code without focus filtering, and resume
     * only re-attaches the container.
     */
    public static class SingleBannerAdInstance extends BannerAdInstance
    {
        public SingleBannerAdInstance(AdModuleBridgeHelper adModuleBridgeHelper, String name, float adWidth, float adHeight, String[] adUnitId, float[] width, float[] height, String[] bidderName, String[] bidderParamsJSON)
        {
            super(adModuleBridgeHelper, name, adWidth, adHeight, adUnitId, width, height, bidderName, bidderParamsJSON);
            CreateBannerReferences();
        }

        @Override
        protected void CreateBannerReferences()
        {
            Activity activity = PlatformHelper.Instance.GetActivity();
            // With no usable activity, no reference is made, and every query and command returns
            // false until CreateBannerReferences runs again.
            if(activity != null && !activity.isFinishing())
            {
                _bannerReference = _adModuleBridgeHelper.LoadBanner(activity,
                        GetCurrentAdUnitData()._adUnitId,
                        GetCurrentAdUnitData()._width,
                        GetCurrentAdUnitData()._height,
                        GetCurrentAdUnitData()._bidderName,
                        GetCurrentAdUnitData()._bidderParamsJSON);
                if(_bannerReference != null)
                {
                    _state = LoadState.Loading;

                    addView(_bannerReference.GetBannerView());
                }
            }
        }

        @Override
        protected void DestroyBannerReferences()
        {
            removeAllViews();
            if(_bannerReference != null)
            {
                _adModuleBridgeHelper.UnloadBanner(_bannerReference);
            }
            // Cleared so queries report false and later network callbacks no longer match this
            // instance.
            _bannerReference = null;
        }

        @Override
        protected boolean HandlesBannerReference(BannerReference bannerReference)
        {
            // Compares by identity: only the exact reference object returned by LoadBanner
            // matches.
            return _bannerReference != null && _bannerReference == bannerReference;
        }

        @Override
        public void Destroy()
        {
            super.Destroy();
            // Resets the state to its initial value, detaches from the content view, then unloads
            // the reference.
            _state = LoadState.Loading;
            DetachFromRootView();
            DestroyBannerReferences();
        }

        @Override
        public boolean Reload(boolean fromStart)
        {
            // Same rule as the per-activity version: restart on fromStart unless already loading,
            // otherwise only after a failure. Returns true only when ReloadBanner accepts the
            // request.
            if(_bannerReference != null && ((fromStart && _state != LoadState.Loading) || _state == LoadState.LoadFailed))
            {
                if(_adModuleBridgeHelper.ReloadBanner(_bannerReference))
                {
                    _state = LoadState.Loading;
                    _adModuleBridgeHelper.OnBannerLoadingNative(this);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean Show()
        {
            return _bannerReference != null && _adModuleBridgeHelper.ShowBanner(_bannerReference);
        }

        @Override
        public boolean Hide()
        {
            return _bannerReference != null && _adModuleBridgeHelper.HideBanner(_bannerReference);
        }

        @Override
        public boolean IsShown()
        {
            return _bannerReference != null && _adModuleBridgeHelper.IsBannerShown(_bannerReference);
        }

        @Override
        public boolean IsLoading()
        {
            return _bannerReference != null && _state == LoadState.Loading;
        }

        @Override
        public boolean IsLoaded()
        {
            return _bannerReference != null && _state == LoadState.Loaded;
        }

        @Override
        public boolean HasLoadFailed()
        {
            return _bannerReference != null && _state == LoadState.LoadFailed;
        }

        @Override
        public boolean OnBannerViewLoaded(BannerReference bannerReference)
        {
            if(_bannerReference != null && _bannerReference == bannerReference)
            {
                _state = LoadState.Loaded;
                _adModuleBridgeHelper.OnBannerLoadedNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnBannerViewLoadFailed(BannerReference bannerReference, String error)
        {
            if(_bannerReference != null && _bannerReference == bannerReference)
            {
                _state = LoadState.LoadFailed;
                _adModuleBridgeHelper.OnBannerLoadFailedNative(this, error);
                return true;
            }
            return false;
        }

        @Override
        public void OnActivityResumed(Activity activity)
        {
            // Only re-attaches the container; the single reference stays bound to the activity it
            // was loaded in.
            if(_autoAttachToRootView)
            {
                activity.getWindow().getDecorView().findViewById(android.R.id.content).post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (_autoAttachToRootView)
                                {
                                    AttachToRootView(activity);
                                }
                            }
                        });
            }
        }

        /**
         * Null when no activity was available or the load returned null; every public query checks
         * it first.
         */
        BannerReference _bannerReference = null;
        LoadState       _state   = LoadState.Loading;
    }

    /**
     * Interstitial placement keyed in the helper's registry by ad unit ID. Each
     * OnInterstitialReference handler returns true only when the instance owns the reference,
     * which stops the helper's dispatch loop.
     */
    private abstract static class InterstitialAdInstance
    {
        /**
         * ReadyToLoad is the initial state for single instances and the state after an ad is
         * hidden. Showing lasts from will-show until hidden.
         */
        protected enum State
        {
            ReadyToLoad,
            Loading,
            Loaded,
            LoadFailed,
            Expired,
            Showing
        }

        InterstitialAdInstance(AdModuleBridgeHelper adModuleBridgeHelper, String adUnitId, String bidderName, JSONObject bidderParamsJSON)
        {
            _adModuleBridgeHelper = adModuleBridgeHelper;
            _adUnitId = adUnitId;
            _bidderName = bidderName;
            _bidderParamsJSON = bidderParamsJSON;
        }

        abstract boolean Reload(boolean fromStart);
        abstract boolean Show();
        abstract boolean IsLoaded();

        public abstract boolean OnInterstitialReferenceLoading(Object interstitialReference);
        public abstract boolean OnInterstitialReferenceLoaded(Object interstitialReference);
        public abstract boolean OnInterstitialReferenceLoadFailed(Object interstitialReference, String error);
        public abstract boolean OnInterstitialReferenceWillShow(Object interstitialReference);
        public abstract boolean OnInterstitialReferenceShown(Object interstitialReference);
        public abstract boolean OnInterstitialReferenceWillHide(Object interstitialReference);
        public abstract boolean OnInterstitialReferenceHidden(Object interstitialReference);
        public abstract boolean OnInterstitialReferenceExpired(Object interstitialReference);
        public abstract boolean OnInterstitialReferenceClicked(Object interstitialReference);

        abstract void Destroy();

        protected final AdModuleBridgeHelper           _adModuleBridgeHelper;
        protected final String                         _adUnitId;
        protected final String                         _bidderName;
        protected final JSONObject                     _bidderParamsJSON;
    }

    /**
     * Keeps one network interstitial per live activity. Show and IsLoaded use only the focused
     * activity's reference, and load and show events reach native code only for that activity.
     * Stored states are replayed when focus moves.
     */
    private static final class ActivityInterstitialAdInstance extends InterstitialAdInstance implements PlatformHelper.IvoryActivityLifecycleListener
    {
        ActivityInterstitialAdInstance(AdModuleBridgeHelper adModuleBridgeHelper, String adUnitId, String bidderName, JSONObject bidderParamsJSON)
        {
            super(adModuleBridgeHelper, adUnitId, bidderName, bidderParamsJSON);
            _focusedActivity = PlatformHelper.Instance.GetActivity();
            for(Activity activity : PlatformHelper.Instance.GetActivities())
            {
                if(activity.isFinishing())
                {
                    continue;
                }

                // Each non-finishing activity gets its own load; a null result simply leaves that
                // activity without an entry until it resumes.
                Object interstitialReference = adModuleBridgeHelper.LoadInterstitial(activity, adUnitId, bidderName, bidderParamsJSON);
                if(interstitialReference != null)
                {
                    _interstitialReferences.put(interstitialReference, new InterstitialReferenceInfo(activity, State.Loading));
                }
            }
            // Registered after the initial references exist, so later activities get theirs
            // through OnActivityCreated or OnActivityResumed.
            PlatformHelper.Instance.AddIvoryActivityLifecycleListener(this);
        }

        @Override
        boolean Reload(boolean fromStart)
        {
            // The state is not changed here; the network's loading callback sets it through
            // OnInterstitialReferenceLoading. Returns true if any reload was accepted.
            boolean reloaded = false;
            for(Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
            {
                InterstitialReferenceInfo interstitialReferenceInfo = entry.getValue();
                // Example: a Loaded reference reloads only when fromStart is true. Expired, failed
                // or hidden (ReadyToLoad) references always reload, and a Loading one never does.
                if((fromStart && interstitialReferenceInfo.state != State.Loading) ||
                    interstitialReferenceInfo.state == State.ReadyToLoad ||
                    interstitialReferenceInfo.state == State.LoadFailed ||
                    interstitialReferenceInfo.state == State.Expired)
                {
                    reloaded |= _adModuleBridgeHelper.ReloadInterstitial(entry.getKey());
                }
            }
            return reloaded;
        }

        @Override
        boolean Show()
        {
            // Shows only the focused activity's interstitial. Returns false when nothing is
            // focused, the focused activity is finishing, or it has no reference.
            if(_focusedActivity != null && !_focusedActivity.isFinishing())
            {
                for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
                {
                    InterstitialReferenceInfo interstitialReferenceInfo = entry.getValue();
                    if (_focusedActivity.equals(interstitialReferenceInfo.activity))
                    {
                        return _adModuleBridgeHelper.ShowInterstitial(entry.getKey());
                    }
                }
            }
            return false;
        }

        @Override
        boolean IsLoaded()
        {
            if(_focusedActivity != null && !_focusedActivity.isFinishing())
            {
                for(Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
                {
                    InterstitialReferenceInfo interstitialReferenceInfo = entry.getValue();
                    if(_focusedActivity.equals(interstitialReferenceInfo.activity))
                    {
                        return _adModuleBridgeHelper.IsInterstitialLoaded(entry.getKey());
                    }
                }
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceLoading(Object interstitialReference)
        {
            // Ownership alone decides the return value; native code is notified only for the
            // focused activity's reference.
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null)
                {
                    interstitialReferenceInfo.state = State.Loading;
                    if(interstitialReferenceInfo.activity.equals(_focusedActivity))
                    {
                        _adModuleBridgeHelper.OnInterstitialLoadingNative(this);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceLoaded(Object interstitialReference)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null)
                {
                    interstitialReferenceInfo.state = State.Loaded;
                    if(interstitialReferenceInfo.activity.equals(_focusedActivity))
                    {
                        _adModuleBridgeHelper.OnInterstitialLoadedNative(this);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceLoadFailed(Object interstitialReference, String error)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null)
                {
                    interstitialReferenceInfo.state = State.LoadFailed;
                    if(interstitialReferenceInfo.activity.equals(_focusedActivity))
                    {
                        _adModuleBridgeHelper.OnInterstitialLoadFailedNative(this, error);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceWillShow(Object interstitialReference)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null)
                {
                    interstitialReferenceInfo.state = State.Showing;
                    if(interstitialReferenceInfo.activity.equals(_focusedActivity))
                    {
                        _adModuleBridgeHelper.OnInterstitialWillShowNative(this);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceShown(Object interstitialReference)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                // Shown, will-hide and clicked leave the state alone, so Showing, set at
                // will-show, lasts until the hidden event.
                if(interstitialReferenceInfo != null && interstitialReferenceInfo.activity.equals(_focusedActivity))
                {
                    _adModuleBridgeHelper.OnInterstitialShownNative(this);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceWillHide(Object interstitialReference)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null && interstitialReferenceInfo.activity.equals(_focusedActivity))
                {
                    _adModuleBridgeHelper.OnInterstitialWillHideNative(this);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceHidden(Object interstitialReference)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null)
                {
                    // Hidden returns the reference to ReadyToLoad, which Reload treats as
                    // reloadable even without fromStart.
                    interstitialReferenceInfo.state = State.ReadyToLoad;
                    if(interstitialReferenceInfo.activity.equals(_focusedActivity))
                    {
                        _adModuleBridgeHelper.OnInterstitialHiddenNative(this);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceExpired(Object interstitialReference)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null)
                {
                    interstitialReferenceInfo.state = State.Expired;
                    if(interstitialReferenceInfo.activity.equals(_focusedActivity))
                    {
                        _adModuleBridgeHelper.OnInterstitialExpiredNative(this);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceClicked(Object interstitialReference)
        {
            if(_interstitialReferences.containsKey(interstitialReference))
            {
                InterstitialReferenceInfo interstitialReferenceInfo = _interstitialReferences.get(interstitialReference);
                if(interstitialReferenceInfo != null && interstitialReferenceInfo.activity.equals(_focusedActivity))
                {
                    _adModuleBridgeHelper.OnInterstitialClickedNative(this);
                }
                return true;
            }
            return false;
        }

        @Override
        void Destroy()
        {
            for(Object interstitialReference : _interstitialReferences.keySet())
            {
                _adModuleBridgeHelper.UnloadInterstitial(interstitialReference);
            }
            _interstitialReferences.clear();

            PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this);
        }

        @Override
        public void OnActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // When the focused activity was destroyed or none existed, the first newly created
            // activity becomes the focus.
            if(_focusedActivity == null)
            {
                _focusedActivity = activity;
            }

            // Nothing to do if reference is already created for the activity
            for(Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
            {
                if(activity.equals(entry.getValue().activity))
                {
                    return;
                }
            }

            // A new activity gets its own interstitial; native code hears Loading only when it is
            // the focus.
            Object interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
            if(interstitialReference != null)
            {
                _interstitialReferences.put(interstitialReference, new InterstitialReferenceInfo(activity, State.Loading));
                if(activity.equals(_focusedActivity))
                {
                    _adModuleBridgeHelper.OnInterstitialLoadingNative(this);
                }
            }
        }

        @Override
        public void OnActivityStarted(Activity activity)
        {

        }

        @Override
        public void OnActivityResumed(Activity activity)
        {
            boolean isFocusChange = false;
            if(!activity.equals(_focusedActivity))
            {
                _focusedActivity = activity;
                isFocusChange = true;
            }

            // Replays only on a real focus change, so resuming the already-focused activity sends
            // no duplicate events.
            if(isFocusChange)
            {
                boolean interstitialFound = false;
                for(Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
                {
                    InterstitialReferenceInfo interstitialReferenceInfo = entry.getValue();
                    if (activity.equals(interstitialReferenceInfo.activity))
                    {
                        interstitialFound = true;
                        switch (interstitialReferenceInfo.state)
                        {
                            // Replay mapping: ReadyToLoad is reported as hidden and Showing as
                            // will-show. A failure gets a fixed message because the original error
                            // is not stored.
                            case ReadyToLoad:            _adModuleBridgeHelper.OnInterstitialHiddenNative(this);          break;
                            case Loading:                _adModuleBridgeHelper.OnInterstitialLoadingNative(this);    break;
                            case Loaded:                 _adModuleBridgeHelper.OnInterstitialLoadedNative(this);     break;
                            case LoadFailed:             _adModuleBridgeHelper.OnInterstitialLoadFailedNative(this, "Has failed to load in background");        break;
                            case Expired:                _adModuleBridgeHelper.OnInterstitialExpiredNative(this);    break;
                            case Showing:                _adModuleBridgeHelper.OnInterstitialWillShowNative(this);        break;
                        }
                        break;
                    }
                }

                // A resumed activity with no reference, for example because its earlier load
                // returned null, gets one now. Loading is reported at once because it has just
                // become the focus.
                if(!interstitialFound)
                {
                    Object interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
                    if(interstitialReference != null)
                    {
                        _interstitialReferences.put(interstitialReference, new InterstitialReferenceInfo(activity, State.Loading));
                        _adModuleBridgeHelper.OnInterstitialLoadingNative(this);
                    }
                }
            }
        }

        @Override
        public void OnActivityPaused(Activity activity)
        {

        }

        @Override
        public void OnActivityStopped(Activity activity)
        {

        }

        @Override
        public void OnActivitySaveInstanceState(Activity activity, Bundle savedInstanceState)
        {

        }

        @Override
        public void OnActivityDestroyed(Activity activity)
        {
            for(Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
            {
                if(activity.equals(entry.getValue().activity))
                {
                    Object interstitialReference = entry.getKey();
                    // Breaking right after removal keeps the HashMap iterator from being used
                    // after the map changed.
                    _interstitialReferences.remove(interstitialReference);
                    _adModuleBridgeHelper.UnloadInterstitial(interstitialReference);
                    break;
                }
            }

            if(activity.equals(_focusedActivity))
            {
                // The next created or resumed activity becomes the focus.
                _focusedActivity = null;
            }
        }

        private Activity _focusedActivity = null;
        private final HashMap<Object, InterstitialReferenceInfo> _interstitialReferences = new HashMap<>();

        /**
         * Pairs a reference with the activity it was loaded in, which never changes, and its
         * mutable state.
         */
        private static final class InterstitialReferenceInfo
        {
            InterstitialReferenceInfo(Activity activity, State state)
            {
                this.activity = activity;
                this.state = state;
            }

            final Activity  activity;
            State           state;
        }
    }

    /**
     * Backs the placement with one interstitial in the first usable activity. If there is none at
     * construction, or the load returns null, it registers as a lifecycle listener and retries on
     * each resume until it gets a reference. It then posts its own removal from the listener list.
     */
    private static class SingleInterstitialAdInstance extends InterstitialAdInstance implements PlatformHelper.IvoryActivityLifecycleListener
    {
        SingleInterstitialAdInstance(AdModuleBridgeHelper adModuleBridgeHelper, String adUnitId, String bidderName, JSONObject bidderParamsJSON)
        {
            super(adModuleBridgeHelper, adUnitId, bidderName, bidderParamsJSON);
            Activity activity = PlatformHelper.Instance.GetActivity();
            if(activity == null || activity.isFinishing())
            {
                PlatformHelper.Instance.AddIvoryActivityLifecycleListener(this);
            }
            else
            {
                _interstitialReference = adModuleBridgeHelper.LoadInterstitial(activity, adUnitId, bidderName, bidderParamsJSON);
                if(_interstitialReference == null)
                {
                    PlatformHelper.Instance.AddIvoryActivityLifecycleListener(this);
                }
                else
                {
                    // Set only after a successful load; with no reference the state stays
                    // ReadyToLoad.
                    _state = State.Loading;
                }
            }
        }

        @Override
        boolean Reload(boolean fromStart)
        {
            // Returns false without calling the network when there is no reference or the state is
            // not reloadable. Example: Loaded with fromStart false gives false. The state itself
            // changes only through the loading callback.
            if(_interstitialReference == null || !((fromStart && _state != State.Loading) ||
                    _state == State.ReadyToLoad ||
                    _state == State.LoadFailed ||
                    _state == State.Expired))
            {
                return false;
            }
            return _adModuleBridgeHelper.ReloadInterstitial(_interstitialReference);
        }

        @Override
        boolean Show()
        {
            if(_interstitialReference == null)
            {
                return false;
            }
            return _adModuleBridgeHelper.ShowInterstitial(_interstitialReference);
        }

        @Override
        boolean IsLoaded()
        {
            if(_interstitialReference == null)
            {
                return false;
            }
            return _adModuleBridgeHelper.IsInterstitialLoaded(_interstitialReference);
        }

        @Override
        public boolean OnInterstitialReferenceLoading(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _state = State.Loading;
                _adModuleBridgeHelper.OnInterstitialLoadingNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceLoaded(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _state = State.Loaded;
                _adModuleBridgeHelper.OnInterstitialLoadedNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceLoadFailed(Object interstitialReference, String error)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _state = State.LoadFailed;
                _adModuleBridgeHelper.OnInterstitialLoadFailedNative(this, error);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceWillShow(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                // Showing persists through shown, will-hide and clicked until the hidden event
                // sets ReadyToLoad.
                _state = State.Showing;
                _adModuleBridgeHelper.OnInterstitialWillShowNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceShown(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _adModuleBridgeHelper.OnInterstitialShownNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceWillHide(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _adModuleBridgeHelper.OnInterstitialWillHideNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceHidden(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _state = State.ReadyToLoad;
                _adModuleBridgeHelper.OnInterstitialHiddenNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceExpired(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _state = State.Expired;
                _adModuleBridgeHelper.OnInterstitialExpiredNative(this);
                return true;
            }
            return false;
        }

        @Override
        public boolean OnInterstitialReferenceClicked(Object interstitialReference)
        {
            if(_interstitialReference != null && _interstitialReference == interstitialReference)
            {
                _adModuleBridgeHelper.OnInterstitialClickedNative(this);
                return true;
            }
            return false;
        }

        @Override
        void Destroy()
        {
            // The listener is registered only while no reference exists: the constructor registers
            // only when it has none, and OnActivityResumed posts the removal once it obtains one.
            // Each branch therefore ends with no registration and no reference kept.
            _state = State.ReadyToLoad;
            if(_interstitialReference == null)
            {
                PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this);
            }
            else
            {
                _adModuleBridgeHelper.UnloadInterstitial(_interstitialReference);
                _interstitialReference = null;
            }
        }

        @Override
        public void OnActivityCreated(Activity activity, Bundle savedInstanceState)
        {

        }

        @Override
        public void OnActivityStarted(Activity activity)
        {

        }

        @Override
        public void OnActivityResumed(Activity activity)
        {
            if(_interstitialReference == null)
            {
                // Tries in the activity being resumed. On null it stays registered and tries again
                // on the next resume.
                _interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
                if(_interstitialReference != null)
                {
                    _state = State.Loading;
                    // The removal is posted to run after this callback returns, not carried out
                    // during it.
                    activity.getWindow().getDecorView().post(() -> PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this));
                }
            }
        }

        @Override
        public void OnActivityPaused(Activity activity)
        {

        }

        @Override
        public void OnActivityStopped(Activity activity)
        {

        }

        @Override
        public void OnActivitySaveInstanceState(Activity activity, Bundle outState)
        {

        }

        @Override
        public void OnActivityDestroyed(Activity activity)
        {

        }

        Object          _interstitialReference  = null;
        State           _state                  = State.ReadyToLoad;
    }

    /**
     * Fails with false when there is no usable activity. Otherwise it stores the density, in
     * pixels per dp (for example 2.625), before the subclass Initialize, so banners created
     * afterwards size correctly.
     */
    private boolean Initialize(String config)
    {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if(activity == null || activity.isFinishing())
        {
            return false;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        _displayDensity = displaymetrics.density;
        return Initialize(activity, config);
    }

    private void UpdateOrientation()
    {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if(activity == null || activity.isFinishing())
        {
            return;
        }

        try
        {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            // When configChanges includes orientation, the activity handles rotation itself and is
            // not recreated, so no lifecycle callback re-attaches banners. Otherwise this returns
            // early. If the lookup fails, the error is printed and banners are repositioned
            // anyway.
            ActivityInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0)
            {
                return;
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Only auto-attached banners move; AttachToRootView recomputes their margins from the
        // content view's current size.
        for(BannerAdInstance bannerAdInstance: _bannerAdInstances)
        {
            if(bannerAdInstance._autoAttachToRootView)
            {
                bannerAdInstance.AttachToRootView(activity);
            }
        }
    }

    /**
     * Instances are keyed by name. For an existing name, Reload(false) retries only failed
     * references, and the size, unit and bidder arguments are ignored. A new name goes through the
     * subclass factory and is registered.
     */
    private BannerAdInstance LoadBanner(String name, float adWidth, float adHeight, String[] adUnitId, float[] width, float[] height, String[] bidderName, String[] bidderParamsJSON)
    {
        for(BannerAdInstance bannerAdInstance: _bannerAdInstances)
        {
            if(bannerAdInstance._name.equals(name))
            {
                bannerAdInstance.Reload(false);
                return bannerAdInstance;
            }
        }

        BannerAdInstance bannerAdInstance = CreateBannerAdInstance(name, adWidth, adHeight, adUnitId, width, height, bidderName, bidderParamsJSON);
        _bannerAdInstances.add(bannerAdInstance);
        return bannerAdInstance;
    }

    /**
     * The subclass chooses which BannerAdInstance type backs a placement; LoadBanner registers
     * whatever it returns.
     */
    protected abstract BannerAdInstance CreateBannerAdInstance(String name, float adWidth, float adHeight, String[] adUnitId, float[] width, float[] height, String[] bidderName, String[] bidderParamsJSON);

    private void DestroyBannerReferences(BannerAdInstance bannerAdInstance)
    {
        // To switch a placement to another ad unit, call SetAdUnitIndex, then
        // DestroyBannerReferences, then CreateBannerReferences, because references keep the unit
        // they were loaded with.
        bannerAdInstance.DestroyBannerReferences();
    }

    private void CreateBannerReferences(BannerAdInstance bannerAdInstance)
    {
        bannerAdInstance.CreateBannerReferences();
    }

    private void SetAdUnitIndex(BannerAdInstance bannerAdInstance, int adUnitIndex)
    {
        bannerAdInstance.SetAdUnitIndex(adUnitIndex);
    }

    private boolean ReloadBanner(BannerAdInstance bannerAdInstance)
    {
        // fromStart is true, so every reference is restarted except those still loading.
        return bannerAdInstance.Reload(true);
    }

    protected boolean IsBannerShown(BannerReference bannerReference)
    {
        // Shown means the network view's visibility is VISIBLE; subclasses can override this for
        // networks that track it differently.
        return bannerReference.GetBannerView().getVisibility() == View.VISIBLE;
    }

    private void UnloadBanner(BannerAdInstance bannerAdInstance)
    {
        // Destroyed before removal from the registry; afterwards, callbacks for its references
        // find no owner and are ignored.
        bannerAdInstance.Destroy();
        _bannerAdInstances.remove(bannerAdInstance);
    }

    private boolean EnableBannerAutoPosition(BannerAdInstance bannerAdInstance)
    {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if(activity == null || activity.isFinishing())
        {
            return false;
        }
        // The flag is set before attaching, so later resumes and orientation changes keep the
        // banner attached.
        bannerAdInstance.SetAutoAttachToRootView(true);
        bannerAdInstance.AttachToRootView(activity);
        return true;
    }

    private void DisableBannerAutoPosition(BannerAdInstance bannerAdInstance)
    {
        // The flag is cleared first, so any attach runnable already posted by a resume sees false
        // and does nothing.
        bannerAdInstance.SetAutoAttachToRootView(false);
        bannerAdInstance.DetachFromRootView();
    }

    private boolean ShowBanner(BannerAdInstance bannerAdInstance)
    {
        return bannerAdInstance.Show();
    }

    private boolean HideBanner(BannerAdInstance bannerAdInstance)
    {
        return bannerAdInstance.Hide();
    }

    private boolean IsBannerAutoPositionEnabled(BannerAdInstance bannerAdInstance)
    {
        ViewGroup contentView = (ViewGroup)bannerAdInstance.getParent();
        // Derived from the current parent, not the flag: after the focused activity stops, this
        // reports false even though auto-attach is still on.
        return contentView != null && contentView.getId() == android.R.id.content;
    }

    private boolean IsBannerShown(BannerAdInstance bannerAdInstance)
    {
        return bannerAdInstance.IsShown();
    }

    private void UpdateBannerLayout(BannerAdInstance bannerAdInstance)
    {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if(activity == null || activity.isFinishing())
        {
            return;
        }

        // Recomputes placement in the current activity only for auto-attached banners; others are
        // left as they are.
        if(bannerAdInstance._autoAttachToRootView)
        {
            bannerAdInstance.AttachToRootView(activity);
        }
    }

    private InterstitialAdInstance LoadInterstitial(String adUnitId, String bidderName, String bidderParamsJSON)
    {
        // Instances are keyed by ad unit ID. An existing one gets Reload(false) and is returned,
        // and the bidder arguments are ignored.
        for(InterstitialAdInstance interstitialAdInstance: _interstitialAdInstances)
        {
            if(interstitialAdInstance._adUnitId.equals(adUnitId))
            {
                interstitialAdInstance.Reload(false);
                return interstitialAdInstance;
            }
        }

        JSONObject bidderParamsJson = null;
        // Params are parsed only when a bidder name is given. A parse failure is printed and the
        // instance is created with null params.
        if(bidderName != null && bidderParamsJSON != null)
        {
            try { bidderParamsJson = new JSONObject(bidderParamsJSON); }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        // This path always creates a single-reference interstitial.
        InterstitialAdInstance interstitialAdInstance = new SingleInterstitialAdInstance(this, adUnitId, bidderName, bidderParamsJson);
        _interstitialAdInstances.add(interstitialAdInstance);
        return interstitialAdInstance;
    }

    private boolean ReloadInterstitial(InterstitialAdInstance interstitialAdInstance)
    {
        return interstitialAdInstance.Reload(true);
    }

    private void UnloadInterstitial(InterstitialAdInstance interstitialAdInstance)
    {
        interstitialAdInstance.Destroy();
        _interstitialAdInstances.remove(interstitialAdInstance);
    }

    private boolean ShowInterstitial(InterstitialAdInstance interstitialAdInstance)
    {
        return interstitialAdInstance.Show();
    }

    private boolean IsInterstitialLoaded(InterstitialAdInstance interstitialAdInstance)
    {
        return interstitialAdInstance.IsLoaded();
    }

    protected final void OnAdImpressionTracked(JSONObject impressionData)
    {
        // Native code receives the impression data as JSON text.
        OnAdImpressionTrackedNative(impressionData.toString());
    }

    protected final void OnBannerLoaded(BannerReference bannerReference)
    {
        // The first instance that claims the reference handles it and the search stops; a
        // reference no instance owns is ignored.
        for(BannerAdInstance bannerAdInstance : _bannerAdInstances)
        {
            if(bannerAdInstance.OnBannerViewLoaded(bannerReference))
            {
                break;
            }
        }
    }

    protected final void OnBannerLoadFailed(BannerReference bannerReference, String error)
    {
        for(BannerAdInstance bannerAdInstance : _bannerAdInstances)
        {
            if(bannerAdInstance.OnBannerViewLoadFailed(bannerReference, error))
            {
                break;
            }
        }
    }

    protected final void OnBannerShown(BannerReference bannerViewReference)
    {
        for(BannerAdInstance bannerAdInstance : _bannerAdInstances)
        {
            // For shown, hidden and modal events, the helper notifies native code itself once the
            // owner is found, with no focus check, unlike load events.
            if(bannerAdInstance.HandlesBannerReference(bannerViewReference))
            {
                OnBannerShownNative(bannerAdInstance);
                break;
            }
        }
    }

    protected final void OnBannerHidden(BannerReference bannerViewReference)
    {
        for(BannerAdInstance bannerAdInstance : _bannerAdInstances)
        {
            if(bannerAdInstance.HandlesBannerReference(bannerViewReference))
            {
                OnBannerHiddenNative(bannerAdInstance);
                break;
            }
        }
    }

    protected final void OnBannerModalShown(BannerReference bannerViewReference)
    {
        for(BannerAdInstance bannerAdInstance : _bannerAdInstances)
        {
            if(bannerAdInstance.HandlesBannerReference(bannerViewReference))
            {
                OnBannerModalShownNative(bannerAdInstance);
                break;
            }
        }
    }

    protected final void OnBannerModalHidden(BannerReference bannerViewReference)
    {
        for(BannerAdInstance bannerAdInstance : _bannerAdInstances)
        {
            if(bannerAdInstance.HandlesBannerReference(bannerViewReference))
            {
                OnBannerModalHiddenNative(bannerAdInstance);
                break;
            }
        }
    }

    protected final void OnBannerModalClicked(BannerReference bannerViewReference)
    {
        for(BannerAdInstance bannerAdInstance : _bannerAdInstances)
        {
            if(bannerAdInstance.HandlesBannerReference(bannerViewReference))
            {
                OnBannerModalClickedNative(bannerAdInstance);
                break;
            }
        }
    }

    protected final void OnInterstitialLoading(Object interstitialReference)
    {
        // Same first-claimant dispatch as for banners; each instance decides, through its focus
        // rules, whether native code is told.
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceLoading(interstitialReference))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialLoaded(Object interstitialReference)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceLoaded(interstitialReference))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialLoadFailed(Object interstitialReference, String error)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceLoadFailed(interstitialReference, error))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialWillShow(Object interstitialReference)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceWillShow(interstitialReference))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialShown(Object interstitialReference)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceShown(interstitialReference))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialWillHide(Object interstitialReference)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceWillHide(interstitialReference))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialHidden(Object interstitialReference)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceHidden(interstitialReference))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialExpired(Object interstitialReference)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceExpired(interstitialReference))
            {
                break;
            }
        }
    }

    protected final void OnInterstitialClicked(Object interstitialReference)
    {
        for(InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
        {
            if(interstitialAdInstance.OnInterstitialReferenceClicked(interstitialReference))
            {
                break;
            }
        }
    }

    /**
     * Pixels per dp, used for banner sizing and positioning. It stays 1.0 until Initialize(String)
     * succeeds.
     */
    protected float _displayDensity = 1.0f;
}
