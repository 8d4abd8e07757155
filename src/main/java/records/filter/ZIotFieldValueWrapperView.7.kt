package records.filter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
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
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.TextTypeFieldMeta

// Animated content of the field value wrapper: two stacked cards when expanded,
// a single card otherwise. The horizontal padding comes from the shared padding state.
@Composable
fun AnimatedContentScope.animatedFieldContent(
    onTap: () -> Unit,
    onToggle: (Boolean) -> Unit,
    state: MutableIntState,
    expanded: Boolean,
) {
    // when on a Boolean covers true and false, so it is exhaustive without an else branch.
    when (expanded) {
        true -> {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = readPadding(state).dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outline),
                    onClick = {
                        onTap()
                        onToggle(true)
                    },
                ) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // This is the Row's only weighted child, so it takes all the width left
                        // after the 40dp button and the 6dp gap, whatever the weight value. For a
                        // 300dp row that leaves 300 - 40 - 6 = 254dp.
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                        }
                        IconButton(
                            modifier = Modifier.size(40.dp),
                            onClick = {
                                onTap()
                                onToggle(true)
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = "Expand menu",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = readPadding(state).dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outline),
                    onClick = {
                        onTap()
                        onToggle(true)
                    },
                ) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Column(
                            modifier = Modifier.weight(0.8f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                        }
                        // This is the only control that passes false. Tapping either card body, or
                        // either down arrow, always passes true, so a tap on an expanded card
                        // keeps it expanded.
                        IconButton(
                            modifier = Modifier.size(40.dp),
                            onClick = {
                                onTap()
                                onToggle(false)
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowUp,
                                contentDescription = "Collapse menu",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        false -> {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = readPadding(state).dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outline),
                onClick = {
                    onTap()
                    onToggle(true)
                },
            ) {
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Column(
                        modifier = Modifier.weight(0.8f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                    }
                    IconButton(
                        modifier = Modifier.size(40.dp),
                        onClick = {
                            onTap()
                            onToggle(true)
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "Expand menu",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

private fun forwardTextValue(
    onValue: (String, String) -> Unit,
    meta: FieldMeta,
    value: String,
) {
    // The cast is a precondition: meta must be a TextTypeFieldMeta, or this throws
    // ClassCastException before onValue runs. The id goes first, then the value.
    onValue((meta as TextTypeFieldMeta).id, value)
}
