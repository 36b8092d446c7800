/*
 * Enumerates the two authentication modes, LOGIN and REGISTER.
 */
package com.example.ui.auth

enum class AuthMode { LOGIN, REGISTER }
