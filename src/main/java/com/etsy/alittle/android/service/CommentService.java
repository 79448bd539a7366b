/*
 * A static facade that forwards two comment requests to DAOs on one shared instance: adding a
 * comment to a product, and loading a product's comments page by page. Results come back only
 * through the supplied callback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.comment.CommentDAO;
import com.etsy.alittle.android.dao.comment.CommentsDAO;
import com.etsy.alittle.android.entity.comment.Comment;
import com.etsy.alittle.android.entity.comment.Comments;

public class CommentService {

    /**
     * This instance is created when the class loads, so every static call shares the same two DAO
     * objects. The private constructor prevents any other instance.
     */
    private final static CommentService INSTANCE = new CommentService();

    private final CommentDAO mCommentDAO = new CommentDAO();
    private final CommentsDAO mCommentsDAO = new CommentsDAO();

    private CommentService() {
    }

    public static void add(int productId, String message, DAOCallback<Comment> callback) {
        INSTANCE.mCommentDAO.add(productId, message, callback);
    }

    public static void get(int productId, int page, DAOCallback<Comments> callback) {
        INSTANCE.mCommentsDAO.get(productId, page, callback);
    }

    public static int getHitsPerPage() {
        return INSTANCE.mCommentsDAO.getHitsPerPage();
    }
}
