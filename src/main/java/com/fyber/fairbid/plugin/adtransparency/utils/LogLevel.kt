/*
 * Severities the plugin maps to Gradle's logger warn and info.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

enum class LogLevel {
    INFO,
    WARN
}
