// Stand-in for the RevenueCat SDK's JsonObjectStringSerializer: keeps a JSON object as its string text.
package com.revenuecat.purchases.common.audiences

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.jsonObject

/**
 * Reads a JSON object element as its text and writes that text back as an object; JSON that is not
 * an object throws.
 */
internal object JsonObjectStringSerializer : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("JsonObjectString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String = (decoder as JsonDecoder).decodeJsonElement().jsonObject.toString()

    override fun serialize(encoder: Encoder, value: String) =
        (encoder as JsonEncoder).encodeJsonElement(Json.parseToJsonElement(value).jsonObject)
}
