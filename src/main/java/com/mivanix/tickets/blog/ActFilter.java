package com.mivanix.tickets.blog;

/**
 * The blog posts of one blog category, the extra "cat_id": the tickets tab opens it for the category in view.
 * ActBlog reads that extra.
 */
public class ActFilter extends ActBlog {
}
