package com.fensavan.tv

/** Log-in details for a server's shares. */
data class SmbLogin(
    val username: String = "",
    val password: String = "",
    /** Windows domain for a DOMAIN\user log-in. Blank when none was given. */
    val domain: String = "",
) {
    companion object {
        /**
         * A log-in read as the person typed it: `DOMAIN\user` is split into domain and name,
         * anything else is taken as a plain username.
         */
        fun typed(username: String, password: String): SmbLogin {
            // Only the username is trimmed; the password is kept exactly as typed.
            val name = username.trim()
            val slash = name.indexOf('\\')
            // A backslash at position 0 leaves no domain, so "\ann" stays a plain username.
            // "OFFICE\ann" gives domain "OFFICE", user "ann".
            if (slash > 0) {
                return SmbLogin(name.substring(slash + 1), password, name.substring(0, slash))
            }
            return SmbLogin(name, password)
        }
    }
}
