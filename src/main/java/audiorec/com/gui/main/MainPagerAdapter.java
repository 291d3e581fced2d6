package audiorec.com.gui.main;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t_2;

import audiorec.com.gui.playback.ui.fragment.PlayerFragment;
import audiorec.com.gui.recorder.RecorderFragment;

import java.util.ArrayList;

/**
 * Two fixed pages: position 0 shows RecorderFragment and position 1 shows PlayerFragment, as built
 * in p.
 */
public class MainPagerAdapter extends t_2 {

    /**
     * Fragments returned by g, kept in the order g was called; getFragment and the removal in a
     * index this list by page position.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void a(ViewGroup container, int position, Object obj) {
        fragments.remove(position);
        super.a(container, position, obj);
    }

    @Override
    public int c() {
        return 2;
    }

    @Override
    public CharSequence e(int position) {
        switch (position) {
            case 0:
            case 1: return "";
            default: return super.e(position);
        }
    }

    @Override
    public Object g(ViewGroup container, int position) {
        Object obj = super.g(container, position);
        fragments.add((Fragment) obj);
        return obj;
    }

    @Override
    public Fragment p(int position) {
        switch (position) {
            case 0: return new RecorderFragment();
            case 1: return new PlayerFragment();
            default: return null;
        }
    }

    /**
     * Returns null when pos is at or past the list size, such as before g has run for that page;
     * pos must not be negative.
     */
    Fragment getFragment(int pos) {
        if (fragments == null || pos >= fragments.size())
            return null;
        return fragments.get(pos);
    }
}
