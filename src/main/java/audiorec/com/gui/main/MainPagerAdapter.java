package audiorec.com.gui.main;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import audiorec.com.gui.playback.ui.fragment.PlayerFragment;
import audiorec.com.gui.recorder.RecorderFragment;

import java.util.ArrayList;

/**
 * Two fixed pages: position 0 shows RecorderFragment and position 1 shows PlayerFragment, as built
 * in getItem.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Fragments returned by instantiateItem, stored at their page position; getFragment reads and
     * destroyItem clears that slot.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        fragments.set(position, null);
        super.destroyItem(container, position, obj);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
            case 1: return "";
            default: return super.getPageTitle(position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        while (fragments.size() <= position) fragments.add(null);
        fragments.set(position, (Fragment) obj);
        return obj;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return new RecorderFragment();
            case 1: return new PlayerFragment();
            default: return null;
        }
    }

    /**
     * Returns null when pos is at or past the list size, such as before instantiateItem has run for that page;
     * pos must not be negative.
     */
    Fragment getFragment(int pos) {
        if (fragments == null || pos >= fragments.size())
            return null;
        return fragments.get(pos);
    }
}
