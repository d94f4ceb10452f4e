/*
 * Supplies the single pager page, a new EuclideusMathFragment at position 0. It stores the tag
 * that the fragment manager gives that fragment in mathtag, so the activity can fetch it with
 * findFragmentByTag.
 */
package com.dordalix.euclideus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

class EuclideusPagerAdapter extends FragmentPagerAdapter {
    public String mathtag;

    public EuclideusPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int i)
    {
        switch (i)
        {
            case 0:
                return new EuclideusMathFragment();
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        switch (position)
        {
            case 0:
                // Runs whether the manager created the fragment or found an existing one.
                mathtag = f.getTag();
                break;
        }
        return f;
    }

    @Override
    public int getCount()
    {
        return 1;
    }
}
