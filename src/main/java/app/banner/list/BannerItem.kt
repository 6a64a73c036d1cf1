/*
 * Holds the banner ad id for one banner row in the list.
 */
package app.banner.list

class BannerItem(val bannerAdId: String) : ListItem() {
}
