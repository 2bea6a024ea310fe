/* Vehicle records of GPSLibrary: VehicleType marshalling, create, change, duplicate, delete, gears, export. */
#include <errno.h>
#include <math.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "gpslib.h"
#include "importexport.h"
#include "laps.h"
#include "prefs.h"
#include "vehicles.h"

#define VT_CLASS GL_PKG "model/Vehicles$VehicleType"
#define NO_VEHICLE 65535

/* The VehicleType fields and where they stand in a VehicleRecord. */
static const struct {
  const char *name;
  char sig; /* I S Z J, T for a string */
  size_t offset, size;
} fields[] = {
#define F(java, sig, member) { java, sig, offsetof (VehicleRecord, member), sizeof (((VehicleRecord *)0)->member) }
  F ("countryCode", 'T', countryCode), F ("make", 'T', make), F ("model", 'T', model), F ("style", 'T', style),
  F ("individualName", 'T', individualName), F ("svin", 'T', svin), F ("vin", 'T', vin), F ("note", 'T', note),
  F ("year", 'I', year), F ("vehicleID", 'I', vehicleID), F ("type", 'I', type), F ("vehicleIDOriginalContributor", 'Z', vehicleIDOriginalContributor),
  F ("maintenanceOverdue", 'Z', maintenanceOverdue), F ("edmundsStyleID", 'J', edmundsStyleID), F ("_maxRPM", 'I', maxRPM),
  F ("_maxTorqueRPM", 'I', maxTorqueRPM), F ("_maxPowerRPM", 'I', maxPowerRPM), F ("_maxPower10", 'I', maxPower10),
  F ("maxTorque10", 'I', maxTorque10), F ("displacement1000", 'I', displacement1000), F ("tankVolume10", 'I', tankVolume10),
  F ("engineType", 'I', engineType), F ("intakeType", 'I', intakeType), F ("_volumetricEfficiency100", 'S', volumetricEfficiency100),
  F ("_powerloss100", 'S', powerloss100), F ("massfactor100", 'S', massfactor100), F ("tags", 'I', tags), F ("minRPM", 'I', minRPM),
  F ("payload4", 'I', payload4), F ("towingCapacity4", 'I', towingCapacity4), F ("unladenWeight4", 'I', unladenWeight4),
  F ("grossVehicleMass4", 'I', grossVehicleMass4), F ("batteryCapacity", 'I', batteryCapacity), F ("tongueWeight4", 'I', tongueWeight4),
  F ("wheelbase1000", 'I', wheelbase1000), F ("bodyLength1000", 'I', bodyLength1000),
  F ("overhangFrontOrHitchLength1000", 'I', overhangFrontOrHitchLength1000), F ("distanceHitchToAxles1000", 'I', distanceHitchToAxles1000),
  F ("bodyHeight1000", 'I', bodyHeight1000), F ("bodyWidth1000", 'I', bodyWidth1000), F ("_frontSurface1000", 'I', frontSurface1000),
  F ("_cW100", 'I', cW100), F ("_driveRatio100", 'I', driveRatio100), F ("driveWheels", 'I', driveWheels),
  F ("turningCircle10", 'I', turningCircle10), F ("shiftGearThreshold100", 'I', shiftGearThreshold100), F ("axles", 'I', axles),
#undef F
};
#define NUM_FIELDS (sizeof fields / sizeof fields[0])

static jfieldID field_id (JNIEnv *env, jclass cls, const char *name, const char *sig)
{
  return (*env)->GetFieldID (env, cls, name, sig);
}

static const char *java_sig (char sig)
{
  return sig == 'T' ? "Ljava/lang/String;" : sig == 'I' ? "I" : sig == 'S' ? "S" : sig == 'Z' ? "Z" : "J";
}

static void vehicle_from_java (JNIEnv *env, jobject obj, VehicleRecord *rec)
{
  jclass cls = (*env)->GetObjectClass (env, obj);
  jobject o;
  size_t i;

  memset (rec, 0, sizeof *rec);
  for (i = 0; i < NUM_FIELDS; i++)
    {
      jfieldID id = field_id (env, cls, fields[i].name, java_sig (fields[i].sig));
      char *p = (char *)rec + fields[i].offset;

      switch (fields[i].sig)
        {
        case 'T':
          o = (*env)->GetObjectField (env, obj, id);
          gl_utf8_buf (env, (jstring)o, p, fields[i].size);
          (*env)->DeleteLocalRef (env, o);
          break;
        case 'I': *(int32_t *)p = (*env)->GetIntField (env, obj, id); break;
        case 'S': *(int16_t *)p = (*env)->GetShortField (env, obj, id); break;
        case 'Z': *(bool *)p = (*env)->GetBooleanField (env, obj, id); break;
        default: *(int64_t *)p = (*env)->GetLongField (env, obj, id); break;
        }
    }
  o = (*env)->GetObjectField (env, obj, field_id (env, cls, "gearRatios100", "[I"));
  if (o != NULL)
    {
      jsize n = (*env)->GetArrayLength (env, (jarray)o);
      (*env)->GetIntArrayRegion (env, (jintArray)o, 0, n < 34 ? n : 34, rec->gearRatios100);
      (*env)->DeleteLocalRef (env, o);
    }
  o = (*env)->GetObjectField (env, obj, field_id (env, cls, "speedAndCadenceSensorUUID", "L" GL_PKG "utility/UUID128;"));
  gl_uuid128_bytes (env, o, rec->speedAndCadenceSensorUUID);
  (*env)->DeleteLocalRef (env, o);
  o = (*env)->GetObjectField (env, obj, field_id (env, cls, "_frontWheels", "L" GL_PKG "model/WheelType;"));
  wheel_from_java (env, o, &rec->frontWheels);
  (*env)->DeleteLocalRef (env, o);
  o = (*env)->GetObjectField (env, obj, field_id (env, cls, "_rearWheels", "L" GL_PKG "model/WheelType;"));
  wheel_from_java (env, o, &rec->rearWheels);
  (*env)->DeleteLocalRef (env, o);
  (*env)->DeleteLocalRef (env, cls);
}

static void vehicle_to_java (JNIEnv *env, const VehicleRecord *rec, jobject obj)
{
  jclass cls = (*env)->GetObjectClass (env, obj);
  jobject o;
  size_t i;

  for (i = 0; i < NUM_FIELDS; i++)
    {
      jfieldID id = field_id (env, cls, fields[i].name, java_sig (fields[i].sig));
      const char *p = (const char *)rec + fields[i].offset;

      switch (fields[i].sig)
        {
        case 'T':
          o = gl_jstr (env, p);
          (*env)->SetObjectField (env, obj, id, o);
          (*env)->DeleteLocalRef (env, o);
          break;
        case 'I': (*env)->SetIntField (env, obj, id, *(const int32_t *)p); break;
        case 'S': (*env)->SetShortField (env, obj, id, *(const int16_t *)p); break;
        case 'Z': (*env)->SetBooleanField (env, obj, id, *(const bool *)p); break;
        default: (*env)->SetLongField (env, obj, id, *(const int64_t *)p); break;
        }
    }
  o = (*env)->NewIntArray (env, 34);
  (*env)->SetIntArrayRegion (env, (jintArray)o, 0, 34, rec->gearRatios100);
  (*env)->SetObjectField (env, obj, field_id (env, cls, "gearRatios100", "[I"), o);
  (*env)->DeleteLocalRef (env, o);
  o = gl_new_uuid128 (env, rec->speedAndCadenceSensorUUID);
  (*env)->SetObjectField (env, obj, field_id (env, cls, "speedAndCadenceSensorUUID", "L" GL_PKG "utility/UUID128;"), o);
  (*env)->DeleteLocalRef (env, o);
  o = wheel_new (env, &rec->frontWheels);
  (*env)->SetObjectField (env, obj, field_id (env, cls, "_frontWheels", "L" GL_PKG "model/WheelType;"), o);
  (*env)->DeleteLocalRef (env, o);
  o = wheel_new (env, &rec->rearWheels);
  (*env)->SetObjectField (env, obj, field_id (env, cls, "_rearWheels", "L" GL_PKG "model/WheelType;"), o);
  (*env)->DeleteLocalRef (env, o);
  (*env)->DeleteLocalRef (env, cls);
}

/* A stored vehicle (index 1 up) with its maintenance state. */
static bool stored_vehicle (struct Vehicles *v, int index, VehicleRecord *rec)
{
  if (index <= 0 || !vehicles_get (v, index, rec))
    return false;
  rec->maintenanceOverdue = vehicles_maintenance_overdue (v, index);
  return true;
}

static void save_vehicle (struct Vehicles *v, int index, const VehicleRecord *rec)
{
  store_update (v->vehicles, index, rec, sizeof *rec);
  store_checkpoint (v->vehicles);
}

/* Makes the vehicle current: a towed one as the secondary vehicle, any other as the primary one. */
static void make_current (struct Vehicles *v, int index)
{
  VehicleRecord rec;

  if (vehicles_get (v, index, &rec))
    prefs_set_int (vehicle_type_in_classes (rec.type, 8) ? "currentSecondaryVehicle" : "currentVehicle", index);
}

static int num_gears (const VehicleRecord *rec)
{
  int n = 0;

  while (n < 34 && rec->gearRatios100[n] > 0)
    n++;
  return n;
}

/* ---- natives ---- */

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicle (JNIEnv *env, jobject self, jint index)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;
  jclass cls;
  jobject obj;

  (void)self;
  if (!vehicles_get (v, index, &rec) || (cls = gl_class (env, VT_CLASS)) == NULL)
    return NULL;
  if (index > 0)
    rec.maintenanceOverdue = vehicles_maintenance_overdue (v, index);
  obj = (*env)->NewObject (env, cls, (*env)->GetMethodID (env, cls, "<init>", "()V"));
  if (obj != NULL)
    vehicle_to_java (env, &rec, obj);
  return obj;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleInPlace (JNIEnv *env, jobject self, jint index, jobject vehicle)
{
  VehicleRecord rec;

  (void)self;
  if (vehicle != NULL && stored_vehicle (vehicles_instance (), index, &rec))
    vehicle_to_java (env, &rec, vehicle);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_changeVehicle (JNIEnv *env, jobject self, jint index, jobject vehicle)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;

  (void)self;
  if (vehicle == NULL || index <= 0 || index >= vehicles_count (v))
    return;
  vehicle_from_java (env, vehicle, &rec);
  save_vehicle (v, index, &rec);
}

/* A new vehicle of the type, named (null: no name); every other field 0, which the accessors derive. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_initializeVehicle (JNIEnv *env, jobject self, jstring name, jint type,
                                                                                     jobject vehicle)
{
  VehicleRecord rec;

  (void)self;
  memset (&rec, 0, sizeof rec);
  gl_utf8_buf (env, name, rec.individualName, sizeof rec.individualName);
  rec.type = type;
  rec.axles = vehicle_type_in_classes (type, 8) ? 1 : 2;
  if (vehicle != NULL)
    vehicle_to_java (env, &rec, vehicle);
}

/* Stores the vehicle as a new one and returns its index; with makeCurrent it becomes the current (or, towed,
   the current secondary) vehicle. The object gets the stored values back. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_appendVehicleInPlace (JNIEnv *env, jobject self, jobject vehicle,
                                                                                       jboolean makeCurrent)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;
  int index;

  (void)self;
  if (vehicle == NULL)
    return NO_VEHICLE;
  vehicle_from_java (env, vehicle, &rec);
  rec.maintenanceOverdue = false;
  index = store_append (v->vehicles, &rec, sizeof rec);
  if (index < 0)
    return NO_VEHICLE;
  store_checkpoint (v->vehicles);
  if (makeCurrent)
    make_current (v, index);
  vehicle_to_java (env, &rec, vehicle);
  return index;
}

/* A copy of the vehicle, appended, named "<name> 2"; returns its index (65535 when it can't be copied). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_duplicateVehicle (JNIEnv *env, jobject self, jint index)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;
  char name[sizeof rec.individualName];
  int copy;

  (void)env, (void)self;
  if (!stored_vehicle (v, index, &rec))
    return NO_VEHICLE;
  snprintf (name, sizeof name, "%.60s 2", rec.individualName[0] ? rec.individualName : rec.model[0] ? rec.model : rec.make);
  memcpy (rec.individualName, name, sizeof name);
  copy = store_append (v->vehicles, &rec, sizeof rec);
  store_checkpoint (v->vehicles);
  return copy >= 0 ? copy : NO_VEHICLE;
}

static int shifted (int64_t ref, int deleted)
{
  return ref == deleted ? 0 : ref > deleted ? (int)ref - 1 : (int)ref;
}

/* Removes the vehicle with its events; laps driven with it keep no vehicle, and the indexes behind it move
   down by one in laps, events and the current vehicles. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_deleteVehicle (JNIEnv *env, jobject self, jint index)
{
  struct Vehicles *v = vehicles_instance ();
  struct Laps *laps = laps_instance ();
  VehicleEventRecord e;
  LapRecord lap;
  int i;

  (void)env, (void)self;
  if (index <= 0 || store_delete (v->vehicles, index) != 0)
    return;
  for (i = store_count (v->events) - 1; i >= 0; i--)
    if (store_get (v->events, i, &e, sizeof e) >= 0)
      {
        if (e.vehicleIndex == index)
          store_delete (v->events, i);
        else if (e.vehicleIndex > index)
          {
            e.vehicleIndex--;
            store_update (v->events, i, &e, sizeof e);
          }
      }
  for (i = 0; i < laps_num_laps (laps); i++)
    if (laps_get (laps, i, &lap) && lap.vehicleIndex >= index)
      {
        lap.vehicleIndex = (int16_t)shifted (lap.vehicleIndex, index);
        store_update (laps->lapTimes, i, &lap, sizeof lap);
      }
  prefs_set_int ("currentVehicle", shifted (prefs_get_int ("currentVehicle", 0), index));
  prefs_set_int ("currentSecondaryVehicle", shifted (prefs_get_int ("currentSecondaryVehicle", 0), index));
  store_checkpoint (v->vehicles);
  store_checkpoint (v->events);
  store_checkpoint (laps->lapTimes);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleNote (JNIEnv *env, jobject self, jint index)
{
  VehicleRecord rec;

  (void)self;
  return vehicles_get (vehicles_instance (), index, &rec) ? gl_jstr (env, rec.note) : NULL;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_changeVehicleNoteFromStr (JNIEnv *env, jobject self, jint index, jstring note)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;

  (void)self;
  if (index <= 0 || !vehicles_get (v, index, &rec))
    return;
  gl_utf8_buf (env, note, rec.note, sizeof rec.note);
  save_vehicle (v, index, &rec);
}

/* The vehicle takes the type and the type's values: the values that derive from the type when unset are unset. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_changeVehiclesType (JNIEnv *env, jobject self, jint index, jint type)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;

  (void)env, (void)self;
  if (index <= 0 || !vehicles_get (v, index, &rec))
    return;
  rec.type = type;
  rec.cW100 = rec.frontSurface1000 = rec.maxRPM = rec.maxTorqueRPM = rec.maxPowerRPM = rec.driveRatio100 = 0;
  rec.powerloss100 = rec.volumetricEfficiency100 = 0;
  save_vehicle (v, index, &rec);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleNumGears (JNIEnv *env, jobject self, jint index)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return vehicles_get (vehicles_instance (), index, &rec) ? num_gears (&rec) : 0;
}

/* Adds a gear behind the last one (with the last one's ratio until it is changed); returns its index, or the
   number of gears when all 34 are taken. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_addGearRatio (JNIEnv *env, jobject self, jint index)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;
  int n;

  (void)env, (void)self;
  if (index <= 0 || !vehicles_get (v, index, &rec))
    return 0;
  n = num_gears (&rec);
  if (n >= 34)
    return n;
  rec.gearRatios100[n] = n > 0 ? rec.gearRatios100[n - 1] : 100;
  save_vehicle (v, index, &rec);
  return n;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_deleteGearRatio (JNIEnv *env, jobject self, jint index, jint gear)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;

  (void)env, (void)self;
  if (index <= 0 || !vehicles_get (v, index, &rec) || gear < 0 || gear >= 34)
    return;
  memmove (&rec.gearRatios100[gear], &rec.gearRatios100[gear + 1], (size_t)(33 - gear) * sizeof rec.gearRatios100[0]);
  rec.gearRatios100[33] = 0;
  save_vehicle (v, index, &rec);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_changeGearRatio (JNIEnv *env, jobject self, jint index, jint gear, jint ratio100)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;

  (void)env, (void)self;
  if (index <= 0 || !vehicles_get (v, index, &rec) || gear < 0 || gear >= num_gears (&rec) || ratio100 <= 0)
    return;
  rec.gearRatios100[gear] = ratio100;
  save_vehicle (v, index, &rec);
}

/* A common six speed gearbox (and final drive when none is set), for a vehicle that has no gears yet. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_setDefaultGearSet (JNIEnv *env, jobject self, jint index)
{
  static const int32_t gears[] = { 360, 212, 141, 110, 90, 75 };
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;

  (void)env, (void)self;
  if (index <= 0 || !vehicles_get (v, index, &rec) || num_gears (&rec) > 0)
    return;
  memcpy (rec.gearRatios100, gears, sizeof gears);
  if (rec.driveRatio100 <= 0)
    rec.driveRatio100 = 390;
  save_vehicle (v, index, &rec);
}

/* km/h x 10 at the engine's rpm in the gear (0-based): through gear and final drive to the drive wheel. */
static int speed10_at (const VehicleRecord *rec, int gear, int rpm)
{
  double circumference = 0, ratio;
  WheelRecord w = *vehicle_wheel (rec, true);

  if (gear < 0 || gear >= num_gears (rec))
    return 0;
  circumference = w.circumference1000 > 0 ? w.circumference1000 : M_PI * wheel_tire_diameter1000 (&w);
  ratio = rec->gearRatios100[gear] / 100.0 * (rec->driveRatio100 > 0 ? rec->driveRatio100 / 100.0 : 1.0);
  return (int)lround (rpm / ratio * circumference / 1000.0 * 60.0 / 1000.0 * 10.0);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getSpeed10FromGearAndRPM (JNIEnv *env, jobject self, jint index, jint gear, jint rpm)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return vehicles_get (vehicles_instance (), index, &rec) ? speed10_at (&rec, gear, rpm) : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getRPMFromSpeedAndGear (JNIEnv *env, jobject self, jint index, jint speed10, jint gear)
{
  VehicleRecord rec;
  int at1000;

  (void)env, (void)self;
  if (!vehicles_get (vehicles_instance (), index, &rec) || (at1000 = speed10_at (&rec, gear, 1000)) <= 0)
    return 0;
  return (jint)((int64_t)speed10 * 1000 / at1000);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_cW100ForVehicle (JNIEnv *env, jclass cls, jobject vehicle)
{
  VehicleRecord rec;

  (void)cls;
  vehicle_from_java (env, vehicle, &rec);
  return vehicle_cw100 (&rec);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_frontSurface1000ForVehicle (JNIEnv *env, jclass cls, jobject vehicle)
{
  VehicleRecord rec;

  (void)cls;
  vehicle_from_java (env, vehicle, &rec);
  return vehicle_front_surface1000 (&rec);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_powerloss100ForVehicle (JNIEnv *env, jclass cls, jobject vehicle)
{
  VehicleRecord rec;

  (void)cls;
  vehicle_from_java (env, vehicle, &rec);
  return vehicle_powerloss100 (&rec);
}

/* The front axle's wheel for true, as the vehicle details' front rows ask (the Java declaration names it rearWheel). */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_wheelForVehicle (JNIEnv *env, jclass cls, jobject vehicle, jboolean front)
{
  VehicleRecord rec;
  const WheelRecord *w;
  WheelRecord proposed;

  (void)cls;
  vehicle_from_java (env, vehicle, &rec);
  w = vehicle_wheel (&rec, !front);
  /* a vehicle without any wheel size gets its type's usual one proposed */
  if (w->width1000 <= 0 && w->circumference1000 <= 0)
    {
      wheel_default (vehicle_type_tire_designation (rec.type), &proposed);
      w = &proposed;
    }
  return wheel_new (env, w);
}

/* The vehicle matching the VIN (and the stored OBD protocol name svin, where both have one); 65535 for none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleForVIN (JNIEnv *env, jobject self, jstring vin, jstring svin)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;
  char want[32], wantS[32];
  int i;

  (void)self;
  gl_utf8_buf (env, vin, want, sizeof want);
  gl_utf8_buf (env, svin, wantS, sizeof wantS);
  for (i = 1; want[0] && i < vehicles_count (v); i++)
    if (vehicles_get (v, i, &rec) && strcmp (rec.vin, want) == 0 && (!wantS[0] || !rec.svin[0] || strcmp (rec.svin, wantS) == 0))
      return i;
  return NO_VEHICLE;
}

/* Make and/or model (either may be null) with the year; null when neither is given. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_canonicVehicleName (JNIEnv *env, jclass cls, jstring make, jstring model, jint year)
{
  char m[64], md[64];

  (void)cls;
  gl_utf8_buf (env, make, m, sizeof m);
  gl_utf8_buf (env, model, md, sizeof md);
  if (!m[0] && !md[0])
    return NULL;
  return year > 0 ? gl_jstrf (env, "%s%s%s %d", m, m[0] && md[0] ? " " : "", md, year) : gl_jstrf (env, "%s%s%s", m, m[0] && md[0] ? " " : "", md);
}

/* "<type>:<name>", the form in which a vehicle travels with a lap to the server. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_marshalledVehicleName (JNIEnv *env, jclass cls, jstring name, jint type)
{
  char buf[200];

  (void)cls;
  return gl_jstrf (env, "%d:%s", type, gl_utf8_buf (env, name, buf, sizeof buf));
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_vehicleNameFromMarshalledName (JNIEnv *env, jclass cls, jstring marshalled)
{
  char buf[220];
  size_t n;

  (void)cls;
  gl_utf8_buf (env, marshalled, buf, sizeof buf);
  n = strspn (buf, "0123456789");
  return gl_jstr (env, n > 0 && buf[n] == ':' ? buf + n + 1 : buf);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_vehicleTypeFromMarshalledName (JNIEnv *env, jclass cls, jstring marshalled)
{
  char buf[220];
  size_t n;

  (void)cls;
  gl_utf8_buf (env, marshalled, buf, sizeof buf);
  n = strspn (buf, "0123456789");
  return n > 0 && buf[n] == ':' ? atoi (buf) : 0;
}

/* A field's attribute in a vehicle file: its Java name, the vehicle's name and country as "name" and "country". */
static const char *xml_name (size_t i)
{
  return strcmp (fields[i].name, "individualName") == 0 ? "name" : strcmp (fields[i].name, "countryCode") == 0 ? "country" : fields[i].name;
}

/* A wheel as one attribute: width, ratio, rim, circumference, speed rating. */
static void write_wheel (FILE *f, const char *name, const WheelRecord *w)
{
  fprintf (f, " %s=\"%d %d %d %d ", name, w->width1000, w->ratioHeightWidth100, w->rimDiameterInches, w->circumference1000);
  ie_xml_escape (f, w->speedRating);
  fputc ('"', f);
}

static void read_wheel (const char *tag, const char *name, WheelRecord *w)
{
  char buf[80];

  if (ie_xml_attr (tag, name, buf, sizeof buf))
    sscanf (buf, "%d %hd %hd %d %7s", &w->width1000, &w->ratioHeightWidth100, &w->rimDiameterInches, &w->circumference1000, w->speedRating);
}

/* Every field of the record as an attribute of a <vehicle> tag, with its gear ratios and wheels. */
static void write_vehicle (FILE *f, const VehicleRecord *rec)
{
  size_t i;

  fputs (" <vehicle", f);
  for (i = 0; i < NUM_FIELDS; i++)
    {
      const char *p = (const char *)rec + fields[i].offset;

      fprintf (f, " %s=\"", xml_name (i));
      switch (fields[i].sig)
        {
        case 'T': ie_xml_escape (f, p); break;
        case 'I': fprintf (f, "%d", *(const int32_t *)p); break;
        case 'S': fprintf (f, "%d", *(const int16_t *)p); break;
        case 'Z': fprintf (f, "%d", *(const bool *)p); break;
        default: fprintf (f, "%lld", (long long)*(const int64_t *)p); break;
        }
      fputc ('"', f);
    }
  fputs (" gearRatios100=\"", f);
  for (i = 0; i < (size_t)num_gears (rec); i++)
    fprintf (f, i > 0 ? ",%d" : "%d", rec->gearRatios100[i]);
  fputc ('"', f);
  write_wheel (f, "frontWheels", &rec->frontWheels);
  write_wheel (f, "rearWheels", &rec->rearWheels);
  fputs ("/>\n", f);
}

void vehicle_from_xml (const char *tag, VehicleRecord *rec)
{
  char buf[300];
  const char *s = buf;
  size_t i;
  int n;

  memset (rec, 0, sizeof *rec);
  for (i = 0; i < NUM_FIELDS; i++)
    {
      char *p = (char *)rec + fields[i].offset;
      long long value;

      if (fields[i].sig == 'T')
        ie_xml_attr (tag, xml_name (i), p, fields[i].size);
      else if (ie_xml_attr (tag, xml_name (i), buf, sizeof buf))
        switch (value = strtoll (buf, NULL, 10), fields[i].sig)
          {
          case 'I': *(int32_t *)p = (int32_t)value; break;
          case 'S': *(int16_t *)p = (int16_t)value; break;
          case 'Z': *(bool *)p = value != 0; break;
          default: *(int64_t *)p = value; break;
          }
    }
  if (ie_xml_attr (tag, "gearRatios100", buf, sizeof buf))
    for (i = 0; i < 34 && sscanf (s, "%d%n", &rec->gearRatios100[i], &n) == 1; i++)
      s += n + (s[n] == ',');
  read_wheel (tag, "frontWheels", &rec->frontWheels);
  read_wheel (tag, "rearWheels", &rec->rearWheels);
}

/* Writes the vehicle (65535: all vehicles) as XML to <tmp dir>/<name>.hvehl (name null: LapTimerVehicleDB),
   in the lap file format (root <laptimes>) that LapTimerXMLImporter reads back. An existing file stays unless overwrite is set. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_exportLapTimerVehicleDB (JNIEnv *env, jobject self, jint index,
                                                                                              jboolean overwrite, jstring name)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;
  char file[200], path[1024];
  FILE *f;
  int i;

  (void)self;
  gl_utf8_buf (env, name, file, sizeof file - 8);
  strcat (file[0] ? file : strcpy (file, "LapTimerVehicleDB"), ".hvehl");
  if (!ie_tmp_path (env, file, path, sizeof path) || (!overwrite && access (path, F_OK) == 0))
    return JNI_FALSE;
  if ((f = fopen (path, "w")) == NULL)
    return JNI_FALSE;
  fputs ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<laptimes>\n", f);
  for (i = 1; i < vehicles_count (v); i++)
    if ((index == NO_VEHICLE || index == i) && vehicles_get (v, i, &rec))
      write_vehicle (f, &rec);
  fputs ("</laptimes>\n", f);
  return fclose (f) == 0;
}
