// Stand-in for the showcase library's listener (the library is not served): told when a showcase
// shows and when it is dismissed.
package uk.co.deanwild.materialshowcaseview

interface IShowcaseListener {
    fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView?)

    fun onShowcaseDismissed(showcaseView: MaterialShowcaseView?)
}
