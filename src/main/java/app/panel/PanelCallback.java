package app.panel;

import android.view.View;

import comments2.Comment;

/**
 * Callbacks of a comment row; shown and show-more pass a CommentItem, while reply and
 * show-menu pass a Comment.
 */
public interface PanelCallback {
    void onItemShown(int index, CommentItem item);

    void onReply(int index, Comment item);

    void onShowMenu(View view, int index, Comment comment);

    void onShowMore(int index, CommentItem item);
}
