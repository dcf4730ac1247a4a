package com.renlalia.player

/**
 * Pairs a state with the account; account stays null unless supplied.
 */
internal data class AccountResultV47(
    val state: AccountStateV47,
    val account: XtreamAccountV47? = null
)
