package lightning

import rs.lib.mp.event.Event2

/**
 * A moment in a lightning bolt's life ("boltStart", "boltFlashStart", "boltFlashEnd", "boltFinish").
 */
class BoltEvent(type: String, @JvmField val bolt: LightningBolt) : Event2(type)
