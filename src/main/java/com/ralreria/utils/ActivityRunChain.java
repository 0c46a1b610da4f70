/*
 * An Activity that forwards its onCreate and onStop calls to registered ChainRunnable hooks, in
 * the order they were added.
 */
package com.ralreria.utils;

import android.app.Activity;
import android.os.Bundle;

import java.util.Iterator;
import java.util.LinkedList;

public class ActivityRunChain extends Activity {
	public interface ChainRunnable {
		void onCreate(Activity activity);
		void onStop(Activity activity);
	}
	
	LinkedList<ChainRunnable> chain = new LinkedList<ChainRunnable>();
	
	public void addChain(ChainRunnable ch) {
		chain.add(ch);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hooks run after the platform's own setup, so each one sees a fully created activity.
		for(ChainRunnable ch : chain) {
			ch.onCreate(this);
		}
	}
	
	@Override
	public void onStop() {
		// Hooks run before super.onStop, while the activity is still in its pre-stop state.
		for(ChainRunnable ch : chain) {
			ch.onStop(this);
		}
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
