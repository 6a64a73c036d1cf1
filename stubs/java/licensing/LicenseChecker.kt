// Stand-in for the app store's licence service, which is not served: it grants no licence.
package licensing

class LicenseChecker : app.prompt.LicenseChecker
