package records.filter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons.Filled
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Animated content body of the wrapper view: a stacked pair of cards when expanded,
// a single card otherwise, each with a row of controls.
@Composable
private fun AnimatedContentScope.ZIotFieldValueWrapperViewContent(
    onAction: () -> Unit,
    onChecked: (Boolean) -> Unit,
    paddingState: MutableIntState,
    expanded: Boolean
) {
    when {
        // The expanded state shows two outlined cards 4dp apart. The collapsed state shows one.
        expanded -> {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Every handler calls onAction before onChecked, so onAction has already run when
                // the checked value is reported. The first card and its up button both report
                // true.
                Card(
                    onClick = { onAction(); onChecked(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = paddingState.intValue.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This is the Row's only weighted child, so it takes all the width left
                        // after the 40dp button and the 6dp gap. That keeps the button at the
                        // trailing edge.
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                        }
                        IconButton(
                            onClick = { onAction(); onChecked(true) },
                            modifier = Modifier
                                .size(40.dp),
                            content = {
                                Icon(
                                    imageVector = Filled.KeyboardArrowUp,
                                    contentDescription = "Up"
                                )
                            }
                        )
                    }
                }
                // A tap on this card outside its button still reports true, even though the card
                // holds the down arrow.
                Card(
                    onClick = { onAction(); onChecked(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = paddingState.intValue.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                        }
                        // This down button is the only control that passes false. A tap on it is
                        // handled by the button alone, so the surrounding card's handler, which
                        // passes true, does not also run.
                        IconButton(
                            onClick = { onAction(); onChecked(false) },
                            modifier = Modifier
                                .size(40.dp),
                            content = {
                                Icon(
                                    imageVector = Filled.KeyboardArrowDown,
                                    contentDescription = "Down"
                                )
                            }
                        )
                    }
                }
            }
        }

        else -> {
            // The horizontal padding comes from paddingState.intValue, read as dp. Changing the
            // state recomposes all the cards with the new inset.
            Card(
                onClick = { onAction(); onChecked(true) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = paddingState.intValue.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Transparent
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(0.8f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                    }
                    // In the collapsed state the down arrow reports true, the same as the card
                    // around it. No control in this state reports false.
                    IconButton(
                        onClick = { onAction(); onChecked(true) },
                        modifier = Modifier
                            .size(40.dp),
                        content = {
                            Icon(
                                imageVector = Filled.KeyboardArrowDown,
                                contentDescription = "Down"
                            )
                        }
                    )
                }
            }
        }
    }
}
