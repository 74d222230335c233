package com.fensavan.tv

/** Runs the WS-Discovery lookup on the given networks. */
internal suspend fun discoverWsDiscovery(networks: List<SmbDiscovery.LocalNetwork>, heard: (String, String?, Int, Int?) -> Unit) =
    SmbDiscovery.wsDiscovery(networks, heard)
