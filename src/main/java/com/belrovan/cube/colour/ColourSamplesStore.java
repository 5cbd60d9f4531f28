package com.belrovan.cube.colour;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Collection of colour samples.
 * 
 * <b>Note:</b> these have been deprecated, and replaced by data.UserDataManager
 * @see UserDataManager
 */
@Deprecated
public class ColourSamplesStore {
	private static final String LOGTAG = "ColourSamplesStore";

	private Context context;
	@SuppressWarnings("unused")
	private BaseAdapter adapter;
	
	// The contents
	private ArrayList<ColourSample> colourlist = new ArrayList<ColourSample>();

	// Comparators
	private static Comparator<ColourSample> comparator = new Comparator<ColourSample>() {
		@Override
		public int compare(ColourSample lhs, ColourSample rhs) {
			return 0;
		}
	};

	
	/**
	 * Same file name DataMigrator reads. Old serialized ColourSample lists are expected under this
	 * name.
	 */
	private static final String FILENAME = "samples.db";
}
