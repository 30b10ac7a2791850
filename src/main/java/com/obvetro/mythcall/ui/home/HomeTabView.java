/*
 * Bottom tab bar with dialer, phone book and "wo" tabs, each of which owns a fragment in
 * R.id.framlayout. The constructor inflates the bar, creates the tabs and fragments, adds all
 * three fragments hidden in one transaction, and then selects the dialer. selectTab shows the
 * chosen fragment, creating a new one if the old one is no longer attached. It then runs the
 * previous tab's hide hook and hides that fragment, all in one transaction committed with state
 * loss allowed. Clicking the dialer tab while it is already selected toggles the dial pad instead.
 */
package com.obvetro.mythcall.ui.home;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.ActivityPhoneBook;
import com.obvetro.mythcall.ui.ActivityWo;
import com.obvetro.mythcall.ui.BaseFragment;
import com.obvetro.mythcall.ui.FindActivity;

public class HomeTabView extends FrameLayout implements View.OnClickListener{
	/**
	 * The inflating context must be a HomeActivity, or this cast throws.
	 */
	private HomeActivity activity;
	private HomeTabItem currentTab;
	private HomeTabItem dialerTab;
	private HomeTabItem woTab;
	private HomeTabItem phoneBookTab;
	private LayoutInflater inflater;
	private FragmentTransaction transaction;

	/**
	 * Read only in the FIND branch of selectTab. While it stays "1", no FindActivity is created
	 * there.
	 */
	public String currentPageKey = "1";

	public HomeTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (HomeActivity) context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_home_tab, this);

		LinearLayout rlBottom = (LinearLayout) findViewById(R.id.ll_bottom);

		setupTabs(rlBottom);
	}

	private void setupTabs(LinearLayout rlBottom) {
		// A width of 0 with weight 1 gives the three tabs equal thirds of the bar.
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		tabParams.weight = 1f;

		dialerTab = new HomeTabItem(activity, inflater, HomeTabType.DIALER);
		rlBottom.addView(dialerTab, tabParams);
		phoneBookTab = new HomeTabItem(activity, inflater, HomeTabType.PHONEBOOK);
		rlBottom.addView(phoneBookTab, tabParams);
		woTab = new HomeTabItem(activity, inflater, HomeTabType.WO);
		rlBottom.addView(woTab, tabParams);

		dialerTab.setOnClickListener(this);
		phoneBookTab.setOnClickListener(this);
		woTab.setOnClickListener(this);

		ActivityDialer dialer = new ActivityDialer();
		ActivityPhoneBook phone = new ActivityPhoneBook();
		ActivityWo wo = new ActivityWo();
		dialerTab.setFragment(dialer);
		phoneBookTab.setFragment(phone);
		woTab.setFragment(wo);
		// All three fragments are added and hidden here, so only the selected one is visible. This
		// transaction is committed before selectTab starts its own, and both run in commit order.
		transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		transaction.add(R.id.framlayout, dialer);
		transaction.hide(dialer);
		transaction.add(R.id.framlayout, phone);
		transaction.hide(phone);
		transaction.add(R.id.framlayout, wo);
		transaction.hide(wo);
		transaction.commitAllowingStateLoss();
		selectTab(dialerTab);
	}

	/**
	 * The tabs are null only before setupTabs has run.
	 */
	public void updateTabState(int style){
		if(dialerTab != null){
			dialerTab.updateTint(style, HomeTabType.DIALER);
		}

		if(phoneBookTab !=null){
			phoneBookTab.updateTint(style, HomeTabType.PHONEBOOK);
		}

		if(woTab !=null){
			woTab.updateTint(style, HomeTabType.WO);
		}
	}

	public void selectTab(HomeTabItem homeTab) {
		// Reselecting the current tab does nothing here. onClick handles a dialer reselect before
		// reaching this point.
		if (currentTab == homeTab) {
			return;
		}
		homeTab.setSelect(true);
		transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		Fragment fragment = homeTab.getFragment();
		// Set the Dialer tab as selected.
		if (homeTab.getType() == HomeTabType.DIALER) {
			// If the fragment was removed, for example by removeStaleFragments, a new instance is
			// created and added. The dialer of setupTabs is still a pending add here (not yet
			// isAdded), but it already has its fragment manager.
			if (fragment != null && fragment.getFragmentManager() != null) {
				if(fragment instanceof BaseFragment){
					((BaseFragment)fragment).onSuccess();
				}
				transaction.show(fragment);
			} else {
				fragment = new ActivityDialer();
				homeTab.setFragment(fragment);
				transaction.add(R.id.framlayout, fragment);
			}

		}

		// Set the Phone book tab as selected.
		if (homeTab.getType() == HomeTabType.PHONEBOOK) {
			// Unlike the dialer check, this one uses isAdded, so a fragment that is detached or
			// still waiting to be added is replaced with a new instance.
			if (fragment != null && fragment.isAdded()) {
				if(fragment instanceof BaseFragment){
					((BaseFragment)fragment).onSuccess();
				}
				transaction.show(fragment);
			} else {
				fragment = new ActivityPhoneBook();
				homeTab.setFragment(fragment);
				transaction.add(R.id.framlayout, fragment);
			}

		}

		if (homeTab.getType() == HomeTabType.FIND) {
			if (fragment != null && fragment.isAdded()) {
				if(fragment instanceof BaseFragment){
					((BaseFragment)fragment).onSuccess();
				}
				transaction.show(fragment);
			} else {
				// With the default key "1", a FIND tab without an attached fragment gets nothing
				// added.
				if (!currentPageKey.equals("1")) {
					fragment = new FindActivity();
					homeTab.setFragment(fragment);
					transaction.add(R.id.framlayout, fragment);
				}
			}
		}

		if (homeTab.getType() == HomeTabType.WO) {
			if (fragment != null && fragment.isAdded()) {
				if(fragment instanceof BaseFragment){
					((BaseFragment)fragment).onSuccess();
				}
				transaction.show(fragment);
			} else {
				fragment = new ActivityWo();
				homeTab.setFragment(fragment);
				transaction.add(R.id.framlayout, fragment);
			}

		}


		// Unset the Previous tab.
		if (currentTab != null) {
			// The previous tab's type-specific hide hook runs before its fragment is hidden. On
			// the first call currentTab is null, so nothing is hidden.
			currentTab.setSelect(false);
			fragment = currentTab.getFragment();
			if (fragment != null) {
				if (fragment instanceof ActivityDialer) {
					((ActivityDialer) fragment).onTabHidden();
				}
				if (fragment instanceof ActivityPhoneBook) {
					((ActivityPhoneBook) fragment).hideTitleButtons();
				}
				if (fragment instanceof FindActivity) {
					((FindActivity) fragment).onHide();
				}
				if (fragment instanceof ActivityWo) {
					((ActivityWo) fragment).onFailure();
				}

				transaction.hide(fragment);
			}
		}

		// currentTab is updated before the commit, so getCurrentPage reports the new tab right
		// away.
		currentTab = homeTab;
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Only DIALER, PHONEBOOK and WO are mapped; any other type does nothing.
	 */
	public void selectTabType(HomeTabType type) {
		if (type == HomeTabType.DIALER) {
			selectTab(dialerTab);
		}
		if (type == HomeTabType.PHONEBOOK) {
			selectTab(phoneBookTab);
		}

		if (type == HomeTabType.WO) {
			selectTab(woTab);
		}
	}

	public void resetTabs() {
	}

	public HomeTabType getCurrentPage() {
		return currentTab.getType();
	}

	@Override
	public void onClick(View v) {
		// Only HomeTabItem views register this listener, so the cast holds.
		HomeTabItem tab = (HomeTabItem) v;
		if (tab.getType() == HomeTabType.DIALER && currentTab == tab) {
			Fragment f = tab.getFragment();
			if (f instanceof ActivityDialer) {
				((ActivityDialer) f).toggleDialer();
			}
			return;
		}
		selectTab(tab);
	}

	/**
	 * dialerTab is null only before setupTabs has run.
	 */
	public void setDialerIcon(boolean isPadBoardVisible) {
		if (dialerTab == null)
			return;
		dialerTab.setPadBoardVisible(isPadBoardVisible);
	}
}
