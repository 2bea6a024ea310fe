/* Engine data of GPSLibrary: the Sensors natives that ask the OBD
   sensor in use for voltage, catalyst temperature, bus and supported PIDs, and the FixTypes engine estimates. */
#include <math.h>
#include "gpslib.h"
#include "fixtypes.h"
#include "sensors_access.h"

#define OBD_CLS SENSORS_JPKG "OBDSensor"

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_OBDTypes_LongBusTypeDescription (JNIEnv *env, jclass cls, jint busType);
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_OBDTypes_ShortOBDSupportedDescription (JNIEnv *env, jclass cls, jint supported);

/* Battery voltage x 100 the adapter measured, 0 without an OBD sensor. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getVoltage100 (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_int (env, sensors_sensor_for_type (env, 3), OBD_CLS, "voltage100");
}

/* Catalyst temperature in degrees Celsius + 40, 0 when unknown. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getCatalystTemperature40 (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_int (env, sensors_sensor_for_type (env, 3), OBD_CLS, "catalystTemperature40");
}

/* The bus the adapter found (OBDTypes.LongBusTypeDescription), null while it is unknown. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getBusTypeDescription (JNIEnv *env, jobject self)
{
  jobject sensor = sensors_sensor_for_type (env, 3);

  (void)self;
  return sensor != NULL ? Java_com_obrivik_gpslibrary_model_OBDTypes_LongBusTypeDescription (env, NULL, sensors_call_int (env, sensor, OBD_CLS, "busType"))
                        : NULL;
}

/* The OBD standard the car reports (OBDTypes.ShortOBDSupportedDescription), null while it is unknown. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getOBDSupportedDescription (JNIEnv *env, jobject self)
{
  jobject sensor = sensors_sensor_for_type (env, 3);

  (void)self;
  return sensor != NULL
           ? Java_com_obrivik_gpslibrary_model_OBDTypes_ShortOBDSupportedDescription (env, NULL, sensors_call_int (env, sensor, OBD_CLS, "obdSupported"))
           : NULL;
}

/* The PIDs the car answers, as the OBD sensor lists them; null without one. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Sensors_getPIDsAvailable (JNIEnv *env, jobject self)
{
  (void)self;
  return sensors_call_object (env, sensors_sensor_for_type (env, 3), OBD_CLS, "pidsAvailableString", "()Ljava/lang/String;");
}

/* Manifold absolute pressure in kPa: the fix's MAP when the car sends it, else worked out from the air mass flow
   (speed-density: MAF = p M / (R T) x displacement x RPM / 120 x volumetric efficiency). The callers
   (OBDDashboardItem) pass the engine's displacement (1/1000 l) and volumetric efficiency (percent). 0 when neither
   is known. */
JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_getMAP100FromOBDFix (JNIEnv *env, jclass cls, jobject obj, jint displacement1000,
                                                                                        jshort efficiency100)
{
  const double airMolarMass = 28.97, gasConstant = 8.314; /* g/mol, J/(mol K) */
  OBDFix fix = { 0 };
  double kelvin, litres, pascal;

  (void)cls;
  if (obj == NULL)
    return 0;
  obdfix_from_java (env, obj, &fix);
  if (fix.map1 > 0)
    return fix.map1;
  if (fix.maf100 <= 0 || fix.rpm1 <= 0 || displacement1000 <= 0 || efficiency100 <= 0)
    return 0;
  kelvin = (fix.iatCelsius40 > 0 ? fix.iatCelsius40 - 40 : 20) + 273.15;
  litres = displacement1000 / 1000.0;
  pascal = fix.maf100 / 100.0 * gasConstant * kelvin * 120.0 / (airMolarMass * litres / 1000.0 * fix.rpm1 * efficiency100 / 100.0);
  return (jshort)fmin (lround (pascal / 1000.0), 32767);
}

/* Engine power at an RPM and throttle (percent), in the unit of the maximum power given (OBDExtendedDashboardItem
   passes maxPowerRPM and maxPower10): the full-throttle curve rises as r (2 - r) with r = RPM / maxPowerRPM, peaks at
   the maximum power and falls beyond it, scaled by the throttle. 0 without the specs. */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_FixTypes_power10FromRPMAndSpec (JNIEnv *env, jclass cls, jint rpm, jint throttle100,
                                                                                        jint maxPowerRPM, jint maxPower10)
{
  double r;

  (void)env, (void)cls;
  if (rpm <= 0 || maxPowerRPM <= 0 || maxPower10 <= 0 || throttle100 <= 0)
    return 0;
  r = (double)rpm / maxPowerRPM;
  return (jint)lround (fmax (maxPower10 * r * (2.0 - r), 0.0) * fmin (throttle100, 100) / 100.0);
}
