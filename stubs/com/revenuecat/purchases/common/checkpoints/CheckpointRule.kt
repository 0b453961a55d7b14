// Stand-in for the RevenueCat SDK's CheckpointRule, written from CheckpointResponse: one rule of a checkpoint.
package com.revenuecat.purchases.common.checkpoints

import com.revenuecat.purchases.checkpoints.CheckpointType
import kotlinx.serialization.Serializable

@Serializable
internal data class CheckpointRule(val id: String, val type: CheckpointType)
