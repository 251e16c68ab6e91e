package pt.vodafone.vodafoneFM.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import pt.vodafone.vodafoneFM.fragments.RewindFragment;

public class DayPagerAdapter extends FragmentPagerAdapter{
	
	// The last fragment made for each day, shown or built beside the shown one.
	private final RewindFragment[] dayFragments = new RewindFragment[3];
	
	public DayPagerAdapter(FragmentManager fm){
		super(fm);
	}
	
	/* Returns selected day fragment */
	@Override
	public Fragment getItem(int position) {
		Bundle b = new Bundle();
		
		// A new fragment is made on each call with DAY set to position; the latest one of each day
		// is kept.
		RewindFragment dayFragment = new RewindFragment();
		dayFragments[position] = dayFragment;
		
		b.putInt("DAY", position);
		
		dayFragment.setArguments(b);
		
		return dayFragment;
	}

	@Override
	public int getCount() {
		return 3;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// 0 gives HOJE, 1 gives ONTEM, and any other position gives ANTEONTEM.
		return (position == 0)? "HOJE" : ((position == 1)? "ONTEM" : "ANTEONTEM");
	}
	
	/* Refresh fragment */
	public void release(){
		// Releases every day's fragment that getItem has made.
		for (RewindFragment dayFragment : dayFragments) {
			if (dayFragment != null) dayFragment.release();
		}
	}
}
