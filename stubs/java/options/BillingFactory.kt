// Stand-in for the store's billing service (billing services are not rebuilt): it answers unpaid.
// No subscription is ever active, and none changes.
package options

import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import yo.lib.mp.model.IBillingModel

object BillingFactory {
    fun create(): IBillingModel = UnpaidBillingModel()
}

class UnpaidBillingModel : IBillingModel {
    private val onSubscriptionChange = Signal<Event2>()

    override fun getOnSubscriptionChange(): Signal<Event2> = onSubscriptionChange

    override fun isUnlimitedSubscribed(): Boolean = false
}
