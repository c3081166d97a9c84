/*
 * Turns a JSON document with casual_user_config and power_user_config objects into a FullConfig,
 * reading each section through the same routine with different defaults. parseJson wraps a JSON
 * syntax error, or a failure while parsing either section, in an IllegalArgumentException that
 * carries the offending text. parseConfig reads the triggers, counter and flags first, and reads
 * the pre-prompt fields only when the pre-prompt is enabled.
 */
package io.torverel.app.review.config

import org.json.JSONObject

object ConfigJsonParser {

    @Throws
    fun parseJson(json: String): FullConfig {
        val root = try {
            JSONObject(json)
        } catch (t: Throwable) {
            throw IllegalArgumentException("Invalid JSON? $json", t)
        }
        // getJSONObject throws if the key is absent, and this call sits outside the try blocks.
        val casualUserConfigJson = root.getJSONObject("casual_user_config")
        val casualUserConfig = try {
            // Casual users default to a counter of 2, the pre-prompt shown and the in-app review
            // library off; power users below default to 25, no pre-prompt and the library on.
            parseConfig(casualUserConfigJson, 2, true, false)
        } catch (t: Throwable) {
            throw IllegalArgumentException("Invalid JSON? $casualUserConfigJson", t)
        }
        val powerUserConfigJson = root.getJSONObject("power_user_config")
        val powerUserConfig = try {
            parseConfig(powerUserConfigJson, 25, false, true)
        } catch (t: Throwable) {
            throw IllegalArgumentException("Invalid JSON? $powerUserConfigJson", t)
        }
        return FullConfig(casualUserConfig, powerUserConfig)
    }

    private fun parseConfig(
        configJson: JSONObject,
        defaultCoreActionsCounter: Int,
        defaultShowPrePrompt: Boolean,
        defaultUseInAppReviews: Boolean
    ): ReviewConfig {
        val coreActionTriggersList = mutableListOf<String>()
        // The trigger array has no default, so a missing key makes parsing fail.
        val coreActionTriggersJson = configJson.getJSONArray("core_action_triggers")
        for (i in 0 until coreActionTriggersJson.length()) {
            coreActionTriggersList.add(coreActionTriggersJson.getString(i))
        }
        var coreActionsCounter = defaultCoreActionsCounter
        if (configJson.has("core_actions_counter")) {
            coreActionsCounter = configJson.getInt("core_actions_counter")
        }
        val showPrePrompt: Boolean = if (configJson.has("show_pre_prompt")) {
            configJson.getBoolean("show_pre_prompt")
        } else {
            defaultShowPrePrompt
        }
        var useInAppReviews: Boolean = defaultUseInAppReviews
        if (configJson.has("use_in_app_reviews_library")) {
            useInAppReviews = configJson.getBoolean("use_in_app_reviews_library")
        }
        // These values stand when the pre-prompt is off: zero cooldowns and cap, style "1" and the
        // RATE call to action.
        var prePromptSessionsCoolDown = 0
        var prePromptCoreActionsCoolDown = 0
        var prePromptShowCap = 0
        var prePromptStyle = "1"
        var prePromptRateCta = RateCTAOption.RATE
        // When the pre-prompt is on, all five pre-prompt keys are required, and getInt or
        // getString throws if one is absent.
        if (showPrePrompt) {
            prePromptSessionsCoolDown = configJson.getInt("pre_prompt_sessions_cooldown")
            prePromptCoreActionsCoolDown = configJson.getInt("pre_prompt_core_actions_cooldown")
            prePromptShowCap = configJson.getInt("pre_prompt_show_cap")
            // An unrecognised CTA id keeps RATE instead of failing.
            prePromptRateCta =
                RateCTAOption.getById(configJson.getString("pre_prompt_rate_cta")) ?: prePromptRateCta
            prePromptStyle = configJson.getString("pre_prompt_style")
        }
        return ReviewConfig(
            coreActionTriggersList,
            coreActionsCounter,
            showPrePrompt,
            useInAppReviews,
            prePromptStyle,
            prePromptSessionsCoolDown,
            prePromptCoreActionsCoolDown,
            prePromptShowCap,
            prePromptRateCta
        )
    }
}
