/*
 * Key function that returns null for every item, whatever it is.
 */
package com.zoho.iot.custommodule.customCompose

object NullItemKey : (Any?) -> Nothing? {
	override operator fun invoke(ignore: Any?): Nothing? {
		return null
	}
}
