package com.velvovik.internal.mediation

import com.velvovik.sdk.AdFormat

object AdSlotFactory {
    /** A slot of the format's placements at or above [floor], highest first; null when none. */
    @JvmStatic
    fun create(format: AdFormat, casId: String, data: ConfigData, floor: Double): AdSlot? {
        val placements = data.configs.filter { it.format == format && it.floor >= floor }
            .sortedByDescending { it.floor }
        if (placements.isEmpty()) return null
        return AdSlot(format, placements.map { AdSlot.Wrapper(it) })
    }
}
