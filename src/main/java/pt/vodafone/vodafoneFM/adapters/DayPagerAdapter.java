package pt.vodafone.vodafoneFM.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import pt.vodafone.vodafoneFM.fragments.RewindFragment;

public class DayPagerAdapter extends android.support.b.a.e{
	
	private RewindFragment dayFragment;
	
	public DayPagerAdapter(FragmentManager fm){
		super(fm);
	}
	
	/* Returns selected day fragment */
	@Override
	public Fragment a(int position) {
		Bundle b = new Bundle();
		
		// A new fragment is made on each call with DAY set to position; only the latest one is
		// kept.
		dayFragment = new RewindFragment();
		
		b.putInt("DAY", position);
		
		dayFragment.setArguments(b);
		
		return dayFragment;
	}

	@Override
	public int b() {
		return 3;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// 0 gives HOJE, 1 gives ONTEM, and any other position gives ANTEONTEM.
		return (position == 0)? "HOJE" : ((position == 1)? "ONTEM" : "ANTEONTEM");
	}
	
	/* Refresh fragment */
	public void release(){
		// a() must have run first, and only the last fragment it created is released.
		dayFragment.release();
	}
}
