/*
 * After the options JSON is read, queues up to three tasks that each get that JSON, adding each
 * only when its getNeed() is true. The first two are added with false and the successive tag. The
 * third is considered only when installVersionCode is below 1184.
 */
package app.host2

import app.successive.SuccessiveTask1
import app.successive.SuccessiveTask2
import app.successive.SuccessiveTask3
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.OptionsLoadTask

class SuccessiveOptionsLoadTask(options: Options) : OptionsLoadTask(options) {
    override fun doAfterOptionsRead() {
        val task1 = SuccessiveTask1(getJson())
        if (task1.getNeed()) {
            add(task1, false, "successive")
        }
        val task2 = SuccessiveTask2(getJson())
        if (task2.getNeed()) {
            add(task2, false, "successive")
        }
        if (GeneralOptions.installVersionCode < 1184) {
            val task3 = SuccessiveTask3(getJson())
            if (task3.getNeed()) {
                add(task3)
            }
        }
    }
}
