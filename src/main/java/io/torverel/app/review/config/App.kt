/*
 * Data holder pairing an app name with its package name.
 */
package io.torverel.app.review.config

data class App(val appName: String, val appPackage: String)
