package tv.organizer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import yo.app.R

class LandscapeOrganizerFragment2 : BaseFragment() {
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val f = LandscapeBrowseFragment()
        // The browse fragment reads these arguments in onCreate, so they must be passed on before
        // the transaction.
        f.arguments = arguments
        // Placed in the child manager so the browse fragment lives and dies with this fragment's
        // view.
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, f).commit()
    }
}
