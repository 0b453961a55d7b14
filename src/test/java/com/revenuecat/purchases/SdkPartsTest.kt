package com.revenuecat.purchases

import com.revenuecat.purchases.ads.AdRewardConfiguration
import com.revenuecat.purchases.ads.ConfiguredAdRewards
import com.revenuecat.purchases.checkpoints.CheckpointType
import com.revenuecat.purchases.common.audiences.Audience
import com.revenuecat.purchases.common.checkpoints.CheckpointResponse
import com.revenuecat.purchases.common.checkpoints.CheckpointRule
import com.revenuecat.purchases.common.networking.Endpoint
import java.net.URL
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SdkPartsTest {
    @Test
    fun simulatedFailuresFollowTheCurrentHosts() {
        var current: SimulatedHostFailures? = SimulatedHostFailures(setOf("api.down.test"), setOf("offline.test"))
        val strategy = SimulatedHostFailures.strategy { current }
        val endpoint = Endpoint("/v1/subscribers")
        assertTrue(strategy.shouldForceServerError(URL("https://api.down.test"), endpoint))
        assertTrue(strategy.shouldForceServerError(URL("https://offline.test"), endpoint))
        assertFalse(strategy.shouldForceServerError(URL("https://fine.test"), endpoint))
        assertTrue(strategy.shouldForceConnectionFailure("https://offline.test/v1/offerings"))
        assertFalse(strategy.shouldForceConnectionFailure("https://api.down.test/v1/offerings"))
        current = null
        assertFalse(strategy.shouldForceServerError(URL("https://offline.test"), endpoint))
        assertFalse(strategy.shouldForceConnectionFailure("https://offline.test/v1"))
    }

    @Test
    fun configuredAdRewardsSplitTheFirstFromTheRest() {
        val gems = AdRewardConfiguration.VirtualCurrency("GEMS", 5)
        val rewards = ConfiguredAdRewards(listOf(gems, AdRewardConfiguration.UnsupportedReward))
        assertEquals(gems, rewards.reward)
        assertEquals(listOf(AdRewardConfiguration.UnsupportedReward), rewards.moreRewards)
        assertNull(ConfiguredAdRewards(emptyList()).reward)
        assertEquals(emptyList<AdRewardConfiguration>(), ConfiguredAdRewards(emptyList()).moreRewards)
    }

    @Test
    fun serializedShapesDecodeLeniently() {
        val response = Json.decodeFromString(CheckpointResponse.serializer(),
            """{"rules":[{"id":"a","type":"standard"},{"id":"b","type":"unknown"},{"type":"custom"},{"id":"c","type":"custom"}]}""")
        assertEquals(listOf(CheckpointRule("a", CheckpointType.STANDARD), CheckpointRule("c", CheckpointType.CUSTOM)), response.rules)
        assertEquals(emptyList<CheckpointRule>(), Json.decodeFromString(CheckpointResponse.serializer(), "{}").rules)
        val audience = Json.decodeFromString(Audience.serializer(), """{"id":"x","rules":{"and":[{"country":"DE"}]}}""")
        assertEquals("""{"and":[{"country":"DE"}]}""", audience.rules)
        assertEquals("""{"id":"x","rules":{"and":[{"country":"DE"}]}}""", Json.encodeToString(Audience.serializer(), audience))
        assertEquals("\"custom\"", Json.encodeToString(CheckpointType.serializer(), CheckpointType.CUSTOM))
        assertEquals(CheckpointType.STANDARD, Json.decodeFromString(CheckpointType.serializer(), "\"standard\""))
    }
}
