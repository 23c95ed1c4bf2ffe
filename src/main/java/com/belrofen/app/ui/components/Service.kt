/*
 * Holds one order's service details, keeping dates, total and status as plain strings.
 */
package com.belrofen.app.ui.components

data class Service(
    val orderId: String,
    val code: String,
    val name: String,
    val packageName: String,
    val startDate: String,
    val endDate: String,
    val total: String,
    val status: String
)
