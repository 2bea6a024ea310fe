/* Wheels of GPSLibrary: WheelType, tyre sizes and their strings. */
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include "gpslib.h"
#include "vehicles.h"

#define MM_PER_INCH 25.4

static jclass wheelClass;
static jmethodID wheelCtor;
static struct { jfieldID width1000, ratioHeightWidth100, rimDiameterInches, speedRating, circumference1000; } wheelF;

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_WheelType_initIDs (JNIEnv *env, jclass cls)
{
  wheelClass = (jclass)(*env)->NewGlobalRef (env, cls);
  wheelCtor = (*env)->GetMethodID (env, cls, "<init>", "()V");
  wheelF.width1000 = (*env)->GetFieldID (env, cls, "width1000", "I");
  wheelF.ratioHeightWidth100 = (*env)->GetFieldID (env, cls, "ratioHeightWidth100", "S");
  wheelF.rimDiameterInches = (*env)->GetFieldID (env, cls, "rimDiameterInches", "S");
  wheelF.speedRating = (*env)->GetFieldID (env, cls, "speedRating", "Ljava/lang/String;");
  wheelF.circumference1000 = (*env)->GetFieldID (env, cls, "_circumference1000", "I");
}

void wheel_from_java (JNIEnv *env, jobject obj, WheelRecord *w)
{
  jstring rating;

  memset (w, 0, sizeof *w);
  if (obj == NULL)
    return;
  w->width1000 = (*env)->GetIntField (env, obj, wheelF.width1000);
  w->ratioHeightWidth100 = (*env)->GetShortField (env, obj, wheelF.ratioHeightWidth100);
  w->rimDiameterInches = (*env)->GetShortField (env, obj, wheelF.rimDiameterInches);
  w->circumference1000 = (*env)->GetIntField (env, obj, wheelF.circumference1000);
  rating = (jstring)(*env)->GetObjectField (env, obj, wheelF.speedRating);
  gl_utf8_buf (env, rating, w->speedRating, sizeof w->speedRating);
  (*env)->DeleteLocalRef (env, rating);
}

jobject wheel_new (JNIEnv *env, const WheelRecord *w)
{
  jobject obj;
  jstring rating;

  if (wheelClass == NULL)
    {
      jclass c = (*env)->FindClass (env, GL_PKG "model/WheelType"); /* runs initIDs */
      (*env)->DeleteLocalRef (env, c);
      if (wheelClass == NULL)
        return NULL;
    }
  obj = (*env)->NewObject (env, wheelClass, wheelCtor);
  if (obj == NULL)
    return NULL;
  (*env)->SetIntField (env, obj, wheelF.width1000, w->width1000);
  (*env)->SetShortField (env, obj, wheelF.ratioHeightWidth100, w->ratioHeightWidth100);
  (*env)->SetShortField (env, obj, wheelF.rimDiameterInches, w->rimDiameterInches);
  (*env)->SetIntField (env, obj, wheelF.circumference1000, w->circumference1000);
  rating = gl_jstr (env, w->speedRating);
  (*env)->SetObjectField (env, obj, wheelF.speedRating, rating);
  (*env)->DeleteLocalRef (env, rating);
  return obj;
}

/* Outer diameter: rim plus twice the sidewall (width times the height ratio). */
double wheel_tire_diameter1000 (const WheelRecord *w)
{
  return w->rimDiameterInches * MM_PER_INCH + 2.0 * w->width1000 * w->ratioHeightWidth100 / 100.0;
}

/* A wheel from outer diameter and width (inches), the rim whole inches below the sidewalls. */
static void wheel_from_inches (double diameter, double width, WheelRecord *w)
{
  double rim = floor (diameter - 2.0 * width + 0.5);

  memset (w, 0, sizeof *w);
  if (rim < 1)
    rim = 1;
  w->width1000 = (int32_t)lround (width * MM_PER_INCH);
  w->rimDiameterInches = (int16_t)rim;
  w->ratioHeightWidth100 = width > 0 ? (int16_t)lround ((diameter - rim) / 2.0 / width * 100.0) : 0;
  snprintf (w->speedRating, sizeof w->speedRating, "X");
}

/* Reads "225/45 R17 91Y" (car: width mm / ratio, rim inches, load index and speed rating), "11x4.50-5" (kart:
   diameter x width - rim, inches) or "26x2.10" (bicycle: diameter x width, inches). */
static bool wheel_parse (const char *s, WheelRecord *w)
{
  int width, ratio, rim, n = 0;
  double d, wd;
  const char *p;

  memset (w, 0, sizeof *w);
  if (sscanf (s, " %d / %d %n", &width, &ratio, &n) == 2 && n > 0)
    {
      for (p = s + n; *p && !isdigit ((unsigned char)*p); p++)
        ;
      if (sscanf (p, "%d%n", &rim, &n) != 1)
        return false;
      for (p += n; *p && !isalpha ((unsigned char)*p) && *p != '('; p++)
        ;
      w->width1000 = width;
      w->ratioHeightWidth100 = (int16_t)ratio;
      w->rimDiameterInches = (int16_t)rim;
      snprintf (w->speedRating, sizeof w->speedRating, "%.7s", p);
      for (n = (int)strlen (w->speedRating); n > 0 && isspace ((unsigned char)w->speedRating[n - 1]); n--)
        w->speedRating[n - 1] = 0;
      return true;
    }
  if (sscanf (s, " %lf x %lf - %d", &d, &wd, &rim) == 3)
    {
      wheel_from_inches (d, wd, w);
      w->rimDiameterInches = (int16_t)rim;
      w->ratioHeightWidth100 = wd > 0 ? (int16_t)lround ((d - rim) / 2.0 / wd * 100.0) : 0;
      return true;
    }
  if (sscanf (s, " %lf x %lf", &d, &wd) == 2)
    {
      wheel_from_inches (d, wd, w);
      return true;
    }
  return false;
}

/* The usual size of the tire designation (car 225/45 R17, kart 11x4.50-5, bicycle 26x2.10): what the wheel pickers
   propose for a vehicle that has no size yet. */
void wheel_default (int designation, WheelRecord *w)
{
  wheel_parse (designation == 1 ? "11x4.50-5" : designation == 2 ? "26x2.10" : "225/45 R17 91Y", w);
}

static void wheel_self (JNIEnv *env, jobject self, WheelRecord *w)
{
  wheel_from_java (env, self, w);
}

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_WheelType_wheelFromDiameterAndWidth (JNIEnv *env, jclass cls, jdouble diameter,
                                                                                                 jdouble width)
{
  WheelRecord w;

  (void)cls;
  wheel_from_inches (diameter, width, &w);
  return wheel_new (env, &w);
}

/* An unreadable or null string gives an empty (invalid) wheel. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_WheelType_wheelFromWheelString (JNIEnv *env, jclass cls, jstring wheel)
{
  WheelRecord w;
  char buf[64];

  (void)cls;
  gl_utf8_buf (env, wheel, buf, sizeof buf);
  if (!wheel_parse (buf, &w))
    memset (&w, 0, sizeof w);
  return wheel_new (env, &w);
}

/* In mm; a stored (measured) circumference is exact, else it is approximated from the size (approximated true). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_WheelType_tireCircumference1000 (JNIEnv *env, jobject self, jobject approximated)
{
  WheelRecord w;

  wheel_self (env, self, &w);
  if (w.circumference1000 > 0)
    {
      if (approximated != NULL)
        gl_out_boolean (env, approximated, JNI_FALSE);
      return w.circumference1000;
    }
  if (approximated != NULL)
    gl_out_boolean (env, approximated, JNI_TRUE);
  return (jint)lround (M_PI * wheel_tire_diameter1000 (&w));
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_gpslibrary_model_WheelType_tireDiameter1000 (JNIEnv *env, jobject self)
{
  WheelRecord w;

  wheel_self (env, self, &w);
  return wheel_tire_diameter1000 (&w);
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_gpslibrary_model_WheelType_rimDiameter1000 (JNIEnv *env, jobject self)
{
  WheelRecord w;

  wheel_self (env, self, &w);
  return w.rimDiameterInches * MM_PER_INCH;
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_gpslibrary_model_WheelType_tireWidth1000 (JNIEnv *env, jobject self)
{
  WheelRecord w;

  wheel_self (env, self, &w);
  return w.width1000;
}

/* The size in the notation of the tire designation: 0 car, 1 kart, 2 bicycle; null for a wheel without a width. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_WheelType_wheelString (JNIEnv *env, jobject self, jint designation)
{
  WheelRecord w;
  double diameter, width;

  wheel_self (env, self, &w);
  if (w.width1000 <= 0)
    return NULL;
  diameter = wheel_tire_diameter1000 (&w) / MM_PER_INCH;
  width = w.width1000 / MM_PER_INCH;
  switch (designation)
    {
    case 1:
      return gl_jstrf (env, "%.0fx%.2f-%d", diameter, width, w.rimDiameterInches);
    case 2:
      return gl_jstrf (env, "%.1fx%.2f", diameter, width);
    default:
      return gl_jstrf (env, "%d/%d R%d%s%s", w.width1000, w.ratioHeightWidth100, w.rimDiameterInches, w.speedRating[0] ? " " : "",
                       w.speedRating);
    }
}
