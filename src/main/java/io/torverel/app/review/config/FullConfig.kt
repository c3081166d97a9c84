package io.torverel.app.review.config

data class FullConfig(
    val casualUserConfig: ReviewConfig,
    val powerUserConfig: ReviewConfig
)

/**
 * The power-user config once the core actions reach its counter, else the casual-user config
 * once they reach its own, else null.
 */
fun getConfigForCoreActionsCounter(coreActionsCounter: Long, fullConfig: FullConfig): ReviewConfig? =
    when {
        coreActionsCounter >= fullConfig.powerUserConfig.coreActionsCounter -> fullConfig.powerUserConfig
        coreActionsCounter >= fullConfig.casualUserConfig.coreActionsCounter -> fullConfig.casualUserConfig
        else -> null
    }
