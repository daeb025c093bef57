/*
 * Supplies the voice-recorder pages to a pager. The page count is TypeFragment.SIZE, and each
 * page's fragment is created on its first request and then cached by position. The dictaphone
 * position gets a DictaphoneFragment; every other position gets a VoiceRecordsFragment built with
 * the position as its type.
 */
package com.PelvoVia.VoiceRecorder.Adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Fragmens.DictaphoneFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;

import java.util.ArrayList;

public class VoiceRecordsPagerAdapter extends FragmentStatePagerAdapter {
	
	private Context mContext;	
	private ArrayList<ICVRFragment> mFragments;
	
	public VoiceRecordsPagerAdapter(Context context, FragmentManager fm) {	
		   super(fm);
		   mContext=context;
		   mFragments=new ArrayList<ICVRFragment>();
		   // The list is pre-filled with nulls so that set(position) has a slot for each page.
		   for (int i = 0; i < VoiceRecordsFragment.TypeFragment.SIZE; i++) {
			   mFragments.add(null);
		   }
	}

	@Override
	public Fragment getItem(int position) {
		ICVRFragment fragment=(position<mFragments.size()?mFragments.get(position):null);
		if(fragment==null){			
			switch (position) {
				case VoiceRecordsFragment.TypeFragment.D_Dict: //dictaphone
					fragment=DictaphoneFragment.newInstance(position);
					break;
				default:
					fragment=VoiceRecordsFragment.newInstance(position);
					break;
			}
			
			// Passing true means an existing cached fragment is never replaced here.
			this.setFragment(position, fragment,true);
		}
		return (Fragment) fragment;
	}
	
	public ICVRFragment getVRItem(int position) {
		// Creates and caches the fragment if it is not yet present.
		return (position<mFragments.size()?(ICVRFragment)getItem(position):null);
		
	}

	public void setFragment(int position,ICVRFragment fragment,boolean noSetIfExist){
		// With noSetIfExist false the slot is always overwritten. Positions must be below
		// TypeFragment.SIZE for set to succeed.
		if(!noSetIfExist || position>=mFragments.size() ||  mFragments.get(position)== null) mFragments.set(position, fragment);		
	}
	
	@Override
	public int getCount() {
		return VoiceRecordsFragment.TypeFragment.SIZE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String strRes="";
		// Unknown positions get an empty title.
		switch (position) {
			case VoiceRecordsFragment.TypeFragment.D_Dict: strRes=mContext.getString(R.string.vr_tab_title_Dictaphone); break;
			case VoiceRecordsFragment.TypeFragment.D_All_Rec: strRes=mContext.getString(R.string.vr_tab_title_All); break;
			case VoiceRecordsFragment.TypeFragment.D_Fav: strRes=mContext.getString(R.string.vr_tab_title_Favorites); break;
		}
		return strRes;
	}

	

}
