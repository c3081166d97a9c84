/*
 * Shows a URL full-screen inside a dialog fragment with a colored top bar and a close button. The
 * static show method creates the fragment and stores the URL in its arguments. onCreateDialog
 * strips the title, onViewCreated styles the bar, configures the WebView and loads the URL, and
 * onStart stretches the window to full screen with a white background. onAttach and onDetach emit
 * opened and closed system events carrying the same URL, so listeners get one matching pair per
 * fragment.
 */
package com.torverel.ivorysdk.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends DialogFragment {

  private static final String ARG_URL = "url";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.webviewfragment, container, false);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature must run before the dialog's content view is set, which DialogFragment does
    // after this method returns, so it is done here and not in onStart.
    if (null != dialog.getWindow()) {
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    return dialog;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    View topBar = view.findViewById(R.id.topBar);
    ImageButton buttonClose = view.findViewById(R.id.buttonClose);
    setupTopBarColors(topBar, buttonClose);
    // dismissAllowingStateLoss lets the close tap work even after the activity has saved its
    // state, where a plain dismiss would throw.
    buttonClose.setOnClickListener(v -> dismissAllowingStateLoss());
    WebView webView = view.findViewById(R.id.webView);
    setupWebView(webView);

    //load the url.
    Bundle args = getArguments();
    // Without arguments the WebView stays blank; show always sets them.
    if (null != args) {
      webView.loadUrl(args.getString(ARG_URL));
    }
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    // The payload is {"url": ...} when arguments exist and "{}" otherwise; a failed put is only
    // printed, and the event is still emitted.
    JSONObject jsonObject = new JSONObject();

    Bundle args = getArguments();
    if (null != args) {
      try {
        jsonObject.put("url", args.getString(ARG_URL));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WEBVIEW_Opened, jsonObject.toString());
  }

  @Override
  public void onDetach() {
    super.onDetach();
    JSONObject jsonObject = new JSONObject();

    Bundle args = getArguments();
    if (null != args) {
      try {
        jsonObject.put("url", args.getString(ARG_URL));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WEBVIEW_Closed, jsonObject.toString());
  }

  private void setupTopBarColors(View topBar, ImageButton buttonClose) {
    try {
      TypedValue typedValue = new TypedValue();
      TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.data, new int[]{
          android.R.attr.colorPrimary
      });
      // If colorPrimary cannot be read, the default 0 (transparent black) is returned; with alpha
      // forced to 255 its luminance is 0, so the close icon is tinted white.
      int colorPrimary = typedArray.getColor(0, 0);
      typedArray.recycle();

      int colorToUse = Color.WHITE;
      int colorPrimaryWithFullAlpha = ColorUtils.setAlphaComponent(colorPrimary, 255);
      // Luminance above 0.5 means a light bar, so the icon switches to black for contrast; pure
      // yellow, for example, gives about 0.93 and a black icon.
      if (ColorUtils.calculateLuminance(colorPrimaryWithFullAlpha) > 0.5) {
        colorToUse = Color.BLACK;
      }

      // Any exception while styling leaves the layout's own colors, and the fragment still opens.
      topBar.setBackgroundColor(colorPrimary);
      buttonClose.setColorFilter(colorToUse);
    } catch (Exception e) {
      //do nothing.
    }
  }

  private void setupWebView(WebView webView) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    // Use the system user agent.
    webSettings.setUserAgentString(System.getProperty("http.agent"));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // HTTP resources inside an HTTPS page are blocked; this setting only exists from API 21.
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    // Set a web view client that opens urls in the web view.
    webView.setWebViewClient(new WebViewClient());
  }

  @Override
  public void onStart() {
    super.onStart();

    // safety check
    Dialog dialog = getDialog();
    if (null != dialog) {
      // Makes the dialog fill the screen, and the white background replaces the default dialog
      // frame.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
  }

  public static boolean show(FragmentActivity parent, String url) {
    boolean success = false;
    //don't show it unless we are in a valid state.
    if (!parent.isFinishing() && !parent.isDestroyed()) {
      WebViewFragment dialog = new WebViewFragment();
      Bundle args = new Bundle();
      args.putString(ARG_URL, url);
      dialog.setArguments(args);
      // The fragment is added without a container, so it appears only as its dialog;
      // commitAllowingStateLoss avoids an exception if state was already saved. The result is true
      // once the transaction is queued, not once the page is visible.
      parent.getSupportFragmentManager().beginTransaction().add(dialog, "IvoryWebViewFragment").commitAllowingStateLoss();
      success = true;
    }
    return success;
  }
}
