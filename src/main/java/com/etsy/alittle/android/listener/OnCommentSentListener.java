/*
 * Callback handed a sent Comment so the receiver can show it.
 */
package com.etsy.alittle.android.listener;

import com.etsy.alittle.android.entity.comment.Comment;

public interface OnCommentSentListener {
    void showComment(Comment comment);
}
