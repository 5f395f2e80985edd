/*
 * Request body that wraps a single comment's text.
 */
package com.brirorix.instateam.model.post;

public class PostComment {

	public String comment;

	public PostComment() {

	}

	public PostComment(String comment) {
		this.comment = comment;
	}

}
