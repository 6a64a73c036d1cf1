// Stand-in for the ad network's load callback (ad services are not rebuilt); the app implements
// none of its callbacks.
package adapi

interface AdLoadCallback
