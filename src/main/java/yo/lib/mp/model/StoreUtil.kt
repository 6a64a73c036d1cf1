package yo.lib.mp.model

/**
 * Links and keys that depend on the app store of the build ([YoModel.store]).
 */
object StoreUtil {
    private const val PACKAGE_NAME = "yo.app"

    @JvmStatic
    fun getProductPageUrl(): String {
        return when (YoModel.store) {
            Store.HUAWEI -> "https://appgallery.huawei.com/app/$PACKAGE_NAME"
            Store.AMAZON -> "https://www.amazon.com/gp/mas/dl/android?p=$PACKAGE_NAME"
            Store.PLAY_STORE, Store.BETA -> "https://play.google.com/store/apps/details?id=$PACKAGE_NAME"
        }
    }

    /**
     * The download link of the free edition, for texts that are shared.
     */
    @JvmStatic
    fun getShortDownloadFreeUrl(): String = getProductPageUrl()

    @JvmStatic
    fun getMicrosoftAppcenterAppSecret(): String = "<appcenter-app-secret>"
}
