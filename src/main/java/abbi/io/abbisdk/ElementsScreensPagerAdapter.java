/*
 * Builds a pager with one page per entry in titles. Position 0 yields an ItemListFragment with
 * state 6. Any other position yields a ScreensFragment with state 7 and the edit flag given to the
 * constructor. Each call creates a new fragment with fresh arguments.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ElementsScreensPagerAdapter extends FragmentPagerAdapter {

    public String[] titles = new String[] { "ELEMENTS", "SCREENS" };
    public boolean allowEdit;
    public ElementsScreensPagerAdapter(FragmentManager fm, boolean isAllowToEdit) {
        super(fm);
        allowEdit = isAllowToEdit;
    }

    @Override
    public BaseFragment getItem(int position) {
        BaseFragment fragment;
        Bundle args = new Bundle();
        switch (position) {
            case 0:
                fragment = new ItemListFragment();
                args.putInt("state", 6);
                break;
            // Case 1 falls through to default, so position 1 and any index past the titles both
            // yield the screens page.
            case 1:

            default:
                fragment = new ScreensFragment();
                args.putInt("state", 7);
                args.putBoolean("isAllowToEdit", allowEdit);
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
