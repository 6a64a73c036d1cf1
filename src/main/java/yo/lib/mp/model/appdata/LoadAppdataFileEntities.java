/*
 * Background task that, on the global coroutine scope, runs the getAll query of the app-data files
 * table in the options database. It copies each returned FileEntity into a list exposed by
 * getEntities. The list is filled only in doRun, so it stays empty until the task has run.
 */
package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.data.store.FileEntity;
import rs.lib.mp.task.CoroutineTask;
import app.core.TimeUtils;

import yo.lib.mp.model.database.MpOptionsDatabaseAccess;

public final class LoadAppdataFileEntities extends CoroutineTask {
    private final List<FileEntity> entities = new ArrayList<>();

    public LoadAppdataFileEntities() {
        super(TimeUtils.getGlobalScope());
    }

    @Override
    public void doRun() {
        for (FileEntity entity : MpOptionsDatabaseAccess.INSTANCE.getDb().getAppDataFilesQueries().getAll().executeAsList()) {
            getEntities().add(entity);
        }
    }

    public final List<FileEntity> getEntities() {
        return this.entities;
    }
}
