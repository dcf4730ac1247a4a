/*
 * Pairs an AccountState with an optional XtreamAccount, which is null unless one is passed.
 */
package com.renlalia.player

internal data class AccountResult(
    val state: AccountState,
    val account: XtreamAccount? = null
)
