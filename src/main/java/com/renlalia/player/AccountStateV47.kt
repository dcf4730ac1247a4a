package com.renlalia.player

/**
 * The only four outcomes an account result can carry.
 */
internal enum class AccountStateV47 { ACTIVE, EXPIRED, REJECTED, ERROR }
