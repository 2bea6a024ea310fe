/* SensorConfiguration of GPSLibrary: a sensor's typed settings, kept in the app preferences. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"

#define MAX_CONFIGURATIONS 32

/* One definition. type: "boolean", "integer", "number", "string" or "enumeration(a,b,...)". */
typedef struct {
  char key[64];
  char name[96];
  char *type;
  short decimals;
  char reset[128];
  char placeholder[96];
  char value[128];
} ConfigEntry;

typedef struct {
  char sensorName[96];
  ConfigEntry entries[MAX_CONFIGURATIONS];
  int count;
} SensorConfig;

static SensorConfig *self_config (JNIEnv *env, jobject self)
{
  return GL_PEER (env, self, SensorConfig);
}

/* The preference that keeps a value: "SensorConfiguration.<sensor>.<key>". */
static void pref_key (const SensorConfig *c, const char *key, char *buf, size_t size)
{
  snprintf (buf, size, "SensorConfiguration.%s.%s", c->sensorName, key);
}

static ConfigEntry *find (SensorConfig *c, JNIEnv *env, jstring jkey)
{
  char key[64];
  int i;

  if (c == NULL || jkey == NULL)
    return NULL;
  gl_utf8_buf (env, jkey, key, sizeof key);
  for (i = 0; i < c->count; i++)
    if (strcmp (c->entries[i].key, key) == 0)
      return &c->entries[i];
  return NULL;
}

static void store_value (SensorConfig *c, ConfigEntry *e, const char *value)
{
  char k[192];

  snprintf (e->value, sizeof e->value, "%s", value != NULL ? value : "");
  pref_key (c, e->key, k, sizeof k);
  gl_pref_set_string (k, e->value);
}

/* A new definition (or the one with that key, redefined); its value is the stored one, else the reset value. */
static ConfigEntry *add (JNIEnv *env, jobject self, jstring jkey, jstring jname, const char *type, const char *reset)
{
  SensorConfig *c = self_config (env, self);
  ConfigEntry *e = find (c, env, jkey);
  char k[192], *stored;

  if (c == NULL || jkey == NULL)
    return NULL;
  if (e == NULL)
    {
      if (c->count == MAX_CONFIGURATIONS)
        return NULL;
      e = &c->entries[c->count++];
    }
  else
    free (e->type);
  memset (e, 0, sizeof *e);
  gl_utf8_buf (env, jkey, e->key, sizeof e->key);
  gl_utf8_buf (env, jname, e->name, sizeof e->name);
  e->type = strdup (type);
  snprintf (e->reset, sizeof e->reset, "%s", reset);
  pref_key (c, e->key, k, sizeof k);
  stored = gl_pref_get_string (k);
  snprintf (e->value, sizeof e->value, "%s", stored != NULL ? stored : reset);
  free (stored);
  return e;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_createPeer (JNIEnv *env, jclass cls, jstring sensorName)
{
  SensorConfig *c = calloc (1, sizeof *c);

  (void)cls;
  if (c != NULL)
    gl_utf8_buf (env, sensorName, c->sensorName, sizeof c->sensorName);
  return GL_HANDLE (c);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_finalizePeer (JNIEnv *env, jobject self)
{
  SensorConfig *c = self_config (env, self);
  int i;

  if (c == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  for (i = 0; i < c->count; i++)
    free (c->entries[i].type);
  free (c);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_addBooleanConfiguration (JNIEnv *env, jobject self, jstring key, jstring name, jboolean reset)
{
  add (env, self, key, name, "boolean", reset ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_addEnumerationConfiguration (JNIEnv *env, jobject self, jstring key, jstring name,
                                                                                                       jobjectArray choose, jint reset)
{
  char type[512] = "enumeration(", item[96], r[16];
  jsize i, n = choose != NULL ? (*env)->GetArrayLength (env, choose) : 0;

  for (i = 0; i < n; i++)
    {
      jstring s = (jstring)(*env)->GetObjectArrayElement (env, choose, i);

      gl_utf8_buf (env, s, item, sizeof item);
      if (s != NULL)
        (*env)->DeleteLocalRef (env, s);
      if (strlen (type) + strlen (item) + 3 < sizeof type)
        {
          if (i > 0)
            strcat (type, ",");
          strcat (type, item);
        }
    }
  strcat (type, ")");
  snprintf (r, sizeof r, "%d", (int)reset);
  add (env, self, key, name, type, r);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_addIntegerConfiguration (JNIEnv *env, jobject self, jstring key, jstring name, jshort reset)
{
  char r[16];

  snprintf (r, sizeof r, "%d", (int)reset);
  add (env, self, key, name, "integer", r);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_addNumberConfiguration (JNIEnv *env, jobject self, jstring key, jstring name,
                                                                                                  jshort decimals, jdouble reset)
{
  char r[64];
  ConfigEntry *e;

  snprintf (r, sizeof r, "%.*f", decimals >= 0 ? decimals : 6, reset);
  e = add (env, self, key, name, "number", r);
  if (e != NULL)
    e->decimals = decimals;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_addStringConfiguration (JNIEnv *env, jobject self, jstring key, jstring name,
                                                                                                  jstring reset, jstring placeholder)
{
  char r[128];
  ConfigEntry *e = add (env, self, key, name, "string", gl_utf8_buf (env, reset, r, sizeof r));

  if (e != NULL)
    gl_utf8_buf (env, placeholder, e->placeholder, sizeof e->placeholder);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_numConfigurations (JNIEnv *env, jobject self)
{
  SensorConfig *c = self_config (env, self);
  return c != NULL ? c->count : 0;
}

/* Definition `index`: key, type, decimals, name and placeholder (any holder may be null). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_getConfigurationDefinition (JNIEnv *env, jobject self, jint index, jobject key,
                                                                                                      jobject type, jobject decimals, jobject name, jobject placeholder)
{
  SensorConfig *c = self_config (env, self);
  ConfigEntry *e;

  if (c == NULL || index < 0 || index >= c->count)
    return;
  e = &c->entries[index];
  if (key != NULL)
    gl_out_string (env, key, e->key);
  if (type != NULL)
    gl_out_string (env, type, e->type);
  if (decimals != NULL)
    gl_out_short (env, decimals, e->decimals);
  if (name != NULL)
    gl_out_string (env, name, e->name[0] != '\0' ? e->name : NULL);
  if (placeholder != NULL)
    gl_out_string (env, placeholder, e->placeholder[0] != '\0' ? e->placeholder : NULL);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_getBooleanConfiguration (JNIEnv *env, jobject self, jstring key)
{
  ConfigEntry *e = find (self_config (env, self), env, key);
  return e != NULL && strcmp (e->value, "true") == 0;
}

JNIEXPORT jshort JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_getIntegerConfiguration (JNIEnv *env, jobject self, jstring key)
{
  ConfigEntry *e = find (self_config (env, self), env, key);
  return e != NULL ? (jshort)atoi (e->value) : 0;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_getStringConfiguration (JNIEnv *env, jobject self, jstring key)
{
  ConfigEntry *e = find (self_config (env, self), env, key);
  return e != NULL ? gl_jstr (env, e->value) : NULL;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_setBooleanConfiguration (JNIEnv *env, jobject self, jstring key, jboolean enabled)
{
  SensorConfig *c = self_config (env, self);
  ConfigEntry *e = find (c, env, key);

  if (e != NULL)
    store_value (c, e, enabled ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_setIntegerConfiguration (JNIEnv *env, jobject self, jstring key, jshort value)
{
  SensorConfig *c = self_config (env, self);
  ConfigEntry *e = find (c, env, key);
  char v[16];

  snprintf (v, sizeof v, "%d", (int)value);
  if (e != NULL)
    store_value (c, e, v);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_setStringConfiguration (JNIEnv *env, jobject self, jstring key, jstring value)
{
  SensorConfig *c = self_config (env, self);
  ConfigEntry *e = find (c, env, key);
  char v[128];

  if (e != NULL)
    store_value (c, e, gl_utf8_buf (env, value, v, sizeof v));
}

/* applyConfiguration: every value goes back to its reset value; else only the values that were never
   stored get theirs (and are stored). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorConfiguration_setDefaults (JNIEnv *env, jobject self, jboolean applyConfiguration)
{
  SensorConfig *c = self_config (env, self);
  int i;

  if (c == NULL)
    return;
  for (i = 0; i < c->count; i++)
    {
      ConfigEntry *e = &c->entries[i];
      char k[192];

      pref_key (c, e->key, k, sizeof k);
      if (applyConfiguration || !gl_pref_has (k))
        store_value (c, e, e->reset);
    }
}
