/*
 * Callbacks for saving and fetching marked images; only the error callback must be implemented.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.MarkedImage;

import java.util.ArrayList;

public interface PainScaleView {
     default void onSaveImageSuccess(String message){}
     void onErrorImage(String message);
     default void onFetchMarkedImages(ArrayList<MarkedImage> imageArrayList){}
}
