/*
 * Converts the old Java-serialized list of colour samples in "samples.db" into user swatches
 * through UserDataManager, and reports success as a boolean.
 */
package com.belrovan.cube.data;

import android.content.Context;
import android.util.Log;

import com.belrovan.cube.color.LAB;
import com.belrovan.cube.colour.ColourSample;
import com.belrovan.cube.data.swatch.UserSwatch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class DataMigrator {
	/**
	 * Static-only utility; the constructor throws to block instantiation, even through reflection.
	 */
	private DataMigrator() { throw new AssertionError(); }
	
	private static final String FILENAME = "samples.db";

	/**
	 * Migrates the existing swatches from earlier version.
	 * 
	 * @return  <code>true</code> if no error occurred.
	 */
	public static boolean migrate2to3(Context context) {
		try {
			List<ColourSample> samples = deserializeFromFile(context);

			// Each sample keeps its LAB and timestamp and is inserted with 0, the same id
			// DataManager uses for captured colours. The favourite flag is set afterwards on the
			// swatch that insertSwatch returns. Any failure returns false, and swatches inserted
			// before the failure stay inserted.
			for (ColourSample sample : samples) {
				UserSwatch us = new UserSwatch(new LAB(sample.L, sample.a, sample.b), sample.dts.getTime());
				us.name = sample.name;
				us = UserDataManager.get(context).insertSwatch(us, 0);

				if (sample.favourite)
					UserDataManager.get(context).updateSwatchFavorite(us, true);
			}

			Log.i("Cube-" + DataMigrator.class.getSimpleName(), "Data migrated");

			return true;
		} catch (Exception ex) {
			Log.w("Cube-" + DataMigrator.class.getSimpleName(), "Failed to migrate data");
			ex.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ColourSample> deserializeFromFile(Context context)
			throws IOException, ClassNotFoundException {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// Reads from the app's private files directory; a missing file throws and makes
			// migrate2to3 return false.
			fis = context.openFileInput(FILENAME);
			ois = new ObjectInputStream(fis);
			return (ArrayList<ColourSample>)ois.readObject();
		}
		finally {
			// Closes the wrapping stream first and ignores close errors, so that they cannot hide
			// the result or the original exception.
			if (ois != null) try { ois.close(); } catch(Exception ex) {}
			if (fis != null) try { fis.close(); } catch(Exception ex) {}
		}
	}
}
