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
import androidx.compose.material.icons.filled.AddCircle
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

@Composable
private fun ZIotFieldValueWrapperView2(
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    paddingDp: Int,
) {
    // The transparent container leaves only the outline border visible. A tap anywhere on the card
    // runs onClick before onToggle(true), so it can only request the expanded state and never
    // collapse it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 0.dp, horizontal = paddingDp.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        colors = CardDefaults.cardColors(Color.Transparent),
        onClick = {
            onClick()
            onToggle(true)
        }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // This is the only weighted child, so it takes all width left after the 40 dp button
            // and the 6 dp gap. That pins the button to the end edge.
            Column(
                modifier = Modifier.weight(0.8f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

            }

            // This repeats the card's click pair so a tap on the icon acts like a tap on the card.
            // The button takes the tap itself, so the pair runs once per tap.
            IconButton(
                onClick = {
                    onClick()
                    onToggle(true)
                },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription = "Add field",
                )
            }
        }
    }
}

/**
 * This has the same layout and click behaviour as ZIotFieldValueWrapperView2.
 */
@Composable
private fun ZIotFieldValueWrapperView3(
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    paddingDp: Int,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 0.dp, horizontal = paddingDp.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        colors = CardDefaults.cardColors(Color.Transparent),
        onClick = { 
            onClick()
            onToggle(true)
        }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Column(
                modifier = Modifier.weight(0.8f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

            }

            IconButton(
                onClick = {
                    onClick()
                    onToggle(true)
                },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription = "Add field",
                )
            }
        }
    }
}

// Animated content: two stacked cards when the target state is true, one card otherwise.
@Composable
private fun ZIotFieldValueWrapperViewLambda20_29(
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    state: MutableIntState,
    animatedContentScope: AnimatedContentScope,
    targetState: Boolean
) {
    with(animatedContentScope) {
        when (targetState) {

            true -> {

                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Both cards take the same horizontal padding, derived from state on each
                    // recomposition.
                    ZIotFieldValueWrapperView3(
                        paddingDp = ZIotFieldValueWrapperViewLambda1(state),
                        onClick = onClick,
                        onToggle = onToggle,
                    )

                    ZIotFieldValueWrapperView2(
                        paddingDp = ZIotFieldValueWrapperViewLambda1(state),
                        onClick = onClick,
                        onToggle = onToggle,
                    )
                }
            }

            // Only the first card is shown here, so the card that appears in both states stays on
            // top during the transition and only the second card animates in or out.
            false -> {
                ZIotFieldValueWrapperView3(
                    paddingDp = ZIotFieldValueWrapperViewLambda1(state),
                    onClick = onClick,
                    onToggle = onToggle,
                )
            }
        }

    }
}
