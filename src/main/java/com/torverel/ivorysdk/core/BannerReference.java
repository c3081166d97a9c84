package com.torverel.ivorysdk.core;

import android.view.View;

/**
 * A banner loaded by an ad module: holds the module's banner view.
 */
public class BannerReference
{
    private final View _bannerView;

    protected BannerReference(View bannerView)
    {
        _bannerView = bannerView;
    }

    public View GetBannerView()
    {
        return _bannerView;
    }
}
