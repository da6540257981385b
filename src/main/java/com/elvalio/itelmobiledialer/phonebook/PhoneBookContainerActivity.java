package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * The contacts tab: PhoneBookFrargment's pages, and over them the details of the chosen contact
 * (ShowDetailsFragment), shown on a selection and hidden by back or a second tap on the tab.
 */
public class PhoneBookContainerActivity extends FragmentActivity implements OnContactSelectedListener,
		OnContactClickedListener
{
	private View detailsLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phonebook_container);

		detailsLayout = findViewById(R.id.details_layout);
	}

	@Override
	public void onContactSelected(Bundle arguments)
	{
		ShowDetailsFragment detailsFragment = (ShowDetailsFragment) getSupportFragmentManager().findFragmentById(
				R.id.showdetails_fragment);
		detailsFragment.showContact(arguments);
		detailsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * ContactsFragment reports here (its host); the pages' fragment keeps the lists in step.
	 */
	@Override
	public void onContactClicked(int clickedList)
	{
		PhoneBookFrargment phoneBookFragment = (PhoneBookFrargment) getSupportFragmentManager().findFragmentById(
				R.id.phonebook_fragment);
		phoneBookFragment.onContactClicked(clickedList);
	}

	public void hideDetails()
	{
		detailsLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes the details, then goes to the dialpad tab like the other tabs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (detailsLayout.getVisibility() == View.VISIBLE)
			{
				hideDetails();
			}
			else
			{
				((RootActivity) getParent()).showDialpadTab();
			}
			return true;
		}
		else
			return false;
	}
}
