package net.cydaria.wx

/** Thrown when sign-in needs a verification code from an authenticator app. */
class MfaRequired(val token: String, val username: String) :
    Exception("Enter the verification code from your authenticator app.")
