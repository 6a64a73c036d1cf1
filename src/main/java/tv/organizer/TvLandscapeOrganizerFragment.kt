/*
 * Hosts the landscape browse screen: it inflates a container layout and, once its view exists,
 * places a new LandscapeBrowseFragment inside with this fragment's own arguments. It announces
 * attachment through a signal that carries itself.
 */
package tv.organizer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.base.BaseFragment
import rs.lib.mp.event.Signal
import yo.app.R

class TvLandscapeOrganizerFragment : BaseFragment() {
    /**
     * Dispatched with this fragment once it is attached to its activity.
     */
    val onAttached = Signal<Fragment>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttached.dispatch(this)
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val f = LandscapeBrowseFragment()
        f.arguments = arguments
        // Replace removes whatever fragment the container already holds, so a recreated view ends
        // up with one fresh browse fragment rather than a stacked second one.
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, f).commit()
    }
}
