/*
 * Carries a numeric code alongside the exception message.
 */
package net.cydaria.wx

class ApiException(val code: Int, message: String) : Exception(message)
