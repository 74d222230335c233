package com.fensavan.tv

/** Runs the NetBIOS lookup on the given networks. */
internal suspend fun discoverNetbios(networks: List<SmbDiscovery.LocalNetwork>, heard: (String, String?, Int, Int?) -> Unit) =
    SmbDiscovery.netbios(networks, heard)
