/* Vehicles from sensors in GPSLibrary (the project's own native library, written here): the current vehicle takes
   what the OBD sensor in use reads of it (VIN, its map's name, the speed and cadence sensor, engine and intake),
   so that the sensors find this vehicle again (Vehicles.getVehicleForVIN, getVehicleForSpeedAndCadenceUUID). */
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "vehicles.h"

jobject sensors_manager (void); /* sensorsmanager.c */

#define OBD GL_PKG "sensors/OBDSensor"

/* A string of the OBD sensor into buf when it has a non-empty one; true if so. */
static bool obd_string (JNIEnv *env, jobject obd, const char *name, char *buf, size_t size)
{
  jstring s = (*env)->CallObjectMethod (env, obd, (*env)->GetMethodID (env, gl_class (env, OBD), name, "()Ljava/lang/String;"));

  if (gl_check_exception (env) || s == NULL)
    return false;
  gl_utf8_buf (env, s, buf, size);
  return buf[0] != '\0';
}

static jint obd_int (JNIEnv *env, jobject obd, const char *name)
{
  jint r = (*env)->CallIntMethod (env, obd, (*env)->GetMethodID (env, gl_class (env, OBD), name, "()I"));

  return gl_check_exception (env) ? 0 : r;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_updateCurrentVehicleFromSensors (JNIEnv *env, jobject self)
{
  struct Vehicles *v = vehicles_instance ();
  int index = vehicles_current (v);
  jobject m = sensors_manager (), obd = NULL, uuid;
  VehicleRecord rec;
  char buf[32];
  uint8_t bytes[16], none[16] = { 0 };
  jint n;

  (void)self;
  if (m != NULL)
    obd = (*env)->CallObjectMethod (env, m, (*env)->GetMethodID (env, gl_class (env, GL_PKG "sensors/SensorsManager"), "obdSensor", "()L" OBD ";"));
  if (gl_check_exception (env) || obd == NULL || index <= 0 || !vehicles_get (v, index, &rec))
    return;
  if (obd_string (env, obd, "vinString", buf, sizeof buf))
    memcpy (rec.vin, buf, sizeof rec.vin);
  if (obd_string (env, obd, "svinString", buf, sizeof buf))
    memcpy (rec.svin, buf, sizeof rec.svin);
  uuid = (*env)->CallObjectMethod (env, obd, (*env)->GetMethodID (env, gl_class (env, OBD), "speedAndCadenceSensorUUID", "()L" GL_PKG "utility/UUID128;"));
  if (!gl_check_exception (env) && gl_uuid128_bytes (env, uuid, bytes) && memcmp (bytes, none, 16) != 0)
    memcpy (rec.speedAndCadenceSensorUUID, bytes, 16);
  if ((n = obd_int (env, obd, "engineType")) != 0)
    rec.engineType = n;
  if ((n = obd_int (env, obd, "intakeType")) != 0)
    rec.intakeType = n;
  store_update (v->vehicles, index, &rec, sizeof rec);
  store_checkpoint (v->vehicles);
}
