/*
 * Manages the fragments shown in the R.id.linearLayout_center_fragment container through a
 * caller-supplied FragmentManager. The insert and replace methods each add a transaction with
 * commitAllowingStateLoss, which still commits after the activity has saved its state, at the cost
 * of that change possibly being lost. The pop methods use the asynchronous popBackStack and then
 * executePendingTransactions, so the stack is already smaller when they return.
 * replaceOneCenterFragment relies on this to swap only the top entry, and replaceCenterFragment
 * clears the whole stack before showing its fragment.
 */
package kr.cysavik.toytaku.android.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.util.GZLog;

public final class FragmentUtil 
{
	public static void insertCenterFragment(FragmentManager fragmentManager, 
			Fragment fragment, String tag)
		{
			FragmentTransaction fragmentTransaction = 
					fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.linearLayout_center_fragment, fragment, tag);
			fragmentTransaction.addToBackStack(tag);
			fragmentTransaction.commitAllowingStateLoss();
			
			// The commit is only scheduled, so this count may not yet include the entry just
			// added.
			GZLog.e("backstackCount = " + fragmentManager.getBackStackEntryCount());
		}		
		
		public static void replaceOneCenterFragment(FragmentManager fragmentManager, 
				Fragment fragment, String tag)
			{
				// The pop is flushed before the new transaction begins, so a non-empty stack keeps
				// the same depth with its top swapped. An empty stack simply gains one entry.
				popCenterFragment(fragmentManager);
				
				FragmentTransaction fragmentTransaction = 
						fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.linearLayout_center_fragment, fragment, tag);
				fragmentTransaction.addToBackStack(tag);
				fragmentTransaction.commitAllowingStateLoss();
				
				GZLog.e("backstackCount = " + fragmentManager.getBackStackEntryCount());
			}
		
		public static void popCenterFragment(FragmentManager fragmentManager) 
		{
			int backstackCount = fragmentManager.getBackStackEntryCount();
			// On an empty stack nothing is popped, so it is harmless to call this repeatedly.
			if(backstackCount > 0)
			{
				fragmentManager.popBackStack();
				// Running pending transactions makes the pop take effect now, so later counts and
				// transactions see the smaller stack.
				fragmentManager.executePendingTransactions();
			}
		}
		
		//c개를 pop한다.
		public static void popCenterFragment(FragmentManager fragmentManager, int c) 
		{
			// Each call rechecks the count, so a c larger than the stack empties it and then
			// stops. A c of zero or less pops nothing.
			for(int i=0 ; i<c ; i++)
			{
				popCenterFragment(fragmentManager);
			}
		}	
		
		public static void popFragmentByName(FragmentManager fragmentManager, String fragmentName) 
		{
			// Flag 0 pops every entry above the most recent one with this name, and keeps the
			// named entry. If no entry has that name, nothing is popped.
			fragmentManager.popBackStackImmediate(fragmentName, 0);
		}
		
		public static void replaceCenterFragment(FragmentManager fragmentManager, 
				Fragment fragment, String tag)
		{
			// The count is read once because popBackStack only queues each pop. The value logged
			// inside the loop stays unchanged until the flush below.
			int backstackCount = fragmentManager.getBackStackEntryCount();
			for(int i=0 ; i<backstackCount ; i++)
			{
				fragmentManager.popBackStack();
				GZLog.i(String.format("backstackCount pop c=%d", 
						fragmentManager.getBackStackEntryCount()));				
			}
			// Flushing all queued pops leaves the stack empty before the new fragment is placed.
			fragmentManager.executePendingTransactions();
			
			FragmentTransaction fragmentTransaction = 
					fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.linearLayout_center_fragment, fragment, tag);
			// tag must be non-null. The main fragment is kept off the back stack, so it sits at
			// the bottom and back is not able to pop it into an empty container.
			if(tag.equals("ZibitMainFragment") == false)
				fragmentTransaction.addToBackStack(tag);
			fragmentTransaction.commitAllowingStateLoss();
			
			GZLog.e("backstackCount = " + fragmentManager.getBackStackEntryCount());			
		}
}
