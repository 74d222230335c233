/*
 * Ignores its argument and returns null for every item it receives.
 */
package com.fensavan.tv

class PhoneVodShelvesNullItemType() : Function1<Any?, Nothing?> {
override operator fun invoke(item: Any?): Nothing? {
return null
}
}
