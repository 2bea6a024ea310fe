/* Vehicles from sensors in GPSLibrary: the current vehicle takes
   what the OBD sensor in use reads of it (VIN, its map's name, the speed and cadence sensor, engine and intake),
   so that the sensors find this vehicle again (Vehicles.getVehicleForVIN, getVehicleForSpeedAndCadenceUUID). */
#include <string.h>
#include "gpslib.h"
#include "sensors_access.h"
#include "vehicles.h"

#define OBD_CLS SENSORS_JPKG "OBDSensor"

/* A string of the OBD sensor into buf when it has a non-empty one; true if so. */
static bool obd_string (JNIEnv *env, jobject obd, const char *name, char *buf, size_t size)
{
  jstring s = sensors_call_object (env, obd, OBD_CLS, name, "()Ljava/lang/String;");

  if (s == NULL)
    return false;
  gl_utf8_buf (env, s, buf, size);
  return buf[0] != '\0';
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_updateCurrentVehicleFromSensors (JNIEnv *env, jobject self)
{
  struct Vehicles *v = vehicles_instance ();
  int index = vehicles_current (v);
  jobject obd = sensors_sensor_for_type (env, 3);
  VehicleRecord rec;
  char buf[32];
  uint8_t uuid[16], none[16] = { 0 };
  jint n;

  (void)self;
  if (obd == NULL || index <= 0 || !vehicles_get (v, index, &rec))
    return;
  if (obd_string (env, obd, "vinString", buf, sizeof buf))
    memcpy (rec.vin, buf, sizeof rec.vin);
  if (obd_string (env, obd, "svinString", buf, sizeof buf))
    memcpy (rec.svin, buf, sizeof rec.svin);
  if (gl_uuid128_bytes (env, sensors_call_object (env, obd, OBD_CLS, "speedAndCadenceSensorUUID", "()L" GL_PKG "utility/UUID128;"), uuid)
      && memcmp (uuid, none, 16) != 0)
    memcpy (rec.speedAndCadenceSensorUUID, uuid, 16);
  if ((n = sensors_call_int (env, obd, OBD_CLS, "engineType")) != 0)
    rec.engineType = n;
  if ((n = sensors_call_int (env, obd, OBD_CLS, "intakeType")) != 0)
    rec.intakeType = n;
  store_update (v->vehicles, index, &rec, sizeof rec);
  store_checkpoint (v->vehicles);
}
