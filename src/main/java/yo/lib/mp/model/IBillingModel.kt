package yo.lib.mp.model

import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal

/**
 * The app store's purchases, as the license needs them.
 */
interface IBillingModel {
    /**
     * Dispatched when a subscription is bought or ends.
     */
    fun getOnSubscriptionChange(): Signal<Event2>?

    fun isUnlimitedSubscribed(): Boolean
}
