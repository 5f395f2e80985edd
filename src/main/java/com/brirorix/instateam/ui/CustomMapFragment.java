/*
 * Map fragment that marks itself retained once its activity exists, so the same fragment instance
 * is kept across configuration changes such as rotation.
 */
package com.brirorix.instateam.ui;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {
	@Override public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    setRetainInstance(true); 
	 }
}
