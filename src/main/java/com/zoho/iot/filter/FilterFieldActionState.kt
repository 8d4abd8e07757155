/*
 * The three states a filter field can be in: selected, applied or not selected.
 */
package com.zoho.iot.filter

enum class FilterFieldActionState { SELECTED, APPLIED, UN_SELECTED }
