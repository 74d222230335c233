package com.fensavan.tv

/** Runs the mDNS lookup on the given networks. */
internal suspend fun discoverMdns(networks: List<SmbDiscovery.LocalNetwork>, heard: (String, String?, Int, Int?) -> Unit) =
    SmbDiscovery.mdns(networks, heard)
