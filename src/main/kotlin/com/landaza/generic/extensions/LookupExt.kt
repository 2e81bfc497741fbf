package com.landaza.generic.extensions

import android.content.Context
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.config.AndroidResolverConfigProvider

/**
 * dnsjava can't find the device's DNS servers by itself on Android 8 and later: hands it the context,
 * then makes this lookup ask, over TCP, the server that dnsjava's configuration names.
 */
fun Lookup.prepare(context: Context) {
    AndroidResolverConfigProvider.setContext(context)
    ResolverConfig.refresh()
    val resolver = SimpleResolver(ResolverConfig.getCurrentConfig().server())
    resolver.setTCP(true)
    setResolver(resolver)
}
