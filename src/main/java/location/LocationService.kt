package location

/**
 * The device's location service, as the platform provides it.
 */
interface LocationService {
    /**
     * Whether the device can tell its location now (a provider is present and switched on).
     */
    fun isAvailable(): Boolean
}
