/* Vehicle events of GPSLibrary: VehicleEvents (start offsets, maintenance definitions and events, ad hoc) and the vehicle's history. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "gpslib.h"
#include "importexport.h"
#include "laps.h"
#include "vehicles.h"

#define NO_EVENT 65535
#define NO_DISTANCE 0xFFFFFFFFLL /* VehicleEvents.invalidIndex: an open event without a due distance */
#define EV_PKG GL_PKG "model/VehicleEvents$"

static const char *const eventClasses[] = { "VehicleEventType", "VehicleEventStartOffsetType", "VehicleEventMaintenanceDefinitionType",
                                            "VehicleEventMaintenanceEventType", "VehicleEventAdHocEventType" };

static jobject events_obj;

static struct Vehicles *vehicles (void)
{
  return vehicles_instance ();
}

static int num_events (void)
{
  return store_count (vehicles ()->events);
}

static bool event_at (int index, VehicleEventRecord *e)
{
  return index >= 0 && store_get (vehicles ()->events, index, e, sizeof *e) >= 0;
}

static void save_event (int index, const VehicleEventRecord *e)
{
  store_update (vehicles ()->events, index, e, sizeof *e);
  store_checkpoint (vehicles ()->events);
}

/* ---- VehicleEventType and its subclasses <-> records ---- */

static jfieldID fid (JNIEnv *env, jclass cls, const char *name, const char *sig)
{
  jfieldID id = (*env)->GetFieldID (env, cls, name, sig);

  if (id == NULL)
    (*env)->ExceptionClear (env);
  return id;
}

#define GET(kind, name, sig, dst) do { jfieldID i_ = fid (env, cls, name, sig); if (i_) dst = (*env)->Get##kind##Field (env, obj, i_); } while (0)
#define SET(kind, name, sig, v) do { jfieldID i_ = fid (env, cls, name, sig); if (i_) (*env)->Set##kind##Field (env, obj, i_, v); } while (0)

static void get_string (JNIEnv *env, jclass cls, jobject obj, const char *name, char *buf, size_t size)
{
  jfieldID id = fid (env, cls, name, "Ljava/lang/String;");
  jobject s = id ? (*env)->GetObjectField (env, obj, id) : NULL;

  gl_utf8_buf (env, (jstring)s, buf, size);
  (*env)->DeleteLocalRef (env, s);
}

static void set_string (JNIEnv *env, jclass cls, jobject obj, const char *name, const char *value)
{
  jfieldID id = fid (env, cls, name, "Ljava/lang/String;");
  jstring s = gl_jstr (env, value);

  if (id)
    (*env)->SetObjectField (env, obj, id, s);
  (*env)->DeleteLocalRef (env, s);
}

/* The fields of the event's type; the subclass's own fields are looked up on its class (absent on others). */
static void event_from_java (JNIEnv *env, jobject obj, VehicleEventRecord *e)
{
  jclass cls = (*env)->GetObjectClass (env, obj);

  memset (e, 0, sizeof *e);
  GET (Int, "vehicleIndex", "I", e->vehicleIndex);
  GET (Int, "type", "I", e->type);
  GET (Long, "distance10", "J", e->distance10);
  GET (Int, "eventClass", "I", e->eventClass);
  get_string (env, cls, obj, "note", e->note, sizeof e->note);
  get_string (env, cls, obj, "name", e->name, sizeof e->name);
  GET (Long, "distanceAtStart10", "J", e->distanceAtStart10);
  GET (Long, "secondsAtStart", "J", e->secondsAtStart);
  GET (Boolean, "resetMaintenance", "Z", e->resetMaintenance);
  GET (Short, "maintenanceID", "S", e->maintenanceID);
  GET (Boolean, "closed", "Z", e->closed);
  GET (Long, "distancePeriod10", "J", e->distancePeriod10);
  GET (Long, "firstDistancePeriod10", "J", e->firstDistancePeriod10);
  GET (Short, "monthsPeriod", "S", e->monthsPeriod);
  GET (Short, "firstMonthsPeriod", "S", e->firstMonthsPeriod);
  GET (Short, "resettingMaintenanceID", "S", e->resettingMaintenanceID);
  GET (Long, "secondsEvent", "J", e->secondsEvent);
  GET (Boolean, "done", "Z", e->done);
  (*env)->DeleteLocalRef (env, cls);
}

/* A new object of the subclass that the event's type names (the base type for others). */
static jobject event_to_java (JNIEnv *env, const VehicleEventRecord *e)
{
  char name[128];
  jclass cls;
  jobject obj;

  snprintf (name, sizeof name, EV_PKG "%s", eventClasses[e->type >= 1 && e->type <= 4 ? e->type : 0]);
  if ((cls = gl_class (env, name)) == NULL || (obj = (*env)->NewObject (env, cls, (*env)->GetMethodID (env, cls, "<init>", "()V"))) == NULL)
    return NULL;
  SET (Int, "vehicleIndex", "I", e->vehicleIndex);
  SET (Int, "type", "I", e->type);
  SET (Long, "distance10", "J", e->distance10);
  SET (Int, "eventClass", "I", e->eventClass);
  set_string (env, cls, obj, "note", e->note);
  switch (e->type)
    {
    case 1:
      SET (Long, "distanceAtStart10", "J", e->distanceAtStart10);
      SET (Long, "secondsAtStart", "J", e->secondsAtStart);
      SET (Boolean, "resetMaintenance", "Z", e->resetMaintenance);
      break;
    case 2:
      SET (Short, "maintenanceID", "S", e->maintenanceID);
      set_string (env, cls, obj, "name", e->name);
      SET (Boolean, "closed", "Z", e->closed);
      SET (Long, "distancePeriod10", "J", e->distancePeriod10);
      SET (Short, "monthsPeriod", "S", e->monthsPeriod);
      SET (Long, "firstDistancePeriod10", "J", e->firstDistancePeriod10);
      SET (Short, "firstMonthsPeriod", "S", e->firstMonthsPeriod);
      SET (Short, "resettingMaintenanceID", "S", e->resettingMaintenanceID);
      break;
    case 3:
      SET (Long, "secondsEvent", "J", e->secondsEvent);
      SET (Boolean, "done", "Z", e->done);
      SET (Short, "maintenanceID", "S", e->maintenanceID);
      break;
    case 4:
      set_string (env, cls, obj, "name", e->name);
      SET (Long, "secondsEvent", "J", e->secondsEvent);
      break;
    }
  return obj;
}

/* ---- maintenance ---- */

/* The event of the given type for a maintenance ID (type 3: the open one, not done); NO_EVENT when none. */
static int find_maintenance (int type, int16_t maintenanceID)
{
  VehicleEventRecord e;
  int i;

  for (i = 0; i < num_events (); i++)
    if (event_at (i, &e) && e.type == type && e.maintenanceID == maintenanceID && (type != 3 || !e.done))
      return i;
  return NO_EVENT;
}

static int64_t add_months (int64_t seconds, int months)
{
  time_t t = (time_t)(seconds - GL_PALM_EPOCH_OFFSET);
  struct tm tm;

  gmtime_r (&t, &tm);
  tm.tm_mon += months;
  return (int64_t)timegm (&tm) + GL_PALM_EPOCH_OFFSET;
}

/* Keeps the definition's open maintenance event due: its periods counted from the last service done (before
   the first one, the first periods from the vehicle's start offset). A closed definition or one without
   periods has no open event due (distance invalidIndex, no time). */
static void schedule (const VehicleEventRecord *def)
{
  VehicleEventRecord e, base, open;
  int64_t distancePeriod = def->distancePeriod10;
  int months = def->monthsPeriod, i, openIndex;

  memset (&base, 0, sizeof base);
  for (i = 0; i < num_events (); i++)
    if (event_at (i, &e) && e.vehicleIndex == def->vehicleIndex && e.type == 3 && e.done && e.maintenanceID == def->maintenanceID
        && (base.type != 3 || e.secondsEvent >= base.secondsEvent))
      base = e;
  for (i = 0; base.type != 3 && i < num_events (); i++)
    if (event_at (i, &e) && e.vehicleIndex == def->vehicleIndex && e.type == 1 && (base.type != 1 || e.secondsAtStart >= base.secondsEvent))
      {
        base = e;
        base.distance10 = e.distanceAtStart10;
        base.secondsEvent = e.secondsAtStart;
      }
  memset (&open, 0, sizeof open);
  open.vehicleIndex = def->vehicleIndex;
  open.type = 3;
  open.eventClass = def->eventClass;
  open.maintenanceID = def->maintenanceID;
  open.distance10 = !def->closed && distancePeriod > 0 ? base.distance10 + distancePeriod : NO_DISTANCE;
  open.secondsEvent = !def->closed && months > 0 && base.secondsEvent > 0 ? add_months (base.secondsEvent, months) : 0;
  if ((openIndex = find_maintenance (3, def->maintenanceID)) != NO_EVENT)
    save_event (openIndex, &open);
  else if (open.distance10 != NO_DISTANCE || open.secondsEvent != 0)
    {
      store_append (vehicles ()->events, &open, sizeof open);
      store_checkpoint (vehicles ()->events);
    }
}

/* An open maintenance event is overdue once the vehicle has passed its distance or the present its time. */
static bool open_overdue (const VehicleEventRecord *open, int64_t odometer10)
{
  int64_t now = gl_palm_local_to_utc (gl_palm_seconds_now ());

  return (open->distance10 != NO_DISTANCE && odometer10 > open->distance10) || (open->secondsEvent > 0 && now > open->secondsEvent);
}

/* ---- natives ---- */

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_initIDs (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
}

/* The one VehicleEvents handle, on the Vehicles object's event table. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getEvents (JNIEnv *env, jobject self)
{
  (void)self;
  return gl_singleton (env, &events_obj, GL_PKG "model/VehicleEvents", vehicles ()->events);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_getEvent (JNIEnv *env, jobject self, jint index)
{
  VehicleEventRecord e;

  (void)self;
  return event_at (index, &e) ? event_to_java (env, &e) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_getNote (JNIEnv *env, jobject self, jint index)
{
  VehicleEventRecord e;

  (void)self;
  return event_at (index, &e) ? gl_jstr (env, e.note) : NULL;
}

/* The vehicle's n-th event (in the order they were added); 65535 past its last one. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_getEventForVehicle (JNIEnv *env, jobject self, jint vehicleIndex, jint n)
{
  VehicleEventRecord e;
  int i;

  (void)env, (void)self;
  for (i = 0; i < num_events (); i++)
    if (event_at (i, &e) && e.vehicleIndex == vehicleIndex && n-- == 0)
      return i;
  return NO_EVENT;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_getMaintenanceDefinitionForID (JNIEnv *env, jobject self, jshort id)
{
  (void)env, (void)self;
  return find_maintenance (2, id);
}

/* The definition's open (not done) maintenance event; 65535 when it has none or is closed. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_getOpenMaintenanceEventForID (JNIEnv *env, jobject self, jshort id)
{
  VehicleEventRecord def;

  (void)env, (void)self;
  if (!event_at (find_maintenance (2, id), &def) || def.closed)
    return NO_EVENT;
  return find_maintenance (3, id);
}

/* The odometer at the event: the start offset's distance for one, else the event's distance. */
JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_getEventOdometer10 (JNIEnv *env, jobject self, jint index)
{
  VehicleEventRecord e;

  (void)env, (void)self;
  if (!event_at (index, &e))
    return 0;
  return e.type == 1 ? e.distanceAtStart10 : e.distance10;
}

/* Stores a new event and returns its index. A maintenance definition gets the next free maintenance ID (written
   back into the object) and its open maintenance event. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_addEvent (JNIEnv *env, jobject self, jobject event)
{
  VehicleEventRecord e, other;
  int i, index;

  (void)self;
  if (event == NULL)
    return NO_EVENT;
  event_from_java (env, event, &e);
  if (e.type == 2)
    {
      jclass cls = (*env)->GetObjectClass (env, event);
      jobject obj = event;

      e.maintenanceID = 1;
      for (i = 0; i < num_events (); i++)
        if (event_at (i, &other) && other.type == 2 && other.maintenanceID >= e.maintenanceID)
          e.maintenanceID = (int16_t)(other.maintenanceID + 1);
      SET (Short, "maintenanceID", "S", e.maintenanceID);
      (*env)->DeleteLocalRef (env, cls);
    }
  index = store_append (vehicles ()->events, &e, sizeof e);
  if (index < 0)
    return NO_EVENT;
  store_checkpoint (vehicles ()->events);
  if (e.type == 2)
    schedule (&e);
  return index;
}

/* Replaces the event and returns its index. A changed definition, or a maintenance event marked done,
   brings the definition's open event due anew. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_changeEvent (JNIEnv *env, jobject self, jint index, jobject event)
{
  VehicleEventRecord e, def;

  (void)self;
  if (event == NULL || !event_at (index, &def))
    return NO_EVENT;
  event_from_java (env, event, &e);
  save_event (index, &e);
  if (e.type == 2)
    schedule (&e);
  else if (e.type == 3 && e.done && event_at (find_maintenance (2, e.maintenanceID), &def))
    schedule (&def);
  return index;
}

struct DeleteRequest {
  int index;
  jobject listener;
};

static void delete_event (int index, jobject listener, bool confirmed)
{
  JNIEnv *env = gl_env ();
  VehicleEventRecord e;
  bool deleted = false;
  int open;

  if (confirmed && event_at (index, &e))
    {
      /* a definition goes with its open event */
      open = e.type == 2 ? find_maintenance (3, e.maintenanceID) : NO_EVENT;
      deleted = store_delete (vehicles ()->events, index) == 0;
      if (open != NO_EVENT)
        store_delete (vehicles ()->events, open > index ? open - 1 : open);
      store_checkpoint (vehicles ()->events);
      /* without a service done, its definition falls due as before it */
      if (deleted && e.type == 3 && e.done && event_at (find_maintenance (2, e.maintenanceID), &e))
        schedule (&e);
    }
  if (listener != NULL)
    ie_call_listener (env, listener, "onResult", "(Z)V", (jboolean)deleted);
}

static void delete_confirmed (void *context, jint button)
{
  struct DeleteRequest *r = context;
  JNIEnv *env = gl_env ();

  delete_event (r->index, r->listener, button == 0);
  if (r->listener != NULL)
    (*env)->DeleteGlobalRef (env, r->listener);
  free (r);
}

/* Deletes the event, after the user confirms (alert 1110) when asked to; the listener hears whether it went. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_VehicleEvents_deleteEventInteractive (JNIEnv *env, jobject self, jint index,
                                                                                              jboolean prompt, jobject listener)
{
  struct DeleteRequest *r;

  (void)self;
  if (!prompt || (r = malloc (sizeof *r)) == NULL)
    {
      delete_event (index, listener, true);
      return;
    }
  r->index = index;
  r->listener = listener != NULL ? (*env)->NewGlobalRef (env, listener) : NULL;
  gl_dialog (1110, NULL, NULL, NULL, NULL, delete_confirmed, r);
}

/* ---- the vehicle's history (VehicleDetailsActivity): section 0 the regular services (the odometer, then the
   maintenance definitions), section 1 the timeline (the lap filter switch with flag 4, then the vehicle's other
   events and, with flag 1, its laps with their trip distance, newest first). Types: 1 event, 2 lap, 3 lap filter switch, 4 odometer. ---- */

typedef struct {
  int type, index, tripNumber;
  int64_t distance10, seconds;
  bool overdue;
} HistoryItem;

static int by_newest (const void *a, const void *b)
{
  const HistoryItem *x = a, *y = b;

  return x->seconds < y->seconds ? 1 : x->seconds > y->seconds ? -1 : 0;
}

/* The history items (malloc'd; free them) and their number. */
static int history (int vehicleIndex, int flags, int section, HistoryItem **out)
{
  struct Laps *laps = laps_instance ();
  int64_t odometer = vehicles_odometer10 (vehicles (), vehicleIndex), distance = 0;
  int n = 0, i, open, trip = 0, first;
  HistoryItem *items = calloc ((size_t)(num_events () + laps_num_laps (laps) + 2), sizeof *items);
  VehicleEventRecord e, o;
  LapRecord lap;

  *out = items;
  if (items == NULL)
    return 0;
  if (section == 0)
    items[n++] = (HistoryItem){ .type = 4, .index = 0, .distance10 = odometer };
  else if (flags & 4)
    items[n++] = (HistoryItem){ .type = 3 };
  first = n;
  for (i = 0; i < num_events (); i++)
    if (event_at (i, &e) && e.vehicleIndex == vehicleIndex && (flags & 2) && (section == 0) == (e.type == 2) && !(e.type == 3 && !e.done))
      {
        open = e.type == 2 ? find_maintenance (3, e.maintenanceID) : NO_EVENT;
        items[n++] = (HistoryItem){ .type = 1, .index = i, .distance10 = e.type == 1 ? e.distanceAtStart10 : e.distance10,
                                    .seconds = e.type == 1 ? e.secondsAtStart : e.secondsEvent,
                                    .overdue = !e.closed && event_at (open, &o) && open_overdue (&o, odometer) };
      }
  for (i = 0; section == 1 && (flags & 1) && i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.vehicleIndex == vehicleIndex)
      {
        distance += lap.overallDistance10;
        items[n++] = (HistoryItem){ .type = 2, .index = i, .tripNumber = ++trip, .distance10 = distance, .seconds = lap.dateAndTimeInSeconds };
      }
  if (section == 1)
    qsort (items + first, (size_t)(n - first), sizeof *items, by_newest);
  return n;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleHistoryNum (JNIEnv *env, jobject self, jint vehicleIndex, jint flags,
                                                                                       jint section)
{
  HistoryItem *items;
  int n = history (vehicleIndex, flags, section, &items);

  (void)env, (void)self;
  free (items);
  return n;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleHistoryElement (JNIEnv *env, jobject self, jint vehicleIndex,
                                                                                               jint flags, jint section, jint element)
{
  HistoryItem *items;
  int n = history (vehicleIndex, flags, section, &items);
  jclass cls = gl_class (env, GL_PKG "model/Vehicles$VehicleHistoryType");
  jobject obj = NULL;

  (void)self;
  if (element >= 0 && element < n && cls != NULL && (obj = (*env)->NewObject (env, cls, (*env)->GetMethodID (env, cls, "<init>", "()V"))) != NULL)
    {
      SET (Int, "tripNumber", "I", items[element].tripNumber);
      SET (Int, "eventOrLapIndex", "I", items[element].index);
      SET (Int, "type", "I", items[element].type);
      SET (Long, "distance10", "J", items[element].distance10);
      SET (Boolean, "isOverdue", "Z", items[element].overdue);
    }
  free (items);
  return obj;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleHistoryOverallDistance10 (JNIEnv *env, jobject self, jint vehicleIndex)
{
  (void)env, (void)self;
  return vehicles_odometer10 (vehicles (), vehicleIndex);
}

/* Laps.getNumLapTimesForVehicle (only the vehicle details screen asks): the laps driven with the vehicle. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Laps_getNumLapTimesForVehicle (JNIEnv *env, jobject self, jshort vehicleIndex)
{
  struct Laps *laps = laps_instance ();
  LapRecord lap;
  int i, n = 0;

  (void)env, (void)self;
  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.vehicleIndex == vehicleIndex)
      n++;
  return n;
}
