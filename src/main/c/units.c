/* units.c: Units of GPSLibrary: unit conversion and formatting after the user's preferences; see units.h for the base units. */
#include "units.h"
#include "gpslib.h"
#include "prefs.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KM_PER_MILE 1.609344
#define M_PER_FOOT 0.3048
#define M_PER_NMILE 1852.0
#define PSI_PER_BAR 14.5037738
#define INHG_PER_HPA 0.0295299831
#define LB_PER_KG 2.20462262
#define L_PER_GALLON 3.785411784
#define LBFT_PER_NM 0.737562149
#define PS_PER_KW 1.35962162
#define HP_PER_KW 1.34102209
#define MM_PER_INCH 25.4
#define SQFT_PER_SQM 10.7639104
#define MPG_TIMES_L_PER_100KM 235.214583

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_obrivik_gpslibrary_utility_Units_##name

static int32_t rnd (double v) { return (int32_t) lround (v); }

bool units_metric (void) { return prefs_metric (); }

int32_t units_local_speed (int32_t speed10) { return units_metric () ? speed10 : rnd (speed10 / KM_PER_MILE); }

int32_t units_speed_from_local (int32_t local) { return units_metric () ? local : rnd (local * KM_PER_MILE); }

int units_local_pressure_fraction (void) { return units_metric () ? 100 : 10; }

int32_t units_local_pressure (int32_t pressure100) { return units_metric () ? pressure100 : rnd (pressure100 * PSI_PER_BAR / 10.0); }

int32_t units_pressure_from_local (int32_t local) { return units_metric () ? local : rnd (local * 10.0 / PSI_PER_BAR); }

int16_t units_local_temperature (int16_t c10) { return units_metric () ? c10 : (int16_t) rnd (c10 * 9.0 / 5.0 + 320); }

int16_t units_temperature_from_local (int16_t l10) { return units_metric () ? l10 : (int16_t) rnd ((l10 - 320) * 5.0 / 9.0); }

void units_mft_string (int64_t distance10, char *buf, size_t size)
{
  if (units_metric ())
    snprintf (buf, size, "%d m", rnd (distance10 / 10.0));
  else
    snprintf (buf, size, "%d ft", rnd (distance10 / 10.0 / M_PER_FOOT));
}

/* The unit names follow the user's system; power follows the power unit preference. */
FN (jboolean, UseMetricUnits) (JNIEnv *env, jclass cls) { return units_metric (); }
FN (jstring, SpeedUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "km/h" : "mph"); }
FN (jstring, NauticSpeedUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, "kn"); }
FN (jstring, DistanceUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "km" : "mi"); }
FN (jstring, NauticDistanceUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, "NM"); }
FN (jstring, TemperatureUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "°C" : "°F"); }
FN (jstring, WeightUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "kg" : "lb"); }
FN (jstring, VolumeUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "l" : "gal"); }
FN (jstring, ConsumptionUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "l/100km" : "mpg"); }
FN (jstring, TorqueUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "Nm" : "lb-ft"); }
FN (jstring, SmallSizeUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "mm" : "in"); }
FN (jstring, SmallAreaUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "m²" : "sq ft"); }
FN (jstring, PressureUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "bar" : "psi"); }
FN (jstring, AtmosphericPressureUnitStr) (JNIEnv *env, jclass cls) { return gl_jstr (env, units_metric () ? "hPa" : "inHg"); }
FN (jstring, PowerUnitStr) (JNIEnv *env, jclass cls)
{
  static const char *names[] = { "kW", "PS", "hp" };
  int u = prefs_power_unit ();
  return gl_jstr (env, names[u >= 0 && u < 3 ? u : 0]);
}
/* useLongUnits: km / mi instead of m / ft. */
FN (jstring, HeightUnitStr) (JNIEnv *env, jclass cls, jboolean useLongUnits)
{
  if (units_metric ())
    return gl_jstr (env, useLongUnits ? "km" : "m");
  return gl_jstr (env, useLongUnits ? "mi" : "ft");
}

/* ---- speed (base 1/10 km/h) ---- */
FN (jint, localSpeedFromSpeed) (JNIEnv *env, jclass cls, jint speed10) { return units_local_speed (speed10); }
FN (jint, speedFromLocalSpeed) (JNIEnv *env, jclass cls, jint local) { return units_speed_from_local (local); }
FN (jint, speedFromMPHSpeed) (JNIEnv *env, jclass cls, jint mph10) { return rnd (mph10 * KM_PER_MILE); }
FN (jdouble, SpeedToKmhMph) (JNIEnv *env, jclass cls, jint speed10) { return units_metric () ? speed10 / 10.0 : speed10 / 10.0 / KM_PER_MILE; }

/* Callers pass (speed, precise, withUnit): precise shows one decimal. 65535 marks no speed ("-"). */
FN (jstring, SpeedToStr) (JNIEnv *env, jclass cls, jint speed10, jboolean precise, jboolean withUnit)
{
  char buf[48];
  if (speed10 == 65535)
    snprintf (buf, sizeof buf, "-");
  else if (precise)
    snprintf (buf, sizeof buf, "%.1f", units_local_speed (speed10) / 10.0);
  else
    snprintf (buf, sizeof buf, "%d", rnd (units_local_speed (speed10) / 10.0));
  if (withUnit)
    strcat (buf, units_metric () ? " km/h" : " mph");
  return gl_jstr (env, buf);
}

FN (jstring, SpeedToNauticStr) (JNIEnv *env, jclass cls, jint speed10, jboolean withUnit)
{
  return gl_jstrf (env, "%.1f%s", speed10 / 10.0 * 1000.0 / M_PER_NMILE, withUnit ? " kn" : "");
}

/* ---- distance (base 1/10 m) ---- */
static double km_mi (int64_t d10) { return units_metric () ? d10 / 10000.0 : d10 / 10000.0 / KM_PER_MILE; }

FN (jdouble, DistanceToKmMi) (JNIEnv *env, jclass cls, jlong d10) { return km_mi (d10); }
FN (jdouble, DistanceToMi) (JNIEnv *env, jclass cls, jlong d10) { return d10 / 10000.0 / KM_PER_MILE; }
FN (jlong, KmMiToDistance) (JNIEnv *env, jclass cls, jdouble kmmi) { return llround (units_metric () ? kmmi * 10000.0 : kmmi * 10000.0 * KM_PER_MILE); }
/* A round step of the scale in tenths of the local small unit (dm or 1/10 ft), in 1/10 m. */
FN (jlong, DmBaseToUnitBase) (JNIEnv *env, jclass cls, jlong base) { return units_metric () ? base : llround (base * M_PER_FOOT); }

/* useLongUnits false lets short distances show in m / ft (below 1 km / 0.1 mi). */
FN (jstring, DistanceToStrKmMi) (JNIEnv *env, jclass cls, jlong d10, jboolean withUnit, jboolean useLongUnits)
{
  bool metric = units_metric ();
  double v = km_mi (d10);
  char buf[64];
  const char *unit;
  if (!useLongUnits && fabs (v) < (metric ? 1.0 : 0.1)) {
    snprintf (buf, sizeof buf, "%d", rnd (metric ? d10 / 10.0 : d10 / 10.0 / M_PER_FOOT));
    unit = metric ? " m" : " ft";
  }
  else {
    snprintf (buf, sizeof buf, "%.*f", fabs (v) < 100 ? 2 : fabs (v) < 1000 ? 1 : 0, v);
    unit = metric ? " km" : " mi";
  }
  if (withUnit)
    strcat (buf, unit);
  return gl_jstr (env, buf);
}

FN (jstring, DistanceToNMi) (JNIEnv *env, jclass cls, jlong d10, jboolean withUnit, jint precision)
{
  return gl_jstrf (env, "%.*f%s", precision < 0 ? 0 : precision, d10 / 10.0 / M_PER_NMILE, withUnit ? " NM" : "");
}

/* Drops decimals of the number (and then its separator) until the text has at most `limit` characters. */
FN (jstring, LimitDistanceStr) (JNIEnv *env, jclass cls, jstring distanceStr, jint limit)
{
  char *s = gl_utf8 (env, distanceStr);
  if (!s)
    return NULL;
  char *dot = strchr (s, '.');
  if (dot) {
    char *end = dot + 1 + strspn (dot + 1, "0123456789");
    while ((int) strlen (s) > limit && end > dot) {
      end--;
      memmove (end, end + 1, strlen (end + 1) + 1);
      if (end == dot + 1) {
        end--;
        memmove (end, end + 1, strlen (end + 1) + 1);
      }
    }
  }
  jstring r = gl_jstr (env, s);
  free (s);
  return r;
}

/* ---- height (base 1/10 m) ---- */
FN (jdouble, HeightToMFt) (JNIEnv *env, jclass cls, jint h10) { return units_metric () ? h10 / 10.0 : h10 / 10.0 / M_PER_FOOT; }
FN (jint, FtToHeight) (JNIEnv *env, jclass cls, jdouble ft) { return rnd (ft * M_PER_FOOT * 10.0); }

/* m / ft; from 10 km / 1 mi on km / mi, and useLongUnits (may be null) tells which was taken. */
FN (jstring, HeightToStr) (JNIEnv *env, jclass cls, jint h10, jboolean withUnit, jobject useLongUnits)
{
  bool metric = units_metric ();
  double v = metric ? h10 / 10.0 : h10 / 10.0 / M_PER_FOOT;
  bool longUnits = fabs (v) >= (metric ? 10000.0 : 5280.0);
  char buf[48];
  if (longUnits)
    snprintf (buf, sizeof buf, "%.1f%s", v / (metric ? 1000.0 : 5280.0), withUnit ? (metric ? " km" : " mi") : "");
  else
    snprintf (buf, sizeof buf, "%d%s", rnd (v), withUnit ? (metric ? " m" : " ft") : "");
  if (useLongUnits)
    gl_out_boolean (env, useLongUnits, longUnits);
  return gl_jstr (env, buf);
}

/* ---- temperature (base 1/10 °C) ---- */
FN (jshort, temperatureFromF) (JNIEnv *env, jclass cls, jshort f10) { return (jshort) rnd ((f10 - 320) * 5.0 / 9.0); }
FN (jshort, localTemperatureFromTemperature) (JNIEnv *env, jclass cls, jshort c10) { return units_local_temperature (c10); }
FN (jshort, localDeltaTemperatureFromTemperature) (JNIEnv *env, jclass cls, jshort d10) { return units_metric () ? d10 : (jshort) rnd (d10 * 9.0 / 5.0); }

/* ---- acceleration (base 1/100 g) ---- */
FN (jstring, AccelerationToStr) (JNIEnv *env, jclass cls, jshort a100) { return gl_jstrf (env, "%.2f g", a100 / 100.0); }
/* To the nearest 0.05 g. */
FN (jshort, roundAcceleration) (JNIEnv *env, jclass cls, jshort a100) { return (jshort) (rnd (a100 / 5.0) * 5); }

/* ---- weight, volume, consumption, torque, power ---- */
FN (jint, localWeightFromWeight) (JNIEnv *env, jclass cls, jint kg) { return units_metric () ? kg : rnd (kg * LB_PER_KG); }
FN (jint, weightFromLocalWeight) (JNIEnv *env, jclass cls, jint local) { return units_metric () ? local : rnd (local / LB_PER_KG); }
FN (jint, localVolumeFromVolume) (JNIEnv *env, jclass cls, jint l) { return units_metric () ? l : rnd (l / L_PER_GALLON); }
FN (jint, volumeFromLocalVolume) (JNIEnv *env, jclass cls, jint local) { return units_metric () ? local : rnd (local * L_PER_GALLON); }
/* 1/10 l per 100 km to 1/10 mpg (US). */
FN (jint, mpg10FromVolumePer100km) (JNIEnv *env, jclass cls, jint v10) { return v10 > 0 ? rnd (MPG_TIMES_L_PER_100KM * 100.0 / v10) : 0; }
FN (jint, localTorqueFromTorque) (JNIEnv *env, jclass cls, jint nm) { return units_metric () ? nm : rnd (nm * LBFT_PER_NM); }
FN (jint, torqueFromLocalTorque) (JNIEnv *env, jclass cls, jint local) { return units_metric () ? local : rnd (local / LBFT_PER_NM); }

static double power_factor (void)
{
  switch (prefs_power_unit ()) {
  case 1: return PS_PER_KW;
  case 2: return HP_PER_KW;
  default: return 1.0;
  }
}
FN (jint, localPowerFromPower) (JNIEnv *env, jclass cls, jint kw) { return rnd (kw * power_factor ()); }
FN (jint, powerFromLocalPower) (JNIEnv *env, jclass cls, jint local) { return rnd (local / power_factor ()); }
FN (jdouble, PowerToPSHPKW) (JNIEnv *env, jclass cls, jshort kw) { return kw * power_factor (); }

/* ---- small sizes (base mm; local mm, or 1/10 in) and areas (base 1/1000 m²; local the same, or 1/100 sq ft) ---- */
FN (jint, localSmallSizeFraction) (JNIEnv *env, jclass cls) { return units_metric () ? 1 : 10; }
FN (jint, localSmallSizeFromSmallSize) (JNIEnv *env, jclass cls, jint mm) { return units_metric () ? mm : rnd (mm * 10.0 / MM_PER_INCH); }
FN (jint, smallSizeFromLocalSmallSize) (JNIEnv *env, jclass cls, jint local) { return units_metric () ? local : rnd (local * MM_PER_INCH / 10.0); }
/* mm (metres with `precision` decimals when precision > 0), or feet and inches (inches with decimals). */
FN (jstring, SmallSizeToStr) (JNIEnv *env, jclass cls, jint mm, jint precision)
{
  if (units_metric ())
    return precision > 0 ? gl_jstrf (env, "%.*f m", precision, mm / 1000.0) : gl_jstrf (env, "%d mm", mm);
  double in = mm / MM_PER_INCH;
  if (precision > 0)
    return gl_jstrf (env, "%.*f in", precision, in);
  int total = rnd (fabs (in));
  return gl_jstrf (env, "%s%d' %d\"", in < 0 ? "-" : "", total / 12, total % 12);
}
FN (jint, localSmallAreaFraction) (JNIEnv *env, jclass cls) { return units_metric () ? 1000 : 100; }
FN (jint, localSmallAreaFromSmallArea) (JNIEnv *env, jclass cls, jint a1000) { return units_metric () ? a1000 : rnd (a1000 * SQFT_PER_SQM / 10.0); }
FN (jint, smallAreaFromLocalSmallArea) (JNIEnv *env, jclass cls, jint local) { return units_metric () ? local : rnd (local * 10.0 / SQFT_PER_SQM); }
FN (jstring, SmallAreaToSqMFtStr) (JNIEnv *env, jclass cls, jint a1000)
{
  if (units_metric ())
    return gl_jstrf (env, "%.2f m²", a1000 / 1000.0);
  return gl_jstrf (env, "%.1f sq ft", a1000 / 1000.0 * SQFT_PER_SQM);
}

/* ---- pressure (tyres: base 1/100 bar; atmosphere: hPa) ---- */
FN (jint, localPressureFraction) (JNIEnv *env, jclass cls) { return units_local_pressure_fraction (); }
/* bar with two decimals or psi with one. The callers' second value (154 for boost, 32767 for tyres) has
   no meaning that they show, so it does not change the text. */
FN (jstring, PressureToStr) (JNIEnv *env, jclass cls, jshort pressure100, jshort baseUnitsPerStep, jboolean withUnit)
{
  if (units_metric ())
    return gl_jstrf (env, "%.2f%s", pressure100 / 100.0, withUnit ? " bar" : "");
  return gl_jstrf (env, "%.1f%s", pressure100 / 100.0 * PSI_PER_BAR, withUnit ? " psi" : "");
}
FN (jstring, AtmosphericPressureToStr) (JNIEnv *env, jclass cls, jint hPa, jboolean withUnit)
{
  if (units_metric ())
    return gl_jstrf (env, "%d%s", hPa, withUnit ? " hPa" : "");
  return gl_jstrf (env, "%.2f%s", hPa * INHG_PER_HPA, withUnit ? " inHg" : "");
}

/* ---- lithium cell: charge in % against voltage in 1/100 V (3.0 V empty, 4.2 V full, linear between the points) ---- */
static const int cell_v100[] = { 300, 345, 368, 374, 377, 379, 382, 387, 392, 398, 406, 420 };
static const int cell_pct[]  = {   0,   5,  10,  20,  30,  40,  50,  60,  70,  80,  90, 100 };
#define CELL_POINTS ((int) (sizeof cell_pct / sizeof cell_pct[0]))

static int interpolate (const int *x, const int *y, int v)
{
  if (v <= x[0])
    return y[0];
  for (int i = 1; i < CELL_POINTS; i++)
    if (v <= x[i])
      return y[i - 1] + rnd ((double) (v - x[i - 1]) * (y[i] - y[i - 1]) / (x[i] - x[i - 1]));
  return y[CELL_POINTS - 1];
}
FN (jint, Battery100FromLithiumVoltage100) (JNIEnv *env, jclass cls, jint v100) { return interpolate (cell_v100, cell_pct, v100); }
FN (jint, Voltage100FromLithiumBattery100) (JNIEnv *env, jclass cls, jint pct) { return interpolate (cell_pct, cell_v100, pct); }

/* ---- sizes in bytes: "512 bytes", "1.5 KB", "12 MB" (1024 steps) ---- */
FN (jstring, BytesNumberToString) (JNIEnv *env, jclass cls, jlong bytes)
{
  static const char *names[] = { "KB", "MB", "GB", "TB" };
  if (bytes < 1024 && bytes > -1024)
    return gl_jstrf (env, "%lld bytes", (long long) bytes);
  double v = (double) bytes;
  int i = -1;
  while ((fabs (v) >= 1024.0 && i < 3)) {
    v /= 1024.0;
    i++;
  }
  return gl_jstrf (env, fabs (v) < 10.0 ? "%.1f %s" : "%.0f %s", v, names[i]);
}
