/* Vehicles of GPSLibrary: vehicle and event records in the store. */
#ifndef VEHICLES_H
#define VEHICLES_H

#include <stdbool.h>
#include <stdint.h>
#include <jni.h>
#include "store.h"

typedef struct {
  int32_t width1000;
  int16_t ratioHeightWidth100;
  int16_t rimDiameterInches;
  char speedRating[8];
  int32_t circumference1000;
} WheelRecord;

/* One vehicle: a record of table "Vehicles" (index = vehicle index; record 0 is the "no vehicle" entry). */
typedef struct {
  char countryCode[8], make[64], model[64], style[64], individualName[64], svin[32], vin[32], note[256];
  int32_t year, vehicleID, type;
  bool vehicleIDOriginalContributor, maintenanceOverdue;
  int64_t edmundsStyleID;
  int32_t maxRPM, maxTorqueRPM, maxPowerRPM, maxPower10, maxTorque10, displacement1000, tankVolume10, engineType, intakeType;
  int16_t volumetricEfficiency100, powerloss100, massfactor100;
  int32_t tags, minRPM, payload4, towingCapacity4, unladenWeight4, grossVehicleMass4, batteryCapacity, tongueWeight4;
  int32_t wheelbase1000, bodyLength1000, overhangFrontOrHitchLength1000, distanceHitchToAxles1000, bodyHeight1000, bodyWidth1000;
  int32_t frontSurface1000, cW100, driveRatio100, driveWheels, turningCircle10, shiftGearThreshold100, axles;
  int32_t gearRatios100[34];
  uint8_t speedAndCadenceSensorUUID[16];
  WheelRecord frontWheels, rearWheels;
} VehicleRecord;

/* One vehicle event: a record of table "VehicleEvents". type: 1 start offset, 2 maintenance definition,
   3 maintenance event, 4 ad hoc (VehicleEvents.VehicleEventType and its subclasses). */
typedef struct {
  int32_t vehicleIndex, type, eventClass;
  int64_t distance10;
  char note[256];
  char name[64];
  int64_t distanceAtStart10, secondsAtStart; /* start offset */
  bool resetMaintenance;
  int16_t maintenanceID;                     /* definition and event */
  bool closed;                               /* definition */
  int64_t distancePeriod10, firstDistancePeriod10;
  int16_t monthsPeriod, firstMonthsPeriod, resettingMaintenanceID;
  int64_t secondsEvent;                      /* event and ad hoc (palm local seconds) */
  bool done;                                 /* event */
} VehicleEventRecord;

struct Vehicles {
  StoreTable *vehicles;
  StoreTable *events;
};

/* The one Vehicles C object (Globals.getVehicles()), its tables opened on first use. */
struct Vehicles *vehicles_instance (void);
void vehicles_module_init (void);
void vehicles_module_shutdown (void);

int vehicles_count (struct Vehicles *v);
bool vehicles_get (struct Vehicles *v, int vehicleIndex, VehicleRecord *rec);
int vehicles_current (struct Vehicles *v);           /* 0 when none */
int vehicles_current_secondary (struct Vehicles *v); /* 0 when none */
/* Distance the vehicle has covered (1/10 m): its start offset plus its laps. */
int64_t vehicles_odometer10 (struct Vehicles *v, int vehicleIndex);
bool vehicles_maintenance_overdue (struct Vehicles *v, int vehicleIndex);

/* A vehicle as a <vehicle> tag of a vehicle file (Vehicles.exportLapTimerVehicleDB) gives it: every field, gears and wheels. */
void vehicle_from_xml (const char *tag, VehicleRecord *rec);

/* The name shown for a vehicle: its own name, else make, model and year. */
void vehicle_name (const VehicleRecord *rec, char *buf, size_t size);

/* Vehicle types (vehicletypes.c): class bits, tire designation and the type's defaults. */
bool vehicle_type_in_classes (int type, int classes);
int vehicle_type_tire_designation (int type);
int vehicle_default_cw100 (int type);
int vehicle_cw100 (const VehicleRecord *rec);
int vehicle_front_surface1000 (const VehicleRecord *rec);
int vehicle_powerloss100 (const VehicleRecord *rec);
const WheelRecord *vehicle_wheel (const VehicleRecord *rec, bool rear);

/* WheelType marshalling and maths (wheel.c); lengths in mm. */
void wheel_from_java (JNIEnv *env, jobject obj, WheelRecord *w);
jobject wheel_new (JNIEnv *env, const WheelRecord *w);
double wheel_tire_diameter1000 (const WheelRecord *w);
void wheel_default (int designation, WheelRecord *w);

#endif
