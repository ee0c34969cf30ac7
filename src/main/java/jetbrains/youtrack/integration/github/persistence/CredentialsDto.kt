/*
 * Carries either a token or a login and password pair, and each constructor sets the fields of the
 * other form to null.
 */
package jetbrains.youtrack.integration.github.persistence

class CredentialsDto {
    val token: String?
    val login: String?
    val password: String?

    constructor(token: String?) {
        this.token = token
        login = null
        password = null
    }

    constructor(login: String?, password: String?) {
        this.login = login
        this.password = password
        token = null
    }
}
