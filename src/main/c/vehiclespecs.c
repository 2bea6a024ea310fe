/* Vehicle specs of GPSLibrary: what a vehicle's data allows (top speed, gears, checks of its attributes), the current vehicle's values, its image path. */
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include "fixes.h"
#include "gpslib.h"
#include "prefs.h"
#include "vehicles.h"

#define NO_VEHICLE 65535

/* Vehicle attribute channels (ChannelManager: 66 to 93 are the vehicle's), listed when a check finds them missing. */
enum {
  ATTR_UNDEFINED_VEHICLE = 66, ATTR_MAKE, ATTR_MODEL, ATTR_YEAR, ATTR_TYPE, ATTR_MAX_RPM, ATTR_MAX_POWER, ATTR_MAX_TORQUE,
  ATTR_ENGINE_TYPE, ATTR_DISPLACEMENT, ATTR_GEARS, ATTR_DRIVE_RATIO, ATTR_FRONT_WHEELS, ATTR_REAR_WHEELS, ATTR_WEIGHT
};

static bool current_vehicle (VehicleRecord *rec)
{
  struct Vehicles *v = vehicles_instance ();

  return vehicles_get (v, vehicles_current (v), rec) && vehicles_current (v) > 0;
}

static int num_gears (const VehicleRecord *rec)
{
  int n = 0;

  while (n < 34 && rec->gearRatios100[n] > 0)
    n++;
  return n;
}

static double circumference_m (const WheelRecord *w)
{
  return (w->circumference1000 > 0 ? w->circumference1000 : M_PI * wheel_tire_diameter1000 (w)) / 1000.0;
}

/* Each missing attribute goes into the set (when given); true when none is missing. */
static bool check (JNIEnv *env, jobject set, bool *ok, bool present, int attribute)
{
  if (!present)
    {
      *ok = false;
      if (set != NULL)
        gl_set256_add (env, set, attribute);
    }
  return present;
}

typedef enum { FOR_CERTIFICATION, FOR_OBD, FOR_GEARS, FOR_TIRES, FOR_HILLCLIMB } Purpose;

static jboolean verify (JNIEnv *env, jint index, jobject set, Purpose purpose)
{
  VehicleRecord rec;
  bool ok = true, wheels;

  if (set != NULL)
    gl_set256_clear (env, set);
  if (index <= 0 || !vehicles_get (vehicles_instance (), index, &rec))
    {
      check (env, set, &ok, false, ATTR_UNDEFINED_VEHICLE);
      return JNI_FALSE;
    }
  wheels = vehicle_wheel (&rec, true)->width1000 > 0 || vehicle_wheel (&rec, true)->circumference1000 > 0;
  switch (purpose)
    {
    case FOR_CERTIFICATION:
      check (env, set, &ok, rec.make[0] != 0, ATTR_MAKE);
      check (env, set, &ok, rec.model[0] != 0, ATTR_MODEL);
      check (env, set, &ok, rec.year > 0, ATTR_YEAR);
      check (env, set, &ok, rec.type > 0, ATTR_TYPE);
      check (env, set, &ok, rec.maxPower10 > 0, ATTR_MAX_POWER);
      check (env, set, &ok, rec.unladenWeight4 > 0, ATTR_WEIGHT);
      break;
    case FOR_OBD:
      check (env, set, &ok, rec.engineType > 0, ATTR_ENGINE_TYPE);
      /* an electric engine (3) has no displacement */
      check (env, set, &ok, rec.engineType == 3 || rec.displacement1000 > 0, ATTR_DISPLACEMENT);
      check (env, set, &ok, rec.maxRPM > 0, ATTR_MAX_RPM);
      break;
    case FOR_GEARS:
      check (env, set, &ok, rec.maxRPM > 0, ATTR_MAX_RPM);
      check (env, set, &ok, num_gears (&rec) > 0, ATTR_GEARS);
      check (env, set, &ok, rec.driveRatio100 > 0, ATTR_DRIVE_RATIO);
      check (env, set, &ok, wheels, ATTR_REAR_WHEELS);
      break;
    case FOR_TIRES:
      check (env, set, &ok, rec.frontWheels.width1000 > 0, ATTR_FRONT_WHEELS);
      check (env, set, &ok, rec.rearWheels.width1000 > 0, ATTR_REAR_WHEELS);
      break;
    case FOR_HILLCLIMB:
      check (env, set, &ok, rec.maxPower10 > 0, ATTR_MAX_POWER);
      check (env, set, &ok, rec.unladenWeight4 > 0, ATTR_WEIGHT);
      break;
    }
  return ok;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_verifyAttributesForVehicleCertification (JNIEnv *env, jobject self, jint index, jobject set)
{
  (void)self;
  return verify (env, index, set, FOR_CERTIFICATION);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_verifyAttributesForOBDDetails (JNIEnv *env, jobject self, jint index, jobject set)
{
  (void)self;
  return verify (env, index, set, FOR_OBD);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_verifyAttributesForGearCalculation (JNIEnv *env, jobject self, jint index, jobject set)
{
  (void)self;
  return verify (env, index, set, FOR_GEARS);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_verifyAttributesForTireTemperatures (JNIEnv *env, jobject self, jint index, jobject set)
{
  (void)self;
  return verify (env, index, set, FOR_TIRES);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_verifyAttributesForHillclimbOrDrag (JNIEnv *env, jobject self, jint index, jobject set)
{
  (void)self;
  return verify (env, index, set, FOR_HILLCLIMB);
}

/* The air's extra resistance on a hill climb (percent of the plain drag), a setting. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getHillclimbTurbulanceFactor100 (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return (jint)prefs_get_int ("hillclimbTurbulanceFactor100", 100);
}

/* Top speed (km/h x 10) where the power at the wheels meets air drag (times the turbulence factor) and rolling
   resistance, towing the secondary vehicle if one is given; capped by the maximum RPM in the top gear when the
   gearing is known. 0 without power and weight. The out values: that speed, the power at the wheels (W), the
   gearing's top speed and the engine's power (W). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehiclesMaxSpeed10 (JNIEnv *env, jobject self, jint index, jint secondaryIndex,
                                                                                        jint turbulence100, jint unused, jobject outSpeed10,
                                                                                        jobject outPower1000, jobject outMaxSpeed10, jobject outMaxPower1000)
{
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec, towed;
  double power, wheelPower, dragArea, mass, lo = 0, hi = 200, speed, gearSpeed10 = 0;
  int i, gears;

  (void)self, (void)unused;
  if (index <= 0 || !vehicles_get (v, index, &rec) || rec.maxPower10 <= 0 || rec.unladenWeight4 <= 0)
    return 0;
  power = rec.maxPower10 * 100.0;
  wheelPower = power * (100 - vehicle_powerloss100 (&rec)) / 100.0;
  dragArea = vehicle_cw100 (&rec) / 100.0 * vehicle_front_surface1000 (&rec) / 1000.0;
  mass = rec.unladenWeight4 / 4.0;
  if (secondaryIndex > 0 && vehicles_get (v, secondaryIndex, &towed))
    {
      /* the towed vehicle adds its drag where it stands out behind, and its weight */
      double towedArea = vehicle_cw100 (&towed) / 100.0 * vehicle_front_surface1000 (&towed) / 1000.0;

      dragArea += towedArea > dragArea ? towedArea - dragArea : 0;
      mass += towed.unladenWeight4 / 4.0;
    }
  dragArea *= (turbulence100 > 0 ? turbulence100 : 100) / 100.0;
  for (i = 0; i < 60; i++) /* bisection on the speed (m/s) */
    {
      speed = (lo + hi) / 2;
      if (0.5 * 1.2 * dragArea * speed * speed * speed + 0.015 * mass * 9.81 * speed > wheelPower)
        hi = speed;
      else
        lo = speed;
    }
  speed = lo * 36.0;
  gears = num_gears (&rec);
  if (gears > 0 && rec.maxRPM > 0)
    {
      const WheelRecord *w = vehicle_wheel (&rec, true);
      double ratio = rec.gearRatios100[gears - 1] / 100.0 * (rec.driveRatio100 > 0 ? rec.driveRatio100 / 100.0 : 1.0);

      if (circumference_m (w) > 0)
        gearSpeed10 = rec.maxRPM / ratio * circumference_m (w) * 60.0 / 1000.0 * 10.0;
    }
  if (outSpeed10 != NULL)
    gl_out_int (env, outSpeed10, (jint)lround (speed));
  if (outPower1000 != NULL)
    gl_out_int (env, outPower1000, (jint)lround (wheelPower));
  if (outMaxSpeed10 != NULL)
    gl_out_int (env, outMaxSpeed10, (jint)lround (gearSpeed10));
  if (outMaxPower1000 != NULL)
    gl_out_int (env, outMaxPower1000, (jint)lround (power));
  return (jint)lround (gearSpeed10 > 0 && gearSpeed10 < speed ? gearSpeed10 : speed);
}

/* A boost gauge for a charged engine (intake 2 turbo, 3 supercharger). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_wantsBoostGauge (JNIEnv *env, jobject self, jint index)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return index > 0 && vehicles_get (vehicles_instance (), index, &rec) && (rec.intakeType == 2 || rec.intakeType == 3);
}

/* The scale of the speed gauges in the local unit: pedalled or on foot up to 60 km/h (40 mph), else 300 km/h (200 mph). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_maxLocalSpeed1 (JNIEnv *env, jclass cls, jboolean humanEngine)
{
  (void)env, (void)cls;
  return prefs_metric () ? (humanEngine ? 60 : 300) : (humanEngine ? 40 : 200);
}

/* The current vehicle's values with the fallbacks of VehicleType's accessors (pedalled 160/60/110 rpm, engine 8000). */
static int current_rpm (int stored, int pedalled)
{
  VehicleRecord rec;

  if (!current_vehicle (&rec))
    return 0;
  if (stored > 0)
    return stored;
  return vehicle_type_in_classes (rec.type, 1 << 15) ? pedalled : vehicle_type_in_classes (rec.type, 1 << 7) ? 8000 : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleMaxRPM (JNIEnv *env, jobject self)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return current_rpm (current_vehicle (&rec) ? rec.maxRPM : 0, 160);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleMaxTorqueRPM (JNIEnv *env, jobject self)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return current_rpm (current_vehicle (&rec) ? rec.maxTorqueRPM : 0, 60);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleMaxPowerRPM (JNIEnv *env, jobject self)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return current_rpm (current_vehicle (&rec) ? rec.maxPowerRPM : 0, 110);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleMaxPower10 (JNIEnv *env, jobject self)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return current_vehicle (&rec) ? rec.maxPower10 : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleTorque10 (JNIEnv *env, jobject self)
{
  VehicleRecord rec;

  (void)env, (void)self;
  return current_vehicle (&rec) ? rec.maxTorque10 : 0;
}

/* Turns per minute of the current vehicle's drive wheel at the speed (km/h x 10); 0 without a wheel size. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleDriveTireRPM (JNIEnv *env, jobject self, jint speed10)
{
  VehicleRecord rec;
  double c;

  (void)env, (void)self;
  if (!current_vehicle (&rec) || (c = circumference_m (vehicle_wheel (&rec, true))) <= 0)
    return 0;
  return (jint)lround (speed10 / 10.0 * 1000.0 / 60.0 / c);
}

/* The vehicle paired with the speed and cadence sensor; 65535 for none. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehicleForSpeedAndCadenceUUID (JNIEnv *env, jobject self, jobject uuid)
{
  static const uint8_t none[16];
  struct Vehicles *v = vehicles_instance ();
  VehicleRecord rec;
  uint8_t want[16];
  int i;

  (void)self;
  if (!gl_uuid128_bytes (env, uuid, want) || memcmp (want, none, 16) == 0)
    return NO_VEHICLE;
  for (i = 1; i < vehicles_count (v); i++)
    if (vehicles_get (v, i, &rec) && memcmp (rec.speedAndCadenceSensorUUID, want, 16) == 0)
      return i;
  return NO_VEHICLE;
}

/* <files dir>/vehicle_<name>.png, the name's characters other than A-Z a-z 0-9 . _ - as '_' (as LapTimerMediaManager names it). */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_pngPathForVehicle (JNIEnv *env, jobject self, jint index)
{
  VehicleRecord rec;
  char name[200], file[220], path[1024];
  const unsigned char *c;
  size_t n = 0;

  (void)self;
  if (!vehicles_get (vehicles_instance (), index, &rec))
    return NULL;
  vehicle_name (&rec, name, sizeof name);
  n = (size_t)snprintf (file, sizeof file, "vehicle_");
  for (c = (const unsigned char *)name; *c && n < sizeof file - 5; c++)
    if ((*c & 0xC0) != 0x80) /* one '_' per character, not per UTF-8 byte */
      file[n++] = (isalnum (*c) && *c < 0x80) || *c == '.' || *c == '_' || *c == '-' ? (char)*c : '_';
  strcpy (file + n, ".png");
  return gl_jstr (env, gl_path (path, sizeof path, file));
}

/* ---- from OBD fixes ---- */

/* Engine power (W) of an OBD fix: an electric drive's and the rider's power as reported, else the fuel that the
   air mass burns (stoichiometric, 43 kJ/g, 30 % efficiency). */
static int64_t obd_power1000 (const VehicleRecord *rec, const OBDFix *fix)
{
  double afr = rec->engineType == 2 ? 14.5 : 14.7;

  if (fix->engineConsumedPower1000 > 0 || fix->driverPower1000 > 0)
    return (int64_t)fix->engineConsumedPower1000 + fix->driverPower1000;
  return fix->maf100 > 0 ? llround (fix->maf100 / 100.0 / afr * 43000.0 * 0.30) : 0;
}

static bool current_obd (VehicleRecord *rec, OBDFix *fix)
{
  struct Fixes *fixes = fixes_instance ();

  if (!current_vehicle (rec) || !fixes->hasOBD)
    return false;
  *fix = fixes->fused.obdFix;
  return true;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getVehiclePower1000FromOBDFix (JNIEnv *env, jobject self, jint index, jobject obdFix)
{
  VehicleRecord rec;
  OBDFix fix;

  (void)self;
  if (obdFix == NULL || !vehicles_get (vehicles_instance (), index, &rec))
    return 0;
  obdfix_from_java (env, obdFix, &fix);
  return obd_power1000 (&rec, &fix);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehiclePower1000 (JNIEnv *env, jobject self)
{
  VehicleRecord rec;
  OBDFix fix;

  (void)env, (void)self;
  return current_obd (&rec, &fix) ? obd_power1000 (&rec, &fix) : 0;
}

/* Fuel used (l/100 km x 10) at the current OBD fix: the fuel the air mass carries (petrol 745 g/l, diesel 832 g/l)
   over the distance driven; 0 when standing or without air mass. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleLiter100km10 (JNIEnv *env, jobject self)
{
  VehicleRecord rec;
  OBDFix fix;
  double litresPerHour;

  (void)env, (void)self;
  if (!current_obd (&rec, &fix) || fix.maf100 <= 0 || fix.obdSpeed10 < 10)
    return 0;
  litresPerHour = fix.maf100 / 100.0 / (rec.engineType == 2 ? 14.5 : 14.7) / (rec.engineType == 2 ? 832.0 : 745.0) * 3600.0;
  return (jint)lround (litresPerHour / (fix.obdSpeed10 / 10.0) * 100.0 * 10.0);
}

/* How hard the current vehicle brakes: its deceleration in percent of 1 g (at most 100). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getCurrentVehicleBrakingRatio100 (JNIEnv *env, jobject self)
{
  VehicleRecord rec;
  int deceleration = -fixes_instance ()->fused.accelerationFix.linealAcceleration100;

  (void)env, (void)self;
  if (!current_vehicle (&rec) || deceleration <= 0)
    return 0;
  return deceleration > 100 ? 100 : deceleration;
}

/* The gear (1 up; 0 when it can't be told) whose ratio best fits the fix's rpm at the speed (km/h x 10; 32767:
   the fix's OBD speed). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_getGearFromOBD (JNIEnv *env, jobject self, jint index, jobject obdFix, jint speed10)
{
  VehicleRecord rec;
  OBDFix fix;
  double c, best = 0, wheelRpm, rpm;
  int g, gear = 0;

  (void)self;
  if (obdFix == NULL || !vehicles_get (vehicles_instance (), index, &rec) || num_gears (&rec) == 0
      || (c = circumference_m (vehicle_wheel (&rec, true))) <= 0)
    return 0;
  obdfix_from_java (env, obdFix, &fix);
  if (speed10 == 32767)
    speed10 = fix.obdSpeed10;
  if (speed10 < 50 || fix.rpm1 <= 0)
    return 0;
  wheelRpm = speed10 / 10.0 * 1000.0 / 60.0 / c;
  for (g = 0; g < num_gears (&rec); g++)
    {
      rpm = wheelRpm * rec.gearRatios100[g] / 100.0 * (rec.driveRatio100 > 0 ? rec.driveRatio100 / 100.0 : 1.0);
      if (gear == 0 || fabs (rpm - fix.rpm1) < best)
        {
          best = fabs (rpm - fix.rpm1);
          gear = g + 1;
        }
    }
  return gear;
}
