package com.britevan.oni.models;

/**
 * One entry of FavouriteForm's "category_detalis" list. No caller reads any of its members yet.
 */
public class FavouriteCategoryDetails {
}
