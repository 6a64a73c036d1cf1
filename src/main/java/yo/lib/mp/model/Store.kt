package yo.lib.mp.model

/**
 * The app store the build is published in.
 */
enum class Store {
    PLAY_STORE,
    BETA,
    HUAWEI,
    AMAZON,
}
