/*
 * Maps a list index to the content type of items[index].
 */
package com.zoho.iot.custommodule.customCompose

class ItemContentTypeFunction(
	private val contentType: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return contentType(items[index])
	}
}
