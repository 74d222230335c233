/*
 * Wraps key as a Function1, so each channel maps to its row key.
 */
package com.fensavan.tv

class PhoneVodShelvesKeyFn() : Function1<Channel, Any> {
override operator fun invoke(channel: Channel): Any {
return key(channel)
}
}
