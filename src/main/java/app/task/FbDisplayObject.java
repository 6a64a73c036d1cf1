package app.task;

import com.google.flatbuffers.Table;

/**
 * The root table of a flatbuffers file that DobTreeLoader reads: a display object tree (FbDob) or a
 * texture atlas (MpFbTextureAtlas).
 */
public abstract class FbDisplayObject extends Table {
}
