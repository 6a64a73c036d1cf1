package yo.alarm.lib

/**
 * The alarm clock's ringing service.
 */
object AlarmService {
    @JvmField
    var debug = false
}
