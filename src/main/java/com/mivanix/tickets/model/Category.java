/*
 * Holds one category of the tree and converts it to and from its JSON text, so that toJson's
 * output can be read back by fromJson(String) under the same keys.
 */
package com.mivanix.tickets.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the category tree: {"id":..,"parent":.. (0 = top),"name":..,"image":..,"blog_cat":..}.
 */
public class Category {
    private int id;
    private int parentId;
    private String name;
    private String image;
    private String blogCategoryId;

    public Category(int id, int parentId, String name, String image, String blogCategoryId) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.image = image;
        this.blogCategoryId = blogCategoryId;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /** The blog category whose posts belong to this category, or "" for none. */
    public String getBlogCategoryId() {
        return blogCategoryId;
    }

    public static Category fromJson(JSONObject json) {
        // Missing keys give 0 for the ids, so a category without "parent" reads as a top-level
        // one, and "" for the texts.
        return new Category(json.optInt("id"), json.optInt("parent"), json.optString("name"),
                json.optString("image"), json.optString("blog_cat"));
    }

    public static Category fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            // Unreadable text gives null rather than a category, so callers must check the result.
            return null;
        }
    }

    public static String toJson(Category category) {
        try {
            return new JSONObject().put("id", category.id).put("parent", category.parentId).put("name", category.name)
                    .put("image", category.image).put("blog_cat", category.blogCategoryId).toString();
        } catch (JSONException e) {
            // Falls back to an empty object, which fromJson reads as id 0 with empty texts.
            return "{}";
        }
    }
}
