/*
 * Pages through saved addresses, one WeatherHomeFragment per page. With more than one address it
 * adds a copy at each end, so paging can wrap: page 0 shows the last address and page size+1 shows
 * the first. One address gives one page, and none gives zero. Fragments are created lazily in
 * getItem and cached by pager position, and updateFragment or refreshFragment push a new address
 * into a fragment that already exists.
 */
package com.talletra.weather.free.app.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.talletra.weather.free.app.fragments.WeatherHomeFragment;
import com.talletra.weather.free.app.models.location.Address;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keyed by pager position, not address index; a null slot means the fragment has not been made
     * yet.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean initialized = true;


    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }

        initFragmentSlots();
    }


    private void initFragmentSlots() {
        fragments.clear();
        int numberOfElements = addresses.size();
        // For example, 3 addresses give 5 slots, 0 to 4, matching getCount.
        if (numberOfElements > 1) {
            numberOfElements = numberOfElements + 2;
        }

        for (int position = 0; position < numberOfElements; position++) {
            fragments.put(position, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int actualPosition = getRealPosition(position);
        if (fragments.get(position) == null) {
            // The flag is false only at pager position 1, the first real page, and true everywhere
            // else, including both end copies.
            fragments.put(position, WeatherHomeFragment.newInstance(addresses.get(actualPosition),
                    position == 1 ? false : true));
        }

        return fragments.get(position);
    }

    // Maps a pager position (with one extra page at each end when looping) to an address index.
    public int getRealPosition(int position) {
        int realPosition = position;
        int size = addresses.size();
        // With 3 addresses, page 0 maps to 2, page 4 to 0 and page 2 to 1. With a single page,
        // page 0 maps to index 0.
        if (position == 0) {
            realPosition = size - 1;
        } else if (position == size + 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }

        return realPosition;
    }


    /**
     * Returning null means the pager keeps no saved state from which to restore its fragments.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getCount() {

        int numberOfElements = addresses.size();
        if (numberOfElements > 1) {
            numberOfElements = numberOfElements + 2;
        }

        return numberOfElements;
    }

    public void updateFragment(int position) {


        int realPosition = position;
        int size = addresses.size();
        // Only real pages (1 to size, or page 0 when it is the only one) are refreshed here and
        // have their ad layouts shown; the two end copies are skipped. The second argument is true
        // only for the first address.
        boolean isRealPage = false;
        if (position == 0) {
            realPosition = size-1;
            isRealPage = size == 1;
        } else if (position == size + 1) {
            realPosition = 0;
            isRealPage = false;

        } else {
            realPosition = position - 1;
            isRealPage = true;
        }


        if (fragments.get(position) != null && isRealPage) {
            WeatherHomeFragment fragment = ((WeatherHomeFragment) fragments.get(position));
            fragment.refreshAddress(addresses.get(realPosition), realPosition == 0 ? true : false);
            fragment.showAdLayouts();
        }
    }

    /**
     * Uses the same mapping as getRealPosition. Unlike updateFragment, it also refreshes the end
     * copies and shows no ad layouts. For example, with 3 addresses, page 4 gets address 0 with
     * the flag true.
     */
    public void refreshFragment(int position) {

        int realPosition = position;
        int size = addresses.size();
        if (position == 0) {
            realPosition = size-1;
        } else if (position == size + 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }

        if (fragments.get(position) != null) {
            ((WeatherHomeFragment) fragments.get(position)).refreshAddress(addresses.get(realPosition), realPosition == 0 ? true : false);
        }
    }


    public void checkFragment(int position) {

        try {
            if (fragments.get(position) != null) {
                WeatherHomeFragment fragment = ((WeatherHomeFragment) fragments.get(position));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public int getAddressCount() {
        return addresses == null ? 0 : addresses.size();
    }

}
