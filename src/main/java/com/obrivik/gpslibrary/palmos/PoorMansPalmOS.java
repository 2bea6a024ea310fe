/*
 * Gives the rest of the library static access to platform services through one Android Context:
 * video storage folders, typed preferences, total memory, the locale's measurement system,
 * dialogs, an activity overlay, tones and spoken text. It also binds native time and file-size
 * helpers when the class loads. setApplicationContext must run first, because nearly every method
 * reads applicationContext. The video folder list is built by probing candidate folders, testing
 * each with a marker file and sorting by free space, and is cached in videoDirs until a forced
 * rebuild. Preferences are stored as strings, except booleans, and a value that cannot be read is
 * removed and read again as its default.
 */
package com.obrivik.gpslibrary.palmos;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.activities.GPSLibraryApplication;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.tripmaster.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.ActivityView;
import unnamed.SensorTone;
import unnamed.SineTone;
import unnamed.Tone;

public class PoorMansPalmOS {
	/**
	 * Coarse file-size class of the first video folder, derived by getFileSizeLimit from the
	 * native bit count.
	 */
	public enum FileSizeLimit {
		FileSizeLimitUnknown,
		FileSizeLimit4GB,
		FileSizeLimitLarge
	}

	/**
	 * One probed storage location during a folder build. dir is the probed folder and subDir an
	 * optional child that is the real target. writable describes dir itself, valid means the
	 * target exists, is writable and accepted the marker file, and justCreated records that this
	 * probe created the child folder.
	 */
	static class StorageCandidate {
		File	dir;
		boolean	writable;
		long	usableSpace;
		String	subDir;
		boolean	valid;
		boolean	justCreated;

		/**
		 * Instances come only from addCandidateDir, which sets every field.
		 */
		private StorageCandidate () {}

		@Override
		public boolean equals (Object o) {
			// Two candidates are equal when their target directories are equal File paths;
			// Vector.contains in addCandidateDir relies on this to drop duplicates.
			if (o != null && o.getClass() == getClass())
				return getTargetDir().equals (((StorageCandidate) o).getTargetDir());
			return false;
		}

		// the directory actually used: dir itself or its sub directory
		public File getTargetDir () {
			if (subDir != null)
				return new File(dir, subDir);
			return dir;
		}

		@Override
		public String toString () {
			// With a child folder the text reports valid; without one it reports writable, which
			// for such candidates decides valid before the marker test.
			String s = (subDir != null ? new File(dir, subDir).toString() + ", valid = " + valid : dir.toString() + ", valid = " + writable)
					+ ", size = " + Units.BytesNumberToString (usableSpace);
			return justCreated ? s + ", just created" : s;
		}
	} // class StorageCandidate

	/**
	 * Must be set through setApplicationContext before the preference, storage, sound and speech
	 * methods run; most of them dereference it without a null check.
	 */
	public static Context applicationContext;
	/**
	 * Cached absolute target paths, ordered from most to least usable space; null until the first
	 * build.
	 */
	private static String[] videoDirs;
	/**
	 * Starts true, so the first call made while trace class 9 is enabled discards the cache; see
	 * DmDesktopVideosDirs.
	 */
	private static boolean videoDirsStale = true;
	/**
	 * Zero means not read yet; getTotalMemory fills it once.
	 */
	private static long cachedTotalMem;
	/**
	 * Five slots filled on a background thread by initSound; a slot stays null until its tone is
	 * prepared.
	 */
	private static Tone[] sounds;
	/**
	 * Created lazily by the first speakText call and reused afterwards.
	 */
	private static TextToSpeech tts;

	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	public static long getDataUsableSpace() {
		return Environment.getDataDirectory().getUsableSpace();
	}

	/**
	 * Free space of the first video folder, building the folder list first if it is not cached.
	 */
	public static long getVideoUsableSpace() {
		return (new File(PoorMansPalmOS.getFirstVideoDir())).getUsableSpace();
	}

	public static FileSizeLimit getFileSizeLimit() {
		// The native count for the first video folder is bucketed: a negative value means unknown
		// and values up to 32 mean the 4 GB limit. For example 32 maps to FileSizeLimit4GB and 64
		// to FileSizeLimitLarge.
		long fileSizeBits = PoorMansPalmOS.DmDesktopFileSizeBits (PoorMansPalmOS.getFirstVideoDir());

		if (fileSizeBits < 0)
			return FileSizeLimit.FileSizeLimitUnknown;
		if (fileSizeBits <= 32)
			return FileSizeLimit.FileSizeLimit4GB;
		return FileSizeLimit.FileSizeLimitLarge;
	}

	/**
	 * App-private files directory, or null before the context is set.
	 */
	public static String DmDesktopRootDir() {
		if (applicationContext != null)
			return applicationContext.getFilesDir().getAbsolutePath();
		return null;
	}

	/**
	 * Deletes the marker file from every accepted candidate's target, so the next build can probe
	 * the same folders again; rejected candidates have already removed theirs.
	 */
	private static void clearAddedMarkers (Vector candidates) {
		for (Iterator it = candidates.iterator(); it.hasNext(); ) {
			StorageCandidate c = (StorageCandidate) it.next();
			(new File(c.getTargetDir(), ".addedToPotential")).delete();
		} // for
	} // clearAddedMarkers

	/**
	 * Probes one folder and, if it is usable and new, inserts it into candidates sorted by
	 * descending usable space. A marker file in the target both proves the target is writable and
	 * lets later probes in the same build recognise the same folder reached through another path.
	 * Markers stay until clearAddedMarkers runs. A null dir is ignored.
	 */
	private  static void  addCandidateDir (Vector  candidates, File dir, String  subDir) {
		if (dir == null)
			return;

		StorageCandidate candidate = new StorageCandidate ();

		candidate.dir = dir;
		candidate.writable = dir.exists() && dir.isDirectory() && dir.canWrite();
		// Space is measured on dir, not on the child folder, so a candidate with subDir is ranked
		// by the space reported for its parent.
		candidate.usableSpace = candidate.dir.getUsableSpace();
		candidate.subDir = subDir;
		candidate.valid = false;
		candidate.justCreated = false;

		File  f = new File(candidate.getTargetDir(), ".addedToPotential");
		// A marker already present means this target was accepted earlier in the current build, so
		// it is skipped and that marker is left in place.
		if (f.exists()) {
			if (Tracing.isClassEnabled(9))
				Tracing.TRACE (9, 4, "\tskipping " + dir + " as this directory has been added already...");

			return;
		} // if

		if (subDir == null)
			candidate.valid = candidate.writable;
		else {
			// The child is only checked, and created if absent, when the parent is writable;
			// mkdirs returning true marks it as created by this probe.
			if (candidate.writable) {
				File subDirFile = new File(dir, subDir);
				candidate.valid = subDirFile.exists() && subDirFile.isDirectory() && subDirFile.canWrite();
				if (!candidate.valid) {
					candidate.justCreated = subDirFile.mkdirs();
					candidate.valid = subDirFile.exists() && subDirFile.isDirectory() && subDirFile.canWrite();
				}
			}
		}

		// Creating the marker is the final write test; createNewFile returning false or throwing
		// IOException rejects the candidate.
		if (candidate.valid) {
			try {
				candidate.valid  = f.createNewFile();
			}
			catch(IOException ex) {
				candidate.valid = false;
			}
			if (Tracing.isClassEnabled(9))
				Tracing.TRACE (9, 4, "\ttested creation of file to verify validity: " + candidate.valid);
		}

		boolean added = false;
		String addedDesc = "";
		// Inserts before the first entry with less space, so ties keep probe order. For example,
		// with 10 GB and 4 GB already listed, a 6 GB candidate goes to index 1 and another 4 GB
		// one goes to the end. A rejected candidate has its marker deleted so later probes of that
		// target are not skipped.
		if (candidate.valid && !candidates.contains (candidate)) {
			for (int i = 0; !added && i < candidates.size(); i++) {
				if (candidate.usableSpace > ((StorageCandidate) candidates.get (i)).usableSpace) {
					candidates.insertElementAt (candidate, i);
					added = true;
				} // if
			} // for
			if (!added)
				candidates.add (candidate);
			addedDesc = " (added)";
		} // if
		else
			f.delete();

		if (Tracing.isClassEnabled(9))
			Tracing.TRACE (9, 4, "\t" + candidate.toString() + addedDesc);
	} // addCandidateDir

	/**
	 * Rebuilds videoDirs by probing, in order: each sibling of the primary external storage folder
	 * with its Movies child, the public Movies folder, each SECONDARY_STORAGE entry with a Movies
	 * child, the app's own external Movies folders, and the folder named by the kCustomVideoDir
	 * preference. When SECONDARY_STORAGE is empty, a fixed videos path under /mnt/sdcard is probed
	 * instead, if that folder was accepted as a sibling. Probe order matters only for ties, since
	 * candidates stay sorted by free space.
	 */
	private  static  void  buildProductMediaDirs () {
		if (Tracing.isClassEnabled(9))
			Tracing.TRACE (9, 0, "call to PoorMansPalmOS::buildProductMediaDirs ()");

		Vector	candidates = new Vector(10);

		if (Tracing.isClassEnabled(9))
			Tracing.TRACE (9, 4, "storage dirs found navigating Environment.getExternalStorageDirectory ():");
		File f = Environment.getExternalStorageDirectory();
		// Listing the parent of the primary storage folder reaches other mounted volumes next to
		// it; listFiles returns null when the parent cannot be read.
		if (f != null && f.getParentFile() != null) {
			File[]	files = f.getParentFile().listFiles();
			if (files != null) {
				for (File file : files)
					addCandidateDir (candidates, file, Environment.DIRECTORY_MOVIES);
			}
		}

		if (Tracing.isClassEnabled(9))
			Tracing.TRACE (9, 4, "storage dir found reading Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_MOVIES):");
		f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if (f != null) {
			addCandidateDir (candidates, f, null);
		}

		if (Tracing.isClassEnabled(9))
			Tracing.TRACE (9, 4, "external storage status: " + Environment.getExternalStorageState());

		// The variable may hold several folders joined by the platform path separator.
		String  secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if (secondaryStorage != null && secondaryStorage.length() > 0) {
			if (Tracing.isClassEnabled(9))
				Tracing.TRACE (9, 4, "storage dirs found using SECONDARY_STORAGE: " + secondaryStorage);

			for (String s : secondaryStorage.split (File.pathSeparator))
				 addCandidateDir (candidates, new File(s), Environment.DIRECTORY_MOVIES);
		}
		else {
			// bbZ30 becomes true when one of the candidates accepted so far has dir exactly
			// /mnt/sdcard.
			boolean 	bbZ30 = false;
			StorageCandidate candidate;
			for (Iterator it = candidates.iterator(); it.hasNext(); ) {
				candidate = (StorageCandidate) it.next();
				if (candidate.dir.toString().equals ("/mnt/sdcard"))
					bbZ30 = true;
			} // for

			if (bbZ30) {
				if (Tracing.isClassEnabled(9))
					Tracing.TRACE (9, 4, "nothing delivered for SECONDARY_STORAGE, give BB Z30 a chance...");
				addCandidateDir(candidates, new File(String.format("%s%s", "/mnt/sdcard", "/external_sd/videos")), null);
			}
		}

		// applicationContext must already be set here, or this call throws a NullPointerException.
		f = applicationContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		if (f != null) {
			if (Tracing.isClassEnabled(9))
				Tracing.TRACE (9, 4, "storage dir found reading Context.getExternalFilesDir (Environment.DIRECTORY_MOVIES):");
			addCandidateDir (candidates, f, null);
		}

		// getExternalFilesDirs returns one folder per shared storage volume, and an entry can be
		// null for an unavailable volume; addCandidateDir ignores such entries.
		File[] dirs = applicationContext.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
		if (dirs != null) {
			if (Tracing.isClassEnabled(9))
				Tracing.TRACE (9, 4, "storage dir found reading Context.getExternalFilesDirs (Environment.DIRECTORY_MOVIES):");
			for (File dir : dirs)
				addCandidateDir (candidates, dir, null);
		}

		String  customDir = PrefGetAppStringPreference ("kCustomVideoDir");
		if (customDir != null && customDir.length() > 0) {
			f = new File(customDir);

			if (Tracing.isClassEnabled(9))
				Tracing.TRACE (9, 4, "custom dir found and adding for verification:");
			addCandidateDir (candidates, f, null);
		} // if

		// Markers are removed only after every probe, because they are what lets later probes skip
		// folders already accepted.
		clearAddedMarkers (candidates);		// after all candidates added

		if (Tracing.isClassEnabled(9)) {
			Tracing.TRACE (9, 4, "all valid storage dirs found:");
			for (Iterator it = candidates.iterator(); it.hasNext(); ) {
				String		   desc = "";

				StorageCandidate candidate = (StorageCandidate) it.next();
				// Used only for tracing: the first line of the ls output, with its whitespace
				// collapsed, is appended as a description.
				List		   l = DirLister.listDirEntries (candidate.dir);

				if (l != null && l.size() > 0)
					desc = " (" + ((String) l.get(0)).trim().replaceAll ("[\\s]+", " ") + ")";
				Tracing.TRACE (9, 4, "\t" + candidate + desc);
			} // for
		}

		// The previous list is replaced only when at least one candidate survived.
		if (candidates.size() > 0) {
			videoDirs = new String[candidates.size()];
			int i = 0;

			for (Iterator it = candidates.iterator(); it.hasNext(); ) {
				StorageCandidate candidate = (StorageCandidate) it.next();
				videoDirs[i++] = candidate.getTargetDir().getAbsolutePath();
			} // for
		}
		else {
			if (Tracing.isClassEnabled(9))
				Tracing.TRACE (9, 4, "no storage dirs!");

			// With no candidates, an earlier list is kept. Only on a first build does it fall back
			// to a folder under the public Movies folder, named after Defines.appName with slashes
			// turned into underscores and created if missing, without the marker test.
			if (videoDirs == null) {
				f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),Defines.appName.replace ('/', '_'));
				if (!f.exists()) f.mkdirs();
				videoDirs = new String[1];
				videoDirs[0] = f.getAbsolutePath();
			}
		}

		if (Tracing.isClassEnabled(9))
			Tracing.TRACE (9, 1, "PoorMansPalmOS::buildProductMediaDirs () returns");
	} // buildProductMediaDirs

	/**
	 * Returns the cached list and rebuilds it when it is absent or forceUpdate is set. While trace
	 * class 9 is enabled, the first call after it was disabled, or the very first call, drops the
	 * cache so the rebuild is traced; each call made while it is disabled re-arms that.
	 */
	public static String[] DmDesktopVideosDirs (boolean forceUpdate) {
		if (Tracing.isClassEnabled(9)) {
			if (videoDirsStale) {
				videoDirsStale = false;
				videoDirs = null;
			}
		}
		else
			videoDirsStale = true;

		if (videoDirs == null || forceUpdate)
			buildProductMediaDirs();

		return videoDirs;
    }

	public static String[] DmDesktopVideosDirs() {
		return (DmDesktopVideosDirs (false));
    }

    /**
     * The first entry is the candidate with the most usable space, because the build keeps
     * candidates sorted.
     */
    public static String getFirstVideoDir() {
    	String[]	videoDirs;

    	videoDirs = DmDesktopVideosDirs();
    	if (videoDirs != null && videoDirs.length > 0)
    		return (videoDirs[0]);
    	return (null);
	}

	/**
	 * App cache directory, or null before the context is set.
	 */
	public static String DmDesktopTmpDir() {
		if ( applicationContext != null)
			return applicationContext.getCacheDir().getAbsolutePath();
		return null;
	}

	public static native void DmDesktopReportSettings();

	public static native String SettingsLogFilename();

	public static native String DmDesktopPermanentAssetsDir();

	public static native String DmDesktopCachedAssetsDir();

	private static native long DmDesktopFileSizeBits (String dir);

	/**
	 * Copies a packaged asset to a file path in 4096-byte chunks and reports success. Any
	 * IOException while opening, reading or writing yields false, and try-with-resources closes
	 * both streams either way.
	 */
	public static boolean DmDesktopCopyFileFromMainBundle(String assetName, String destination) {
		boolean successfull = false;
		AssetManager assets = applicationContext.getAssets();
		try (InputStream inStream = assets.open(assetName);
			 OutputStream outStream = new BufferedOutputStream(new FileOutputStream(destination))) {
			byte[] tempBuffer = new byte[4096];
			int bytesRead;

			while ((bytesRead = inStream.read(tempBuffer)) != -1) {
				outStream.write(tempBuffer, 0, bytesRead);
			}
			outStream.close();

			successfull = true;
		}
		catch (IOException e) {}

		return successfull;
	}

	/**
	 * apply updates the in-memory map at once and writes to disk in the background, so a getter
	 * that rereads right after a removal already sees the default.
	 */
	public static void PrefRemoveAppPreference(String prefCode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		if (Tracing.isClassEnabled (43))
			Tracing.TRACE(43, 4, "PrefRemoveAppPreference (" + prefCode + ")");
		prefs.edit().remove(prefCode).apply();
	}

	public static boolean PrefHasAppPreference (String prefCode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		return (prefs.contains (prefCode));
	}

	/**
	 * Uses a factor of 1, so the result is the stored number truncated to int.
	 */
	public static int PrefGetAppIntPreference(String prefCode) {
		return PrefGetAppIntPreference (prefCode, 1);
	}

	/**
	 * A value stored under another type makes getString throw ClassCastException; the key is then
	 * removed and read again, which returns null.
	 */
	public static String PrefGetAppStringPreference(String prefCode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		String prefValue, result = null;
		try {
			prefValue = prefs.getString(prefCode, null);
			result = prefValue;
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppStringPreference (" + prefCode + ") gets \"" + prefValue + "\"");
		}
		catch (ClassCastException e) {
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppStringPreference (" + prefCode + ") failed, resetting...");
			PrefRemoveAppPreference (prefCode);
			try {
				prefValue = prefs.getString(prefCode, null);
				result = prefValue;
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppStringPreference (" + prefCode + ") gets \"" + prefValue + "\"");
			}
			catch (ClassCastException e1) {
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppStringPreference (" + prefCode + ") failed again...");
			}
		}
		return result;
	}

	public static void PrefSetAppStringPreference(String prefCode, String newValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		if (Tracing.isClassEnabled (43))
			Tracing.TRACE(43, 4, "PrefSetAppStringPreference (" + prefCode + ") puts \"" + newValue + "\"");
		prefs.edit().putString(prefCode, newValue).apply();
	}

	/**
	 * Int preferences are stored as text, parsed as float, multiplied by measurementSystem and
	 * truncated toward zero. With factor 1, "2.7" gives 2, "-2.7" gives -2, and a missing key
	 * reads "0.0" and gives 0. Unparsable text or a non-string value removes the key and returns
	 * the default 0.
	 */
	public static int PrefGetAppIntPreference(String prefCode, int measurementSystem) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		int result = 0;
		try {
			String prefValue = prefs.getString(prefCode, "0.0");
			float value = Float.parseFloat (prefValue) * measurementSystem;
			result = (int) value;
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppIntPreference (" + prefCode + ") gets \"" + prefValue + "\" as " + value);
		}
		catch (Exception e) {
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppIntPreference (" + prefCode + ") failed, resetting...");
			PrefRemoveAppPreference (prefCode);
			try {
				String prefValue = prefs.getString(prefCode, "0.0");
				float value = Float.parseFloat (prefValue) * measurementSystem;
				result = (int) value;
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppIntPreference (" + prefCode + ") gets \"" + prefValue + "\" as " + value);
			}
			catch (Exception e1) {
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppIntPreference (" + prefCode + ") failed again...");
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Stored as text so that the int reader, which parses a string, can read it back.
	 */
	public static void PrefSetAppIntPreference(String prefCode, int newValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		if (Tracing.isClassEnabled (43))
			Tracing.TRACE(43, 4, "PrefSetAppIntPreference (" + prefCode + ") puts \"" + newValue + "\"");
		prefs.edit().putString(prefCode, String.valueOf(newValue)).apply();
	}

	/**
	 * Long values are stored as text too. A missing key reads "0", and text such as "1.5" fails
	 * Long.parseLong, which removes the key and returns 0.
	 */
	public static long PrefGetAppLongPreference(String prefCode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		long result = 0;
		try {
			String prefValue = prefs.getString(prefCode, "0");
			result = Long.parseLong (prefValue);
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppLongPreference (" + prefCode + ") gets \"" + prefValue + "\" as " + result);
		}
		catch (Exception e) {
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppLongPreference (" + prefCode + ") failed, resetting...");
			PrefRemoveAppPreference (prefCode);
			try {
				String prefValue = prefs.getString(prefCode, "0");
				result = Long.parseLong (prefValue);
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppLongPreference (" + prefCode + ") gets \"" + prefValue + "\" as " + result);
			}
			catch (Exception e1) {
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppLongPreference (" + prefCode + ") failed again...");
				result = 0;
			}
		}
		return result;
	}

	public static void PrefSetAppLongPreference(String prefCode, long newValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		String longText = String.valueOf(newValue);
		if (Tracing.isClassEnabled (43))
			Tracing.TRACE(43, 4, "PrefSetAppLongPreference (" + prefCode + ") puts \"" + longText + "\"");
		prefs.edit().putString(prefCode, longText).apply();
	}

	/**
	 * Booleans are the one type stored natively. A key holding a string or another type throws
	 * ClassCastException, is removed, and then reads false.
	 */
	public static boolean PrefGetAppBooleanPreference(String prefCode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		boolean prefValue, result = false;
		try {
			prefValue = prefs.getBoolean(prefCode, false);
			result = prefValue;
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppBooleanPreference (" + prefCode + ") gets \"" + prefValue + "\"");
		}
		catch (ClassCastException e) {
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppBooleanPreference (" + prefCode + ") failed, resetting...");
			PrefRemoveAppPreference (prefCode);
			try {
				prefValue = prefs.getBoolean(prefCode, false);
				result = prefValue;
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppBooleanPreference (" + prefCode + ") gets \"" + prefValue + "\"");
			}
			catch (ClassCastException e1) {
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppBooleanPreference (" + prefCode + ") failed again...");
			}
		}
		return result;
	}

	public static void PrefSetAppBooleanPreference(String prefCode, boolean newValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		if (Tracing.isClassEnabled (43))
			Tracing.TRACE(43, 4, "PrefSetAppBooleanPreference puts \"" + newValue +"\"");
		prefs.edit().putBoolean(prefCode, newValue).apply();
	}

	/**
	 * Binary data is kept as a Base64 string. Malformed Base64 or a non-string value removes the
	 * key and decodes again from the default; if that also fails, the result is null.
	 */
	public static byte[] PrefGetAppDataPreference(String prefCode) {
		byte[] decodedData = null;

		try {
			String prefs64 = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(prefCode, "");
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppDataPreference (" + prefCode + ") gets \"" + prefs64 + "\"");
			decodedData = Base64.decode(prefs64, Base64.DEFAULT);
		}
		catch (Exception e) {
			if (Tracing.isClassEnabled (43))
				Tracing.TRACE(43, 4, "PrefGetAppDataPreference (" + prefCode + ") failed, resetting...");
			PrefRemoveAppPreference (prefCode);
			try {
				String prefs64 = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(prefCode, "");
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppDataPreference (" + prefCode + ") gets \"" + prefs64 + "\"");
				decodedData = Base64.decode(prefs64, Base64.DEFAULT);
			}
			catch (Exception e1) {
				if (Tracing.isClassEnabled (43))
					Tracing.TRACE(43, 4, "PrefGetAppDataPreference (" + prefCode + ") failed again...");
				decodedData = null;
			}
		}
		return decodedData;
	}

	/**
	 * Base64.DEFAULT inserts line breaks into long output, and decoding with DEFAULT accepts them.
	 */
	public static void PrefSetAppDataPreference(String prefCode, byte[] data) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		String data64 = Base64.encodeToString(data, Base64.DEFAULT);
		if (Tracing.isClassEnabled (43))
			Tracing.TRACE(43, 4, "PrefSetAppDataPreference (" + prefCode + ") puts \"" + data64 + "\"");
		prefs.edit().putString(prefCode, data64).apply();
	}

	/**
	 * Returns key/value pairs as text in the map's iteration order, which is unspecified; each
	 * value is turned into its toString form.
	 */
	public static String[][] PrefAllCurrentPreferences() {
		Map<String,?>  all = PreferenceManager.getDefaultSharedPreferences(applicationContext).getAll();
		String[][] result = new  String[all.size()][2];

		int i = 0;
		for (String key : all.keySet()) {
			result[i][0] = key;
			result[i][1] = all.get(key).toString();
			++i;
		} // for

		return (result);
	} // PrefAllCurrentPreferences

	/**
	 * Collects android:key and android:defaultValue from each start tag in the settings_root XML
	 * resource that has both, whatever the tag name, and a repeated key keeps its last value. A
	 * parse or read error leaves the result null, and the parser is closed in every case.
	 */
	public static String[][] PrefAppDefaultValues() {
		String[][] result = null;

		XmlResourceParser xmlParser = applicationContext.getResources().getXml(R.xml.settings_root);

		try {
			Map<String, String> prefsMap = new HashMap<String, String>();

			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String prefsKey = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
					String defaultValue = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
					if (prefsKey != null && defaultValue != null)
						prefsMap.put(prefsKey, defaultValue);
				}
				eventType = xmlParser.next() ;
			}
			result = new String[prefsMap.size()][2];

			int 	i = 0;
			for (String key : prefsMap.keySet()) {
				result[i][0] = key;
				result[i][1] = prefsMap.get(key);
				++i;
			} // for
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			xmlParser.close();
		}

		return (result);
	} // PrefAppDefaultValues

	/**
	 * Total RAM is read once and cached, and later calls ignore context; a reported value of 0
	 * would be fetched again on the next call.
	 */
	public static long getTotalMemory (Context context) {
		if (cachedTotalMem == 0) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			cachedTotalMem = mi.totalMem;
		} // if
		return (cachedTotalMem);
	} // getTotalMemory

	static {
		// Runs once when the class is initialized, so it precedes every native call in this class.
		initIDs();
	}

	private static native void initIDs();

	public static native long TimGetSeconds();
	public static native long TimDesktopUTCToLocalTime (long seconds);
	public static native long TimDesktopLocalTimeToUTC (long seconds);
	public static native long TimNormSecondsToDay (long time);

	/**
	 * Returns 0 for any locale whose three-letter language code is eng, whatever the country, and
	 * 1 otherwise.
	 */
	public static int getMeasurementSystem() {
		Locale	defaultLocale;

		defaultLocale = Locale.getDefault ();

		String	locale = defaultLocale.getISO3Language ();

		return (locale.equalsIgnoreCase ("eng") ? 0 : 1);
	} // getMeasurementSystem

	/**
	 * Passes every argument straight to Dialog.show.
	 */
	public static void FrmCustomAlert (int layoutID, String caption, String message, String buttonOneText, String buttonTwoText, Dialog.DialogResultListener resultListener) {
		Dialog.show (layoutID, caption, message, buttonOneText, buttonTwoText, resultListener);
	} // FrmCustomAlert

	/**
	 * Runs the current thread's Looper.loop without end. If a message handler throws, the
	 * exception is printed and the loop restarted, so this call never returns.
	 */
	public static void FrmCustomAlertLoopForEver () {
		for (;;) {
			try {
				Looper.loop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} // for
	} // FrmCustomAlertLoopForEver

	/**
	 * Before Android 10 the overlay is always shown. From Android 10 on it is shown only once
	 * GPSLibraryApplication reports processingStarted; otherwise the call does nothing.
	 */
	public static void ActivityViewStart (String caption) {
		boolean		activityShownCanBeStarted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? true : false;

		if (!activityShownCanBeStarted)
			activityShownCanBeStarted = GPSLibraryApplication.getInstance ().processingStarted;

		if (Tracing.isClassEnabled (25))
			Tracing.TRACE (25, 4, "PoorMansPalOS::ActivityViewStart (), activityShownCanBeStarted = " + activityShownCanBeStarted);

		if (activityShownCanBeStarted)
			ActivityView.showDeferred (caption, false);
	} // ActivityViewStart

	public static void ActivityViewStop () {
		ActivityView.hide ();
	}

	/**
	 * Allocates five empty slots at once and prepares the tones on a separate thread, so playSound
	 * may be called immediately and silently skips slots not ready yet. Slots 0 to 2 hold
	 * generated sine tones; slots 3 and 4 come from raw resources.
	 */
	public static void initSound() {
		sounds = new Tone[5];

		Thread soundsInitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Tone sound = new SineTone(1000, 125);
				sound.prepare();
				sounds[0] = sound;

				sound = new SineTone(1000, 400);
				sound.prepare();
				sounds[1] = sound;

				sound = new SineTone(1750, 50);
				sound.prepare();
				sounds[2] = sound;

				sound = new SensorTone(R.raw.startup, applicationContext);
				sound.prepare();
				sounds[3] = sound;

				sound = new SensorTone(R.raw.tick, applicationContext);
				sound.prepare();
				sounds[4] = sound;
		} }, "SoundThread");
		soundsInitThread.start();
	} // initSound

	/**
	 * A null array or slot plays nothing; an index outside 0 to 4 throws inside the try and is
	 * only printed.
	 */
	public static void playSound(int index) {
		try {
			if (sounds != null && sounds[index] != null)
				sounds[index].play(applicationContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // playSound

	/**
	 * The first call creates the engine and speaks its text from onInit if initialization
	 * succeeds; otherwise that text is dropped. Later calls queue their text after anything
	 * already queued.
	 */
	public static void speakText(final String text) {
		if (tts == null) {
			tts = new TextToSpeech(applicationContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						tts.speak(text, TextToSpeech.QUEUE_ADD, null);
					}
				}
			});
		}
		else {
			tts.speak(text, TextToSpeech.QUEUE_ADD, null);
		}
	} // speakText

	/**
	 * csecs counts hundredths of a second, split into whole minutes and leftover hundredths. For
	 * example, 7525 gives 1 minute with 1525 left, so 15 seconds and 25 hundredths, and uses the
	 * singular format. The value 0x80000000L is skipped and nothing is spoken.
	 */
	public static void speakTime(long csecs) {
		if (csecs != 0x80000000L) {
			long minutes = (int) ((csecs / 100) / 60);
			long seconds = csecs - (minutes * 100 * 60);

			String text;
			if (minutes == 1)
				text = String.format (StringUtils.getFormattedResource (R.string.ls__u_minute___hu__02hu_seconds),
						minutes, (seconds / 100), (seconds % 100));
			else
				text = String.format (StringUtils.getFormattedResource (R.string.ls__u_minutes___hu__02hu_seconds),
						minutes, (seconds / 100), (seconds % 100));
			speakText(text);
		}
	} // speakTime
} // PoorMansPalmOS

class DirLister {

	/**
	 * Runs ls -adl with dir as the working directory, which prints one long-format line for the
	 * directory itself; error output is merged into the same lines. Any failure is printed and the
	 * lines read so far are returned, possibly none, and the process is destroyed in every case.
	 */
	static  List  listDirEntries (File  dir) {
		List		  l = new ArrayList ();
		Process  	  process = null;

		try {
			process = new ProcessBuilder().command("ls", "-adl").directory(dir).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
				l.add (line);
			process.waitFor();
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
		finally {
			if(process != null)
				process.destroy();
		}
		return (l);
	} // listDirEntries

} // class DirLister
