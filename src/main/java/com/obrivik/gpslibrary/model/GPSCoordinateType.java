/*
 * A mutable latitude/longitude pair that can be copied, cloned and sent through an Android Parcel,
 * with range and zero checks and native string formatting. The static initializer loads the native
 * library before registering IDs, so the native formatters can be used once the class is
 * initialized. Parcel output writes latitude then longitude, and CREATOR reads them back in that
 * same order.
 */
package com.obrivik.gpslibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrivik.gpslibrary.GPSLibrary;

public class GPSCoordinateType implements Parcelable, Cloneable {
  public double longitude; // east-west
  public double latitude;  // north-south

  static {
    GPSLibrary.loadLibrary();
    initIDs();
  }

  @Override
  public Object clone ()
  {
    return copy ();
  }
  
  public void reset ()
  {
    longitude = 0.0;
    latitude = 0.0;
  }
  
  /**
   * Parameters come latitude first, which is the reverse of the field declaration order. Swapped
   * arguments usually still pass isValid, because most longitudes and latitudes fall inside ±90.
   */
  public GPSCoordinateType (double latitude, double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public GPSCoordinateType (GPSCoordinateType other)
  {
    // Reads other's fields directly, so a null argument throws NullPointerException.
    copyFrom (other);
  }

  public void copyFrom (GPSCoordinateType other)
  {
    latitude = other.latitude;
    longitude = other.longitude;
  }
  
  public GPSCoordinateType ()
  {
    this (0.0, 0.0);
  }

  public GPSCoordinateType copy ()
  {
    GPSCoordinateType retval = null;

    try
      {
        // The class implements Cloneable, so Object.clone does not throw here and already copies
        // both doubles. The catch only satisfies the checked exception; if it ever ran, the method
        // would return null.
        retval = (GPSCoordinateType)super.clone();
        retval.latitude = latitude;
        retval.longitude = longitude;
      }
    catch (CloneNotSupportedException e)
      {
      }

    return retval;
  }

  /*!
    @function 	describeContents
    @abstract   Describe the kinds of special objects contained in this Parcelable's marshaled representation
    @result     a bitmask
  */
  @Override
  public int describeContents ()
  {
    // Zero, because the parceled form holds only two doubles and no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel (Parcel out, int flags)
  {
    // The order must match readCoordinate below: latitude first, then longitude.
    out.writeDouble (latitude);
    out.writeDouble (longitude);
  }
  
  public final static Parcelable.Creator CREATOR
    =	new Parcelable.Creator () 
      {
	@Override
	public Object createFromParcel (Parcel in)
	  {
	    return (readCoordinate (in));
	  }

	@Override
	public Object[] newArray (int size)
	  {
	    return (newCoordinateArray (size));
	  }

	public GPSCoordinateType readCoordinate (Parcel in)
	  {
	    // Built with the no-argument constructor, then overwritten in the order that writeToParcel
	    // used.
	    GPSCoordinateType coord = new GPSCoordinateType ();

	    coord.latitude = in.readDouble ();
	    coord.longitude = in.readDouble ();

	    return (coord);
	  }

	public GPSCoordinateType[] newCoordinateArray (int size)
	  {
	    return new GPSCoordinateType[size];
	  }
      };

  private static native void initIDs (); 

  public native String convFullGPSCoordToStr ();
  public native String convGPSCoordLatitudeToStr (boolean perceivedCoordinates);
  public native String convGPSCoordLongitudeToStr (boolean perceivedCoordinates);

  public boolean isZero ()
  {
    return (latitude  == 0.0
	    && longitude == 0.0);
  }
  
  /**
   * For ordinary values this is the negation of isZero. A NaN coordinate makes isZero false and
   * isSet true, and both treat -0.0 as zero.
   */
  public boolean isSet ()
  {
    return (latitude  != 0.0
	    || longitude != 0.0);
  }
  
  public boolean isValid ()
  {
    // Bounds are inclusive, so (90, -180) is valid and (90.5, 0) is not. NaN fails every
    // comparison and is therefore invalid.
    return (latitude  >= -90.0  &&  latitude  <= 90.0
	    && longitude >= -180.0 && longitude <= 180.0);
  }

  public void clear ()
  {
    latitude = 0.0;
    longitude = 0.0;
  }

  public boolean isEqualTo (GPSCoordinateType other)
  {
    return (FixTypes.approxEqual (latitude, other.latitude) 
            && FixTypes.approxEqual (longitude, other.longitude));
  }

  @Override
  public String toString ()
  {
    // Example: lat 48.1 and lng 11.5 give "GPSCoordinateType (lat: 48.1, lng: 11.5)".
    return "GPSCoordinateType (lat: " + latitude + ", lng: " + longitude + ")";
  }
}
