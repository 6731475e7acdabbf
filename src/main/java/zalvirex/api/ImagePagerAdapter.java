/*
 * Each page is the given ImageView itself. instantiateItem adds it to the container and returns it
 * as the page key, destroyItem removes it, and isViewFromObject matches by identity. Because the
 * same view object returns each time its page is created, it must have no other parent then, or
 * addView throws.
 */
package zalvirex.api;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * The pages of an image pager: one given ImageView per page.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final List<ImageView> views;

    public ImagePagerAdapter(Context context, List<ImageView> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
