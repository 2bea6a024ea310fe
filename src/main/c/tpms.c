/* TPMS of GPSLibrary: tire positions of a TPMSFixType. */
#include <string.h>
#include "gpslib.h"
#include "fixtypes.h"

/* Tire positions: 1 not assigned, 2 front left, 3 front right, 4 rear left, 5 rear right, 6 front and 7 rear
   (motorbike), as TiresGadget lays them out. 0 marks an unused slot. */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_tirePositionTypeName (JNIEnv *env, jclass cls, jint position)
{
  static const char *names[] = { "None", "Unassigned", "Front Left", "Front Right", "Rear Left", "Rear Right", "Front", "Rear" };

  (void)cls;
  if (position >= 0 && position < (jint)(sizeof names / sizeof *names))
    return gl_jstr (env, names[position]);
  return gl_jstrf (env, "Position %d", position);
}

/* Every used slot goes back to "not assigned". */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_resetTirePositions (JNIEnv *env, jobject self)
{
  TPMSFix fix;
  int i;

  memset (&fix, 0, sizeof fix);
  tpmsfix_from_java (env, self, &fix);
  for (i = 0; i < 4; i++)
    if (fix.tires[i].position != 0)
      fix.tires[i].position = 1;
  tpmsfix_to_java (env, &fix, self);
}

/* Puts the tire of slot `index` at `position`; a tire already there takes the moved tire's old position (position 1
   may be held by several). The listener hears every slot whose position changed: handleUpdate(slot, position). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_TPMSFixType_moveTireAtIndexToTirePosition (JNIEnv *env, jobject self, jint index,
                                                                                                    jint position, jobject listener)
{
  jmethodID handle = NULL;
  bool moved[4] = { false, false, false, false };
  TPMSFix fix;
  int16_t old;
  int i;

  if (index < 0 || index >= 4)
    return;
  memset (&fix, 0, sizeof fix);
  tpmsfix_from_java (env, self, &fix);
  old = fix.tires[index].position;
  if (old == position)
    return;
  if (listener != NULL)
    {
      jclass cls = (*env)->GetObjectClass (env, listener);
      handle = (*env)->GetMethodID (env, cls, "handleUpdate", "(II)Z");
      (*env)->DeleteLocalRef (env, cls);
    }
  for (i = 0; i < 4 && position != 1; i++)
    if (i != index && fix.tires[i].position == position)
      {
        fix.tires[i].position = old;
        moved[i] = true;
      }
  fix.tires[index].position = (int16_t)position;
  moved[index] = true;
  tpmsfix_to_java (env, &fix, self);
  for (i = 0; i < 4 && handle != NULL && !(*env)->ExceptionCheck (env); i++)
    if (moved[i])
      (*env)->CallBooleanMethod (env, listener, handle, i, (jint)fix.tires[i].position);
}
