/*
 * Upgrade contact details; isEmpty ignores the message and checks only the three channels.
 */
package com.fensavan.tv

data class UpgradeContact(
  val email: String,
  val phone: String,
  val whatsapp: String,
  val message: String,
) {

  val isEmpty: Boolean
    get() = email.isBlank() && phone.isBlank() && whatsapp.isBlank()

}
