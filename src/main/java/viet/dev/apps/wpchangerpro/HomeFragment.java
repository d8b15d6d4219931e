package viet.dev.apps.wpchangerpro;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * The home screen (code 0): albums, one-folder albums, schedules and settings as the pages of a
 * ViewPager, with a row of tab buttons above it. MainActivity's home calls go on to the first
 * three pages through AlbumListener; the settings page only hears of premium.
 *
 * The state, for newInstance and saveState, holds the shown page under "extraCurrentPage" and
 * each page's own state under "extraPage" plus the page's index.
 */
public class HomeFragment extends BaseFragment {
    private static final String EXTRA_SAVE_INSTANCE_STATE = "EXTRA_SAVE_INSTANCE_STATE";
    public static final int PAGE_ALBUMS = 0;
    public static final int PAGE_FOLDERS = 1;
    public static final int PAGE_SCHEDULE = 2;
    public static final int PAGE_SETTINGS = 3;
    public static final int PAGE_COUNT = 4;

    public ViewPager pager;
    public Button[] tabs;
    /**
     * The pages by index, filled as the adapter makes them or finds them again after recreation.
     */
    public final Fragment[] pages = new Fragment[PAGE_COUNT];
    /**
     * The state given to newInstance, or null. A page that has no view yet keeps its state here.
     */
    public Bundle savedState;

    public static HomeFragment newInstance(Bundle state) {
        HomeFragment fragment = new HomeFragment();
        if (state != null) {
            Bundle args = new Bundle();
            args.putBundle(EXTRA_SAVE_INSTANCE_STATE, state);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            savedState = getArguments().getBundle(EXTRA_SAVE_INSTANCE_STATE);
        }
        pager = view.findViewById(R.id.pager);
        tabs = new Button[]{
                view.findViewById(R.id.btnTabAlbums),
                view.findViewById(R.id.btnTabFolders),
                view.findViewById(R.id.btnTabSchedule),
                view.findViewById(R.id.btnTabSettings)
        };
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            setClickListener(tabs[i], v -> pager.setCurrentItem(page));
        }

        // Every page is kept, so each one hears MainActivity's calls even while another shows.
        pager.setOffscreenPageLimit(PAGE_COUNT - 1);
        pager.setAdapter(new HomePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        int current = savedState != null ? savedState.getInt("extraCurrentPage", PAGE_ALBUMS) : PAGE_ALBUMS;
        pager.setCurrentItem(current, false);
        selectTab(current);
    }

    public final void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
    }

    /**
     * clearArgs saves the lists as scrolled to the top. keepAlbum changes nothing here: the pages
     * always keep an album that waits to load. Never null, as MainActivity adds to it.
     */
    public Bundle saveState(boolean clearArgs, boolean keepAlbum) {
        Bundle state = new Bundle();
        try {
            if (pager != null) {
                state.putInt("extraCurrentPage", pager.getCurrentItem());
            } else if (savedState != null) {
                state.putInt("extraCurrentPage", savedState.getInt("extraCurrentPage", PAGE_ALBUMS));
            }
            for (int i = 0; i < PAGE_COUNT; i++) {
                Bundle pageState = null;
                if (pages[i] instanceof AlbumListener && pages[i].getView() != null) {
                    pageState = ((AlbumListener) pages[i]).saveInstanceState(clearArgs);
                } else if (savedState != null) {
                    pageState = savedState.getBundle("extraPage" + i);
                }
                if (pageState != null) {
                    state.putBundle("extraPage" + i, pageState);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return state;
    }

    /**
     * The AlbumListener pages that have their views.
     */
    public final ArrayList<AlbumListener> getListeners() {
        ArrayList<AlbumListener> listeners = new ArrayList<>();
        for (Fragment page : pages) {
            if (page instanceof AlbumListener && page.getView() != null) {
                listeners.add((AlbumListener) page);
            }
        }
        return listeners;
    }

    public void onLoadState(LoadState state) {
        try {
            for (AlbumListener page : getListeners()) {
                page.onStateChanged(state);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * A schedule request was completed: as after loading, a page that is still empty fills.
     */
    public void refreshView() {
        onDataLoaded();
    }

    /**
     * Only the page listing the album hears of it: one-folder albums are on the folders page, the
     * others on the albums page.
     */
    public void onPhotoSelected(Album2 album, int index, boolean scroll) {
        try {
            Fragment page = pages[album.isTyped() ? PAGE_FOLDERS : PAGE_ALBUMS];
            if (page instanceof AlbumListener && page.getView() != null) {
                ((AlbumListener) page).onAlbumUpdated(album, index, scroll);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * After "later" on the premium notice nothing was unlocked, so this only refreshes, as
     * refreshView.
     */
    public void reload() {
        onDataLoaded();
    }

    public void onPhotoSetChanged(int albumId) {
        try {
            for (AlbumListener page : getListeners()) {
                page.onScheduleRemoved(albumId);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * MainActivity's album and schedule lists are loaded; the pages that waited for them fill.
     */
    public void onDataLoaded() {
        try {
            for (AlbumListener page : getListeners()) {
                page.restoreScroll();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The settings page shows the current plan again.
     */
    public void onPremiumActivated() {
        try {
            Fragment page = pages[PAGE_SETTINGS];
            if (page instanceof SettingsFragment && page.getView() != null) {
                ((SettingsFragment) page).onComplete();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void onActiveChanged(boolean active) {
        try {
            for (AlbumListener page : getListeners()) {
                page.onVisibleChanged(active);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The pages are child fragments; the adapter finds them again by tag after recreation.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter() {
            super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle pageState = savedState != null ? savedState.getBundle("extraPage" + position) : null;
            switch (position) {
                case PAGE_ALBUMS:
                    return AlbumListFragment.newInstance(pageState);
                case PAGE_FOLDERS:
                    return OneFolderFragment.newInstance(pageState);
                case PAGE_SCHEDULE:
                    return ScheduleFragment.newInstance(pageState);
                default:
                    return SettingsFragment.newInstance();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            pages[position] = page;
            return page;
        }
    }
}
