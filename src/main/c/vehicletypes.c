/* Vehicle types of GPSLibrary: the types, their classes, names and defaults. */
#include <ctype.h>
#include <stdio.h>
#include <string.h>
#include "gpslib.h"
#include "vehicles.h"

/* Class bits: 4 drivable (a primary vehicle), 8 towed (a secondary vehicle), 16 smart bike, 32 can tow,
   128 engine, 256 OBD road vehicle, 512 single track (leans in turns), 1024 motorbike, 32768 pedalled
   (cadence in place of RPM). Tire designation: 0 car (225/45 R17), 1 kart (11x4.50-5), 2 bicycle (26x2.10). */
#define DRIVE 4
#define TOWED 8
#define ENGINE (128 | 4)
#define ROAD (256 | 128 | 4)
static const struct VehicleTypeInfo {
  const char *name;
  int classes, tireDesignation, cW100, frontSurface1000, powerloss100;
} types[] = {
  { "Vehicles", 0, 0, 0, 0, 0 },
  { "Car", ROAD | 32, 0, 32, 2100, 15 },
  { "Motorbike", ROAD | 512 | 1024, 0, 60, 700, 10 },
  { "Kart", ENGINE, 1, 80, 600, 8 },
  { "Bicycle", ENGINE | 16 | 512 | 32768, 2, 90, 500, 5 },
  { "Horse", DRIVE, 0, 100, 1500, 0 },
  { "Ski", DRIVE, 0, 70, 500, 0 },
  { "Feet", DRIVE, 0, 100, 700, 0 },
  { "Speedboat", ENGINE, 0, 40, 2000, 20 },
  { "Sailboat", DRIVE, 0, 40, 3000, 0 },
  { "Jetski", ENGINE, 0, 60, 1000, 20 },
  { "4x4", ROAD | 32, 0, 42, 2800, 20 },
  { "Van", ROAD | 32, 0, 36, 3600, 18 },
  { "Motorhome", ROAD | 32, 0, 45, 6500, 20 },
  { "Caravan", TOWED, 0, 45, 5500, 0 },
  { "Trailer", TOWED, 0, 50, 3000, 0 },
  { "HorseTrailer", TOWED, 0, 50, 4500, 0 },
  { "Coach", ROAD | 32, 0, 60, 8000, 20 },
  { "Truck", ROAD | 32, 0, 65, 9000, 20 },
  { "Quad", ROAD | 32, 0, 80, 1200, 12 },
};
#define NUM_TYPES ((int)(sizeof types / sizeof types[0]))

static const struct VehicleTypeInfo *type_info (int type)
{
  return &types[type > 0 && type < NUM_TYPES ? type : 0];
}

bool vehicle_type_in_classes (int type, int classes)
{
  return (type_info (type)->classes & classes) != 0;
}

int vehicle_type_tire_designation (int type)
{
  return type_info (type)->tireDesignation;
}

int vehicle_default_cw100 (int type)
{
  return type_info (type)->cW100;
}

int vehicle_cw100 (const VehicleRecord *rec)
{
  return rec->cW100 > 0 ? rec->cW100 : vehicle_default_cw100 (rec->type);
}

/* Stored, else height x width x 0.84 (as VehicleType.frontSurface1000), else the type's default. */
int vehicle_front_surface1000 (const VehicleRecord *rec)
{
  int64_t fromBody = (int64_t)rec->bodyHeight1000 * rec->bodyWidth1000 * 84 / 100000;

  if (rec->frontSurface1000 > 0)
    return rec->frontSurface1000;
  return fromBody > 0 ? (int)fromBody : type_info (rec->type)->frontSurface1000;
}

int vehicle_powerloss100 (const VehicleRecord *rec)
{
  return rec->powerloss100 > 0 ? rec->powerloss100 : type_info (rec->type)->powerloss100;
}

/* The wheel of an axle; an axle without a size takes the other one's. */
const WheelRecord *vehicle_wheel (const VehicleRecord *rec, bool rear)
{
  const WheelRecord *w = rear ? &rec->rearWheels : &rec->frontWheels;

  return w->width1000 > 0 || w->circumference1000 > 0 ? w : rear ? &rec->frontWheels : &rec->rearWheels;
}

/* ---- natives ---- */

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_vehicleTypeInClasses (JNIEnv *env, jclass cls, jint type, jint classes)
{
  (void)env, (void)cls;
  return vehicle_type_in_classes (type, classes);
}

/* The types (1 up) that are in one of the classes, in type order. */
JNIEXPORT jintArray JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_vehiclesTypesForClasses (JNIEnv *env, jclass cls, jint classes)
{
  jint list[NUM_TYPES];
  int t, n = 0;

  (void)cls;
  for (t = 1; t < NUM_TYPES; t++)
    if (vehicle_type_in_classes (t, classes))
      list[n++] = t;
  return gl_int_array (env, list, n);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_vehicleTypeName (JNIEnv *env, jclass cls, jint type)
{
  (void)cls;
  return gl_jstr (env, type_info (type)->name);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_hasEngine (JNIEnv *env, jclass cls, jint type)
{
  (void)env, (void)cls;
  return vehicle_type_in_classes (type, 128);
}

/* An engine or pedals drive the wheels through gears. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_hasPowerTransmission (JNIEnv *env, jclass cls, jint type)
{
  (void)env, (void)cls;
  return vehicle_type_in_classes (type, 128 | 32768);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_vehicleTypeTireDesignation (JNIEnv *env, jclass cls, jint type)
{
  (void)env, (void)cls;
  return vehicle_type_tire_designation (type);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_defaultCW100ForVehiclesType (JNIEnv *env, jclass cls, jint type)
{
  (void)env, (void)cls;
  return vehicle_default_cw100 (type);
}

/* Engine types 0 unknown, 1 petrol, 2 diesel, 3 electric (Vehicles.kindThree: no displacement or intake). */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_engineTypeName (JNIEnv *env, jclass cls, jint engineType)
{
  static const char *const names[] = { "Unknown", "Petrol", "Diesel", "Electric" };

  (void)cls;
  return gl_jstr (env, engineType >= 0 && engineType < 4 ? names[engineType] : names[0]);
}

/* Intake types 0 unknown, 1 naturally aspirated, 2 turbocharged, 3 supercharged. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_intakeTypeName (JNIEnv *env, jclass cls, jint intakeType)
{
  static const char *const names[] = { "Unknown", "Naturally Aspirated", "Turbocharged", "Supercharged" };

  (void)cls;
  return gl_jstr (env, intakeType >= 0 && intakeType < 4 ? names[intakeType] : names[0]);
}

/* The maker from the world manufacturer identifier (the VIN's first three characters); null when unknown. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Vehicles_vehicleMakeFromVIN (JNIEnv *env, jclass cls, jstring vin)
{
  static const char *const makers[][2] = {
    { "WBA", "BMW" }, { "WBS", "BMW" }, { "WMW", "Mini" }, { "WVW", "Volkswagen" }, { "WV1", "Volkswagen" }, { "WV2", "Volkswagen" },
    { "WAU", "Audi" }, { "WUA", "Audi" }, { "WP0", "Porsche" }, { "WDB", "Mercedes-Benz" }, { "WDD", "Mercedes-Benz" },
    { "W0L", "Opel" }, { "WF0", "Ford" }, { "1FA", "Ford" }, { "1FT", "Ford" }, { "1G1", "Chevrolet" }, { "1GC", "Chevrolet" },
    { "VF1", "Renault" }, { "VF3", "Peugeot" }, { "VF7", "Citroen" }, { "ZFF", "Ferrari" }, { "ZAR", "Alfa Romeo" },
    { "ZFA", "Fiat" }, { "ZHW", "Lamborghini" }, { "SAJ", "Jaguar" }, { "SAL", "Land Rover" }, { "SCC", "Lotus" },
    { "YV1", "Volvo" }, { "YS3", "Saab" }, { "TMB", "Skoda" }, { "VSS", "Seat" }, { "JHM", "Honda" }, { "JH2", "Honda" },
    { "JT2", "Toyota" }, { "JTD", "Toyota" }, { "JN1", "Nissan" }, { "JM1", "Mazda" }, { "JF1", "Subaru" }, { "JS1", "Suzuki" },
    { "JYA", "Yamaha" }, { "JKA", "Kawasaki" }, { "KMH", "Hyundai" }, { "KNA", "Kia" }, { "5YJ", "Tesla" }, { "ZDM", "Ducati" },
    { "SMT", "Triumph" }, { "VBK", "KTM" }, { "1HD", "Harley-Davidson" },
  };
  char buf[32];
  size_t i;

  (void)cls;
  gl_utf8_buf (env, vin, buf, sizeof buf);
  for (i = 0; buf[i] && i < 3; i++)
    buf[i] = (char)toupper ((unsigned char)buf[i]);
  if (strlen (buf) < 3)
    return NULL;
  for (i = 0; i < sizeof makers / sizeof makers[0]; i++)
    if (strncmp (buf, makers[i][0], 3) == 0)
      return gl_jstr (env, makers[i][1]);
  return NULL;
}
