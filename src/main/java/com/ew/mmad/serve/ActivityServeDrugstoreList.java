package com.ew.mmad.serve;

import android.os.Bundle;

/**
 * Nearby drugstores: the hospital list's search with the drugstore keyword.
 */
public class ActivityServeDrugstoreList extends ActivityServeHospitalList {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the inherited screen starts with these values.
		keyword = "药店";
		title = "附近药店";
		super.onCreate(savedInstanceState);
	}
}
