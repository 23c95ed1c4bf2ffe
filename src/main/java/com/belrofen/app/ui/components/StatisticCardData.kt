package com.belrofen.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class untuk Statistic Card
 */
data class StatisticCardData(
    val icon: ImageVector,
    val title: String,
    val isRed: Boolean = false
)
