/*
 * Declares an exception type that carries no message or cause.
 */
package cc.draravan.nativeapp

class UpdateManifestUnavailableException : Exception()
