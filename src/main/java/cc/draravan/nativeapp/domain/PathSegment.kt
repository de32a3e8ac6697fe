package cc.draravan.nativeapp.domain

import java.net.URLEncoder

// Encodes a single URL path segment, rejecting blank, overlong or control-character input.
fun segment(value: String): String {
  require(value.isNotBlank() && value.length <= 200 && value.all { !it.isISOControl() })
  // URLEncoder writes spaces as "+"; a literal "+" becomes %2B.
  return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}

/** The same encoding, called on the segment itself. */
@JvmName("segmentOf")
fun String.segment(): String = segment(this)
