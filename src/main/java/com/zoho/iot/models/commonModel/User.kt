/*
 * Holds one user's name, the element of a user list value.
 */
package com.zoho.iot.models.commonModel

data class User(val name: String)
