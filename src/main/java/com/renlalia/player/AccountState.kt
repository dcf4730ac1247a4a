/*
 * Four account outcomes, declared as a plain enum with no behavior.
 */
package com.renlalia.player

internal enum class AccountState { ACTIVE, EXPIRED, REJECTED, ERROR }
