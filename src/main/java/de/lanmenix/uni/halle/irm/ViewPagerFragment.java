/*
 * Shows one of several sets of pages in a swipeable pager, with a row of up to five tab labels
 * above it. The mode number passed in (3, 4, 5, 6 or 9) decides which page fragments are created,
 * in what order, and which labels are shown or hidden. The constructor stores the mode and the
 * start page in the arguments bundle, and onCreateView reads them back from there. Tab clicks and
 * page swipes both move the pager, enlarge the selected tab's label through setPage, and sometimes
 * tell a list page to reload. Whether a reload happens depends on the class name of the adapter's
 * CurrentObject.
 */
package de.lanmenix.uni.halle.irm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;
import java.util.Vector;

public class ViewPagerFragment extends SherlockFragment{
	
	/**
	 * Start page index. onCreateView overwrites it from the arguments, so a value set only through
	 * the field is lost.
	 */
	private int position;
	/**
	 * Mode code that selects the page set. Only 3, 4, 5, 6 and 9 add pages; any other value leaves
	 * the pager empty and all five tabs visible.
	 */
	private int fragment;
	private ViewPager mViewPager;
	/**
	 * Public so other code can reach it. The listeners below read its CurrentObject and compare
	 * that object's class name to decide whether a list needs refreshing.
	 */
	public PagerAdapter mMyFragmentPagerAdapter;
	/**
	 * Written only by the third tab's click handler when in mail mode.
	 */
	int lastposition;
	
	/** For the system, which re-creates the fragment from its arguments. */
	public ViewPagerFragment()
	{
	}

	/**
	 * Puts both values into the arguments bundle so onCreateView can read them. An instance
	 * rebuilt through the no-argument constructor gets the same bundle back.
	 */
	public ViewPagerFragment(int position, int fragment)
	{
		this.position = position;
		this.fragment = fragment;
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putInt("fragment", fragment);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reads from the arguments rather than the fields, so a recreated instance, whose fields
		// start at 0, still gets the right mode and page.
		position = getArguments().getInt("position");
		fragment = getArguments().getInt("fragment");
		SherlockFragmentActivity activity = getSherlockActivity();
        final View v = inflater.inflate(R.layout.viewpager, container, false);
        
        // Final so the anonymous listeners can capture it. It is filled further down, but the
        // listeners only read it on a later click or swipe, by which time it holds the pages.
        final List<SherlockFragment> fragments = new Vector<SherlockFragment>();
        
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager_container);
        
        ((TextView)v.findViewById(R.id.page1)).setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Moves the pager first, then checks the adapter's CurrentObject. The check is
    			// against a full class name string, so moving or renaming that class silently
    			// disables the refresh.
    			mViewPager.setCurrentItem(0);
    			// In mail mode, page 0 is the send list, so index 0 gets its own root view to
    			// reload.
    			if(fragment == 3 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SendMailFragment"))
        		{
        			((SendMailFragment)fragments.get(0)).updateEmailList(fragments.get(0).getView());
        		}
    			if(fragment == 4 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SendSMSFragment"))
        		{
    				((SendSMSFragment)fragments.get(0)).updateSMSList(fragments.get(0).getView());
        		}
    			
    		}
    	});
        
        ((TextView)v.findViewById(R.id.page2)).setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mViewPager.setCurrentItem(1);
    			// Same pattern for the second page, index 1. Mail, SMS and letter modes each check
    			// their own second-page class before reloading.
    			if(fragment == 3 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SentMailFragment"))
        		{
        			((SentMailFragment)fragments.get(1)).updateEmailList(fragments.get(1).getView());
        		}
    			if(fragment == 4 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SentSMSFragment"))
        		{
    				((SentSMSFragment)fragments.get(1)).updateSMSList(fragments.get(1).getView());
        		}
    			if(fragment == 6 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SentLetterFragment"))
        		{
    				((SentLetterFragment)fragments.get(1)).updateLetterList(fragments.get(1).getView());
        		}
    		}
    	});
        
        ((TextView)v.findViewById(R.id.page3)).setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			mViewPager.setCurrentItem(2);
    			// Only the mail mode has a hook for the third tab, and it reloads nothing.
    			if(fragment == 3 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.ReceiveMailFragment"))
        		{
    				// Right after setCurrentItem(2) with three mail pages this reads back 2.
    				lastposition = mViewPager.getCurrentItem();
        		}
    		}
    	});
        
        ((TextView)v.findViewById(R.id.page4)).setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// The fourth tab only switches pages. Mode 9 is the only shown mode that keeps it
    			// visible.
    			mViewPager.setCurrentItem(3);
    			
    		}
    	});
        
        ((TextView)v.findViewById(R.id.page5)).setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Every mode handled below hides this fifth tab, so in practice it is clickable
    			// only in an unhandled mode, where the pager has no pages.
    			mViewPager.setCurrentItem(4);
    			
    		}
    	});
        
        // Mail mode: three pages in the order send, sent, received. The click handlers rely on
        // this order through fragments.get(0) and get(1).
        if(fragment == 3)
        {
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,SendMailFragment.class.getName()));
            fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,SentMailFragment.class.getName()));
            fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,ReceiveMailFragment.class.getName()));
            
           	((TextView)v.findViewById(R.id.page1)).setText("Zu Versendende E-Mails");
           	((TextView)v.findViewById(R.id.page2)).setText("Gesendete E-Mails");
           	((TextView)v.findViewById(R.id.page3)).setText("Empfangene E-Mails");
           	
        	((TextView)v.findViewById(R.id.page4)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.page5)).setVisibility(View.GONE);
        	
        }
        // SMS mode mirrors mail mode, with the same three-page order.
        if(fragment == 4)
        {
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,SendSMSFragment.class.getName()));
            fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,SentSMSFragment.class.getName()));
            fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,ReceiveSMSFragment.class.getName()));
            
           	((TextView)v.findViewById(R.id.page1)).setText("Zu Versendende SMS");
           	((TextView)v.findViewById(R.id.page2)).setText("Gesendete SMS");
           	((TextView)v.findViewById(R.id.page3)).setText("Empfangene SMS");
           	
        	((TextView)v.findViewById(R.id.page4)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.page5)).setVisibility(View.GONE);
        }
        // Call mode has a single page, so every tab except the first is hidden.
        if(fragment == 5)
        {
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,CallFragment.class.getName()));
            
            ((TextView)v.findViewById(R.id.page1)).setText("Zu tätigende Anrufe");
           	
        	((TextView)v.findViewById(R.id.page2)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.page3)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.page4)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.page5)).setVisibility(View.GONE);
        }
        // Letter mode has two pages, and the handlers expect the second one at index 1.
        if(fragment == 6)
        {
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,SendLetterFragment.class.getName()));
            fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,SentLetterFragment.class.getName()));
            
            ((TextView)v.findViewById(R.id.page1)).setText("Zu versendende Briefe");
           	((TextView)v.findViewById(R.id.page2)).setText("Unbeantwortete Briefe");
           	
        	((TextView)v.findViewById(R.id.page3)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.page4)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.page5)).setVisibility(View.GONE);
        }
        // Settings mode has four pages. The fifth label is given text but then hidden, because
        // there is no fifth page.
        if(fragment == 9)
        {
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,MailSettingsFragment.class.getName()));
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,TextSettingsFragment.class.getName()));
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,QuestionSettingsFragment.class.getName()));
        	fragments.add((SherlockFragment) SherlockFragment.instantiate(activity,ImpulseSettingsFragment.class.getName()));
            
            ((TextView)v.findViewById(R.id.page1)).setText("System-Einstellungen");
           	((TextView)v.findViewById(R.id.page2)).setText("Benachrichtigungs-Einstellungen");
           	((TextView)v.findViewById(R.id.page3)).setText("Frage-Einstellungen");
           	((TextView)v.findViewById(R.id.page4)).setText("Impuls-Einstellungen");
           	((TextView)v.findViewById(R.id.page5)).setText("Feedback-Einstellungen");
           	
        	((TextView)v.findViewById(R.id.page5)).setVisibility(View.GONE);
        	
        	
        }
        
        
        
	    // Built only after the list is filled, using the activity's support fragment manager.
	    mMyFragmentPagerAdapter = new PagerAdapter(activity.getSupportFragmentManager(),fragments);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        
        
        // The page-change listener is attached later, so this jump does not fire it. That is why
        // setPage is called directly on the next line to highlight the starting tab.
        mViewPager.setCurrentItem(position);
        
        setPage(v,position);
        
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// Highlights the newly selected tab. The parameter shadows the position field.
				setPage(v,position);
				
	        	// When the user arrives at page 1 while CurrentObject is still the send page, the
	        	// sent list reloads, using the pager's child view at index 1.
	        	if(fragment == 3 && position == 1 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SendMailFragment"))
	        	{
	        		((SentMailFragment)fragments.get(1)).updateEmailList(mViewPager.getChildAt(1));
	        	}
	        	
	        	// Coming back from the received page: position is 1 here, so getChildAt(position -
	        	// 1) is getChildAt(0).
	        	if(fragment == 3 && position == 1 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.ReceiveMailFragment"))
	        	{
	        		((SentMailFragment)fragments.get(1)).updateEmailList(mViewPager.getChildAt(position - 1));
	        	}
	        	
	        	if(fragment == 4 && position == 1 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SendSMSFragment"))
	        	{
	        		((SentSMSFragment)fragments.get(1)).updateSMSList(mViewPager.getChildAt(1));
	        	}
	        	
	        	if(fragment == 4 && position == 1 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.ReceiveSMSFragment"))
	        	{
	        		((SentSMSFragment)fragments.get(1)).updateSMSList(mViewPager.getChildAt(position - 1));
	        	}
	        	
	        	// Letter mode only has a case for coming from the send page, since it has no third
	        	// page.
	        	if(fragment == 6 && position == 1 && mMyFragmentPagerAdapter.CurrentObject.getClass().getName().equals("de.lanmenix.uni.halle.irm.SendLetterFragment"))
	        	{
	        		((SentLetterFragment)fragments.get(1)).updateLetterList(mViewPager.getChildAt(1));
	        	}
	        	
			}
		});
        
        
		return v;
	}
	
	/**
	 * Marks the tab at the given index by making its label larger and the others smaller. Sizes
	 * are in scaled pixels, which is what TextView.setTextSize(float) uses. An index outside the
	 * handled range leaves every size unchanged.
	 */
	public void setPage(View v, int position)
	{
		
		// Masking screenLayout keeps only the screen-size bits, which the next check compares
		// against LARGE and XLARGE.
		int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

		// On large screens, all five labels are set: 30 for the selected one and 15 for the rest.
		if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			if(position == 0)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(30F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page4)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page5)).setTextSize(15F);
			}
			else if(position == 1)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(30F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page4)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page5)).setTextSize(15F);
			}
			else if(position == 2)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(30F);
				((TextView)v.findViewById(R.id.page4)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page5)).setTextSize(15F);
			}
			else if(position == 3)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page4)).setTextSize(30F);
				((TextView)v.findViewById(R.id.page5)).setTextSize(15F);
			}
			else if(position == 4)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page4)).setTextSize(15F);
				((TextView)v.findViewById(R.id.page5)).setTextSize(30F);
			}
		}
		else
		{
			// On smaller screens, only the first three labels are sized: 12 for the selected one
			// and 8 for the others. In settings mode, selecting page 3 therefore keeps whatever
			// sizes were set last.
			if(position == 0)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(12F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(8F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(8F);
			}
			else if(position == 1)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(8F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(12F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(8F);
			}
			else if(position == 2)
			{
				((TextView)v.findViewById(R.id.page1)).setTextSize(8F);
				((TextView)v.findViewById(R.id.page2)).setTextSize(8F);
				((TextView)v.findViewById(R.id.page3)).setTextSize(12F);
			}
		}
		

	}

}
