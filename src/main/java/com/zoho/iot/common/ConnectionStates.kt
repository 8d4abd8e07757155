package com.zoho.iot.common

/** Network reachability as the screens see it; dynamic value lists load only while Available. */
enum class ConnectionStates { Available, Unavailable }
