package de.lanmenix.uni.halle.irm;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

/**
 * Pages of a ViewPagerFragment. CurrentObject is the page the pager shows as its current item.
 * Pages are added to the fragment manager without tags, so the pagers that share the activity's
 * fragment manager and container id each keep their own pages.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * The list is not copied, so the adapter sees later changes made to it.
	 */
	private final List<SherlockFragment> fragments;
	public Object CurrentObject;

	public PagerAdapter(FragmentManager fm, List<SherlockFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// The same fragment instance is returned for a position each time. The position must lie
		// in 0..size-1.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		CurrentObject = object;
	}
}
