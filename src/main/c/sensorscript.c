/* Script and SensorScript of GPSLibrary: Lua sensor scripts (.hscrl) run with Debian's liblua5.4.

   A script is a Lua chunk. It names what it is for in the global `purpose` ("sensor.btle", "sensor.wifi",
   "sensor.bt"; a string or a list of them) and may set `author` and `version`. It describes its sensor in the
   table `sensor`, whose modules sensor.gnss, sensor.engine, sensor.tpms, sensor.btle and sensor.wifi exist
   from the start:
     sensor.types = {1, 3}             sensor types (1 GPS, 2 acceleration, 3 OBD, 6 TPMS); sensor.trace: trace id
     sensor.nameprefix, sensor.customizable, sensor.updaterate10, sensor.heartbeat (seconds)
     sensor.gnss.nmea = true           the script hands NMEA text to parsenmea(); sensor.gnss.gpsonly
     sensor.engine.elm327 = "dialog" | "streaming"   ELM327 text to parseelm327(); else channels are queued
     sensor.engine.obdonly, sensor.tpms.tires, sensor.tpms.timeout (seconds)
     sensor.configuration = {{name=, type="boolean"|"integer"|"number"|"string"|"enumeration", digits=,
                              values={...}, title=, hint=, default=}, ...}
     sensor.wifi.connections = {{network="ip"|"multicast"|"udpserver"|"bt", host=, port=}, ...}
     sensor.btle.name (name pattern), sensor.btle.enabled, sensor.btle.characteristics =
                              {{service=, uuid=, notify=, optional=}, ...}
   The app calls the script's functions when they exist: sensorInit() (false: the sensor is not used),
   onConnect(), onDisconnect(), onHeartbeat(), onConfigurationsChanged(), bytesRead(data),
   writeBytes(data), characteristicValueChanged(uuid, value, peripheral), rssiRead(rssi, peripheral),
   btleOnConnect(peripheral), onDefaultTirePosition(name), onLocalizedDescription(sensorType) and
   configurationChanged(name, type, value) (sensor.config[name] holds each value too).
   The script calls: queuechannelset(values, module) (module sensor.gnss: latitude, longitude, speed km/h,
   course, height m, satellites, hdop, time (Unix seconds), valid; sensor.engine: [channel] = value and vin;
   sensor.tpms: position, pressure, temperature, acceleration), parsenmea(text), parseelm327(text),
   send(bytes), addsatellite(id, snr, azimuth, elevation), reservesatellites(n), commitsatellites(),
   setbattery(percent), log(text). */
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>
#include "gpslib.h"
#include "fixtypes.h"
#include "importexport.h"

typedef struct {
  lua_State *L;
  jobject sensor;  /* global ref to the Sensor (a ScriptedSensor), NULL for a purpose check */
  bool loaded;
  char path[512];
} ScriptPeer;

static ScriptPeer *self_script (JNIEnv *env, jobject self)
{
  return GL_PEER (env, self, ScriptPeer);
}

static void script_error (ScriptPeer *p, const char *error)
{
  const char *name = strrchr (p->path, '/');

  gl_system_log ("script %s: %s", name != NULL ? name + 1 : p->path, error);
}

/* ---- calls from the script into its sensor ---- */

static ScriptPeer *peer_of (lua_State *L)
{
  return lua_touserdata (L, lua_upvalueindex (1));
}

/* Calls sensor.<name><sig> with the arguments given; false when there is no sensor or no such method. */
static bool call_sensor (ScriptPeer *p, const char *name, const char *sig, jvalue *args, jvalue *result)
{
  JNIEnv *env = gl_env ();
  jclass cls;
  jmethodID mid;
  char ret;

  if (p->sensor == NULL)
    return false;
  cls = (*env)->GetObjectClass (env, p->sensor);
  mid = (*env)->GetMethodID (env, cls, name, sig);
  (*env)->DeleteLocalRef (env, cls);
  if (mid == NULL)
    {
      gl_check_exception (env);
      return false;
    }
  ret = strchr (sig, ')')[1];
  if (ret == 'Z')
    result->z = (*env)->CallBooleanMethodA (env, p->sensor, mid, args);
  else
    (*env)->CallVoidMethodA (env, p->sensor, mid, args);
  return !gl_check_exception (env);
}

static jbyteArray bytes_arg (JNIEnv *env, lua_State *L, int index)
{
  size_t len;
  const char *s = luaL_checklstring (L, index, &len);
  jbyteArray a = (*env)->NewByteArray (env, (jsize)len);

  if (a != NULL)
    (*env)->SetByteArrayRegion (env, a, 0, (jsize)len, (const jbyte *)s);
  return a;
}

static int bytes_call (lua_State *L, const char *method)
{
  JNIEnv *env = gl_env ();
  jvalue arg, res;

  arg.l = bytes_arg (env, L, 1);
  res.z = JNI_FALSE;
  call_sensor (peer_of (L), method, "([B)V", &arg, &res);
  (*env)->DeleteLocalRef (env, arg.l);
  return 0;
}

static int l_parsenmea (lua_State *L) { return bytes_call (L, "parseNMEA"); }
static int l_parseelm327 (lua_State *L) { return bytes_call (L, "parseELM327"); }

static int l_send (lua_State *L)
{
  JNIEnv *env = gl_env ();
  jvalue arg, res;

  arg.l = bytes_arg (env, L, 1);
  res.z = JNI_FALSE;
  call_sensor (peer_of (L), "sendBytes", "([B)Z", &arg, &res);
  (*env)->DeleteLocalRef (env, arg.l);
  lua_pushboolean (L, res.z);
  return 1;
}

static double field_number (lua_State *L, int table, const char *name, double def)
{
  double v;

  lua_getfield (L, table, name);
  v = lua_isnumber (L, -1) ? lua_tonumber (L, -1) : def;
  lua_pop (L, 1);
  return v;
}

/* Which module (sensor.gnss, sensor.engine, sensor.tpms, or its name) the value at index is. */
static bool is_module (lua_State *L, int index, const char *name)
{
  bool same;

  if (lua_type (L, index) == LUA_TSTRING)
    return strcmp (lua_tostring (L, index), name) == 0;
  lua_getglobal (L, "sensor");
  lua_getfield (L, -1, name);
  same = lua_rawequal (L, -1, index);
  lua_pop (L, 2);
  return same;
}

static int l_queuechannelset (lua_State *L)
{
  ScriptPeer *p = peer_of (L);
  JNIEnv *env = gl_env ();
  jvalue args[4], res;

  luaL_checktype (L, 1, LUA_TTABLE);
  if (is_module (L, 2, "gnss"))
    {
      GPSFix fix;
      bool valid;

      gpsfix_reset (&fix);
      lua_getfield (L, 1, "valid");
      valid = lua_isnil (L, -1) || lua_toboolean (L, -1);
      lua_pop (L, 1);
      fix.pos.latitude = field_number (L, 1, "latitude", 0);
      fix.pos.longitude = field_number (L, 1, "longitude", 0);
      fix.gpsSpeed10 = (int32_t)(field_number (L, 1, "speed", 0) * 10.0 + 0.5);
      fix.direction10 = (int32_t)(field_number (L, 1, "course", 0) * 10.0 + 0.5);
      fix.height10 = (int32_t)(field_number (L, 1, "height", 0) * 10.0);
      fix.satellites = (int16_t)field_number (L, 1, "satellites", 0);
      fix.HDOP100 = (int32_t)(field_number (L, 1, "hdop", 0) * 100.0 + 0.5);
      {
        double t = field_number (L, 1, "time", (double)time (NULL));

        fix.recSeconds = (int64_t)t + GL_PALM_EPOCH_OFFSET;
        fix.recHundredsSeconds = (int16_t)((t - (double)(int64_t)t) * 100.0);
      }
      args[0].l = valid ? gpsfix_new (env, &fix) : NULL;
      call_sensor (p, "queueGPSFix", "(L" FIXTYPES_PKG "GPSFixType;)V", args, &res);
      if (args[0].l != NULL)
        (*env)->DeleteLocalRef (env, args[0].l);
    }
  else if (is_module (L, 2, "engine"))
    {
      bool withVIN = false;

      lua_pushnil (L);
      while (lua_next (L, 1) != 0)
        {
          if (lua_isinteger (L, -2) && lua_isnumber (L, -1))
            {
              args[0].i = (jint)lua_tointeger (L, -2);
              args[1].d = lua_tonumber (L, -1);
              call_sensor (p, "queueOBDChannel", "(ID)V", args, &res);
            }
          else if (lua_type (L, -2) == LUA_TSTRING && strcmp (lua_tostring (L, -2), "vin") == 0 && lua_isstring (L, -1))
            {
              args[0].l = gl_jstr (env, lua_tostring (L, -1));
              call_sensor (p, "queueOBDVINChannel", "(Ljava/lang/String;)V", args, &res);
              (*env)->DeleteLocalRef (env, args[0].l);
              withVIN = true;
            }
          lua_pop (L, 1);
        }
      args[0].z = withVIN;
      call_sensor (p, "finishOBDChannelSet", "(Z)V", args, &res);
    }
  else if (is_module (L, 2, "tpms"))
    {
      jclass cls = gl_class (env, FIXTYPES_PKG "TPMSFixType$TPMSTireType");
      jmethodID ctor = cls != NULL ? (*env)->GetMethodID (env, cls, "<init>", "()V") : NULL;
      jfieldID position = cls != NULL ? (*env)->GetFieldID (env, cls, "position", "S") : NULL;

      if (ctor == NULL || position == NULL)
        {
          gl_check_exception (env);
          return 0;
        }
      args[0].l = (*env)->NewObject (env, cls, ctor);
      (*env)->SetShortField (env, args[0].l, position, (jshort)field_number (L, 1, "position", 0));
      args[1].i = (jint)field_number (L, 1, "pressure", 0);
      args[2].i = (jint)field_number (L, 1, "temperature", 0);
      args[3].i = (jint)field_number (L, 1, "acceleration", 0);
      call_sensor (p, "queueTire", "(L" FIXTYPES_PKG "TPMSFixType$TPMSTireType;III)V", args, &res);
      (*env)->DeleteLocalRef (env, args[0].l);
    }
  else
    return luaL_error (L, "queuechannelset: unknown module");
  return 0;
}

static int l_addsatellite (lua_State *L)
{
  JNIEnv *env = gl_env ();
  jclass cls = gl_class (env, FIXTYPES_PKG "GPSSatellites$GPSSatelliteType");
  jmethodID ctor = cls != NULL ? (*env)->GetMethodID (env, cls, "<init>", "()V") : NULL;
  static const char *const names[] = { "nmeaID", "signalStrength", "azimut", "height" };
  jvalue arg, res;
  int i;

  if (ctor == NULL)
    {
      gl_check_exception (env);
      return 0;
    }
  arg.l = (*env)->NewObject (env, cls, ctor);
  for (i = 0; i < 4; i++)
    (*env)->SetIntField (env, arg.l, (*env)->GetFieldID (env, cls, names[i], "I"), (jint)luaL_optinteger (L, i + 1, 0));
  call_sensor (peer_of (L), "addSatellite", "(L" FIXTYPES_PKG "GPSSatellites$GPSSatelliteType;)V", &arg, &res);
  (*env)->DeleteLocalRef (env, arg.l);
  return 0;
}

static int l_reservesatellites (lua_State *L)
{
  jvalue arg, res;

  arg.i = (jint)luaL_checkinteger (L, 1);
  call_sensor (peer_of (L), "reserveSatelliteTracked", "(I)V", &arg, &res);
  return 0;
}

static int l_commitsatellites (lua_State *L)
{
  jvalue res;

  call_sensor (peer_of (L), "commitSatellitesTracked", "()V", NULL, &res);
  return 0;
}

static int l_setbattery (lua_State *L)
{
  jvalue arg, res;

  arg.i = (jint)luaL_checkinteger (L, 1);
  call_sensor (peer_of (L), "setBatteryLevel100", "(I)V", &arg, &res);
  return 0;
}

static int l_log (lua_State *L)
{
  gl_trace (49, 4, "script: %s", luaL_checkstring (L, 1));
  return 0;
}

/* ---- the Lua state ---- */

static void open_script (ScriptPeer *p, const char *path)
{
  static const luaL_Reg fns[] = {
    { "queuechannelset", l_queuechannelset }, { "parsenmea", l_parsenmea }, { "parseelm327", l_parseelm327 },
    { "send", l_send }, { "addsatellite", l_addsatellite }, { "reservesatellites", l_reservesatellites },
    { "commitsatellites", l_commitsatellites }, { "setbattery", l_setbattery }, { "log", l_log }, { NULL, NULL }
  };
  static const char *const modules[] = { "gnss", "engine", "tpms", "btle", "wifi", "config" };
  size_t i;

  snprintf (p->path, sizeof p->path, "%s", path != NULL ? path : "");
  p->L = luaL_newstate ();
  if (p->L == NULL)
    return;
  luaL_openlibs (p->L);
  lua_pushglobaltable (p->L);
  lua_pushlightuserdata (p->L, p);
  luaL_setfuncs (p->L, fns, 1);
  lua_pop (p->L, 1);
  lua_newtable (p->L);
  for (i = 0; i < sizeof modules / sizeof modules[0]; i++)
    {
      lua_newtable (p->L);
      lua_setfield (p->L, -2, modules[i]);
    }
  lua_setglobal (p->L, "sensor");
  if (luaL_dofile (p->L, p->path) != LUA_OK)
    {
      script_error (p, lua_tostring (p->L, -1));
      lua_pop (p->L, 1);
      return;
    }
  p->loaded = true;
}

static void close_script (ScriptPeer *p)
{
  if (p->L != NULL)
    lua_close (p->L);
  p->L = NULL;
}

/* Pushes the global function `name` and returns true; false (nothing pushed) when the script has none. */
static bool push_function (ScriptPeer *p, const char *name)
{
  if (p == NULL || !p->loaded)
    return false;
  if (lua_getglobal (p->L, name) == LUA_TFUNCTION)
    return true;
  lua_pop (p->L, 1);
  return false;
}

/* Calls the function pushed before its nargs arguments; its nres results stay on the stack (false, and
   nothing left, on an error). */
static bool call (ScriptPeer *p, int nargs, int nres)
{
  if (lua_pcall (p->L, nargs, nres, 0) == LUA_OK)
    return true;
  script_error (p, lua_tostring (p->L, -1));
  lua_pop (p->L, 1);
  return false;
}

static void call_handler (ScriptPeer *p, const char *name)
{
  if (push_function (p, name))
    call (p, 0, 0);
}

/* Pushes sensor.<module>.<name> (module NULL: sensor.<name>); returns its type. */
static int push_setting (ScriptPeer *p, const char *module, const char *name)
{
  lua_getglobal (p->L, "sensor");
  if (module != NULL)
    {
      lua_getfield (p->L, -1, module);
      lua_remove (p->L, -2);
    }
  if (!lua_istable (p->L, -1))
    {
      lua_pop (p->L, 1);
      lua_pushnil (p->L);
      return LUA_TNIL;
    }
  lua_getfield (p->L, -1, name);
  lua_remove (p->L, -2);
  return lua_type (p->L, -1);
}

static bool setting_bool (ScriptPeer *p, const char *module, const char *name, bool def)
{
  bool v;

  if (p == NULL || !p->loaded)
    return def;
  v = push_setting (p, module, name) == LUA_TNIL ? def : lua_toboolean (p->L, -1);
  lua_pop (p->L, 1);
  return v;
}

static double setting_number (ScriptPeer *p, const char *module, const char *name, double def)
{
  double v;

  if (p == NULL || !p->loaded)
    return def;
  v = push_setting (p, module, name) == LUA_TNUMBER ? lua_tonumber (p->L, -1) : def;
  lua_pop (p->L, 1);
  return v;
}

/* A malloc'd copy of string setting sensor.<module>.<name>, or NULL. */
static char *setting_string (ScriptPeer *p, const char *module, const char *name)
{
  char *v = NULL;

  if (p == NULL || !p->loaded)
    return NULL;
  if (push_setting (p, module, name) == LUA_TSTRING)
    v = strdup (lua_tostring (p->L, -1));
  lua_pop (p->L, 1);
  return v;
}

/* The string field `name` of the table on top of the stack as a Java string (null when absent). */
static jstring field_jstring (JNIEnv *env, lua_State *L, const char *name)
{
  jstring s;

  lua_getfield (L, -1, name);
  s = lua_isstring (L, -1) ? gl_jstr (env, lua_tostring (L, -1)) : NULL;
  lua_pop (L, 1);
  return s;
}

static bool field_bool (lua_State *L, const char *name)
{
  bool v;

  lua_getfield (L, -1, name);
  v = lua_toboolean (L, -1);
  lua_pop (L, 1);
  return v;
}

/* ---- Script ---- */

/* True when the script at path runs and names `purpose` in its global `purpose`. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Script_scriptHasPurpose (JNIEnv *env, jclass cls, jstring jpath, jstring jpurpose)
{
  ScriptPeer p;
  char path[512], purpose[64];
  bool has = false;

  (void)cls;
  memset (&p, 0, sizeof p);
  gl_utf8_buf (env, jpath, path, sizeof path);
  gl_utf8_buf (env, jpurpose, purpose, sizeof purpose);
  open_script (&p, path);
  if (p.loaded)
    {
      int type = lua_getglobal (p.L, "purpose");

      if (type == LUA_TSTRING)
        has = strcmp (lua_tostring (p.L, -1), purpose) == 0;
      else if (type == LUA_TTABLE)
        {
          lua_Integer i, n = (lua_Integer)lua_rawlen (p.L, -1);

          for (i = 1; i <= n && !has; i++)
            {
              lua_rawgeti (p.L, -1, i);
              has = lua_isstring (p.L, -1) && strcmp (lua_tostring (p.L, -1), purpose) == 0;
              lua_pop (p.L, 1);
            }
        }
    }
  close_script (&p);
  return has;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_Script_finalizePeer (JNIEnv *env, jobject self)
{
  ScriptPeer *p = self_script (env, self);

  if (p == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  close_script (p);
  if (p->sensor != NULL)
    (*env)->DeleteGlobalRef (env, p->sensor);
  free (p);
  return JNI_TRUE;
}

static jstring global_string (JNIEnv *env, ScriptPeer *p, const char *name)
{
  jstring s = NULL;

  if (p == NULL || !p->loaded)
    return NULL;
  if (lua_getglobal (p->L, name) == LUA_TSTRING)
    s = gl_jstr (env, lua_tostring (p->L, -1));
  lua_pop (p->L, 1);
  return s;
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Script_author (JNIEnv *env, jobject self)
{
  return global_string (env, self_script (env, self), "author");
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_Script_version (JNIEnv *env, jobject self)
{
  return global_string (env, self_script (env, self), "version");
}

/* Sets <module>.<key> = value in the script ("sensor.btle", "peripheralname", name: sensor.btle.peripheralname). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Script_registerModuleString (JNIEnv *env, jobject self, jstring jmodule, jstring jkey, jstring jvalue)
{
  ScriptPeer *p = self_script (env, self);
  char module[128], key[64], *value, *part, *save = NULL;

  if (p == NULL || !p->loaded)
    return;
  gl_utf8_buf (env, jmodule, module, sizeof module);
  gl_utf8_buf (env, jkey, key, sizeof key);
  value = gl_utf8 (env, jvalue);
  lua_pushglobaltable (p->L);
  for (part = strtok_r (module, ".", &save); part != NULL; part = strtok_r (NULL, ".", &save))
    {
      if (lua_getfield (p->L, -1, part) != LUA_TTABLE)
        {
          lua_pop (p->L, 1);
          lua_newtable (p->L);
          lua_pushvalue (p->L, -1);
          lua_setfield (p->L, -3, part);
        }
      lua_remove (p->L, -2);
    }
  if (value != NULL)
    lua_pushstring (p->L, value);
  else
    lua_pushnil (p->L);
  lua_setfield (p->L, -2, key);
  lua_pop (p->L, 1);
  free (value);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_Script_showScriptError (JNIEnv *env, jobject self, jstring jerror)
{
  ScriptPeer *p = self_script (env, self);
  char error[512];

  if (p != NULL)
    script_error (p, gl_utf8_buf (env, jerror, error, sizeof error));
}

/* ---- SensorScript ---- */

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_createPeer (JNIEnv *env, jclass cls, jstring jpath, jobject callback)
{
  ScriptPeer *p = calloc (1, sizeof *p);
  char path[512];

  (void)cls;
  if (p == NULL)
    return 0;
  p->sensor = callback != NULL ? (*env)->NewGlobalRef (env, callback) : NULL;
  open_script (p, gl_utf8_buf (env, jpath, path, sizeof path));
  return GL_HANDLE (p);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaSensorInit (JNIEnv *env, jobject self)
{
  ScriptPeer *p = self_script (env, self);
  bool ok;

  if (p == NULL || !p->loaded)
    return JNI_FALSE;
  if (!push_function (p, "sensorInit"))
    return JNI_TRUE;
  if (!call (p, 0, 1))
    return JNI_FALSE;
  ok = lua_isnil (p->L, -1) || lua_toboolean (p->L, -1);
  lua_pop (p->L, 1);
  return ok;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaOnConnect (JNIEnv *env, jobject self)
{
  call_handler (self_script (env, self), "onConnect");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaOnDisconnect (JNIEnv *env, jobject self)
{
  call_handler (self_script (env, self), "onDisconnect");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaOnHeartbeat (JNIEnv *env, jobject self)
{
  call_handler (self_script (env, self), "onHeartbeat");
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaOnConfigurationsChanged (JNIEnv *env, jobject self)
{
  call_handler (self_script (env, self), "onConfigurationsChanged");
}

static void push_bytes (JNIEnv *env, lua_State *L, jbyteArray data)
{
  jsize len = data != NULL ? (*env)->GetArrayLength (env, data) : 0;
  jbyte *b = data != NULL ? (*env)->GetByteArrayElements (env, data, NULL) : NULL;

  lua_pushlstring (L, b != NULL ? (const char *)b : "", b != NULL ? (size_t)len : 0);
  if (b != NULL)
    (*env)->ReleaseByteArrayElements (env, data, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaBytesRead (JNIEnv *env, jobject self, jbyteArray data)
{
  ScriptPeer *p = self_script (env, self);

  if (push_function (p, "bytesRead"))
    {
      push_bytes (env, p->L, data);
      call (p, 1, 0);
    }
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaWriteBytes (JNIEnv *env, jobject self, jbyteArray data)
{
  ScriptPeer *p = self_script (env, self);
  bool sent;

  if (!push_function (p, "writeBytes"))
    return JNI_FALSE;
  push_bytes (env, p->L, data);
  if (!call (p, 1, 1))
    return JNI_FALSE;
  sent = lua_toboolean (p->L, -1);
  lua_pop (p->L, 1);
  return sent;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaCharacteristicValueChanged (JNIEnv *env, jobject self, jstring uuid,
                                                                                                  jbyteArray value, jint peripheral)
{
  ScriptPeer *p = self_script (env, self);
  char u[64];

  if (push_function (p, "characteristicValueChanged"))
    {
      lua_pushstring (p->L, gl_utf8_buf (env, uuid, u, sizeof u));
      push_bytes (env, p->L, value);
      lua_pushinteger (p->L, peripheral);
      call (p, 3, 0);
    }
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaRSSIRead (JNIEnv *env, jobject self, jshort rssi, jint peripheral)
{
  ScriptPeer *p = self_script (env, self);

  if (push_function (p, "rssiRead"))
    {
      lua_pushinteger (p->L, rssi);
      lua_pushinteger (p->L, peripheral);
      call (p, 2, 0);
    }
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaBTLEOnConnect (JNIEnv *env, jobject self, jint peripheral)
{
  ScriptPeer *p = self_script (env, self);

  if (push_function (p, "btleOnConnect"))
    {
      lua_pushinteger (p->L, peripheral);
      call (p, 1, 0);
    }
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaOnDefaultTirePosition (JNIEnv *env, jobject self, jstring name)
{
  ScriptPeer *p = self_script (env, self);
  char n[96];
  jint position = 0;

  if (push_function (p, "onDefaultTirePosition"))
    {
      lua_pushstring (p->L, gl_utf8_buf (env, name, n, sizeof n));
      if (call (p, 1, 1))
        {
          position = (jint)lua_tointeger (p->L, -1);
          lua_pop (p->L, 1);
        }
    }
  return position;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_hasLuaOnLocalizedDescription (JNIEnv *env, jobject self)
{
  ScriptPeer *p = self_script (env, self);

  if (!push_function (p, "onLocalizedDescription"))
    return JNI_FALSE;
  lua_pop (p->L, 1);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaOnLocalizedDescription (JNIEnv *env, jobject self, jint sensorType, jobject listener)
{
  ScriptPeer *p = self_script (env, self);
  jclass cls;
  jmethodID mid;
  jstring s;

  if (listener == NULL || !push_function (p, "onLocalizedDescription"))
    return;
  lua_pushinteger (p->L, sensorType);
  if (!call (p, 1, 1))
    return;
  s = lua_isstring (p->L, -1) ? gl_jstr (env, lua_tostring (p->L, -1)) : NULL;
  lua_pop (p->L, 1);
  cls = (*env)->GetObjectClass (env, listener);
  mid = (*env)->GetMethodID (env, cls, "localization", "(Ljava/lang/String;)V");
  if (mid != NULL)
    (*env)->CallVoidMethod (env, listener, mid, s);
  gl_check_exception (env);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaIsCustomizable (JNIEnv *env, jobject self)
{
  ScriptPeer *p = self_script (env, self);
  bool hasConfiguration = false;

  if (p != NULL && p->loaded)
    {
      hasConfiguration = push_setting (p, NULL, "configuration") == LUA_TTABLE && lua_rawlen (p->L, -1) > 0;
      lua_pop (p->L, 1);
    }
  return setting_bool (p, NULL, "customizable", hasConfiguration);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaIsGPSOnly (JNIEnv *env, jobject self)
{
  return setting_bool (self_script (env, self), "gnss", "gpsonly", false);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaIsOBDOnly (JNIEnv *env, jobject self)
{
  return setting_bool (self_script (env, self), "engine", "obdonly", false);
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaNormUpdateRate10 (JNIEnv *env, jobject self)
{
  return (jint)setting_number (self_script (env, self), NULL, "updaterate10", 10);
}

/* The inputs tell which sensor types the script has (GPS, OBD, TPMS); the outputs: NMEA from the script,
   the OBD connection (1 ELM327 dialog, 2 ELM327 streaming, 3 queued channels), the TPMS timeout and tire count,
   and the heartbeat interval. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaReadConfiguration (JNIEnv *env, jobject self, jboolean hasGPS, jboolean hasOBD,
                                                                                         jboolean hasTPMS, jobject nmea, jobject obdConnection,
                                                                                         jobject tpmsTimeout, jobject tireCount, jobject heartbeat)
{
  ScriptPeer *p = self_script (env, self);

  if (p == NULL || !p->loaded)
    return;
  if (hasGPS && nmea != NULL)
    gl_out_boolean (env, nmea, setting_bool (p, "gnss", "nmea", false));
  if (hasOBD && obdConnection != NULL)
    {
      char *elm = setting_string (p, "engine", "elm327");

      gl_out_int (env, obdConnection, elm == NULL ? 3 : strcmp (elm, "dialog") == 0 ? 1 : strcmp (elm, "streaming") == 0 ? 2 : 0);
      free (elm);
    }
  if (hasTPMS)
    {
      if (tpmsTimeout != NULL)
        {
          jclass c = (*env)->GetObjectClass (env, tpmsTimeout);
          jfieldID f = (*env)->GetFieldID (env, c, "value", "D");

          gl_out_double (env, tpmsTimeout, setting_number (p, "tpms", "timeout", f != NULL ? (*env)->GetDoubleField (env, tpmsTimeout, f) : 30.0));
          gl_check_exception (env);
        }
      if (tireCount != NULL)
        gl_out_int (env, tireCount, (jint)setting_number (p, "tpms", "tires", gl_out_get_int (env, tireCount)));
    }
  if (heartbeat != NULL)
    gl_out_double (env, heartbeat, setting_number (p, NULL, "heartbeat", 1.0));
}

/* Hands each definition of sensor.configuration to the listener: (name, type, digits, values, title, hint, default). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaIterateConfigurationDefinition (JNIEnv *env, jobject self, jobject listener)
{
  ScriptPeer *p = self_script (env, self);
  jclass cls, stringClass;
  jmethodID mid;
  lua_Integer i, n;

  if (p == NULL || !p->loaded || listener == NULL)
    return;
  cls = (*env)->GetObjectClass (env, listener);
  mid = (*env)->GetMethodID (env, cls, "iterateConfigurationDefinition",
                             "(Ljava/lang/String;Ljava/lang/String;S[Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
  stringClass = (*env)->FindClass (env, "java/lang/String");
  if (mid == NULL || stringClass == NULL || push_setting (p, NULL, "configuration") != LUA_TTABLE)
    {
      if (p->L != NULL && mid != NULL && stringClass != NULL)
        lua_pop (p->L, 1);
      gl_check_exception (env);
      return;
    }
  n = (lua_Integer)lua_rawlen (p->L, -1);
  for (i = 1; i <= n; i++)
    {
      jstring name, type, title, hint, def = NULL;
      jobjectArray values = NULL;

      if (lua_rawgeti (p->L, -1, i) != LUA_TTABLE)
        {
          lua_pop (p->L, 1);
          continue;
        }
      name = field_jstring (env, p->L, "name");
      type = field_jstring (env, p->L, "type");
      title = field_jstring (env, p->L, "title");
      hint = field_jstring (env, p->L, "hint");
      lua_getfield (p->L, -1, "default");
      if (lua_isboolean (p->L, -1))
        def = gl_jstr (env, lua_toboolean (p->L, -1) ? "true" : "false");
      else if (lua_isstring (p->L, -1))
        def = gl_jstr (env, lua_tostring (p->L, -1));
      lua_pop (p->L, 1);
      if (lua_getfield (p->L, -1, "values") == LUA_TTABLE)
        {
          jsize k, count = (jsize)lua_rawlen (p->L, -1);

          values = (*env)->NewObjectArray (env, count, stringClass, NULL);
          for (k = 0; values != NULL && k < count; k++)
            {
              lua_rawgeti (p->L, -1, k + 1);
              if (lua_isstring (p->L, -1))
                {
                  jstring v = gl_jstr (env, lua_tostring (p->L, -1));

                  (*env)->SetObjectArrayElement (env, values, k, v);
                  (*env)->DeleteLocalRef (env, v);
                }
              lua_pop (p->L, 1);
            }
        }
      lua_pop (p->L, 1);
      (*env)->CallVoidMethod (env, listener, mid, name, type, (jshort)field_number (p->L, lua_gettop (p->L), "digits", 0), values, title, hint, def);
      gl_check_exception (env);
      lua_pop (p->L, 1);
      jobject refs[] = { name, type, title, hint, def, values };
      for (size_t r = 0; r < sizeof refs / sizeof refs[0]; r++)
        if (refs[r] != NULL)
          (*env)->DeleteLocalRef (env, refs[r]);
    }
  lua_pop (p->L, 1);
}

/* Sets sensor.config[key] = value and calls configurationChanged(key, type, value) when the script has it. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaUpdateConfiguration (JNIEnv *env, jobject self, jstring key, jstring type, jstring value)
{
  ScriptPeer *p = self_script (env, self);
  char *k, *t, *v;

  if (p == NULL || !p->loaded)
    return;
  k = gl_utf8 (env, key), t = gl_utf8 (env, type), v = gl_utf8 (env, value);
  if (k != NULL)
    {
      if (push_setting (p, NULL, "config") == LUA_TTABLE)
        {
          if (v != NULL)
            lua_pushstring (p->L, v);
          else
            lua_pushnil (p->L);
          lua_setfield (p->L, -2, k);
        }
      lua_pop (p->L, 1);
    }
  if (k != NULL && push_function (p, "configurationChanged"))
    {
      lua_pushstring (p->L, k);
      lua_pushstring (p->L, t != NULL ? t : "");
      if (v != NULL)
        lua_pushstring (p->L, v);
      else
        lua_pushnil (p->L);
      call (p, 3, 0);
    }
  free (k), free (t), free (v);
}

/* Reports each type of sensor.types; returns sensor.trace (the sensor's trace id). */
JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaInitializeSupportedTypes (JNIEnv *env, jobject self, jobject listener)
{
  ScriptPeer *p = self_script (env, self);
  jclass cls;
  jmethodID mid;
  lua_Integer i, n;

  if (p == NULL || !p->loaded)
    return 0;
  cls = listener != NULL ? (*env)->GetObjectClass (env, listener) : NULL;
  mid = cls != NULL ? (*env)->GetMethodID (env, cls, "iterateSensorType", "(I)V") : NULL;
  if (push_setting (p, NULL, "types") == LUA_TTABLE && mid != NULL)
    {
      n = (lua_Integer)lua_rawlen (p->L, -1);
      for (i = 1; i <= n; i++)
        {
          lua_rawgeti (p->L, -1, i);
          if (lua_isinteger (p->L, -1))
            (*env)->CallVoidMethod (env, listener, mid, (jint)lua_tointeger (p->L, -1));
          lua_pop (p->L, 1);
          if (gl_check_exception (env))
            break;
        }
    }
  lua_pop (p->L, 1);
  gl_check_exception (env);
  return (jint)setting_number (p, NULL, "trace", 0);
}

/* Reports each entry of sensor.wifi.connections: (network type, host, port). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaIterateWifiConfigurations (JNIEnv *env, jobject self, jobject listener)
{
  static const char *const networks[] = { "ip", "multicast", "udpserver", "bt" };
  static const char *const constants[] = { "NetworkIP", "NetworkUDPMulticast", "NetworkUDPServer", "NetworkBT" };
  ScriptPeer *p = self_script (env, self);
  jclass cls, typeClass;
  jmethodID mid;
  lua_Integer i, n;

  if (p == NULL || !p->loaded || listener == NULL)
    return;
  cls = (*env)->GetObjectClass (env, listener);
  mid = (*env)->GetMethodID (env, cls, "iterateWifiConfiguration", "(L" FIXTYPES_PKG "Sensors$NetworkType;Ljava/lang/String;Ljava/lang/String;)V");
  typeClass = gl_class (env, FIXTYPES_PKG "Sensors$NetworkType");
  if (mid == NULL || typeClass == NULL)
    {
      gl_check_exception (env);
      return;
    }
  if (push_setting (p, "wifi", "connections") == LUA_TTABLE)
    {
      n = (lua_Integer)lua_rawlen (p->L, -1);
      for (i = 1; i <= n; i++)
        {
          const char *network;
          size_t k = 0;
          jfieldID f;
          jobject type;
          jstring host, port;

          if (lua_rawgeti (p->L, -1, i) != LUA_TTABLE)
            {
              lua_pop (p->L, 1);
              continue;
            }
          lua_getfield (p->L, -1, "network");
          network = lua_isstring (p->L, -1) ? lua_tostring (p->L, -1) : "ip";
          while (k < 4 && strcmp (networks[k], network) != 0)
            k++;
          if (k == 4)
            k = 0;
          lua_pop (p->L, 1);
          f = (*env)->GetStaticFieldID (env, typeClass, constants[k], "L" FIXTYPES_PKG "Sensors$NetworkType;");
          type = f != NULL ? (*env)->GetStaticObjectField (env, typeClass, f) : NULL;
          host = field_jstring (env, p->L, "host");
          lua_getfield (p->L, -1, "port");
          port = lua_isstring (p->L, -1) ? gl_jstr (env, lua_tostring (p->L, -1)) : NULL;
          lua_pop (p->L, 2);
          (*env)->CallVoidMethod (env, listener, mid, type, host, port);
          gl_check_exception (env);
        }
    }
  lua_pop (p->L, 1);
}

/* Reports sensor.btle: the peripheral (name pattern, enabled) and each characteristic (service, uuid, notify, optional). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaIterateBTLEConfigurations (JNIEnv *env, jobject self, jobject listener)
{
  ScriptPeer *p = self_script (env, self);
  jclass cls;
  jmethodID peripheral, characteristic;
  lua_Integer i, n;

  if (p == NULL || !p->loaded || listener == NULL)
    return;
  cls = (*env)->GetObjectClass (env, listener);
  peripheral = (*env)->GetMethodID (env, cls, "peripheral", "(Ljava/lang/String;Z)V");
  characteristic = (*env)->GetMethodID (env, cls, "iterateCharacteristic", "(Ljava/lang/String;Ljava/lang/String;ZZ)V");
  if (peripheral == NULL || characteristic == NULL)
    {
      gl_check_exception (env);
      return;
    }
  lua_getglobal (p->L, "sensor");
  if (lua_getfield (p->L, -1, "btle") == LUA_TTABLE)
    {
      jstring name = field_jstring (env, p->L, "name");

      lua_getfield (p->L, -1, "enabled");
      (*env)->CallVoidMethod (env, listener, peripheral, name, (jboolean)(lua_isnil (p->L, -1) || lua_toboolean (p->L, -1)));
      lua_pop (p->L, 1);
      gl_check_exception (env);
      if (lua_getfield (p->L, -1, "characteristics") == LUA_TTABLE)
        {
          n = (lua_Integer)lua_rawlen (p->L, -1);
          for (i = 1; i <= n; i++)
            {
              if (lua_rawgeti (p->L, -1, i) == LUA_TTABLE)
                {
                  jstring service = field_jstring (env, p->L, "service"), uuid = field_jstring (env, p->L, "uuid");

                  (*env)->CallVoidMethod (env, listener, characteristic, service, uuid, (jboolean)field_bool (p->L, "notify"),
                                          (jboolean)field_bool (p->L, "optional"));
                  gl_check_exception (env);
                }
              lua_pop (p->L, 1);
            }
        }
      lua_pop (p->L, 1);
    }
  lua_pop (p->L, 2);
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_SensorScript_luaGetNamePrefix (JNIEnv *env, jobject self, jobject listener)
{
  char *prefix = setting_string (self_script (env, self), NULL, "nameprefix");

  if (prefix != NULL)
    {
      jstring s = gl_jstr (env, prefix);

      ie_call_listener (env, listener, "namePrefix", "(Ljava/lang/String;)V", s);
      (*env)->DeleteLocalRef (env, s);
      free (prefix);
    }
}
