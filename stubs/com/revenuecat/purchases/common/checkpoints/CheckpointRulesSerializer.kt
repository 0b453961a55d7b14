// Stand-in for the RevenueCat SDK's CheckpointRulesSerializer: decodes each rule on its own and leaves out
// a rule it cannot decode, so one bad rule does not lose the others.
package com.revenuecat.purchases.common.checkpoints

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonArray

internal object CheckpointRulesSerializer : KSerializer<List<CheckpointRule>> {
    private val list = ListSerializer(CheckpointRule.serializer())
    override val descriptor = list.descriptor

    override fun deserialize(decoder: Decoder): List<CheckpointRule> {
        val json = decoder as JsonDecoder
        return json.decodeJsonElement().jsonArray.mapNotNull {
            runCatching { json.json.decodeFromJsonElement(CheckpointRule.serializer(), it) }.getOrNull()
        }
    }

    override fun serialize(encoder: Encoder, value: List<CheckpointRule>) = list.serialize(encoder, value)
}
