/*
 * Declares a Throwable subclass with no message or cause.
 */
package app.cloud

class CloudException : Throwable()
