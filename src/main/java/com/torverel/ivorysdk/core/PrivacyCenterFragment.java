/*
 * Shows a full-screen privacy center dialog with a localized title and subtitle, a close button
 * and a column of action buttons. show adds a new instance through a fragment transaction.
 * onCreateDialog strips the title bar, onCreateView inflates the layout, onViewCreated fills the
 * texts and builds the buttons, and onStart stretches the window. Each button hands off to
 * Ivory_Java or PlatformHelper to open a web view or consent UI.
 */
package com.torverel.ivorysdk.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class PrivacyCenterFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacycenterfragment, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // requestFeature must run before the dialog's content is set, which is why it is
            // called here and not in onStart.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @SuppressLint("UseRequireInsteadOfGet")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView textTitle = view.findViewById(R.id.textTitle);
        ImageButton buttonClose = view.findViewById(R.id.buttonClose);
        TextView textSubtitle = view.findViewById(R.id.textSubtitle);
        LinearLayout layoutButtons = view.findViewById(R.id.layoutButtons);

        String titleText = Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_title");
        String subtitleText = Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_subtitle");
        textTitle.setText(titleText);
        textSubtitle.setText(subtitleText);

        // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the activity
        // state has been saved.
        buttonClose.setOnClickListener(v -> dismissAllowingStateLoss());
        final Ivory_Java.ConsentUIType consentUIType = Ivory_Java.Instance.Consents.GetConsentUIType();
        ShowButtonsForType(consentUIType, layoutButtons);
    }

    private void ShowButtonsForType(Ivory_Java.ConsentUIType type, LinearLayout layoutButtons) {
        AddNewPrivacyButton(layoutButtons,
            Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_tos"),
            R.drawable.ic_terms, (View v) -> onTermsClicked());

        AddNewPrivacyButton(layoutButtons,
            Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_pp"),
            R.drawable.ic_privacy_policy, (View v) -> onPrivacyClicked());


        boolean isConsentReady = Ivory_Java.Instance.Consents.IsReady();

        // The third button is Do Not Sell, in smaller text, when consent isn't ready yet or the UI
        // type is CPRA; otherwise it is privacy preferences. Terms and privacy policy always come
        // first and privacy requests last, so four buttons are added each time.
        if (!isConsentReady || type == Ivory_Java.ConsentUIType.CPRA) {
            AddNewPrivacyButton(layoutButtons,
                Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_do_not_sell"),
                R.drawable.ic_do_not_sell, (View v) -> onDoNotSellClicked(), true);
        } else {
            AddNewPrivacyButton(layoutButtons,
                Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_privacy_preferences"),
                R.drawable.ic_privacy_prefs, (View v) -> onPrivacyPreferencesClicked());
        }

        AddNewPrivacyButton(layoutButtons,
            Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_privacy_requests"),
            R.drawable.ic_requests, (View v) -> onPrivacyRequestsClicked());
    }

    private void AddNewPrivacyButton(ViewGroup layoutButtons, String buttonText, int iconResID, View.OnClickListener listener) {
        AddNewPrivacyButton(layoutButtons, buttonText, iconResID, listener, false);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void AddNewPrivacyButton(ViewGroup layoutButtons, String buttonText, int iconResID, View.OnClickListener listener, boolean shouldShrinkTextSize) {
        // Inflating with attachToRoot false gives the button the container's layout params without
        // attaching it. addView at the end attaches it, so buttons appear in call order.
        final View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_privacy_button, layoutButtons, false);
        final TextView text = layout.findViewById(R.id.text);
        final ImageView icon = layout.findViewById(R.id.icon);

        text.setText(buttonText);
        if (shouldShrinkTextSize) {
            // Sets 12 sp, a unit that scales with the user's font size setting.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        icon.setImageResource(iconResID);
        // The button text doubles as the icon's content description for screen readers.
        icon.setContentDescription(buttonText);
        layout.setOnClickListener(listener);

        layoutButtons.addView(layout);
    }

    private void onPrivacyClicked() {
        Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView();
    }

    private void onTermsClicked() {
        String tosURL = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_url");

        PlatformHelper.Instance.OpenWebView(tosURL);
    }

    private void onPrivacyRequestsClicked( ){
        Ivory_Java.ConsentHelper.ShowDSARWebView();
    }

    private void onDoNotSellClicked() {
        // Consent may still be unready when this button is tapped. In that case the user sees an
        // error toast and consent initialization starts again, so a later tap can open the
        // detailed UI.
        if (Ivory_Java.Instance.Consents.IsReady()) {
            Ivory_Java.Instance.Consents.ShowDetailedConsentUI();
        } else {
            Toast.makeText(getContext(), Ivory_Java.Instance.Localizations.GetLocalizedText("privacy_center_error"), Toast.LENGTH_LONG).show();
            Ivory_Java.Instance.Consents.Initialize();
        }
    }

    private void onPrivacyPreferencesClicked() {
        Ivory_Java.Instance.Consents.ShowDetailedConsentUI();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Window size and background are set here because the dialog window exists by onStart.
            // MATCH_PARENT on both axes makes the dialog full screen, and the white drawable
            // replaces the default dialog background.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    public static boolean show(FragmentActivity activity) {
        PrivacyCenterFragment fragment = new PrivacyCenterFragment();
        final FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets this run after the activity has saved its state, at the
        // cost of losing the add if that state is restored. The method returns true in every case.
        fragmentTransaction.add(fragment, "IvoryPrivacyCenterFragment").commitAllowingStateLoss();
        return true;
    }
}
