/*
 * Drives PlatformHelper's dialogs and screens in a running GameActivity under Robolectric. It
 * covers message and input dialogs, opening URLs and the web view, sharing, the clipboard,
 * broadcasts, the move-file picker, the terms dialog, the privacy center and the debug overlay.
 * Each test clicks the buttons shown, runs pending main-thread work with idle() and then checks
 * the system events emitted, the actions heard by listeners and the strings listed in
 * NativeCore.calls. startGame starts the SDK and creates the activity before it clears the events,
 * so events from start-up are never counted.
 */
package com.torverel.ivorysdk.core

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.torverel.stubs.nativecore.NativeCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogsAndScreensTest : IvoryTestBase() {

    private lateinit var game: GameActivity
    /**
     * The event names heard by the listeners that listenTo adds, in the order they fired.
     */
    private val actions = mutableListOf<String>()

    @Before
    fun startGame() {
        startSdk()
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        events.clear()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Adds a listener with the identifier "test" for each name; it appends the event's name to
     * actions.
     */
    private fun listenTo(vararg names: String) = names.forEach { name ->
        Ivory_Java.Instance.Events.AddListenerWithIdentifier(name, "test") { n, _ -> actions.add(n) }
    }

    @Test
    fun messageDialogButtonsEmitTheirActions() {
        listenTo("retry", "quit", "later")
        // With three buttons, the second goes on the negative button and the third on the neutral
        // one: the neutral button reads "Later", and a click on the negative button fires "quit".
        PlatformHelper.Instance.ShowMessageDialog("""{"title": "Oops", "message": "No network",
            "buttons": [{"title": "Retry", "action": "retry"}, {"title": "Quit", "action": "quit"}, {"title": "Later", "action": "later"}]}""")
        val dialog = latestDialog()
        assertEquals("No network", (dialog.findViewById<TextView>(android.R.id.message))!!.text.toString())
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The click's work runs on the main looper, so idle runs before actions and events are
        // read.
        idle()
        assertEquals(listOf("quit"), actions)
        // A click fires only that button's action, and the events are exactly the shown and hidden
        // pair, in that order.
        assertEquals(listOf(Ivory_Java.SystemEvents.PLATFORM_MESSAGE_DIALOG_Shown, Ivory_Java.SystemEvents.PLATFORM_MESSAGE_DIALOG_Hidden), names())

        PlatformHelper.Instance.ShowMessageDialog("""{"title": "Saved", "message": "Done", "buttons": [{"title": "OK", "action": "retry"}]}""")
        val single = latestDialog()
        // A single button goes on the positive button, and the unused negative button is GONE.
        assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        single.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("quit", "retry"), actions)

        events.clear()
        // JSON without a buttons key shows no dialog and emits no event, not even the shown event.
        PlatformHelper.Instance.ShowMessageDialog("""{"title": "No buttons", "message": "x"}""")
        assertEquals("a missing key shows nothing", emptyList<String>(), names())
    }

    @Test
    fun inputDialogReportsTheTextOrTheCancel() {
        // default_value fills the text field in advance; the text typed at the time of the click
        // is sent as {"input": ...} with the positive event.
        PlatformHelper.Instance.ShowInputTextDialog("""{"title": "Name", "message": "Your name?", "default_value": "Ada", "button": "OK", "cancel": "Cancel"}""")
        var dialog = latestDialog()
        // The field is found by searching the dialog's view tree for the first EditText.
        val input = dialog.window!!.decorView.editText()!!
        assertEquals("Ada", input.text.toString())
        input.setText("Grace")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("{\"input\":\"Grace\"}", payload(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_PositiveAction))
        assertEquals(listOf(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Shown, Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_PositiveAction,
            Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Hidden), names())

        events.clear()
        // Cancelling emits the negative event between shown and hidden; the field's text plays no
        // part in this case.
        PlatformHelper.Instance.ShowInputTextDialog("""{"title": "Name", "message": "Your name?", "default_value": "", "button": "OK", "cancel": "Cancel"}""")
        dialog = latestDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Shown, Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_NegativeAction,
            Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Hidden), names())
    }

    @Test
    fun urlWebViewShareClipboardAndBroadcast() {
        // The view activity is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK. FLAG_ACTIVITY_NO_HISTORY keeps the opened page off the back
        // stack.
        assertTrue(PlatformHelper.Instance.OpenURL("https://example.com/news"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("https://example.com/news", opened.dataString)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && opened.flags and Intent.FLAG_ACTIVITY_NO_HISTORY != 0)
        assertEquals(Ivory_Java.SystemEvents.PLATFORM_URL_Opened, names().last())

        // The web view is added as a DialogFragment tagged IvoryWebViewFragment, which exists only
        // after idle. The opened payload escapes slashes in the URL, as org.json does.
        assertTrue(PlatformHelper.Instance.OpenWebView("https://example.com/help"))
        idle()
        val webView = game.supportFragmentManager.findFragmentByTag("IvoryWebViewFragment") as DialogFragment
        assertEquals("{\"url\":\"https:\\/\\/example.com\\/help\"}", payload(Ivory_Java.SystemEvents.PLATFORM_WEBVIEW_Opened))
        val page = webView.requireView().findViewById<android.webkit.WebView>(R.id.webView)!!
        assertEquals("https://example.com/help", shadowOf(page).lastLoadedUrl)
        // Mixed content is expected to be blocked in the web view.
        assertEquals("no plain content in a secure page", android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.settings.mixedContentMode)
        // The close button removes the fragment and emits the closed event once the looper has
        // run.
        webView.requireView().findViewById<View>(R.id.buttonClose)!!.performClick()
        idle()
        assertNull(game.supportFragmentManager.findFragmentByTag("IvoryWebViewFragment"))
        assertEquals(Ivory_Java.SystemEvents.PLATFORM_WEBVIEW_Closed, names().last())

        // Sharing starts a chooser from the game activity; the text sits in EXTRA_TEXT of the
        // intent wrapped inside the chooser.
        PlatformHelper.Instance.ShareTextDialog("Beat my score")
        val chooser = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Beat my score", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        PlatformHelper.Instance.CopyToClipboard("CODE-42")
        assertEquals("CODE-42", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        // The broadcast is delivered through the main looper, so idle runs before its action and
        // arguments are read back as a single JSON payload.
        PlatformHelper.Instance.BroadcastAction("com.torverel.ivorysdk.SEND", "reload")
        idle()
        assertEquals("{\"action\":\"com.torverel.ivorysdk.SEND\",\"arguments\":\"reload\"}",
            payload(Ivory_Java.SystemEvents.CONSOLE_COMMAND_BroadcastWithArguments))
    }

    @Test
    fun moveFileDialogCopiesToTheChosenDocument() {
        val save = File(PlatformHelper.Instance.GetIvoryDirectory(), "save.dat")
        PlatformHelper.Instance.SaveTextFile(save.path, "slot 1")
        PlatformHelper.Instance.MoveFileDialog(save.path)
        // MoveFileDialog starts a create-document picker for a result, titled with the file's name
        // and sent under the move-file request code.
        val picker = shadowOf(game).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("save.dat", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(PlatformHelper.IVORY_MOVE_FILE_DIALOG_REQUEST_CODE, picker.requestCode)

        val target = File(app.cacheDir, "exported.dat")
        // The picker's result is fed back by hand. On RESULT_OK the file is copied to the returned
        // URI, the source is deleted and IVORY_MOVING_FILE_PATH is cleared to an empty string. The
        // success payload carries the source path with its slashes escaped.
        PlatformHelper.Instance.onActivityResult(game, picker.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals("slot 1", target.readText())
        assertFalse(save.exists())
        assertEquals("{\"absolute_path\":\"${save.path.replace("/", "\\/")}\"}", payload(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogSuccessful))
        assertEquals("", PlatformHelper.IVORY_MOVING_FILE_PATH)

        PlatformHelper.Instance.SaveTextFile(save.path, "slot 2")
        PlatformHelper.Instance.MoveFileDialog(save.path)
        // On a cancel, with null data, the source file stays and the cancelled event is emitted.
        PlatformHelper.Instance.onActivityResult(game, PlatformHelper.IVORY_MOVE_FILE_DIALOG_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogCancelled, names().last())
        assertTrue(save.exists())

        // a document that gives no stream to write to
        val noStream = object : android.content.ContentProvider() {
            override fun onCreate() = true
            override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor? = null
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: android.content.ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
        }
        // Binds the provider to the "nostream" authority, so that content URIs with that authority
        // resolve to it.
        noStream.attachInfo(app, android.content.pm.ProviderInfo().apply { authority = "nostream" })
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("nostream", noStream)
        PlatformHelper.Instance.MoveFileDialog(save.path)
        PlatformHelper.Instance.onActivityResult(game, PlatformHelper.IVORY_MOVE_FILE_DIALOG_REQUEST_CODE, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://nostream/save.dat")))
        assertEquals(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogFailed, names().last())
        assertTrue("kept", save.exists())
    }

    @Test
    fun termsDialogLinksBothDocumentsAndGrantsConsent() {
        // The message is a format with two %s, filled with the tos and pp texts in that order.
        // Each inserted text then carries a URLSpan whose URL is its key, tos_url or pp_url.
        NativeCore.texts["tos_pp_message"] = "Accept our %s and %s"
        NativeCore.texts["tos"] = "Terms"
        NativeCore.texts["pp"] = "Privacy Policy"
        PlatformHelper.Instance.ShowTosPpConsentDialog()
        idle()
        val dialog = latestDialog()
        val message = dialog.findViewById<TextView>(android.R.id.message)!!
        assertEquals("Accept our Terms and Privacy Policy", message.text.toString())
        val links = (message.text as android.text.Spanned).getSpans(0, message.text.length, android.text.style.URLSpan::class.java)
        assertEquals(listOf("tos_url", "pp_url"), links.map { it.url })
        // The dialog fragment is not cancelable, so a back press or a tap outside does not dismiss
        // it.
        assertFalse((game.supportFragmentManager.findFragmentByTag("TosPpDialogFragment") as DialogFragment).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Tapping the positive button records the consent and emits the consent-given event.
        assertTrue(PlatformHelper.Instance.HasTosPpConsent())
        assertEquals(Ivory_Java.SystemEvents.PLATFORM_TOS_PP_ConsentGiven, names().last())
    }

    /**
     * Shows the privacy center, waits for its fragment and returns the layout that holds one child
     * per button.
     */
    private fun showPrivacyCenter(): LinearLayout {
        assertTrue(PlatformHelper.Instance.ShowPrivacyCenter())
        idle()
        val fragment = game.supportFragmentManager.findFragmentByTag("IvoryPrivacyCenterFragment") as DialogFragment
        return fragment.requireView().findViewById<LinearLayout>(R.id.layoutButtons)!!
    }

    /**
     * The label of each button, read from the R.id.text view of each child in order.
     */
    private fun LinearLayout.labels() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.text)!!.text.toString() }

    @Test
    fun privacyCenterButtonsFollowTheConsentUiType() {
        // With consents ready and the GDPR type, four buttons appear: terms, privacy policy,
        // privacy preferences and privacy requests.
        NativeCore.consentsReady = true
        NativeCore.consentUIType = Ivory_Java.ConsentUIType.GDPR.ordinal
        val gdpr = showPrivacyCenter()
        assertEquals(listOf("privacy_center_tos", "privacy_center_pp", "privacy_center_privacy_preferences", "privacy_center_privacy_requests"), gdpr.labels())
        gdpr.getChildAt(1).performClick()
        gdpr.getChildAt(2).performClick()
        gdpr.getChildAt(3).performClick()
        // Buttons 1 to 3 make these three calls, in that order. Button 0 instead opens the terms
        // in the web view with tos_url.
        assertEquals(listOf("ConsentHelper.ShowPrivacyPolicyWebView()", "Consents.ShowDetailedConsentUI()", "ConsentHelper.ShowDSARWebView()"), NativeCore.calls)
        gdpr.getChildAt(0).performClick()
        idle()
        assertEquals("{\"url\":\"tos_url\"}", payload(Ivory_Java.SystemEvents.PLATFORM_WEBVIEW_Opened))
    }

    @Test
    fun privacyCenterOffersDoNotSellForCpraOrWhenConsentsAreNotReady() {
        // Before consents are ready, slot 2 reads "do not sell". Tapping it shows the error toast,
        // and the calls list holds just Consents.Initialize().
        val notReady = showPrivacyCenter()
        assertEquals("privacy_center_do_not_sell", notReady.labels()[2])
        notReady.getChildAt(2).performClick()
        assertEquals("privacy_center_error", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Consents.Initialize()"), NativeCore.calls)

        NativeCore.consentsReady = true
        // With consents ready and the CPRA type, the do-not-sell slot opens the detailed consent
        // UI.
        NativeCore.consentUIType = Ivory_Java.ConsentUIType.CPRA.ordinal
        val cpra = showPrivacyCenter()
        cpra.getChildAt(2).performClick()
        assertEquals("Consents.ShowDetailedConsentUI()", NativeCore.calls.last())
    }

    @Test
    fun debugOverlayShowsResizesAndHides() {
        // The overlay fragment is added through the main looper; IvoryDebugFragment.instance is
        // set when the fragment's view is created.
        PlatformHelper.Instance.ShowIvoryDebug()
        idle()
        val overlay = IvoryDebugFragment.instance
        assertNotNull(overlay)
        // The float rectangle is cut to int margins and size, giving 10, 20, 300 and 200.
        PlatformHelper.Instance.SetIvoryDebugRect(10f, 20f, 300f, 200f)
        val params = overlay!!.requireView().findViewById<View>(R.id.glSurfaceViewID)!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 200), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        // Showing the overlay a second time has to leave exactly one overlay fragment.
        PlatformHelper.Instance.ShowIvoryDebug()
        idle()
        assertEquals("shown once", 1, game.supportFragmentManager.fragments.count { it is IvoryDebugFragment })

        // Hiding removes the fragment, and onDestroyView clears instance because it still pointed
        // at that fragment.
        PlatformHelper.Instance.HideIvoryDebug()
        idle()
        assertNull(IvoryDebugFragment.instance)
        assertNull(game.supportFragmentManager.findFragmentByTag("IvoryDebugFragment"))
    }
}

/**
 * Searches the view tree depth first and returns the first EditText, or null when there is none.
 */
private fun View.editText(): EditText? = this as? EditText
    ?: (this as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }
