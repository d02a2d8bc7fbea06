/*
 * Fixed dp sizes shared as one object.
 */
package com.example.jankdetector

import androidx.compose.ui.unit.dp

internal object Spacing {
    /**
     * Four steps rising by 4 dp, from 4 to 16.
     */
    val XS = 4.dp; val S = 8.dp; val M = 12.dp; val L = 16.dp
    val sectionGap = 6.dp; val pageHorizontal = 8.dp; val pageVertical = 8.dp
}
