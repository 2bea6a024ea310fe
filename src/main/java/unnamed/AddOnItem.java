/*
 * Holds the parsed description of one add-on (track set, POI set, feature, app or campaign) and
 * derives labels, status and search matches from its public fields. Parsing code fills the fields
 * and queues image names through addImage. fetchImages later turns those names into Drawables on a
 * pool thread through loadImages and reports back through ImageCallback. The images list and the
 * loaded flag are shared between these methods: addImage clears loaded, so the next fetchImages
 * loads again. getDrivingDirection, getAvailability and matchesSearch only read fields, plus
 * AddOnsManager.isProductAvailable for availability.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.tripmaster.R;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class AddOnItem {

	public enum AddOnType {
		AddOnTypeUndefined,
		AddOnTypeTrackSet,
		AddOnTypePOISet,
		AddOnTypeFeature,
		AddOnTypeFreeFeature,
		AddOnTypeProduct,
        AddOnTypeRequest
	}
	
	public enum TrackSetType	{
		TrackSetUndefined,
		TrackSetStreetCircuit,
		TrackSetPermanentCircuit,
		TrackSetSpeedway,
		TrackSetDragStrip,
		TrackSetHillclimb,
		TrackSetInactiveTrack,
		TrackSetKarttrack,
		TrackSetBicycleTrack,
		TrackSetMotoTrack,
		TrackSetTestTrack,
		TrackSetWater
	}
	
	public enum AddOnAvailability {
		AddOnAvailabilityUndefined,
		AddOnAvailabilityFreeNotLoaded,
		AddOnAvailabilityAppStoreNotLoaded,
		AddOnAvailabilityAppStoreFreeNotLoaded,
		AddOnAvailabilityFreeActive,
		AddOnAvailabilityAppStoreActive,
		AddOnAvailabilityAppStore,
		AddOnAvailabilityAvailable,
		AddOnAvailabilityInactive,
		AddOnAvailabilityJoin
	}
	
	public enum DrivingDirection {
		DrivingDirectionUnknown,
		DrivingDirectionClockwise,
		DrivingDirectionCounterClockwise
	}

	// Data
	public int 		sequence;
	public int		sortOrder = 65535;
	public String	storeCode;
	public int 		productId;
	public String	author;
	public String	countryCode;
	public String	direction;
	public String	languageCode;
	public String	fullName;
	public String	variant;
	public String	name;
	public String	description;
	public String	imageName;
    public URL		url;
	public AddOnType	type;
	public TrackSetType	trackSetType;
	public Date				date;
	public String			detail;
	public String			summary;
	public String			shortName;
	/**
	 * Holds String image names until loadImages replaces each one in place with a Drawable, so it
	 * can mix both types; addImage and loadImages change it only inside synchronized(this).
	 */
	public Vector			images;
	/**
	 * Either an icon name (String) or, once getIcon has loaded it, the Drawable itself; any other
	 * value makes getIcon return null.
	 */
	public Object 			cachedIcon;
	public long				activeUntil;
	public long 			freeUntil;
	public long				purchasedUntil;
    public String           tags;
    public String           category;
    public String           notes;
    public String           title;
    public String           itemName;
    public String           configuration;
    public String           price;
    public int              quality = 65535;	// 65535: no quality given
    public long             minLapTime;
    public long             maxLapTime;
    public long             trackLength;
    public URL              resourceUrl;
    public String           snapshotCopyright;
    // a campaign (AddOnTypeRequest) asks for a mail
    public String           requestRecipient;
    public String           requestSubject;
    public String           requestBody;
    public String           requestDetails;
    /**
     * Allocated up front so setCoordinate can write into it directly; getCoordinate hides it until
     * it reports itself valid.
     */
    private GPSCoordinateType coordinate = new GPSCoordinateType();
    /**
     * True only after loadImages has finished a pass; addImage resets it.
     */
    private boolean loaded;
	
	/**
	 * Returns the localized label for type: with forMenu every track set gets the one generic
	 * label, otherwise the label of its trackSetType. type must be non-null, since a switch on a
	 * null enum throws NullPointerException; outside menu mode the same holds for trackSetType of
	 * a track set.
	 */
	public String getTypeName (boolean forMenu) {
		
		switch (type) {
			case AddOnTypeTrackSet: 
				if (forMenu) {
					return StringUtils.LOCSTR(R.string.ls_Track_Set);
				} else {
					switch (trackSetType) {
						case TrackSetStreetCircuit:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Temporary);
						case TrackSetPermanentCircuit:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Permanent);
						case TrackSetSpeedway:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Oval);
						case TrackSetDragStrip:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Drag_Strip);
						case TrackSetHillclimb:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Hillclimb);
						case TrackSetInactiveTrack:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Inactive);
						case TrackSetKarttrack:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Kart);
						case TrackSetBicycleTrack:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Bicycle);
						case TrackSetMotoTrack:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Motorbike);
						case TrackSetTestTrack:
							return StringUtils.LOCSTR(R.string.ls_Track_Set___Testing);
                        case TrackSetWater:
                            return StringUtils.LOCSTR(R.string.ls_Track_Set___Water);
						default:
							return StringUtils.LOCSTR(R.string.ls_Unknown);
					}
				}
			case AddOnTypePOISet: return StringUtils.LOCSTR(R.string.ls_POI_Set);
			case AddOnTypeFeature: return StringUtils.LOCSTR(R.string.ls_Feature);
			case AddOnTypeFreeFeature: return StringUtils.LOCSTR(R.string.ls_Free_Feature);
			case AddOnTypeProduct: return StringUtils.LOCSTR(R.string.ls_App);
			case AddOnTypeRequest: return StringUtils.LOCSTR(R.string.ls_Campaign);
			default: return StringUtils.LOCSTR(R.string.ls_Unknown);
		}
	}

	/**
	 * Appends a non-empty variant in parentheses, e.g. name "Monza" and variant "Junior" give
	 * "Monza (Junior)"; a null or empty variant yields the name alone, which may itself be null.
	 */
	public String getDisplayName () {
    	if (this.variant != null && this.variant.length() > 0) {
    		return this.name + " (" + this.variant + ")";
    	} else {
    		return this.name;
    	}
    }
	
	
	// Country/language code
	
	public String getCountryName () {
		// Builds a region-only Locale and names it in the device language, e.g. "DE" gives
		// "Germany" on an English device.
		if (countryCode != null) {
			Locale cl = new Locale("", countryCode);
			return cl.getDisplayCountry(Locale.getDefault());
		} else {
			return null;
		}
	}
	
	public String getLanguageName () {
		if (languageCode != null) {
			// E.g. "fr" gives "French" on an English device; a null code gives null.
			Locale cl = new Locale(languageCode);
			return cl.getDisplayLanguage(Locale.getDefault());
		} else {
			return null;
		}
	}

	// Image storage
	// At the moment we use a simple Vector of image names (string) for the parsing phase, and
	// convert them later on (lazily) into a Vector of Drawables when we fetch images
	
	public void addImage (String name) {
		synchronized (this) {
			// Clearing the flag makes the next fetchImages run loadImages again, so the name added
			// here gets loaded too.
			this.loaded = false;
			if (this.images == null) {
				this.images = new Vector(3);
			}
			this.images.add(name);
		}
	}
	
	private void loadImages (Context context) {

		// NOTE: This method is potentially time-consuming and must not be called on the UI thread.
		// Call on a worker thread using AsyncTask.
		
		// Replace image names contained in this.images with actual image data
		synchronized (this) {
			// pos advances only when an entry is kept, because removing an entry shifts the next
			// one down into pos; e.g. ["a","b","c"] with "b" failing ends as [Drawable a, Drawable
			// c]. Entries that are already Drawables are skipped, so a later pass loads only names
			// added since.
			int pos = 0;
			while (this.images != null && pos < this.images.size()) {
				if (this.images.get(pos) instanceof String) {
					String imgname = (String)this.images.get(pos);
					// Loads in server-sync parse mode; a null result drops the name from the list.
					Drawable img = AddOnsManager.loadImageInParseMode(imgname, AddOnsManager.ParseMode.AddOnsParseSyncServer, null, context);
					if (img == null) {
						this.images.removeElementAt(pos);
					} else {
						this.images.set(pos, img);
						pos++;
					}
				} else {
					pos++;
				}
			}
			// Set even when every image failed, so hasImages then reports false and fetchImages
			// does not try again.
			this.loaded = true;
		}
	}

	public boolean hasImages () {
		return this.images != null && this.images.size() > 0;
	}

	public boolean isLoaded () {
        return this.loaded;
    }

	// Any AddOn may have a position assigned
	
	public void setCoordinate (double longitude, double latitude) {
		this.coordinate.longitude = longitude;
	    this.coordinate.latitude = latitude;
	}
	
	public GPSCoordinateType getCoordinate () {
		if (this.coordinate != null && this.coordinate.isValid()) {
			return this.coordinate;
		} else {
			return null;
		}
	}

	/**
	 * Only track sets get a direction; other types return Unknown. The texts are tried in the
	 * order variant, name, direction, fullName, and the first that yields a direction wins.
	 */
	public DrivingDirection getDrivingDirection() {
		DrivingDirection dd = DrivingDirection.DrivingDirectionUnknown;

		if (this.type == AddOnType.AddOnTypeTrackSet) {
			/* first try addon.variant.text */
			if (this.variant != null) {
				// "CCW" is tested before "CW", and "counter clockwise" before "clockwise", because
				// each longer token contains the shorter one; the upper-case tokens match
				// case-sensitively, the spelled-out words in any case. E.g. variant "Reverse CCW"
				// gives CounterClockwise, "GP Clockwise" gives Clockwise.
				if (this.variant.contains("CCW")) {
					dd = DrivingDirection.DrivingDirectionCounterClockwise;
				} else {
					String variantLC = this.variant.toLowerCase(Locale.getDefault());
					if (variantLC.contains("counter clockwise")) {
						dd = DrivingDirection.DrivingDirectionCounterClockwise;
					} else if (this.variant.contains("CW")) {
						dd = DrivingDirection.DrivingDirectionClockwise;
					} else if (variantLC.contains("clockwise")) {
						dd = DrivingDirection.DrivingDirectionClockwise;
					}
				}
			}

			/* if it's not there try addon.name */
			if (dd == DrivingDirection.DrivingDirectionUnknown) {
				if (this.name != null) {
					if (this.name.contains("CCW")) {
						dd = DrivingDirection.DrivingDirectionCounterClockwise;
					} else {
						String nameLC = this.name.toLowerCase(Locale.getDefault());
						if (nameLC.contains("counter clockwise")) {
							dd = DrivingDirection.DrivingDirectionCounterClockwise;
						} else if (this.name.contains("CW")) {
							dd = DrivingDirection.DrivingDirectionClockwise;
						} else if (nameLC.contains("clockwise")) {
							dd = DrivingDirection.DrivingDirectionClockwise;
						}
					}
				}
			}

			/* if it's not there try addon.direction */
			if (dd == DrivingDirection.DrivingDirectionUnknown) {
				if (this.direction != null) {
					if (this.direction.contains("CCW")) {
						dd = DrivingDirection.DrivingDirectionCounterClockwise;
					} else {
						String directionLC = this.direction.toLowerCase(Locale.getDefault());
						if (directionLC.contains("counter clockwise")) {
							dd = DrivingDirection.DrivingDirectionCounterClockwise;
						} else if (this.direction.contains("CW")) {
							dd = DrivingDirection.DrivingDirectionClockwise;
						} else if (directionLC.contains("clockwise")) {
							dd = DrivingDirection.DrivingDirectionClockwise;
						}
					}
				}
			}

			/* if it's still not there try addon.fullName */
			if (dd == DrivingDirection.DrivingDirectionUnknown) {
				// fullName is handled more strictly: a counter-clockwise match counts only when
				// the rest of the text mentions no other direction.
				if (this.fullName != null) {
					String longNameLC = this.fullName.toLowerCase(Locale.getDefault());
					int pos = longNameLC.indexOf("counter clockwise");
					// 17 is the length of "counter clockwise" and 3 that of "CCW"; pos + len skips
					// past the match when splitting fullName.
					int len = 17;

					if (pos == -1) {
						pos = this.fullName.indexOf("CCW");
						len = 3;
					}

					if (pos == -1) {
						if (this.fullName.contains("CW")) {
							dd = DrivingDirection.DrivingDirectionClockwise;
						} else if (longNameLC.contains("clockwise")) {
							dd = DrivingDirection.DrivingDirectionClockwise;
						}
					} else {
						// E.g. fullName "Oval CCW / CW" splits into "Oval " and " / CW"; the "CW"
						// after the match leaves the result Unknown.
						String beforeClockwise = this.fullName.substring(0, pos);
						String afterClockwise = this.fullName.substring(pos + len);

						// only counter clockwise if no other direction is mentioned around the match
						if (!beforeClockwise.toLowerCase(Locale.getDefault()).contains("clockwise") && !afterClockwise.toLowerCase(Locale.getDefault()).contains("clockwise")
								&& !beforeClockwise.contains("CW") && !afterClockwise.contains("CW")) {
							dd = DrivingDirection.DrivingDirectionCounterClockwise;
						}
					}
				}
			}
		}

		return dd;
	}

	
	// Fetch associated images
	
	public interface ImageCallback {
		void onImagesLoaded (boolean hasImages);
	}
	
	/**
	 * Three paths: already loaded calls back at once on the caller's thread; pending names run
	 * loadImages on the AsyncTask thread pool and call back from onPostExecute on the main thread;
	 * no images at all calls back with false at once.
	 */
	public void fetchImages (final ImageCallback callback, final Context context) {
		if (isLoaded()) {
			// Already loaded
			callback.onImagesLoaded(hasImages());
		} else {
			if (this.hasImages()) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground (Void ... params) {
						loadImages(context);
						return null;
					}

					@Override
					protected void onPostExecute (Void foo) {
						if (callback != null) {
							callback.onImagesLoaded (hasImages());
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void []) null);
			} else {
				callback.onImagesLoaded(false);
			}
		}
	}

	public Drawable getIcon (Context context) {
		// A name is loaded in local parse mode; on success the Drawable replaces the name so later
		// calls skip loading, on failure the name stays and the next call tries again.
		if (this.cachedIcon instanceof String) {
			out_boolean mustTranslate = new out_boolean(false);
			Drawable img = AddOnsManager.loadImageInParseMode((String)this.cachedIcon, AddOnsManager.ParseMode.AddOnsParseLocally,  mustTranslate, context);
	    	if (img != null) {
	    		this.cachedIcon = img;
	    	}
		}
		return (this.cachedIcon instanceof Drawable) ? (Drawable)this.cachedIcon : null;
	}
	

    // AddOn features
	public boolean isTimeLimited() {
		// A positive activeUntil or freeUntil marks a time limit; zero or negative values count as
		// none.
		return this.activeUntil > 0 || this.freeUntil > 0;
	}
	
	public boolean isPurchased () {
		return this.purchasedUntil > 0;
	}
	

    /**
     * Decided by precedence: campaigns first, then productId ranges of 10000 and up, 1000 to 9999,
     * and below 1000, the last two depending on isProductAvailable. E.g. productId 1500 not yet
     * available gives FreeNotLoaded, productId 500 not available gives AppStoreFreeNotLoaded only
     * for a free feature.
     */
    public AddOnAvailability getAvailability() {
        AddOnAvailability availability = AddOnAvailability.AddOnAvailabilityUndefined;

        if (this.type == AddOnType.AddOnTypeRequest) {
            // Campaigns are always available
            availability = AddOnAvailability.AddOnAvailabilityAvailable;
        }
        else if (this.productId >= 10000) {
            availability = AddOnAvailability.AddOnAvailabilityAppStore;
        }
        else if (this.productId >= 1000) {
            availability = AddOnsManager.isProductAvailable(this.productId) ? AddOnAvailability.AddOnAvailabilityFreeActive : AddOnAvailability.AddOnAvailabilityFreeNotLoaded;
        }
        else {

            if (AddOnsManager.isProductAvailable(this.productId)) {
                availability = AddOnAvailability.AddOnAvailabilityAppStoreActive;
            }
            else if (this.type == AddOnType.AddOnTypeFreeFeature) {
                availability = AddOnAvailability.AddOnAvailabilityAppStoreFreeNotLoaded;
            }
            else {
                availability = AddOnAvailability.AddOnAvailabilityAppStoreNotLoaded;
            }

        }

        return availability;
    }

	
	// Searching

	public boolean matchesSearch (String fragment, int specialSearch) {
		// No need to convert to uppercase, as search is anyway insensitive
	
		boolean matches = true;

		// Apply context for special searches
		switch (specialSearch) {
			// Values 1 to 4 keep only kart, hillclimb, speedway or street-circuit track sets,
			// checking trackSetType alone; 0 and any other value apply no filter.
			case 0: break;  // Everything allowed
			case 1: matches &= this.trackSetType == TrackSetType.TrackSetKarttrack; break;
			case 2: matches &= this.trackSetType == TrackSetType.TrackSetHillclimb; break;
			case 3: matches &= this.trackSetType == TrackSetType.TrackSetSpeedway; break;
			case 4: matches &= this.trackSetType == TrackSetType.TrackSetStreetCircuit; break;
		}
	
		// A null or empty fragment leaves the result of the filter alone.
		if (matches && fragment != null && !fragment.equals("")) {
			fragment = fragment.toLowerCase(Locale.getDefault());
			
			// Lower-cased substring match over names, variant, author, direction, country name in
			// the device language and the productId digits, e.g. "12" matches productId 3120;
			// countryCode must equal the whole fragment ignoring case, e.g. "de".
			matches = (this.fullName != null && this.fullName.toLowerCase(Locale.getDefault()).indexOf(fragment) >= 0)
					|| (this.name != null && this.name.toLowerCase(Locale.getDefault()).indexOf(fragment) >= 0)
					|| (this.variant != null && this.variant.toLowerCase(Locale.getDefault()).indexOf(fragment) >= 0)
					|| (this.author != null && this.author.toLowerCase(Locale.getDefault()).indexOf(fragment) >= 0)
					|| (this.direction != null && this.direction.toLowerCase(Locale.getDefault()).indexOf(fragment) >= 0)
					|| String.valueOf(this.productId).indexOf(fragment) >= 0
					|| (this.getCountryName() != null && this.getCountryName().toLowerCase(Locale.getDefault()).indexOf(fragment) >= 0)
					|| (this.countryCode != null && this.countryCode.equalsIgnoreCase(fragment))
                    ;
		}
	
		return matches;
	}

}
