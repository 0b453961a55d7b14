package com.revenuecat.purchases.checkpoints

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes whether the checkpoint is a standard or custom one.
 */
@Serializable
enum class CheckpointType {
    /**
     * Wire values are lowercase; renaming a constant leaves its serialized form unchanged.
     */
    @SerialName("standard")
    STANDARD,

    @SerialName("custom")
    CUSTOM,
}
