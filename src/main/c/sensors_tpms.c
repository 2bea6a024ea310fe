/* Tires of GPSLibrary: the Sensors natives that ask the TPMS sensor
   in use for its fixes, calibration and tire positions; TPMSFixType's limits and target pressures; and the tire
   temperatures Fixes.recalculateTires works out for a recorded lap. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixes.h"
#include "importexport.h"
#include "prefs.h"
#include "sensors_access.h"
#include "units.h"
#include "vehicles.h"

#define TPMS_CLS SENSORS_JPKG "TPMSSensor"
#define FIX_SIG "()L" GL_PKG "model/TPMSFixType;"
#define NO_TEMPERATURE 32767

/* ---- Sensors: the TPMS sensor in use ---- */

static jboolean tpms_available (JNIEnv *env)
{
  jobject manager = sensors_java_manager (env);

  return manager != NULL && sensors_call_boolean (env, manager, SENSORS_JPKG "SensorsManager", "tpmsAvailable");
}

/* True while a TPMS sensor is connected (SensorsManager.tpmsAvailable). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_sensorsSupportTPMS (JNIEnv *env, jobject self)
{
  (void)self;
  return tpms_available (env);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Fixes_sensorsSupportTPMS (JNIEnv *env, jobject self)
{
  (void)self;
  return tpms_available (env);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getCurrentTPMSFix (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_object (env, sensors_sensor_for_type (env, 6), TPMS_CLS, "currentTPMSFix", FIX_SIG);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getCurrentSecondaryTPMSFix (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_object (env, sensors_sensor_for_type (env, 6), TPMS_CLS, "currentSecondaryTPMSFix", FIX_SIG);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_isTPMSSensorCalibrated (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_boolean (env, sensors_sensor_for_type (env, 6), TPMS_CLS, "isCalibrated");
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Sensors_isTPMSTirePositionsAssigned (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_boolean (env, sensors_sensor_for_type (env, 6), TPMS_CLS, "isPositionsAssigned");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_calibrateTPMSSensors (JNIEnv *env, jobject self)
{
  (void)self;
  sensors_call_void (env, sensors_sensor_for_type (env, 6), TPMS_CLS, "calibrate");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_resetTPMSSensorCalibration (JNIEnv *env, jobject self)
{
  (void)self;
  sensors_call_void (env, sensors_sensor_for_type (env, 6), TPMS_CLS, "resetCalibration");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_resetTPMSTirePositions (JNIEnv *env, jobject self)
{
  (void)self;
  sensors_call_void (env, sensors_sensor_for_type (env, 6), TPMS_CLS, "resetTirePositions");
}

/* The tire of slot `index` goes to tire position `position` (the tires diagram's drag and drop). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Sensors_moveTirePosition (JNIEnv *env, jobject self, jint index, jint position)
{
  jobject sensor = sensors_sensor_for_type (env, 6);

  (void)self;
  if (sensor == NULL)
    return;
  (*env)->CallVoidMethod (env, sensor, sensors_method (env, TPMS_CLS, "moveTireAtIndexToTirePosition", "(II)V"), index, position);
  gl_check_exception (env);
}

/* ---- TPMSFixType: compounds, limits and target pressures ---- */

/* Tire hardness 1..6 (TiresActivity's buttons; 3 where the setting kTireHardness is unset or out of range, as the
   screen does). Each compound's working window in 1/10 degree Celsius: the softer the compound, the lower it works.
   The medium compound's window ends where TiresGadget's colour scale does at a kMaxTireTemperature of 120; its low end
   is the scale's default bottom (40 degrees) plus 20. */
static const struct {
  const char *shortName;
  int16_t minWarnLow10, maxWarn10, maxError10;
} compounds[] = {
  { "XS", 400, 950, 1100 }, { "S", 500, 1000, 1150 }, { "M", 600, 1050, 1200 },
  { "H", 700, 1100, 1250 }, { "XH", 800, 1150, 1300 }, { "Rain", 300, 700, 850 },
};

static int compound (int hardness)
{
  return hardness >= 1 && hardness <= 6 ? hardness - 1 : 2;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_tireHardnessShortName (JNIEnv *env, jclass cls, jint hardness)
{
  (void)cls;
  return gl_jstr (env, compounds[compound (hardness)].shortName);
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_MINTIREWARNLOWTEMPERATURE10 (JNIEnv *env, jclass cls, jint hardness)
{
  (void)env, (void)cls;
  return compounds[compound (hardness)].minWarnLow10;
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_MAXTIREWARNTEMPERATURE10 (JNIEnv *env, jclass cls, jint hardness)
{
  (void)env, (void)cls;
  return compounds[compound (hardness)].maxWarn10;
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_MAXTIREERRORTEMPERATURE10 (JNIEnv *env, jclass cls, jint hardness)
{
  (void)env, (void)cls;
  return compounds[compound (hardness)].maxError10;
}

/* The target pressures of the front and rear axle, 1/100 bar, in the native settings; 0 while unset (no check). */
static const char *target_key (bool front)
{
  return front ? "tpmsTargetPressureFront100" : "tpmsTargetPressureRear100";
}

/* The axle's target pressure in local units counted in 1/Units.localPressureFraction (bar: 1/100, psi: 1/10). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_localTargetPressureWithVariableFraction (JNIEnv *env, jclass cls, jboolean front)
{
  (void)env, (void)cls;
  return units_local_pressure ((int32_t)prefs_get_int (target_key (front), 0));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_setLocalTargetPressureWithVariableFraction (JNIEnv *env, jclass cls, jboolean front,
                                                                                                                jint pressure)
{
  (void)env, (void)cls;
  prefs_set_int (target_key (front), pressure > 0 ? units_pressure_from_local (pressure) : 0);
}

static bool front_position (int position)
{
  return position == 2 || position == 3 || position == 6;
}

/* Failures, reported through the listener as constraintFailed(slot, kind, front axle) in rising kind, so that a
   listener that keeps the last one per axle (TiresActivity) or the highest (HealthStatusMonitor) ends on the worst:
   5 pressure error, 4 temperature error, 3 pressure warning, 2 temperature warning, 1 battery.
   Pressure: off its axle's target by 10 percent warns; 25 percent below it is an error, the under-inflation at which a
   TPMS must warn by FMVSS 138. Temperature: the hottest reading above the compound's limits, or the tire's average below
   its working window. Battery: below 20 percent (the sensors send percent, VC601TPMSSensor's byte 16). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_checkTiresConstraints (JNIEnv *env, jobject self, jint hardness, jobject listener)
{
  const int c = compound (hardness);
  int kinds[4] = { 0 }, i, kind;
  TPMSFix fix;
  jmethodID failed;

  if (listener == NULL)
    return;
  memset (&fix, 0, sizeof fix);
  tpmsfix_from_java (env, self, &fix);
  failed = (*env)->GetMethodID (env, (*env)->GetObjectClass (env, listener), "constraintFailed", "(IIZ)V");
  for (i = 0; i < 4; i++)
    {
      const TPMSTire *t = &fix.tires[i];
      int32_t target = t->position > 1 ? (int32_t)prefs_get_int (target_key (front_position (t->position)), 0) : 0;
      int max10 = NO_TEMPERATURE, sum10 = 0, j, k = 0;

      if (t->position == 0)
        continue;
      for (j = 0; j < t->numTemperatures && j < 16; j++)
        {
          max10 = max10 == NO_TEMPERATURE || t->temperatures10[j] > max10 ? t->temperatures10[j] : max10;
          sum10 += t->temperatures10[j];
        }
      if (target > 0 && t->pressure100 > 0 && t->pressure100 * 4 <= target * 3)
        k |= 1 << 5;
      else if (target > 0 && t->pressure100 > 0 && abs (t->pressure100 - target) * 10 >= target)
        k |= 1 << 3;
      if (max10 != NO_TEMPERATURE && max10 > compounds[c].maxError10)
        k |= 1 << 4;
      else if (max10 != NO_TEMPERATURE
               && (max10 > compounds[c].maxWarn10 || sum10 < compounds[c].minWarnLow10 * t->numTemperatures))
        k |= 1 << 2;
      if (t->battery100 > 0 && t->battery100 < 20)
        k |= 1 << 1;
      kinds[i] = k;
    }
  for (kind = 1; kind <= 5 && failed != NULL; kind++)
    for (i = 0; i < 4 && !(*env)->ExceptionCheck (env); i++)
      if (kinds[i] & (1 << kind))
        (*env)->CallVoidMethod (env, listener, failed, i, kind, front_position (fix.tires[i].position));
}

/* A sample fix for the screens' snapshot model: four tires at their positions, near the axles' targets (2.2 bar while
   none is set), three tread temperatures each inside the medium compound's window. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_sampleTPMSFix (JNIEnv *env, jclass cls, jobject obj)
{
  TPMSFix fix;
  int i, j;

  (void)cls;
  memset (&fix, 0, sizeof fix);
  for (i = 0; i < 4; i++)
    {
      TPMSTire *t = &fix.tires[i];
      int32_t target = (int32_t)prefs_get_int (target_key (i < 2), 0);

      t->position = (int16_t)(2 + i);
      t->pressure100 = (target > 0 ? target : 220) + i % 2 * 3;
      t->battery100 = 80 - i * 5;
      t->numTemperatures = 3;
      for (j = 0; j < 3; j++)
        t->temperatures10[j] = (int16_t)(780 + i * 15 + j * 20);
    }
  tpmsfix_to_java (env, &fix, obj);
}

/* ---- Fixes.recalculateTires: tire temperatures of a recorded lap ---- */

/* Works out the temperature of each tire (front left, front right, rear left, rear right: positions 2..5) along the
   records of lap `lap` and writes it into their TPMS fixes (pressures and batteries that a sensor recorded stay). A tire
   starts at the ambient temperature (1/10 degree); the road work heats it, in proportion to the speed and to the load
   that the accelerations put on it (braking on the front, driving on the rear, cornering on the outer side), less for
   a wider tire of the vehicle (225 mm as the reference); the air cools it towards the ambient temperature, faster with
   speed. The callers (PositionListActivity, VideoOverlayActivity) pass the lap, the lap's vehicle and the ambient. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Fixes_recalculateTires (JNIEnv *env, jobject self, jint lap, jint vehicleIndex, jshort ambient10)
{
  const double heating = 0.047, cooling = 0.02; /* degrees per (m/s x g) and per second; ~60 degrees above ambient at 1.2 g and 144 km/h */
  StoreTable *t = ie_records ();
  double widthFactor[2] = { 1.0, 1.0 }, temp[4], ambient = ambient10 != NO_TEMPERATURE ? ambient10 / 10.0 : 20.0;
  int64_t lastTicks = -1;
  VehicleRecord vehicle;
  GPSRecord r;
  int n, i, k;

  (void)env, (void)self;
  if (vehicleIndex > 0 && vehicles_get (vehicles_instance (), vehicleIndex, &vehicle))
    for (k = 0; k < 2; k++)
      if (vehicle_wheel (&vehicle, k == 1)->width1000 > 0)
        widthFactor[k] = 225.0 / vehicle_wheel (&vehicle, k == 1)->width1000;
  for (k = 0; k < 4; k++)
    temp[k] = ambient;
  n = store_count (t);
  for (i = 0; i < n; i++)
    {
      double v, lateral, lineal, dt;

      if (store_get (t, i, &r, sizeof r) < 0 || r.lapIndex != lap)
        continue;
      v = r.gpsFix.gpsSpeed10 / 36.0; /* m/s */
      lateral = r.accelerationFix.lateralAcceleration100 / 100.0;
      lineal = r.accelerationFix.linealAcceleration100 / 100.0;
      dt = lastTicks >= 0 && r.ticksFromStart100 > lastTicks ? (r.ticksFromStart100 - lastTicks) / 100.0 : 0.0;
      lastTicks = r.ticksFromStart100;
      for (k = 0; k < 4; k++)
        {
          bool front = k < 2, left = k % 2 == 0;
          double load = 0.3 + (front ? fmax (-lineal, 0) : fmax (lineal, 0)) + (left ? fmax (lateral, 0) : fmax (-lateral, 0));
          TPMSTire *tire = &r.tpmsFix.tires[k];

          temp[k] += dt * (heating * v * load * widthFactor[front ? 0 : 1] - cooling * (1.0 + v / 30.0) * (temp[k] - ambient));
          if (tire->position != 2 + k)
            {
              memset (tire, 0, sizeof *tire);
              tire->position = (int16_t)(2 + k);
            }
          tire->numTemperatures = 1;
          tire->temperatures10[0] = (int16_t)lround (temp[k] * 10.0);
        }
      store_update (t, i, &r, sizeof r);
    }
  store_checkpoint (t);
}
