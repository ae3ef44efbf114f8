/*
 * Pages through two fixed drawable images in a ViewPager, inflating one page per position and
 * letting the user drop small marker images where they touch the picture. Each touch event creates
 * a 30 by 30 marker at the touch point inside the page's RelativeLayout and also keeps it in a
 * list the adapter holds across all pages.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.britevan.oni.R;

import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {

    private ArrayList<ImageView> imageViews = new ArrayList<>();

    /**
     * The page count follows this array's length, so each drawable added here adds a page.
     */
    private int[] GalImages = new int[]{
            R.drawable.sore_back,
            R.drawable.sore_side,
    };

    private boolean enabled;
    Context context;
    LayoutInflater mLayoutInflater;

    public ImageAdapter(Context context) {
        this.context = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        enabled = true;
    }

    @Override
    public int getCount() {
        return GalImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the inflated root returned by instantiateItem, so this cast requires
        // the layout's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View itemView = mLayoutInflater.inflate(R.layout.layout_sore_type, container, false);
        final RelativeLayout linearLayout = itemView.findViewById(R.id.linearLayout1);

        ImageView imageView = itemView.findViewById(R.id.imageView);
        imageView.setImageResource(GalImages[position]);

        container.addView(itemView);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The coordinates are relative to the touched image view and become the marker's
                // position inside the container layout.
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                ImageView marker = new ImageView(context);
                marker.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.personal_rem_bg));
                // The size is in pixels, not dp, so markers look smaller on denser screens.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);
                marker.setLayoutParams(layoutParams);
                marker.setX(x);
                marker.setY(y);
                imageViews.add(marker);
                linearLayout.addView(marker);
                // Returning false leaves the event unconsumed, so the image view's own touch
                // handling still runs.
                return false;
            }
        });

        return itemView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        // Removes the page view added in instantiateItem, relying on the same RelativeLayout cast.
        container.removeView((RelativeLayout) object);

    }
}
