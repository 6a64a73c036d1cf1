package rs.lib.mp.file;

import rs.lib.mp.RsError;

public final class FileLoadResult {

    /**
     * This is null when loading succeeded, and the path is kept either way for reporting.
     */
    private final RsError error;
    private final String path;

    public FileLoadResult(String path, RsError rsError) {
        this.path = path;
        this.error = rsError;
    }

    public final RsError getError() {
        return this.error;
    }

    public final String getPath() {
        return this.path;
    }
}
