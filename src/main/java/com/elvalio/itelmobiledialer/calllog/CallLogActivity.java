/*
 * Hosts the call-log pages in a ViewPager: an all-calls page always, plus VoIP and access-number
 * pages only when the STUN info has both VOIP and CALLTHROUGH set. Tab texts move the pager, and
 * the delete button toggles selection or edit mode on whichever fragment is on screen. Back
 * returns to the parent RootActivity's dialpad tab, and resuming cancels the missed-call
 * notification.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;

public class CallLogActivity extends FragmentActivity implements android.view.View.OnClickListener {

	TextView allTab;
	TextView voipTab;
	TextView accessNumberTab;
	
	private androidx.fragment.app.FragmentPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	
	private Button deleteButton;
	
	VoipCallsFragment voipFragment = null;
	AccessNumberCallsFragment accessNumberFragment = null;
	AllCallsFragment allCallsFragment = null;
	
	ArrayList<androidx.fragment.app.Fragment> fragments = new ArrayList<androidx.fragment.app.Fragment>();

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.all_tab:
			viewPager.setCurrentItem(0);
			break;
		
		case R.id.voip_call_tab:
			viewPager.setCurrentItem(1);
			break;

		case R.id.access_number_tab:
			viewPager.setCurrentItem(2);
			break;

		case R.id.delete_call_log:
			// Page indexes follow the order fragments were added: 0 all calls, 1 VoIP, 2 access
			// number.
			int currentPage = viewPager.getCurrentItem();
			
			if(currentPage == 0)
			{
				if(allCallsFragment != null)
				{
					allCallsFragment.toggleSelectionMode();
				}
				else
					voipFragment.toggleSelectionMode();
			}
			else if(currentPage == 1)
				voipFragment.toggleSelectionMode();
			else
				accessNumberFragment.toggleEditMode();
			
			break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calllog_activity_layout_inaani);

		allTab = (TextView) findViewById(R.id.all_tab);
		voipTab = (TextView) findViewById(R.id.voip_call_tab);
		accessNumberTab = (TextView) findViewById(R.id.access_number_tab);
		

		
		deleteButton = (Button) findViewById(R.id.delete_call_log);
		deleteButton.setOnClickListener(this);

		
		// Locate the pager in the xml layout resource file
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		allCallsFragment = new AllCallsFragment();
		
		fragments.add(allCallsFragment);
		
		// The VoIP and access-number pages use the same condition, so the pager has either one
		// page or three.
		if(SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH)
		{
			voipFragment = new VoipCallsFragment();
			fragments.add(voipFragment);
		}
		
		if(SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH) 
		{
			accessNumberFragment = new AccessNumberCallsFragment();
			fragments.add(accessNumberFragment);
		}
			
		pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragments);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		
		// With one page a plain history title is shown; with three the tab strip appears with the
		// All tab styled as selected.
		if(fragments.size() == 1)
		{
			findViewById(R.id.call_history).setVisibility(View.VISIBLE);

		}
		else 
		{
			findViewById(R.id.calllog_tabs).setVisibility(View.VISIBLE);
			allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			allTab.setTextColor(getResources().getColor(R.color.white));
			
			
		}
		
		// The page-change listener is attached only when the extra pages exist; otherwise the tab
		// strip is hidden.
		if(SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH)
			viewPager.setOnPageChangeListener(new CallLogPageChangeListener(this));
		else
		{
			findViewById(R.id.calllog_tabs).setVisibility(View.GONE);
		}
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed to return to the dialpad tab; every other key returns false
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((RootActivity) getParent()).showDialpadTab();
			return true;
		} else
			return false;
	}

	@Override
	protected void onResume() {
		NotificationHelper.getInstance(this).cancelMissedCallNotification();
		super.onResume();
	}

}
