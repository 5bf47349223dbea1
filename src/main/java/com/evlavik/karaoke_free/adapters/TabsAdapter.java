package com.evlavik.karaoke_free.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pages of a ViewPager bound to the tabs of an action bar: selecting a tab shows its page and
 * swiping to a page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final Context context;
	private ActionBar actionBar;
	private ViewPager viewPager;
	/** Fragment class of each page, in the order the tabs were added. */
	private final ArrayList<Class<?>> pagesClasses = new ArrayList<Class<?>>();

	public TabsAdapter(SherlockFragmentActivity activity, ActionBar ab, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		context = activity;
		actionBar = ab;
		setViewPager(pager);
	}

	public void addTab(ActionBar.Tab tab, Class<?> fragmentClass) {
		tab.setTag(fragmentClass);
		tab.setTabListener(this);
		pagesClasses.add(fragmentClass);
		// The pager learns of the page before the action bar selects the first tab.
		notifyDataSetChanged();
		actionBar.addTab(tab);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}

	public void setActionBar(ActionBar ab) {
		actionBar = ab;
	}

	@Override
	public int getCount() {
		return pagesClasses.size();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(context, pagesClasses.get(position).getName());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
}
