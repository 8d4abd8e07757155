/*
 * Maps a list index to the key computed for items[index].
 */
package com.zoho.iot.custommodule.customCompose

class ItemKeyFunction(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(items[index])
	}
}
