/*
 * Keeps one shared base URL, login and password, all replaced together; outside code can read only
 * the login and password.
 */
package app.size

object Credentials {

    private var baseUrl: String? = null
    var login: String? = null
        private set
    var password: String? = null
        private set

    fun setCredentials(baseUrl: String, login: String, password: String) {
        this.baseUrl = baseUrl
        this.login = login
        this.password = password
    }
}
