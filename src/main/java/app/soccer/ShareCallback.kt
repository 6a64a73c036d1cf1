package app.soccer

/**
 * Lets shareScore be passed wherever a no-argument callback is expected.
 */
internal class ShareCallback(private val game: FootballScreen): Function0<Unit> {
    override fun invoke() {
        game.shareScore()
    }
}
