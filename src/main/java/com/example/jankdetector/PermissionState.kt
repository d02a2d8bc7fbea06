/*
 * Holds six permission and service flags, each false until set; data class equality and copy allow
 * comparing and updating states.
 */
package com.example.jankdetector

internal data class PermissionState(
    val overlay: Boolean = false,
    val accessibilityEnabled: Boolean = false,
    val accessibilityConnected: Boolean = false,
    val backgroundAccess: Boolean = false,
    val usageAccess: Boolean = false,
    val fileAccess: Boolean = false
)
