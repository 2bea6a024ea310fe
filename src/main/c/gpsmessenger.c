/* GPSMessenger of GPSLibrary: message codec (toBytes, messageFromBytes, framing), names, callbacks. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "fixtypes.h"
#include "gpsmessenger.h"

#define MSG_PKG GL_PKG "model/GPSMessenger$"

/* The messages: type, Java class (inner class of GPSMessenger), V2 or not, and their fields in declaration
   order as "name:T" (T: I int, J long, Z boolean, D double, S String, B byte[], A int[], U UUID128,
   M MD5Type, C GPSCoordinateType, L DriverLapTimeV2Type). Answers that only C reads have no class. */
typedef struct {
  int type;
  const char *name;
  const char *cls;
  bool v2;
  const char *fields;
} MessageKind;

static const MessageKind kinds[] = {
  { 4, "Times", NULL, false, NULL },
  { 5, "Status", NULL, false, NULL },
  { 6, "AlertOnTrack", "GPSClientServerAlertOnTrackMessage", false, "alertTrackID:I latitude:D longitude:D alertMessage:S" },
  { 11, "HallOfFame", NULL, false, NULL },
  { 13, "RequestTracks", "GPSClientServerRequestTracksMessage", false, "activeTracksOnly:Z" },
  { 14, "Tracks", NULL, false, NULL },
  { 15, "RequestTrackShape", "GPSClientServerRequestTrackShapeMessage", false, "trackID:I" },
  { 16, "TrackShape", NULL, false, NULL },
  { 18, "RequestChallenges", "GPSClientServerRequestChallengesMessage", false, "trackIDs:A" },
  { 19, "Challenges", NULL, false, NULL },
  { 20, "RequestChallenge", "GPSClientServerRequestChallengeMessage", false, "trackID:I challengeCode:J" },
  { 21, "Challenge", NULL, false, NULL },
  { 22, "DeleteChallenge", "GPSClientServerDeleteChallengeMessage", false, "trackID:I challengeCode:J" },
  { 26, "NotificationRead", "GPSClientServerNotificationReadMessage", false, "notificationID:J deviceToken:B" },
  { 27, "ReadNotification", "GPSClientServerReadNotificationMessage", false, "notificationID:J" },
  { 28, "Notification", "GPSClientServerNotificationMessage", false, "notificationID:J title:S body:S" },
  { 31, "VehicleCertification", NULL, false, NULL },
  { 32, "RequestCertifiedUDID", "GPSClientServerRequestCertifiedUDIDMessage", true, "" },
  { 33, "SubmitVehicleCertificationV2", "GPSClientServerSubmitVehicleCertificationV2Message", true,
    "vehicleID:I originalContributor:Z vehicleIndex:I fullname:S emailAddress:S hvehl:B" },
  { 34, "RegisterDeviceV2", "GPSClientServerRegisterDeviceV2Message", true, "deviceToken:B sku:I baseSKU:I trackIDs:A countryCode:S" },
  { 35, "TimeLappedCertifiedV3", "GPSClientServerTimeLappedCertifiedV3Message", true,
    "trackID:I lapEndSecondsUTC:J overallDistance10:J marshaledVehicle:S timeLapped:L" },
  { 36, "SubmitChallengeV2", "GPSClientServerSubmitChallengeV2Message", true,
    "trackID:I challengeCode:J listed:Z lapTime100:J realname:S marshalledVehicle:S hlptrz:B" },
  { 37, "CertifiedUDID", NULL, true, NULL },
  { 38, "UserCredentials", "GPSClientServerUserCredentialsMessage", true,
    "userRealName:S userEMail:S userStatus:S iconBytes:B vehicleName:S sku:I" },
  { 39, "UserGroupMembership", "GPSClientServerUserGroupMembershipMessage", true, "groupOrTrackID:I status:I nickname:S" },
  { 40, "RequestGroupDetails", "GPSClientServerRequestGroupDetailsMessage", true, "groupID:I existingPNGDigest:M" },
  { 47, "RequestUserDetails", "GPSClientServerRequestUserDetailsMessage", true, "groupID:I userUDID:U existingPNGDigest:M" },
  { 41, "GroupDetails", NULL, false, NULL },
  { 42, "RequestGroupList", "GPSClientServerRequestGroupListMessage", true, "" },
  { 43, "GroupList", NULL, false, NULL },
  { 44, "CurrentPositionV2", "GPSClientServerCurrentPositionV2Message", true, "groupAndTrackIDs:A coord:C" },
  { 45, "RegisterGroupsAndTracks", "GPSClientServerRegisterGroupsAndTracksMessage", true, "groupAndTrackIDs:A" },
  { 46, "Positions", NULL, false, NULL },
  { 48, "UserDetails", NULL, false, NULL },
  { 49, "RequestVehicleFieldCompletions", "GPSClientServerRequestVehicleFieldCompletionsMessage", true,
    "completionsField:I vehiclesType:I make:S model:S style:S year:S country:S" },
  { 50, "VehicleFieldCompletions", NULL, false, NULL },
  { 51, "RequestVehicle", "GPSClientServerRequestVehicleMessage", true, "vehicleID:I" },
  { 52, "Vehicle", NULL, false, NULL },
  { 53, "RequestHallOfFameCertifiedV3", "GPSClientServerRequestHallOfFameCertifiedV3Message", false,
    "trackID:I limit:I groupIDFilter:I verifiedTime:Z verifiedDistance:Z namedDriversOnly:Z sortByLapTime:Z" },
};
#define NUM_KINDS ((int)(sizeof kinds / sizeof kinds[0]))

static const char *const coordFields = "latitude:D longitude:D";
static const char *const lapTimeFields = "lapTime100:J driverID:S sUDID:J UDID:U";

static const MessageKind *kind_of_type (int type)
{
  for (int i = 0; i < NUM_KINDS; i++)
    if (kinds[i].type == type)
      return &kinds[i];
  return NULL;
}

bool gpsmsg_is_v2 (int type)
{
  const MessageKind *k = kind_of_type (type);

  return k != NULL && k->v2;
}

int gpsmsg_type (const uint8_t *msg, int len)
{
  return msg != NULL && len >= GPSMSG_HEADER ? msg[4] << 8 | msg[5] : -1;
}

/* ---- writing ---- */
typedef struct {
  uint8_t *data;
  int len, cap;
} Writer;

static void put (Writer *w, const void *p, int n)
{
  if (w->len + n > w->cap)
    {
      w->cap = (w->len + n) * 2 + 64;
      w->data = realloc (w->data, (size_t)w->cap);
    }
  memcpy (w->data + w->len, p, (size_t)n);
  w->len += n;
}

static void put_uint (Writer *w, uint64_t v, int bytes)
{
  uint8_t b[8];

  for (int i = 0; i < bytes; i++)
    b[i] = (uint8_t)(v >> (8 * (bytes - 1 - i)));
  put (w, b, bytes);
}

static void put_double (Writer *w, double d)
{
  uint64_t v;

  memcpy (&v, &d, sizeof v);
  put_uint (w, v, 8);
}

static void put_string (Writer *w, JNIEnv *env, jstring s)
{
  char *utf8 = gl_utf8 (env, s);
  int n = utf8 != NULL ? (int)strlen (utf8) : 0;

  if (n > 0xFFFE)
    n = 0xFFFE;
  put_uint (w, utf8 != NULL ? (uint64_t)n : 0xFFFF, 2);
  if (utf8 != NULL)
    put (w, utf8, n);
  free (utf8);
}

static const char *next_field (const char *f, char *name, int size, char *type)
{
  int n = 0;

  while (*f == ' ')
    f++;
  if (*f == 0)
    return NULL;
  while (*f && *f != ':' && n < size - 1)
    name[n++] = *f++;
  name[n] = 0;
  *type = f[0] == ':' ? f[1] : 0;
  return f + 2;
}

static const char *field_signature (char type)
{
  switch (type)
    {
    case 'I': return "I";
    case 'J': return "J";
    case 'Z': return "Z";
    case 'D': return "D";
    case 'S': return "Ljava/lang/String;";
    case 'B': return "[B";
    case 'A': return "[I";
    case 'U': return "L" GL_PKG "utility/UUID128;";
    case 'M': return "L" GL_PKG "utility/MD5Type;";
    case 'C': return "L" GL_PKG "model/GPSCoordinateType;";
    case 'L': return "L" GL_PKG "model/DriverLapTimeV2Type;";
    default: return NULL;
    }
}

static void encode_fields (Writer *w, JNIEnv *env, jobject obj, const char *fields)
{
  jclass cls = (*env)->GetObjectClass (env, obj);
  char name[64], type;

  while ((fields = next_field (fields, name, sizeof name, &type)) != NULL)
    {
      jfieldID f = (*env)->GetFieldID (env, cls, name, field_signature (type));
      uint8_t id[16];
      jobject o;

      if (f == NULL)
        {
          gl_check_exception (env);
          continue;
        }
      switch (type)
        {
        case 'I': put_uint (w, (uint32_t)(*env)->GetIntField (env, obj, f), 4); break;
        case 'J': put_uint (w, (uint64_t)(*env)->GetLongField (env, obj, f), 8); break;
        case 'Z': put_uint (w, (*env)->GetBooleanField (env, obj, f) ? 1 : 0, 1); break;
        case 'D': put_double (w, (*env)->GetDoubleField (env, obj, f)); break;
        default:
          o = (*env)->GetObjectField (env, obj, f);
          switch (type)
            {
            case 'S': put_string (w, env, o); break;
            case 'B':
              {
                jsize n = o != NULL ? (*env)->GetArrayLength (env, o) : 0;
                jbyte *b = o != NULL ? (*env)->GetByteArrayElements (env, o, NULL) : NULL;

                put_uint (w, o != NULL ? (uint32_t)n : 0xFFFFFFFFu, 4);
                if (b != NULL)
                  {
                    put (w, b, n);
                    (*env)->ReleaseByteArrayElements (env, o, b, JNI_ABORT);
                  }
                break;
              }
            case 'A':
              {
                jsize n = o != NULL ? (*env)->GetArrayLength (env, o) : 0;
                jint *a = o != NULL ? (*env)->GetIntArrayElements (env, o, NULL) : NULL;

                put_uint (w, o != NULL ? (uint32_t)n : 0xFFFF, 2);
                for (jsize i = 0; i < n; i++)
                  put_uint (w, (uint32_t)a[i], 4);
                if (a != NULL)
                  (*env)->ReleaseIntArrayElements (env, o, a, JNI_ABORT);
                break;
              }
            case 'U': gl_uuid128_bytes (env, o, id); put (w, id, 16); break;
            case 'M':
              if (!gl_md5type_bytes (env, o, id))
                memset (id, 0, sizeof id);
              put (w, id, 16);
              break;
            case 'C':
              if (o != NULL)
                encode_fields (w, env, o, coordFields);
              else
                put_double (w, 0.0), put_double (w, 0.0);
              break;
            case 'L':
              if (o != NULL)
                encode_fields (w, env, o, lapTimeFields);
              break;
            }
          if (o != NULL)
            (*env)->DeleteLocalRef (env, o);
        }
    }
  (*env)->DeleteLocalRef (env, cls);
}

/* toBytes of every message class: header, UDID of a V2 message, then its fields. */
static jbyteArray message_to_bytes (JNIEnv *env, jobject self, const char *clsName)
{
  const MessageKind *k = NULL;
  jclass cls = (*env)->GetObjectClass (env, self);
  Writer w = { NULL, 0, 0 };
  jbyteArray result;

  for (int i = 0; i < NUM_KINDS; i++)
    if (kinds[i].cls != NULL && strcmp (kinds[i].cls, clsName) == 0)
      k = &kinds[i];
  put_uint (&w, 0, 4);
  put_uint (&w, (uint16_t)(*env)->GetIntField (env, self, (*env)->GetFieldID (env, cls, "messageType", "I")), 2);
  put_uint (&w, (uint64_t)(*env)->GetLongField (env, self, (*env)->GetFieldID (env, cls, "sUDID", "J")), 8);
  if (k->v2)
    {
      uint8_t id[16];
      jobject u = (*env)->GetObjectField (env, self, (*env)->GetFieldID (env, cls, "UDID", field_signature ('U')));

      gl_uuid128_bytes (env, u, id);
      put (&w, id, 16);
    }
  encode_fields (&w, env, self, k->fields);
  for (int i = 0; i < 4; i++)
    w.data[i] = (uint8_t)((uint32_t)w.len >> (8 * (3 - i)));
  result = (*env)->NewByteArray (env, w.len);
  (*env)->SetByteArrayRegion (env, result, 0, w.len, (const jbyte *)w.data);
  free (w.data);
  return result;
}

#define TO_BYTES(CLS)                                                                                                 \
  JNIEXPORT jbyteArray JNICALL Java_com_obrivik_gpslibrary_model_GPSMessenger_00024##CLS##_toBytes (JNIEnv *env, jobject self) \
  {                                                                                                                   \
    return message_to_bytes (env, self, #CLS);                                                                        \
  }

TO_BYTES (GPSClientServerAlertOnTrackMessage)
TO_BYTES (GPSClientServerCurrentPositionV2Message)
TO_BYTES (GPSClientServerDeleteChallengeMessage)
TO_BYTES (GPSClientServerNotificationReadMessage)
TO_BYTES (GPSClientServerReadNotificationMessage)
TO_BYTES (GPSClientServerRegisterDeviceV2Message)
TO_BYTES (GPSClientServerRegisterGroupsAndTracksMessage)
TO_BYTES (GPSClientServerRequestCertifiedUDIDMessage)
TO_BYTES (GPSClientServerRequestChallengeMessage)
TO_BYTES (GPSClientServerRequestChallengesMessage)
TO_BYTES (GPSClientServerRequestGroupDetailsMessage)
TO_BYTES (GPSClientServerRequestGroupListMessage)
TO_BYTES (GPSClientServerRequestHallOfFameCertifiedV3Message)
TO_BYTES (GPSClientServerRequestTrackShapeMessage)
TO_BYTES (GPSClientServerRequestTracksMessage)
TO_BYTES (GPSClientServerRequestUserDetailsMessage)
TO_BYTES (GPSClientServerRequestVehicleFieldCompletionsMessage)
TO_BYTES (GPSClientServerRequestVehicleMessage)
TO_BYTES (GPSClientServerSubmitChallengeV2Message)
TO_BYTES (GPSClientServerSubmitVehicleCertificationV2Message)
TO_BYTES (GPSClientServerTimeLappedCertifiedV3Message)
TO_BYTES (GPSClientServerUserCredentialsMessage)
TO_BYTES (GPSClientServerUserGroupMembershipMessage)

/* ---- reading ---- */
void gpsmsg_reader_init (GPSMsgReader *r, const uint8_t *msg, int len)
{
  r->data = msg;
  r->len = len;
  r->pos = GPSMSG_HEADER + (gpsmsg_is_v2 (gpsmsg_type (msg, len)) ? GPSMSG_UDID : 0);
  r->bad = r->pos > len;
}

static uint64_t read_uint (GPSMsgReader *r, int bytes)
{
  uint64_t v = 0;

  if (r->pos + bytes > r->len)
    {
      r->bad = true;
      r->pos = r->len;
      return 0;
    }
  for (int i = 0; i < bytes; i++)
    v = v << 8 | r->data[r->pos++];
  return v;
}

int32_t gpsmsg_read_i32 (GPSMsgReader *r) { return (int32_t)(uint32_t)read_uint (r, 4); }
int64_t gpsmsg_read_i64 (GPSMsgReader *r) { return (int64_t)read_uint (r, 8); }
int16_t gpsmsg_read_i16 (GPSMsgReader *r) { return (int16_t)(uint16_t)read_uint (r, 2); }
bool gpsmsg_read_bool (GPSMsgReader *r) { return read_uint (r, 1) != 0; }

double gpsmsg_read_double (GPSMsgReader *r)
{
  uint64_t v = read_uint (r, 8);
  double d;

  memcpy (&d, &v, sizeof d);
  return d;
}

void gpsmsg_read_bytes (GPSMsgReader *r, uint8_t *out, int n)
{
  memset (out, 0, (size_t)n);
  if (r->pos + n > r->len)
    {
      r->bad = true;
      r->pos = r->len;
      return;
    }
  memcpy (out, r->data + r->pos, (size_t)n);
  r->pos += n;
}

bool gpsmsg_read_string (GPSMsgReader *r, char *buf, int size)
{
  int n = (int)read_uint (r, 2);

  buf[0] = 0;
  if (n == 0xFFFF || r->bad)
    return false;
  if (r->pos + n > r->len)
    {
      r->bad = true;
      r->pos = r->len;
      return false;
    }
  snprintf (buf, (size_t)size, "%.*s", n, (const char *)r->data + r->pos);
  r->pos += n;
  return true;
}

static void decode_fields (GPSMsgReader *r, JNIEnv *env, jobject obj, const char *fields)
{
  jclass cls = (*env)->GetObjectClass (env, obj);
  char name[64], type;

  while ((fields = next_field (fields, name, sizeof name, &type)) != NULL)
    {
      jfieldID f = (*env)->GetFieldID (env, cls, name, field_signature (type));
      uint8_t id[16];
      jobject o = NULL;

      if (f == NULL)
        {
          gl_check_exception (env);
          continue;
        }
      switch (type)
        {
        case 'I': (*env)->SetIntField (env, obj, f, gpsmsg_read_i32 (r)); break;
        case 'J': (*env)->SetLongField (env, obj, f, gpsmsg_read_i64 (r)); break;
        case 'Z': (*env)->SetBooleanField (env, obj, f, gpsmsg_read_bool (r)); break;
        case 'D': (*env)->SetDoubleField (env, obj, f, gpsmsg_read_double (r)); break;
        case 'S':
          {
            int n = (int)read_uint (r, 2);

            if (n != 0xFFFF && r->pos + n <= r->len)
              {
                char *s = malloc ((size_t)n + 1);

                memcpy (s, r->data + r->pos, (size_t)n);
                s[n] = 0;
                r->pos += n;
                o = gl_jstr (env, s);
                free (s);
              }
            break;
          }
        case 'B':
          {
            uint32_t n = (uint32_t)read_uint (r, 4);

            if (n != 0xFFFFFFFFu && r->pos + (int64_t)n <= r->len)
              {
                o = (*env)->NewByteArray (env, (jsize)n);
                (*env)->SetByteArrayRegion (env, o, 0, (jsize)n, (const jbyte *)r->data + r->pos);
                r->pos += (int)n;
              }
            break;
          }
        case 'A':
          {
            int n = (int)read_uint (r, 2);

            if (n != 0xFFFF)
              {
                o = (*env)->NewIntArray (env, n);
                for (int i = 0; i < n; i++)
                  {
                    jint v = gpsmsg_read_i32 (r);

                    (*env)->SetIntArrayRegion (env, o, i, 1, &v);
                  }
              }
            break;
          }
        case 'U': gpsmsg_read_bytes (r, id, 16); o = gl_new_uuid128 (env, id); break;
        case 'M': gpsmsg_read_bytes (r, id, 16); o = gl_new_md5type (env, id); break;
        case 'C':
          {
            GPSCoordinate c;

            c.latitude = gpsmsg_read_double (r);
            c.longitude = gpsmsg_read_double (r);
            o = coord_new (env, &c);
            break;
          }
        case 'L':
          {
            jclass lc = gl_class (env, GL_PKG "model/DriverLapTimeV2Type");

            o = lc != NULL ? (*env)->AllocObject (env, lc) : NULL;
            if (o != NULL)
              decode_fields (r, env, o, lapTimeFields);
            break;
          }
        }
      if (o != NULL)
        {
          (*env)->SetObjectField (env, obj, f, o);
          (*env)->DeleteLocalRef (env, o);
        }
    }
  (*env)->DeleteLocalRef (env, cls);
}

/* The message object of a received message: an instance of its inner class with this messenger as its
   enclosing instance, its fields read from the bytes. Null for a type without a class. */
JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_GPSMessenger_messageFromBytes (JNIEnv *env, jobject self, jbyteArray bytes)
{
  jsize len = bytes != NULL ? (*env)->GetArrayLength (env, bytes) : 0;
  uint8_t *msg = malloc ((size_t)len + 1);
  const MessageKind *k;
  char clsName[160];
  jclass cls = NULL;
  jobject obj = NULL;
  GPSMsgReader r;

  (*env)->GetByteArrayRegion (env, bytes, 0, len, (jbyte *)msg);
  k = kind_of_type (gpsmsg_type (msg, len));
  if (k != NULL && k->cls != NULL)
    {
      snprintf (clsName, sizeof clsName, MSG_PKG "%s", k->cls);
      cls = gl_class (env, clsName);
      obj = cls != NULL ? (*env)->AllocObject (env, cls) : NULL;
    }
  if (obj != NULL)
    {
      jfieldID outer = (*env)->GetFieldID (env, cls, "this$0", "L" GL_PKG "model/GPSMessenger;");

      if (outer != NULL)
        (*env)->SetObjectField (env, obj, outer, self);
      gl_check_exception (env);
      gpsmsg_reader_init (&r, msg, len);
      (*env)->SetIntField (env, obj, (*env)->GetFieldID (env, cls, "messageType", "I"), k->type);
      (*env)->SetLongField (env, obj, (*env)->GetFieldID (env, cls, "sUDID", "J"), (jlong)(((uint64_t)msg[6] << 56) |
        ((uint64_t)msg[7] << 48) | ((uint64_t)msg[8] << 40) | ((uint64_t)msg[9] << 32) | ((uint64_t)msg[10] << 24) |
        ((uint64_t)msg[11] << 16) | ((uint64_t)msg[12] << 8) | msg[13]));
      if (k->v2)
        {
          jobject u = gl_new_uuid128 (env, msg + GPSMSG_HEADER);

          (*env)->SetObjectField (env, obj, (*env)->GetFieldID (env, cls, "UDID", field_signature ('U')), u);
        }
      decode_fields (&r, env, obj, k->fields);
    }
  free (msg);
  return obj;
}

/* The first whole message at the start of buffer (bytesUsed: its length); null while it is incomplete. */
JNIEXPORT jbyteArray JNICALL Java_com_obrivik_gpslibrary_model_GPSMessenger_messageBytesFromBytes (JNIEnv *env, jclass cls,
                                                                                                 jbyteArray buffer, jobject bytesUsed)
{
  jsize len = buffer != NULL ? (*env)->GetArrayLength (env, buffer) : 0;
  uint8_t head[4];
  uint32_t n;
  jbyteArray msg;

  (void)cls;
  if (len < GPSMSG_HEADER)
    return NULL;
  (*env)->GetByteArrayRegion (env, buffer, 0, 4, (jbyte *)head);
  n = (uint32_t)head[0] << 24 | (uint32_t)head[1] << 16 | (uint32_t)head[2] << 8 | head[3];
  if (n < GPSMSG_HEADER || n > (uint32_t)len)
    return NULL;
  msg = (*env)->NewByteArray (env, (jsize)n);
  {
    jbyte *b = (*env)->GetByteArrayElements (env, buffer, NULL);

    (*env)->SetByteArrayRegion (env, msg, 0, (jsize)n, b);
    (*env)->ReleaseByteArrayElements (env, buffer, b, JNI_ABORT);
  }
  gl_out_int (env, bytesUsed, (jint)n);
  return msg;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_GPSMessenger_messageTypeFromBytes (JNIEnv *env, jclass cls, jbyteArray bytes)
{
  uint8_t head[GPSMSG_HEADER];

  (void)cls;
  if (bytes == NULL || (*env)->GetArrayLength (env, bytes) < GPSMSG_HEADER)
    return -1;
  (*env)->GetByteArrayRegion (env, bytes, 0, GPSMSG_HEADER, (jbyte *)head);
  return gpsmsg_type (head, GPSMSG_HEADER);
}

/* ---- names and trace text (GPSMessageStructures) ---- */
static jstring type_name (JNIEnv *env, int type)
{
  const MessageKind *k = kind_of_type (type);

  return k != NULL ? gl_jstr (env, k->name) : gl_jstrf (env, "unknown message %d", type);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_GPSMessageStructures_GPSMessageTypeName__I (JNIEnv *env, jclass cls, jint type)
{
  (void)cls;
  return type_name (env, type);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_GPSMessageStructures_GPSMessageTypeName___3B (JNIEnv *env, jclass cls, jbyteArray msg)
{
  return type_name (env, Java_com_obrivik_gpslibrary_model_GPSMessenger_messageTypeFromBytes (env, cls, msg));
}

/* "<what> <type name> (<n> bytes): <the bytes in hex, at most 256>". */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_model_GPSMessageStructures_stringForMessage (JNIEnv *env, jclass cls, jbyteArray msg,
                                                                                                 jstring what)
{
  jsize len = msg != NULL ? (*env)->GetArrayLength (env, msg) : 0;
  int shown = len < 256 ? len : 256;
  uint8_t *b = malloc ((size_t)shown + 1);
  char *text = malloc ((size_t)shown * 3 + 256), whatBuf[64];
  const MessageKind *k;
  int pos;

  (void)cls;
  if (shown > 0)
    (*env)->GetByteArrayRegion (env, msg, 0, shown, (jbyte *)b);
  k = kind_of_type (gpsmsg_type (b, shown));
  pos = snprintf (text, 256, "%s %s (%d bytes):", gl_utf8_buf (env, what, whatBuf, sizeof whatBuf), k != NULL ? k->name : "-", (int)len);
  for (int i = 0; i < shown; i++)
    pos += sprintf (text + pos, " %02x", b[i]);
  {
    jstring s = gl_jstr (env, text);

    free (b);
    free (text);
    return s;
  }
}

/* ---- GPSMessageCallback ---- */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_GPSMessageCallback_callFctnWithContext (JNIEnv *env, jobject self, jlong fctn,
                                                                                               jlong context, jbyteArray message)
{
  gpsmsg_callback_fn fn = (gpsmsg_callback_fn)(intptr_t)fctn;
  jsize len = message != NULL ? (*env)->GetArrayLength (env, message) : 0;
  uint8_t *msg = message != NULL ? malloc ((size_t)len + 1) : NULL;

  (void)self;
  if (msg != NULL)
    (*env)->GetByteArrayRegion (env, message, 0, len, (jbyte *)msg);
  fn ((void *)(intptr_t)context, msg, len);
  free (msg);
}

jobject gpsmsg_new_callback (JNIEnv *env, gpsmsg_callback_fn fn, void *context, int messageType, jlong timeoutMs)
{
  jclass cls = gl_class (env, GL_PKG "model/GPSMessageCallback");
  jmethodID ctor = cls != NULL ? (*env)->GetMethodID (env, cls, "<init>", "(JJIJ)V") : NULL;

  if (ctor == NULL)
    return NULL;
  return (*env)->NewObject (env, cls, ctor, (jlong)(intptr_t)fn, (jlong)(intptr_t)context, (jint)messageType, timeoutMs);
}

/* The answer to RequestCertifiedUDID goes to GPSClient.receivedCertifiedUDID: the certified UDID, or the
   nulled UUID when no answer came in time. The context is a global ref to the client, used once. */
static void certified_udid_received (void *context, const uint8_t *message, int length)
{
  JNIEnv *env = gl_env ();
  jobject client = context;
  bool ok = gpsmsg_type (message, length) == 37 && length >= GPSMSG_HEADER + GPSMSG_UDID;
  jobject u = gl_new_uuid128 (env, ok ? message + GPSMSG_HEADER : NULL);
  jmethodID m = (*env)->GetMethodID (env, (*env)->GetObjectClass (env, client), "receivedCertifiedUDID", "(L" GL_PKG "utility/UUID128;)V");

  if (m != NULL)
    (*env)->CallVoidMethod (env, client, m, u);
  gl_check_exception (env);
  (*env)->DeleteGlobalRef (env, client);
}

#define CERTIFIED_UDID_TIMEOUT_MS 30000

JNIEXPORT jobject JNICALL Java_com_obrivik_gpslibrary_model_GPSMessenger_00024GPSClientServerRequestCertifiedUDIDMessage_receivedCertifiedUDIDCallback (
  JNIEnv *env, jobject self, jobject client)
{
  (void)self;
  return gpsmsg_new_callback (env, certified_udid_received, (*env)->NewGlobalRef (env, client), 37, CERTIFIED_UDID_TIMEOUT_MS);
}
