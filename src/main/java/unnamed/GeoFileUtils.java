/*
 * Static helpers for screen geometry, heading and value interpolation, hex digits, and zipping a
 * directory or a single file.
 */
package unnamed;

import com.obrivik.gpslibrary.utility.Units;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeoFileUtils {
		
	/**
	 * Azimuth is in radians, clockwise from the +y axis: azimuth 0 gives (0, r) and azimuth π/2
	 * gives (r, 0).
	 */
	public static void polarToXY(double azimuth, double r, float xy[]) {
		
		azimuth = -azimuth + Math.PI/2.0;
		
		xy[0] = (float)(r*Math.cos(azimuth));		
		xy[1] = (float)(r*Math.sin(azimuth));
	}
	
	/**
	 * Headings are in tenths of a degree, with -32768 meaning unset, and factor weights heading1.
	 * Averaging unit vectors avoids the wrap at 360°: factor 0.5 with 3500 and 100 gives sine 0
	 * and a positive cosine, so the result is 0 rather than 1800.
	 */
	public static int interpolateHeading(double factor, int heading1, int heading2) {

		if (heading2 == -32768) {
			return heading1;
		} else if (heading1 == -32768) {
			return -32768;
		} else {

			double sine = factor * Math.sin(
					Units.degreesToRadians(heading1/10.0)) +
				   (1.0-factor) * Math.sin(
				    Units.degreesToRadians(heading2/10.0));

			double cosine = factor * Math.cos(
					Units.degreesToRadians(heading1/10.0)) +
				   (1.0-factor) * Math.cos(
				    Units.degreesToRadians(heading2/10.0));
			
			return Units.normalizeAngle((int)Math.round(Units.radiansToDegrees(
					Math.atan2(sine, cosine))*10.0));
		}
	}
	
	static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Negative n is not range-checked; it indexes the table directly and raises
	 * ArrayIndexOutOfBoundsException.
	 */
	public static char hexDigit(int n) {

		if (n < 16) {
			return (hexDigits[n]);
		} else {
			return '?';
		}
	}
	
	/**
	 * Writes zipDirName.zip beside the directory, with one flat entry per listed file named by its
	 * file name only. It returns false after printing the stack trace on an IOException.
	 */
	public static boolean zipDirectory(String zipDirName) {

		try {
			FileOutputStream os = new FileOutputStream(zipDirName + ".zip");
			ZipOutputStream zipos = new ZipOutputStream(os);
			// create a new File object based on the directory we
			// have to zip file.
			File zipDir = new File(zipDirName);
			// get a listing of the directory content
			File[] dirList = zipDir.listFiles();
			byte[] readBuffer = new byte[1024];
			int bytesIn = 0;
			// loop through dirList, and zip the files
			for (int i = 0; i < dirList.length; i++) {
				File f = dirList[i];
				FileInputStream fis = new FileInputStream(f);
				ZipEntry anEntry = new ZipEntry(f.getName());
				zipos.putNextEntry(anEntry);
				while ((bytesIn = fis.read(readBuffer)) > 0) {
					zipos.write(readBuffer, 0, bytesIn);
				}
				zipos.closeEntry();
				fis.close();
			}
			zipos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static String zipFile(String filePath, String zipSuffix) {

		try {
			// Example: dir/track.gpx with ".zip" gives dir/track.zip holding the entry track.gpx.
			// In a.b/track the only dot comes before the slash, so the result is a.b/track.zip.
			String zipName = filePath;

			int dot = zipName.lastIndexOf('.');
			int slash = zipName.lastIndexOf(File.separatorChar);
			// mask out dot if the slash happens later
			if (slash >= 0 && dot >= 0 && slash > dot)
				dot = -1;

			// if we have a dot, replace the tail, otherwise append the suffix
			if (dot >= 0)
				zipName = zipName.substring(0, dot) + zipSuffix;
			else
				zipName += zipSuffix;

			String entryName = filePath;
			if (slash >= 0)
				entryName = entryName.substring(slash + 1);

			BufferedInputStream instream = new BufferedInputStream(
					new FileInputStream(filePath));
			FileOutputStream os = new FileOutputStream(zipName);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
					os));
			ZipEntry ent = new ZipEntry(entryName);
			zos.putNextEntry(ent);
			byte[] buffer = new byte[256];
			int bytesIn = instream.read(buffer);
			while (bytesIn > 0) {
				zos.write(buffer, 0, bytesIn);
				bytesIn = instream.read(buffer);
			}
			instream.close();
			zos.closeEntry();
			zos.close();
			return zipName;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * factor weights value0: 0.25 with 10 and 20 gives 2.5 + 15 = 17.5.
	 */
	public static double lerp(double factor, double value0, double value1) {
		// if the second value is not set, use the first one
		if (value1 == 0) {
			return value0;
		} else {
			return factor * value0 + (1.0 - factor) * value1;
		}
	}
}
