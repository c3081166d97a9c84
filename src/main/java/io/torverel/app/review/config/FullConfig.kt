package io.torverel.app.review.config

data class FullConfig(
    val casualUserConfig: ReviewConfig,
    val powerUserConfig: ReviewConfig
)
