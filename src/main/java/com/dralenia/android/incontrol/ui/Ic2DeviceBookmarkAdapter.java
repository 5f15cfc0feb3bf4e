/*
 * Supplies bookmark choices as tinted icons to an Android list widget through BaseAdapter. The
 * constructor turns each bookmark value into a drawable and tint colour once, keeping the given
 * order, and every other method reads from that fixed array. getItem maps a position to its
 * bookmark, getPosition maps a bookmark back to a position, and getView reuses or inflates an
 * ImageView and applies the stored icon and tint.
 */
package com.dralenia.android.incontrol.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Device;

import java.util.ArrayList;
import java.util.List;

public class Ic2DeviceBookmarkAdapter extends BaseAdapter {
    
    /**
     * Pairs one bookmark with the drawable and tint colour that getView applies to its row.
     */
    private class IconResource {
        private final Ic2Device.Bookmark bookmark;
        int resId;
        int tintColor;
        IconResource(Ic2Device.Bookmark bookmark, int resId, int tintColor) {
            this.bookmark = bookmark;
            this.resId = resId;
            this.tintColor = tintColor;
        }
    }
    
    private final IconResource[] iconResources;
    
    Ic2DeviceBookmarkAdapter(Ic2Device.Bookmark[] bookmarks) {
        
        // One fixed RGB tint per bookmark kind; NONE is drawn as a grey outlined star.
        int colorNone = Color.rgb(102, 102, 102);
        int colorStar = Color.rgb(250, 167, 50);
        int colorSquare = Color.rgb(67, 133, 232);
        int colorCircle = Color.rgb(142, 98, 243);
        int colorHeart = Color.rgb(255, 141, 198);
        
        List<IconResource> iconResourceList = new ArrayList<>();
        
        for (Ic2Device.Bookmark bookmark : bookmarks) {
            // A value with no case here adds no entry, so positions count only handled values; a
            // duplicate in the input gives a duplicate row.
            switch (bookmark) {
                case NONE:
                    iconResourceList.add(new IconResource(bookmark, R.drawable.ic_star_border_black_24dp, colorNone));
                    break;
                case STAR:
                    iconResourceList.add(new IconResource(bookmark, R.drawable.ic_star_black_24dp, colorStar));
                    break;
                case SQUARE:
                    iconResourceList.add(new IconResource(bookmark, R.drawable.ic_bookmark_black_24dp, colorSquare));
                    break;
                case CIRCLE:
                    iconResourceList.add(new IconResource(bookmark, R.drawable.ic_lens_black_24dp, colorCircle));
                    break;
                case HEART:
                    iconResourceList.add(new IconResource(bookmark, R.drawable.ic_favorite_black_24dp, colorHeart));
                    break;
            }
        }
        
        // The array is fixed for the adapter's lifetime, so positions and ids stay stable.
        iconResources = iconResourceList.toArray(new IconResource[iconResourceList.size()]);
        
    }
    
    @Override
    public int getCount() {
        return iconResources.length;
    }
    
    @Override
    public Ic2Device.Bookmark getItem(int position) {
        return iconResources[position].bookmark;
    }
    
    /**
     * Compares by identity and returns the first matching position, or -1 when the bookmark has no
     * row.
     */
    int getPosition(Ic2Device.Bookmark bookmark) {
        for (int i=0; i<iconResources.length; i++)
            if (iconResources[i].bookmark == bookmark)
                return i;
        return -1;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        IconResource iconResource = iconResources[position];
        // A recycled view is cast directly, so bookmark_image_view must have an ImageView as its
        // root; when there is nothing to reuse, a new one is inflated.
        ImageView iconImageView = (ImageView) convertView;
        
        if (iconImageView == null) {
            iconImageView = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_image_view, parent, false);
        }
        
        iconImageView.setImageResource(iconResource.resId);
        // The int overload of setColorFilter tints the drawable in SRC_ATOP mode, so one black
        // icon can take each bookmark's colour.
        iconImageView.setColorFilter(iconResource.tintColor);
    
        return iconImageView;
        
    }
}
