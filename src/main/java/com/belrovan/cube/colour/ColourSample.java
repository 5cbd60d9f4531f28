package com.belrovan.cube.colour;

import java.io.Serializable;
import java.util.Date;

/**
 * A serialized colour sample bundled and stored along all the properties associated.
 * 
 * <b>Note:</b> these have been deprecated, and replaced by data.swatch.Swatch
 * @see Swatch
 */
@Deprecated
public class ColourSample implements Serializable {
	private static final String LOGTAG = "ColourSample";
	/**
	 * Must stay 2, or DataMigrator's ObjectInputStream fails to read existing samples.db files.
	 */
	private static final long serialVersionUID = 2;

	public String name; 
	public double L, a, b;
	private int sRGB = -1;
	private int adobeRGB = -1;
	public Date dts = new Date();
	public boolean favourite;
	
	private static ColourSamplesStore sampleStore;

}
