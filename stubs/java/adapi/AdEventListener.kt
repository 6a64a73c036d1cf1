// Stand-in for the ad network's event listener (ad services are not rebuilt); the app implements
// none of its callbacks.
package adapi

interface AdEventListener
