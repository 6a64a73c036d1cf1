/*
 * Tests TileRepository, which is fed by a RequestManager and a ForecaRequestFactory over a
 * ForecaSession whose web client points at a local radar server script. The class starts that
 * server once, before any setUp runs. Each setUp empties the shared memory cache, fetches the
 * capabilities, uses the layer's current time as the moment and collects every tile the listener
 * reports into loaded. Tile results arrive asynchronously, so each test polls loaded through
 * waitUntil.
 */
package tile

import stubs.waitUntil
import app.core.TimeUtils
import app.forecast.ForecaRequestFactory
import app.forecast.RequestManager
import app.radar.tile.RadarLayer
import app.radar.tile.TileParams
import app.radar.tile.TimeMoment
import app.size.Credentials
import app.weather.foreca.ForecaRetrofitWebClient
import app.weather.foreca.ForecaSession
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import stubs.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The radar's tiles through its repository, request manager and the radar service's client,
 * against the service's stand-in (stubs/radar/server.py, started here); a tile above the base
 * zoom is scaled from its base tile.
 */
@RunWith(RobolectricTestRunner::class)
class TileRepositoryTest {
    private lateinit var repository: TileRepository
    private lateinit var moment: TimeMoment
    private val loaded = ArrayList<Tile2>()
    private val layer = RadarLayer.FORECA_EU_RADAR

    @Before
    fun setUp() {
        Credentials.setCredentials(BASE_URL, "user", "password")
        // A filter that accepts every tile empties MemoryTileCache, which is static and shared
        // across tests. This keeps earlier tests' tiles from being served here and lets the count
        // check start from zero.
        MemoryTileCache.removeTiles(object : MemoryTileCache.Filter {
            override fun accepts(tileData: Tile2) = true
        })
        val session = ForecaSession(ForecaRetrofitWebClient(BASE_URL))
        repository = TileRepository(RequestManager(), ForecaRequestFactory(session, false))
        // The capabilities are fetched at once from the server, and setUp fails here if none come
        // back.
        val capabilities = checkNotNull(session.getCapabilitiesSafely())
        repository.capabilities = capabilities
        val now = checkNotNull(checkNotNull(capabilities.getImageData(layer.id)?.times).getCurrent())
        // The layer's current time gets a Z suffix so that it is read as UTC.
        moment = TimeMoment(TimeUtils.parseTime(now + "Z"), layer)
        repository.listener = object : TileListener {
            override fun onTileLoading(params: TileParams) {}

            // Every tile the repository reports, whether loaded or error, lands here for the tests
            // to inspect.
            override fun onTileLoaded(tile: Tile2) {
                loaded.add(tile)
            }
        }
    }

    @Test
    fun tileIsDownloadedFromTheServiceAndThenServedFromTheCache() {
        val params = baseZoomParams(8, 5)
        // getTile returns a loading placeholder straight away, and the downloaded tile arrives
        // later through the listener.
        val placeholder = checkNotNull(repository.getTile(params))
        assertTrue(placeholder.isLoading())

        waitUntil { loaded.isNotEmpty() }
        val tile = loaded.single()
        assertTrue(tile.isLoaded())
        assertArrayEquals(PNG_SIGNATURE, tile.bytes.copyOf(8))
        // loaded reaches 2 only after the (9, 5) request, so this repeated (8, 5) request was
        // served from the cache without a new load.
        assertArrayEquals(tile.bytes, checkNotNull(repository.getTile(baseZoomParams(8, 5))).bytes)

        // another position of the same time gives other pixels
        repository.getTile(baseZoomParams(9, 5))
        waitUntil { loaded.size == 2 }
        assertFalse(loaded[1].bytes.contentEquals(tile.bytes))
        // The cache holds exactly the two tiles (8, 5) and (9, 5).
        assertEquals(2, MemoryTileCache.count)
    }

    @Test
    fun tileTheServiceRefusesBecomesAnErrorTile() {
        // The server refuses x 99, and the failure still reaches the listener, as an error tile.
        repository.getTile(baseZoomParams(99, 5))
        waitUntil { loaded.isNotEmpty() }
        assertTrue(loaded.single().isError())
    }

    @Test
    fun tileAskedBeforeTheCapabilitiesAreKnownIsDownloadedAtItsOwnZoom() {
        // Clearing the capabilities set in setUp makes the repository request the tile without
        // them.
        repository.capabilities = null
        repository.getTile(baseZoomParams(8, 5))
        waitUntil { loaded.isNotEmpty() }
        assertTrue(loaded.single().isLoaded())
    }

    @Test
    fun requestedTileAboveTheBaseZoomIsScaledFromItsBaseTileOnce() {
        // zoom 6 tile 33, 21 lies in the base zoom's tile 8, 5
        repository.requestTile(TileParams(33, 21, 6, moment, layer), repository.listener!!)
        waitUntil { loaded.any { it.params.zoom == 6 } }
        // The pause gives a duplicate zoom-6 callback time to arrive before the count is checked.
        Thread.sleep(300)
        assertEquals(1, loaded.count { it.params.zoom == 6 })
        assertTrue(loaded.single { it.params.zoom == 6 }.isLoaded())
    }

    /**
     * Every direct getTile call uses these params at repository.baseZoom with isHighRes set.
     */
    private fun baseZoomParams(x: Int, y: Int): TileParams {
        val params = TileParams(x, y, repository.baseZoom, moment, layer)
        params.isHighRes = true
        return params
    }

    companion object {
        private const val PORT = 8712
        private const val BASE_URL = "http://localhost:$PORT/"
        private val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

        /**
         * StandInServer returns at once if the port already listens, so the server is started once
         * per test run.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/radar/server.py", PORT)
    }
}
