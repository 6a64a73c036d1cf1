package app.panel;

import android.view.View;

import comments2.Comment;

/**
 * Callbacks for list changes; add and remove pass a CommentItem, while replace and bind pass a
 * Comment.
 */
public interface PanelCallback {
    void onAdd(int index, CommentItem item);

    void onReplace(int index, Comment item);

    void onBind(View view, int index, Comment comment);

    void onRemove(int index, CommentItem item);
}
