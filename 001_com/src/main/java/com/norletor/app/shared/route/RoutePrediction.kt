/*
 * Serializable record of a predicted route for a target and port; every field has a default, so
 * absent JSON keys decode to defaults, and JSON key "final" fills finalOutbound.
 */
package com.norletor.app.shared.route

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoutePrediction(
    val target: String = "",
    val port: Int = 0,
    val isIp: Boolean = false,
    val dns: PredictDns? = null,
    val entry: PredictEntry = PredictEntry(),
    val route: PredictRoute = PredictRoute(),
    @SerialName("final") val finalOutbound: String = "",
)
