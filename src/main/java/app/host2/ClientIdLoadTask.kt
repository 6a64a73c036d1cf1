/*
 * Ensures a client id is stored in GeneralSettings and then finishes the task. If an id is already
 * stored, the task ends at once. Otherwise the id is a hashed random UUID or the hashed Firebase
 * installation id, and saveClientId stores it before calling done(), so anything waiting on
 * completion can read it.
 */
package app.host2

import app.compat.DeviceUtils
import app.util.IdHasher
import com.google.firebase.installations.FirebaseInstallations
import rs.lib.mp.task.Task2
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import java.util.UUID

class ClientIdLoadTask : Task2() {
    override fun doStart() {
        if ((GeneralSettings.getClientId() ?: "") != "") {
            done()
            return
        }
        if (YoModel.store == Store.HUAWEI || DeviceUtils.isEmulator()) {
            saveClientId(generateClientId())
            return
        }
        val task = FirebaseInstallations.getInstance().id
        task.addOnCompleteListener { resultTask ->
            if (isFinished) {
                return@addOnCompleteListener
            }
            if (!resultTask.isSuccessful) {
                val uuid = generateClientId()
                saveClientId(uuid)
                return@addOnCompleteListener
            }

            val id = checkNotNull(resultTask.result)
            val clientId = IdHasher.instance.hash(id)
            saveClientId(clientId)
        }
    }

    private fun saveClientId(clientId: String) {
        GeneralSettings.setClientId(clientId)
        done()
    }

    private fun generateClientId(): String {
        val uuid = UUID.randomUUID()
        val id = uuid.toString()
        return IdHasher.instance.hash(id)
    }
}
