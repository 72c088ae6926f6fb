package com.minefen.ircwindows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// mIRC palette: colour index paired with its swatch colour
val mircSwatches: List<Pair<Int, Color>> = listOf(
    0 to Color(0xFFFFFFFF.toInt()),
    1 to Color(0xFF000000.toInt()),
    2 to Color(0xFF00007F.toInt()),
    3 to Color(0xFF009300.toInt()),
    4 to Color(0xFFFF0000.toInt()),
    5 to Color(0xFF7F0000.toInt()),
    6 to Color(0xFF9C009C.toInt()),
    7 to Color(0xFFFC7F00.toInt()),
    8 to Color(0xFFFFFF00.toInt()),
    9 to Color(0xFF00FC00.toInt()),
    10 to Color(0xFF009393.toInt()),
    11 to Color(0xFF00FFFF.toInt()),
    12 to Color(0xFF0000FC.toInt()),
    13 to Color(0xFFFF00FF.toInt()),
    14 to Color(0xFF7F7F7F.toInt()),
    15 to Color(0xFFD2D2D2.toInt())
)

/**
 * Grid of mIRC colour swatches, four per row. Tapping a swatch reports its index.
 */
@Composable
private fun FlowSwatchGrid(
    selected: Int?,
    onSelect: (Int) -> Unit
) {
    val big = 36.dp
    val pad = 2.dp
    val items = mircSwatches
    val perRow = 4
    Column {
        // chunked(4) turns the 16 entries into four rows of four. A count not divisible by four
        // would leave a shorter last row.
        items.chunked(perRow).forEach { row ->
            Row {
                // A null selection matches no index, so every swatch then gets the thin border.
                row.forEach { (idx, col) ->
                    val isSel = (selected == idx)
                    // Selected gets a 3dp black border; unselected a 1dp black border
                    val bw = if (isSel) 3.dp else 1.dp
                    // Padding comes before size, so the 2dp gap sits outside the 36dp swatch and
                    // each cell takes 40dp. The border is drawn over the colour inside those 36dp.
                    // The click lambda is remembered per onSelect and idx, so it is rebuilt only
                    // when those change.
                    Box(
                        modifier = Modifier
                            .padding(pad)
                            .size(big)
                            .background(col)
                            .border(bw, Color.Black)
                            .clickableNoRipple(onClick = remember(onSelect, idx) { { onSelect(idx) } })
                    )
                }
            }
        }
    }
}
