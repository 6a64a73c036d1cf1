/*
 * Immutable pair of loaded text and error, both fixed by the constructor and read back through
 * getters.
 */
package rs.lib.mp.file;

import rs.lib.mp.RsError;

public final class FileLoadResult {

    /**
     * This is null when loading succeeded.
     */
    private final RsError error;
    private final String text;

    public FileLoadResult(String text, RsError rsError) {
        this.text = text;
        this.error = rsError;
    }

    public final RsError getError() {
        return this.error;
    }

    public final String getText() {
        return this.text;
    }
}
