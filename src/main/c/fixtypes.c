/* Fix value types of GPSLibrary: initIDs and Java marshalling. */
#include <string.h>
#include "fixtypes.h"

/* The classes and field IDs, cached by each class's own initIDs (the class initialiser runs it). */
static jclass coordClass, gpsFixClass, accFixClass, obdFixClass, tpmsFixClass, tireClass, recordClass, intermediatesClass;
static jmethodID coordCtor, gpsFixCtor, obdFixCtor, recordCtor, intermediatesCtor;

static struct { jfieldID longitude, latitude; } coordF;
static struct {
  jfieldID recSeconds, recHundredsSeconds, pos, gpsSpeed10, height10, differential, positioning, interpolated, satellites,
    direction10, HDOP100, accuracy10;
} gpsF;
static struct { jfieldID source, lateralAcceleration100, linealAcceleration100, gPos; } accF;
static struct {
  jfieldID rpm1, maf100, obdSpeed10, throttlePos100, fuelLevel100, coolantTemperature10, oilTemperature10, map1, iatCelsius40,
    gear, oilPressureI10, brakePressureI50, obdSpeedRL10, obdSpeedRR10, obdSpeedFL10, obdSpeedFR10, yawRate100, odometer1000,
    steeringWheelAngle10, steeringWheelAngleRate1, fixType, supportLevel, batteryTemperature10, batteryVoltage100,
    driverPower1000, engineConsumedPower1000;
} obdF;
static struct { jfieldID tires; } tpmsF;
static struct { jfieldID pressure100, position, txPowerLevel, distance1000, battery100, numTemperatures, temperatures10; } tireF;
static struct { jfieldID gpsFix, accelerationFix, obdFix, tpmsFix, lapIndex, distanceFromStart10, ticksFromStart100; } recF;
static struct { jfieldID intermediateTime100, distanceFromStart10, numIntermediates; } imF;

#define FID(cls, name, sig) (*env)->GetFieldID (env, cls, #name, sig)
#define SUB(cls) "L" FIXTYPES_PKG cls ";"

static jclass keep (JNIEnv *env, jclass cls)
{
  return (jclass)(*env)->NewGlobalRef (env, cls);
}

/* Makes sure a class has run its initialiser (and so its initIDs) before C uses its IDs. */
static void ensure (JNIEnv *env, jclass *cls, const char *name)
{
  if (*cls == NULL)
    {
      jclass c = (*env)->FindClass (env, name);
      if (c != NULL)
        (*env)->DeleteLocalRef (env, c);
    }
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSCoordinateType_initIDs (JNIEnv *env, jclass cls)
{
  coordClass = keep (env, cls);
  coordCtor = (*env)->GetMethodID (env, cls, "<init>", "()V");
  coordF.longitude = FID (cls, longitude, "D");
  coordF.latitude = FID (cls, latitude, "D");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSFixType_initIDs (JNIEnv *env, jclass cls)
{
  gpsFixClass = keep (env, cls);
  gpsFixCtor = (*env)->GetMethodID (env, cls, "<init>", "()V");
  gpsF.recSeconds = FID (cls, recSeconds, "J");
  gpsF.recHundredsSeconds = FID (cls, recHundredsSeconds, "S");
  gpsF.pos = FID (cls, pos, SUB ("GPSCoordinateType"));
  gpsF.gpsSpeed10 = FID (cls, gpsSpeed10, "I");
  gpsF.height10 = FID (cls, height10, "I");
  gpsF.differential = FID (cls, differential, "I");
  gpsF.positioning = FID (cls, positioning, "I");
  gpsF.interpolated = FID (cls, interpolated, "Z");
  gpsF.satellites = FID (cls, satellites, "S");
  gpsF.direction10 = FID (cls, direction10, "I");
  gpsF.HDOP100 = FID (cls, HDOP100, "I");
  gpsF.accuracy10 = FID (cls, accuracy10, "J");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_AccelerationFixType_initIDs (JNIEnv *env, jclass cls)
{
  accFixClass = keep (env, cls);
  accF.source = FID (cls, source, "I");
  accF.lateralAcceleration100 = FID (cls, lateralAcceleration100, "S");
  accF.linealAcceleration100 = FID (cls, linealAcceleration100, "S");
  accF.gPos = FID (cls, gPos, SUB ("GPSCoordinateType"));
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_OBDFixType_initIDs (JNIEnv *env, jclass cls)
{
  obdFixClass = keep (env, cls);
  obdFixCtor = (*env)->GetMethodID (env, cls, "<init>", "()V");
  obdF.rpm1 = FID (cls, rpm1, "I");
  obdF.maf100 = FID (cls, maf100, "I");
  obdF.obdSpeed10 = FID (cls, obdSpeed10, "I");
  obdF.throttlePos100 = FID (cls, throttlePos100, "S");
  obdF.fuelLevel100 = FID (cls, fuelLevel100, "S");
  obdF.coolantTemperature10 = FID (cls, coolantTemperature10, "S");
  obdF.oilTemperature10 = FID (cls, oilTemperature10, "S");
  obdF.map1 = FID (cls, map1, "S");
  obdF.iatCelsius40 = FID (cls, iatCelsius40, "S");
  obdF.gear = FID (cls, gear, "S");
  obdF.oilPressureI10 = FID (cls, oilPressureI10, "S");
  obdF.brakePressureI50 = FID (cls, brakePressureI50, "S");
  obdF.obdSpeedRL10 = FID (cls, obdSpeedRL10, "S");
  obdF.obdSpeedRR10 = FID (cls, obdSpeedRR10, "S");
  obdF.obdSpeedFL10 = FID (cls, obdSpeedFL10, "S");
  obdF.obdSpeedFR10 = FID (cls, obdSpeedFR10, "S");
  obdF.yawRate100 = FID (cls, yawRate100, "S");
  obdF.odometer1000 = FID (cls, odometer1000, "J");
  obdF.steeringWheelAngle10 = FID (cls, steeringWheelAngle10, "S");
  obdF.steeringWheelAngleRate1 = FID (cls, steeringWheelAngleRate1, "S");
  obdF.fixType = FID (cls, fixType, "I");
  obdF.supportLevel = FID (cls, supportLevel, "S");
  obdF.batteryTemperature10 = FID (cls, batteryTemperature10, "I");
  obdF.batteryVoltage100 = FID (cls, batteryVoltage100, "I");
  obdF.driverPower1000 = FID (cls, driverPower1000, "I");
  obdF.engineConsumedPower1000 = FID (cls, engineConsumedPower1000, "I");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_initIDs (JNIEnv *env, jclass cls)
{
  jclass tire;

  tpmsFixClass = keep (env, cls);
  tpmsF.tires = FID (cls, tires, "[" SUB ("TPMSFixType$TPMSTireType"));
  tire = (*env)->FindClass (env, FIXTYPES_PKG "TPMSFixType$TPMSTireType");
  if (tire == NULL)
    return;
  tireClass = keep (env, tire);
  tireF.pressure100 = FID (tire, pressure100, "I");
  tireF.position = FID (tire, position, "S");
  tireF.txPowerLevel = FID (tire, txPowerLevel, "S");
  tireF.distance1000 = FID (tire, distance1000, "S");
  tireF.battery100 = FID (tire, battery100, "I");
  tireF.numTemperatures = FID (tire, numTemperatures, "S");
  tireF.temperatures10 = FID (tire, temperatures10, "[S");
  (*env)->DeleteLocalRef (env, tire);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSRecordType_initIDs (JNIEnv *env, jclass cls)
{
  recordClass = keep (env, cls);
  recordCtor = (*env)->GetMethodID (env, cls, "<init>", "()V");
  recF.gpsFix = FID (cls, gpsFix, SUB ("GPSFixType"));
  recF.accelerationFix = FID (cls, accelerationFix, SUB ("AccelerationFixType"));
  recF.obdFix = FID (cls, obdFix, SUB ("OBDFixType"));
  recF.tpmsFix = FID (cls, tpmsFix, SUB ("TPMSFixType"));
  recF.lapIndex = FID (cls, lapIndex, "I");
  recF.distanceFromStart10 = FID (cls, distanceFromStart10, "J");
  recF.ticksFromStart100 = FID (cls, ticksFromStart100, "J");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_IntermediatesType_initIDs (JNIEnv *env, jclass cls)
{
  intermediatesClass = keep (env, cls);
  intermediatesCtor = (*env)->GetMethodID (env, cls, "<init>", "()V");
  imF.intermediateTime100 = FID (cls, intermediateTime100, "[J");
  imF.distanceFromStart10 = FID (cls, distanceFromStart10, "[J");
  imF.numIntermediates = FID (cls, numIntermediates, "S");
}

void gpsfix_reset (GPSFix *fix)
{
  memset (fix, 0, sizeof (*fix));
  fix->positioning = 3;
}

void record_reset (GPSRecord *record)
{
  memset (record, 0, sizeof (*record));
  gpsfix_reset (&record->gpsFix);
  record->accelerationFix.source = 2;
  record->lapIndex = 0xffff;
}

static jobject sub (JNIEnv *env, jobject obj, jfieldID f)
{
  return (*env)->GetObjectField (env, obj, f);
}

void coord_from_java (JNIEnv *env, jobject obj, GPSCoordinate *c)
{
  if (obj == NULL)
    return;
  ensure (env, &coordClass, FIXTYPES_PKG "GPSCoordinateType");
  c->longitude = (*env)->GetDoubleField (env, obj, coordF.longitude);
  c->latitude = (*env)->GetDoubleField (env, obj, coordF.latitude);
}

void coord_to_java (JNIEnv *env, const GPSCoordinate *c, jobject obj)
{
  if (obj == NULL)
    return;
  ensure (env, &coordClass, FIXTYPES_PKG "GPSCoordinateType");
  (*env)->SetDoubleField (env, obj, coordF.longitude, c->longitude);
  (*env)->SetDoubleField (env, obj, coordF.latitude, c->latitude);
}

void gpsfix_from_java (JNIEnv *env, jobject obj, GPSFix *fix)
{
  jobject pos;

  if (obj == NULL)
    return;
  ensure (env, &gpsFixClass, FIXTYPES_PKG "GPSFixType");
  fix->recSeconds = (*env)->GetLongField (env, obj, gpsF.recSeconds);
  fix->recHundredsSeconds = (*env)->GetShortField (env, obj, gpsF.recHundredsSeconds);
  pos = sub (env, obj, gpsF.pos);
  coord_from_java (env, pos, &fix->pos);
  (*env)->DeleteLocalRef (env, pos);
  fix->gpsSpeed10 = (*env)->GetIntField (env, obj, gpsF.gpsSpeed10);
  fix->height10 = (*env)->GetIntField (env, obj, gpsF.height10);
  fix->differential = (*env)->GetIntField (env, obj, gpsF.differential);
  fix->positioning = (*env)->GetIntField (env, obj, gpsF.positioning);
  fix->interpolated = (*env)->GetBooleanField (env, obj, gpsF.interpolated);
  fix->satellites = (*env)->GetShortField (env, obj, gpsF.satellites);
  fix->direction10 = (*env)->GetIntField (env, obj, gpsF.direction10);
  fix->HDOP100 = (*env)->GetIntField (env, obj, gpsF.HDOP100);
  fix->accuracy10 = (*env)->GetLongField (env, obj, gpsF.accuracy10);
}

void gpsfix_to_java (JNIEnv *env, const GPSFix *fix, jobject obj)
{
  jobject pos;

  if (obj == NULL)
    return;
  ensure (env, &gpsFixClass, FIXTYPES_PKG "GPSFixType");
  (*env)->SetLongField (env, obj, gpsF.recSeconds, fix->recSeconds);
  (*env)->SetShortField (env, obj, gpsF.recHundredsSeconds, fix->recHundredsSeconds);
  pos = sub (env, obj, gpsF.pos);
  if (pos == NULL)
    {
      pos = coord_new (env, &fix->pos);
      (*env)->SetObjectField (env, obj, gpsF.pos, pos);
    }
  else
    coord_to_java (env, &fix->pos, pos);
  (*env)->DeleteLocalRef (env, pos);
  (*env)->SetIntField (env, obj, gpsF.gpsSpeed10, fix->gpsSpeed10);
  (*env)->SetIntField (env, obj, gpsF.height10, fix->height10);
  (*env)->SetIntField (env, obj, gpsF.differential, fix->differential);
  (*env)->SetIntField (env, obj, gpsF.positioning, fix->positioning);
  (*env)->SetBooleanField (env, obj, gpsF.interpolated, fix->interpolated);
  (*env)->SetShortField (env, obj, gpsF.satellites, fix->satellites);
  (*env)->SetIntField (env, obj, gpsF.direction10, fix->direction10);
  (*env)->SetIntField (env, obj, gpsF.HDOP100, fix->HDOP100);
  (*env)->SetLongField (env, obj, gpsF.accuracy10, fix->accuracy10);
}

void accfix_from_java (JNIEnv *env, jobject obj, AccelerationFix *fix)
{
  jobject pos;

  if (obj == NULL)
    return;
  ensure (env, &accFixClass, FIXTYPES_PKG "AccelerationFixType");
  fix->source = (*env)->GetIntField (env, obj, accF.source);
  fix->lateralAcceleration100 = (*env)->GetShortField (env, obj, accF.lateralAcceleration100);
  fix->linealAcceleration100 = (*env)->GetShortField (env, obj, accF.linealAcceleration100);
  pos = sub (env, obj, accF.gPos);
  coord_from_java (env, pos, &fix->gPos);
  (*env)->DeleteLocalRef (env, pos);
}

void accfix_to_java (JNIEnv *env, const AccelerationFix *fix, jobject obj)
{
  jobject pos;

  if (obj == NULL)
    return;
  ensure (env, &accFixClass, FIXTYPES_PKG "AccelerationFixType");
  (*env)->SetIntField (env, obj, accF.source, fix->source);
  (*env)->SetShortField (env, obj, accF.lateralAcceleration100, fix->lateralAcceleration100);
  (*env)->SetShortField (env, obj, accF.linealAcceleration100, fix->linealAcceleration100);
  pos = sub (env, obj, accF.gPos);
  coord_to_java (env, &fix->gPos, pos);
  (*env)->DeleteLocalRef (env, pos);
}

/* OBD fields in one list: name, JNI type letter, Get/Set suffix. */
#define OBD_FIELDS(X) \
  X (rpm1, Int) X (maf100, Int) X (obdSpeed10, Int) X (throttlePos100, Short) X (fuelLevel100, Short) \
  X (coolantTemperature10, Short) X (oilTemperature10, Short) X (map1, Short) X (iatCelsius40, Short) X (gear, Short) \
  X (oilPressureI10, Short) X (brakePressureI50, Short) X (obdSpeedRL10, Short) X (obdSpeedRR10, Short) \
  X (obdSpeedFL10, Short) X (obdSpeedFR10, Short) X (yawRate100, Short) X (odometer1000, Long) \
  X (steeringWheelAngle10, Short) X (steeringWheelAngleRate1, Short) X (fixType, Int) X (supportLevel, Short) \
  X (batteryTemperature10, Int) X (batteryVoltage100, Int) X (driverPower1000, Int) X (engineConsumedPower1000, Int)

void obdfix_from_java (JNIEnv *env, jobject obj, OBDFix *fix)
{
  if (obj == NULL)
    return;
  ensure (env, &obdFixClass, FIXTYPES_PKG "OBDFixType");
#define GET(name, T) fix->name = (*env)->Get##T##Field (env, obj, obdF.name);
  OBD_FIELDS (GET)
#undef GET
}

void obdfix_to_java (JNIEnv *env, const OBDFix *fix, jobject obj)
{
  if (obj == NULL)
    return;
  ensure (env, &obdFixClass, FIXTYPES_PKG "OBDFixType");
#define SET(name, T) (*env)->Set##T##Field (env, obj, obdF.name, fix->name);
  OBD_FIELDS (SET)
#undef SET
}

void tpmsfix_from_java (JNIEnv *env, jobject obj, TPMSFix *fix)
{
  jobjectArray tires;
  int i;

  if (obj == NULL)
    return;
  ensure (env, &tpmsFixClass, FIXTYPES_PKG "TPMSFixType");
  tires = (jobjectArray)sub (env, obj, tpmsF.tires);
  if (tires == NULL)
    return;
  for (i = 0; i < 4 && i < (*env)->GetArrayLength (env, tires); i++)
    {
      jobject t = (*env)->GetObjectArrayElement (env, tires, i);
      TPMSTire *tire = &fix->tires[i];
      jshortArray temps;

      if (t == NULL)
        continue;
      tire->pressure100 = (*env)->GetIntField (env, t, tireF.pressure100);
      tire->position = (*env)->GetShortField (env, t, tireF.position);
      tire->txPowerLevel = (*env)->GetShortField (env, t, tireF.txPowerLevel);
      tire->distance1000 = (*env)->GetShortField (env, t, tireF.distance1000);
      tire->battery100 = (*env)->GetIntField (env, t, tireF.battery100);
      tire->numTemperatures = (*env)->GetShortField (env, t, tireF.numTemperatures);
      temps = (jshortArray)sub (env, t, tireF.temperatures10);
      memset (tire->temperatures10, 0, sizeof (tire->temperatures10));
      if (temps != NULL)
        {
          jsize n = (*env)->GetArrayLength (env, temps);
          (*env)->GetShortArrayRegion (env, temps, 0, n < 16 ? n : 16, tire->temperatures10);
          (*env)->DeleteLocalRef (env, temps);
        }
      (*env)->DeleteLocalRef (env, t);
    }
  (*env)->DeleteLocalRef (env, tires);
}

void tpmsfix_to_java (JNIEnv *env, const TPMSFix *fix, jobject obj)
{
  jobjectArray tires;
  int i;

  if (obj == NULL)
    return;
  ensure (env, &tpmsFixClass, FIXTYPES_PKG "TPMSFixType");
  tires = (jobjectArray)sub (env, obj, tpmsF.tires);
  if (tires == NULL)
    return;
  for (i = 0; i < 4 && i < (*env)->GetArrayLength (env, tires); i++)
    {
      jobject t = (*env)->GetObjectArrayElement (env, tires, i);
      const TPMSTire *tire = &fix->tires[i];
      jshortArray temps;

      if (t == NULL)
        continue;
      (*env)->SetIntField (env, t, tireF.pressure100, tire->pressure100);
      (*env)->SetShortField (env, t, tireF.position, tire->position);
      (*env)->SetShortField (env, t, tireF.txPowerLevel, tire->txPowerLevel);
      (*env)->SetShortField (env, t, tireF.distance1000, tire->distance1000);
      (*env)->SetIntField (env, t, tireF.battery100, tire->battery100);
      (*env)->SetShortField (env, t, tireF.numTemperatures, tire->numTemperatures);
      temps = (*env)->NewShortArray (env, 16);
      (*env)->SetShortArrayRegion (env, temps, 0, 16, tire->temperatures10);
      (*env)->SetObjectField (env, t, tireF.temperatures10, temps);
      (*env)->DeleteLocalRef (env, temps);
      (*env)->DeleteLocalRef (env, t);
    }
  (*env)->DeleteLocalRef (env, tires);
}

void record_from_java (JNIEnv *env, jobject obj, GPSRecord *record)
{
  jobject o;

  if (obj == NULL)
    return;
  ensure (env, &recordClass, FIXTYPES_PKG "GPSRecordType");
  o = sub (env, obj, recF.gpsFix);
  gpsfix_from_java (env, o, &record->gpsFix);
  (*env)->DeleteLocalRef (env, o);
  o = sub (env, obj, recF.accelerationFix);
  accfix_from_java (env, o, &record->accelerationFix);
  (*env)->DeleteLocalRef (env, o);
  o = sub (env, obj, recF.obdFix);
  obdfix_from_java (env, o, &record->obdFix);
  (*env)->DeleteLocalRef (env, o);
  o = sub (env, obj, recF.tpmsFix);
  tpmsfix_from_java (env, o, &record->tpmsFix);
  (*env)->DeleteLocalRef (env, o);
  record->lapIndex = (*env)->GetIntField (env, obj, recF.lapIndex);
  record->distanceFromStart10 = (*env)->GetLongField (env, obj, recF.distanceFromStart10);
  record->ticksFromStart100 = (*env)->GetLongField (env, obj, recF.ticksFromStart100);
}

void record_to_java (JNIEnv *env, const GPSRecord *record, jobject obj)
{
  jobject o;

  if (obj == NULL)
    return;
  ensure (env, &recordClass, FIXTYPES_PKG "GPSRecordType");
  o = sub (env, obj, recF.gpsFix);
  gpsfix_to_java (env, &record->gpsFix, o);
  (*env)->DeleteLocalRef (env, o);
  o = sub (env, obj, recF.accelerationFix);
  accfix_to_java (env, &record->accelerationFix, o);
  (*env)->DeleteLocalRef (env, o);
  o = sub (env, obj, recF.obdFix);
  obdfix_to_java (env, &record->obdFix, o);
  (*env)->DeleteLocalRef (env, o);
  o = sub (env, obj, recF.tpmsFix);
  tpmsfix_to_java (env, &record->tpmsFix, o);
  (*env)->DeleteLocalRef (env, o);
  (*env)->SetIntField (env, obj, recF.lapIndex, record->lapIndex);
  (*env)->SetLongField (env, obj, recF.distanceFromStart10, record->distanceFromStart10);
  (*env)->SetLongField (env, obj, recF.ticksFromStart100, record->ticksFromStart100);
}

void intermediates_from_java (JNIEnv *env, jobject obj, Intermediates *im)
{
  jlongArray a;

  if (obj == NULL)
    return;
  ensure (env, &intermediatesClass, FIXTYPES_PKG "IntermediatesType");
  memset (im, 0, sizeof (*im));
  a = (jlongArray)sub (env, obj, imF.intermediateTime100);
  if (a != NULL)
    (*env)->GetLongArrayRegion (env, a, 0, (*env)->GetArrayLength (env, a) < 8 ? (*env)->GetArrayLength (env, a) : 8,
                                (jlong *)im->intermediateTime100);
  (*env)->DeleteLocalRef (env, a);
  a = (jlongArray)sub (env, obj, imF.distanceFromStart10);
  if (a != NULL)
    (*env)->GetLongArrayRegion (env, a, 0, (*env)->GetArrayLength (env, a) < 8 ? (*env)->GetArrayLength (env, a) : 8,
                                (jlong *)im->distanceFromStart10);
  (*env)->DeleteLocalRef (env, a);
  im->numIntermediates = (*env)->GetShortField (env, obj, imF.numIntermediates);
}

void intermediates_to_java (JNIEnv *env, const Intermediates *im, jobject obj)
{
  jlongArray a;

  if (obj == NULL)
    return;
  ensure (env, &intermediatesClass, FIXTYPES_PKG "IntermediatesType");
  a = (*env)->NewLongArray (env, 8);
  (*env)->SetLongArrayRegion (env, a, 0, 8, (const jlong *)im->intermediateTime100);
  (*env)->SetObjectField (env, obj, imF.intermediateTime100, a);
  (*env)->DeleteLocalRef (env, a);
  a = (*env)->NewLongArray (env, 8);
  (*env)->SetLongArrayRegion (env, a, 0, 8, (const jlong *)im->distanceFromStart10);
  (*env)->SetObjectField (env, obj, imF.distanceFromStart10, a);
  (*env)->DeleteLocalRef (env, a);
  (*env)->SetShortField (env, obj, imF.numIntermediates, im->numIntermediates);
}

jobject coord_new (JNIEnv *env, const GPSCoordinate *c)
{
  jobject obj;

  ensure (env, &coordClass, FIXTYPES_PKG "GPSCoordinateType");
  obj = (*env)->NewObject (env, coordClass, coordCtor);
  coord_to_java (env, c, obj);
  return obj;
}

jobject gpsfix_new (JNIEnv *env, const GPSFix *fix)
{
  jobject obj;

  ensure (env, &gpsFixClass, FIXTYPES_PKG "GPSFixType");
  obj = (*env)->NewObject (env, gpsFixClass, gpsFixCtor);
  gpsfix_to_java (env, fix, obj);
  return obj;
}

jobject obdfix_new (JNIEnv *env, const OBDFix *fix)
{
  jobject obj;

  ensure (env, &obdFixClass, FIXTYPES_PKG "OBDFixType");
  obj = (*env)->NewObject (env, obdFixClass, obdFixCtor);
  obdfix_to_java (env, fix, obj);
  return obj;
}

jobject record_new (JNIEnv *env, const GPSRecord *record)
{
  jobject obj;

  ensure (env, &recordClass, FIXTYPES_PKG "GPSRecordType");
  obj = (*env)->NewObject (env, recordClass, recordCtor);
  record_to_java (env, record, obj);
  return obj;
}

jobject intermediates_new (JNIEnv *env, const Intermediates *im)
{
  jobject obj;

  ensure (env, &intermediatesClass, FIXTYPES_PKG "IntermediatesType");
  obj = (*env)->NewObject (env, intermediatesClass, intermediatesCtor);
  intermediates_to_java (env, im, obj);
  return obj;
}
