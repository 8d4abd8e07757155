// Stand-in: SnapshotStateSet arrives with Compose runtime 1.8, but the build runs Compose 1.7.6 (the
// Compose test libraries are served only at 1.7.x and must match). Delete this file when runtime
// moves to 1.8 or later.
package androidx.compose.runtime.snapshots

import androidx.compose.runtime.mutableStateMapOf

// A MutableSet whose reads are observed and whose writes go through the snapshot system, kept as the
// keys of a SnapshotStateMap.
class SnapshotStateSet<T> : AbstractMutableSet<T>() {
	private val map = mutableStateMapOf<T, Unit>()

	override val size: Int get() = map.size

	override fun contains(element: T): Boolean = map.containsKey(element)

	override fun add(element: T): Boolean = map.put(element, Unit) == null

	override fun remove(element: T): Boolean = map.remove(element) != null

	override fun iterator(): MutableIterator<T> = map.keys.iterator()
}
