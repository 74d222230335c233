/*
 * Ignores the item and returns null, so every entry shares one content type.
 */
package com.fensavan.tv

class PhoneVodShelvesNullContentType() : Function1<Any?, Nothing?> {
override operator fun invoke(item: Any?): Nothing? {
return null
}
}
