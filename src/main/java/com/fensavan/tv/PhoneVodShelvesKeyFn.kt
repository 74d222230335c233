package com.fensavan.tv

/**
 * Stateless adapter handing each channel to key for row item keys.
 */
class PhoneVodShelvesKeyFn() : Function1<Channel, Any> {
override operator fun invoke(it: Channel): Any {
val it: Channel = it
return key(it);
}
}
