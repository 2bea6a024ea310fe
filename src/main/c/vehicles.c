/* Vehicles of GPSLibrary: vehicles, current vehicle, maintenance state. */
#include <stdio.h>
#include <string.h>
#include <time.h>
#include "gpslib.h"
#include "laps.h"
#include "prefs.h"
#include "vehicles.h"

static struct Vehicles vehicles_object;

/* Opens the tables on first use; a Vehicles table that is empty (new, or recovered from a backup without it)
   gets its vehicle 0 again. */
static struct Vehicles *vehicles_open (void)
{
  if (vehicles_object.vehicles == NULL)
    vehicles_object.vehicles = store_open ("Vehicles", sizeof (VehicleRecord));
  if (vehicles_object.vehicles != NULL && store_count (vehicles_object.vehicles) == 0)
    {
      /* vehicle 0 stands for "no vehicle"; real vehicles start at 1 */
      VehicleRecord none;

      memset (&none, 0, sizeof none);
      snprintf (none.individualName, sizeof none.individualName, "No Vehicle");
      store_append (vehicles_object.vehicles, &none, sizeof none);
      store_checkpoint (vehicles_object.vehicles);
    }
  if (vehicles_object.events == NULL)
    vehicles_object.events = store_open ("VehicleEvents", sizeof (VehicleEventRecord));
  return &vehicles_object;
}

struct Vehicles *vehicles_instance (void)
{
  return vehicles_open ();
}

void vehicles_module_init (void)
{
  vehicles_open ();
}

void vehicles_module_shutdown (void)
{
  store_checkpoint (vehicles_object.vehicles);
  store_checkpoint (vehicles_object.events);
}

int vehicles_count (struct Vehicles *v)
{
  return store_count (v->vehicles);
}

bool vehicles_get (struct Vehicles *v, int vehicleIndex, VehicleRecord *rec)
{
  return store_get (v->vehicles, vehicleIndex, rec, sizeof *rec) >= 0;
}

static int valid_or_none (struct Vehicles *v, int64_t index)
{
  return index > 0 && index < vehicles_count (v) ? (int)index : 0;
}

int vehicles_current (struct Vehicles *v)
{
  return valid_or_none (v, prefs_get_int ("currentVehicle", 0));
}

int vehicles_current_secondary (struct Vehicles *v)
{
  return valid_or_none (v, prefs_get_int ("currentSecondaryVehicle", 0));
}

static bool event_get (struct Vehicles *v, int index, VehicleEventRecord *e)
{
  return store_get (v->events, index, e, sizeof *e) >= 0;
}

/* The vehicle's latest start offset (type 1), false if it has none. */
static bool start_offset (struct Vehicles *v, int vehicleIndex, VehicleEventRecord *offset)
{
  VehicleEventRecord e;
  bool found = false;
  int i;

  for (i = 0; i < store_count (v->events); i++)
    if (event_get (v, i, &e) && e.vehicleIndex == vehicleIndex && e.type == 1
        && (!found || e.secondsAtStart >= offset->secondsAtStart))
      {
        *offset = e;
        found = true;
      }
  return found;
}

int64_t vehicles_odometer10 (struct Vehicles *v, int vehicleIndex)
{
  struct Laps *laps = laps_instance ();
  VehicleEventRecord offset;
  int64_t odometer = 0, since = 0;
  LapRecord lap;
  int i;

  if (start_offset (v, vehicleIndex, &offset))
    {
      odometer = offset.distanceAtStart10;
      since = offset.secondsAtStart;
    }
  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.vehicleIndex == vehicleIndex && lap.dateAndTimeInSeconds >= since)
      odometer += lap.overallDistance10;
  return odometer;
}

/* seconds (palm local) plus a number of calendar months. */
static int64_t add_months (int64_t seconds, int months)
{
  time_t t = (time_t)(seconds - GL_PALM_EPOCH_OFFSET);
  struct tm tm;

  gmtime_r (&t, &tm);
  tm.tm_mon += months;
  return (int64_t)timegm (&tm) + GL_PALM_EPOCH_OFFSET;
}

/* A maintenance definition is due when the distance or the months since its last done event (or, before
   the first one, since the start offset with the first periods) have passed. */
static bool definition_overdue (struct Vehicles *v, const VehicleEventRecord *def, int64_t odometer, int64_t now)
{
  VehicleEventRecord e, last, offset;
  bool haveLast = false, haveOffset;
  int64_t baseDistance = 0, baseSeconds = 0, distancePeriod = def->distancePeriod10;
  int monthsPeriod = def->monthsPeriod;
  int i;

  memset (&last, 0, sizeof last);
  for (i = 0; i < store_count (v->events); i++)
    if (event_get (v, i, &e) && e.vehicleIndex == def->vehicleIndex && e.type == 3 && e.done
        && e.maintenanceID == def->maintenanceID && (!haveLast || e.secondsEvent >= last.secondsEvent))
      {
        last = e;
        haveLast = true;
      }
  haveOffset = start_offset (v, def->vehicleIndex, &offset);
  if (haveLast)
    {
      baseDistance = last.distance10;
      baseSeconds = last.secondsEvent;
    }
  else
    {
      if (haveOffset)
        {
          baseDistance = offset.distanceAtStart10;
          baseSeconds = offset.secondsAtStart;
        }
      if (def->firstDistancePeriod10 > 0)
        distancePeriod = def->firstDistancePeriod10;
      if (def->firstMonthsPeriod > 0)
        monthsPeriod = def->firstMonthsPeriod;
    }
  if (distancePeriod > 0 && odometer >= baseDistance + distancePeriod)
    return true;
  if (monthsPeriod > 0 && baseSeconds > 0 && now >= add_months (baseSeconds, monthsPeriod))
    return true;
  return false;
}

bool vehicles_maintenance_overdue (struct Vehicles *v, int vehicleIndex)
{
  VehicleEventRecord def;
  int64_t odometer = -1, now = gl_palm_seconds_now ();
  int i;

  if (vehicleIndex <= 0 || vehicleIndex >= vehicles_count (v))
    return false;
  for (i = 0; i < store_count (v->events); i++)
    if (event_get (v, i, &def) && def.vehicleIndex == vehicleIndex && def.type == 2 && !def.closed)
      {
        if (odometer < 0)
          odometer = vehicles_odometer10 (v, vehicleIndex);
        if (definition_overdue (v, &def, odometer, now))
          return true;
      }
  return false;
}

/* The one Vehicles object (every Java Vehicles handle has it as its peer). */
static struct Vehicles *self_vehicles (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return vehicles_open ();
}

/* The name shown for a vehicle: its own name, else make, model and year. */
void vehicle_name (const VehicleRecord *rec, char *buf, size_t size)
{
  if (rec->individualName[0])
    snprintf (buf, size, "%.63s", rec->individualName);
  else if (rec->year > 0)
    snprintf (buf, size, "%.63s %.63s %d", rec->make, rec->model, rec->year);
  else
    snprintf (buf, size, "%.63s%s%.63s", rec->make, rec->make[0] && rec->model[0] ? " " : "", rec->model);
}

/* ---- natives ---- */

/* Vehicles reads no Java fields on the start path: nothing to cache. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_initIDs (JNIEnv *env, jclass cls)
{
  (void)env, (void)cls;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getNumVehicles (JNIEnv *env, jobject self)
{
  return vehicles_count (self_vehicles (env, self));
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicle (JNIEnv *env, jobject self)
{
  return vehicles_current (self_vehicles (env, self));
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentSecondaryVehicle (JNIEnv *env, jobject self)
{
  return vehicles_current_secondary (self_vehicles (env, self));
}

/* 0 selects no vehicle; an index past the table changes nothing. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_setCurrentVehicle (JNIEnv *env, jobject self, jint vehicleIndex)
{
  if (vehicleIndex >= 0 && vehicleIndex < vehicles_count (self_vehicles (env, self)))
    prefs_set_int ("currentVehicle", vehicleIndex);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehiclesType (JNIEnv *env, jobject self, jint vehicleIndex)
{
  VehicleRecord rec;

  return vehicles_get (self_vehicles (env, self), vehicleIndex, &rec) ? rec.type : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehiclesType (JNIEnv *env, jobject self)
{
  struct Vehicles *v = self_vehicles (env, self);
  VehicleRecord rec;

  return vehicles_get (v, vehicles_current (v), &rec) ? rec.type : 0;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleName (JNIEnv *env, jobject self, jint vehicleIndex)
{
  VehicleRecord rec;
  char name[200];

  if (!vehicles_get (self_vehicles (env, self), vehicleIndex, &rec))
    return gl_jstr (env, "");
  vehicle_name (&rec, name, sizeof name);
  return gl_jstr (env, name);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_changeVehicleName (JNIEnv *env, jobject self, jint vehicleIndex,
                                                                                     jstring name)
{
  struct Vehicles *v = self_vehicles (env, self);
  VehicleRecord rec;

  if (!vehicles_get (v, vehicleIndex, &rec))
    return;
  gl_utf8_buf (env, name, rec.individualName, sizeof rec.individualName);
  store_update (v->vehicles, vehicleIndex, &rec, sizeof rec);
  store_checkpoint (v->vehicles);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_hasMaintenanceOverdue (JNIEnv *env, jobject self, jint vehicleIndex)
{
  return vehicles_maintenance_overdue (self_vehicles (env, self), vehicleIndex);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_hasAnyMaintenanceOverdue (JNIEnv *env, jobject self)
{
  struct Vehicles *v = self_vehicles (env, self);
  int i;

  for (i = 1; i < vehicles_count (v); i++)
    if (vehicles_maintenance_overdue (v, i))
      return JNI_TRUE;
  return JNI_FALSE;
}

/* The shift light's RPM: the current vehicle's shift threshold (percent) of its maximum RPM; 0 (no shift light)
   without a vehicle or either value. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleFlashRPM (JNIEnv *env, jobject self)
{
  struct Vehicles *v = self_vehicles (env, self);
  VehicleRecord rec;

  if (!vehicles_get (v, vehicles_current (v), &rec) || rec.maxRPM <= 0 || rec.shiftGearThreshold100 <= 0)
    return 0;
  return (jint)((int64_t)rec.maxRPM * rec.shiftGearThreshold100 / 100);
}
