/*
 * On/off switches for message, call and touch feedback, all defaulting on.
 */
package cc.draravan.nativeapp

data class FeedbackPreferences(
  val messageSound: Boolean = true,
  val messageVibration: Boolean = true,
  val callSound: Boolean = true,
  val callVibration: Boolean = true,
  val touch: Boolean = true,
)
