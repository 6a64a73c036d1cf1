/*
 * Runs a block, then opens a ConditionVariable so the waiting thread resumes.
 */
package alarm

import android.os.ConditionVariable

class ConditionRunnable(private val block: () -> Unit, private val variable: ConditionVariable): () -> Unit {

    override fun invoke() {
        block()
        variable.open()
    }
}
