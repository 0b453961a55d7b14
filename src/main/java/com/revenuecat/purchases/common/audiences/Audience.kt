/*
 * Serializable audience record holding an id and rules, whose encoding JsonObjectStringSerializer
 * handles.
 */
package com.revenuecat.purchases.common.audiences

import kotlinx.serialization.Serializable

@Serializable
internal data class Audience(
    val id: String,
    @Serializable(with = JsonObjectStringSerializer::class)
    val rules: String,
)
