/*
 * Draws faint rounded bars as loading placeholders, one per height in a list, each followed by a
 * 12 dp gap. The two public presets differ only in the heights they pass.
 */
package com.EvviRex.AppClient.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Grey blocks shown in place of content while it loads. */
@Composable
private fun SkeletonBlocks(heights: List<Int>) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // Bars keep the list's order, and each height is taken as dp, so 64 gives a 64 dp bar.
        heights.forEach { h ->
            Spacer(Modifier.fillMaxWidth().height(h.dp).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), MaterialTheme.shapes.medium))
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Home preset: bars of 140 and 90 dp, a thin 24 dp bar, then three 64 dp rows.
 */
@Composable
fun HomeScreenSkeleton() = SkeletonBlocks(listOf(140, 90, 24, 64, 64, 64))

/**
 * Six equal 64 dp rows.
 */
@Composable
fun ListScreenSkeleton() = SkeletonBlocks(List(6) { 64 })
