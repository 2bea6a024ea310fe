/* GPSMessenger of GPSLibrary: the wire format of the app's client/server messages. */
#ifndef GPSMESSENGER_H
#define GPSMESSENGER_H

#include <jni.h>
#include <stdbool.h>
#include <stdint.h>

/* A message on the wire (TCP port 1428), all numbers big-endian:
     uint32 length of the whole message (header included)
     uint16 message type
     int64  sUDID of the sender
     16 bytes UDID (UUID128), only for the V2 message types (a nulled UUID when there is none)
     the message's fields in the order its Java class declares them:
       int int32, long int64, short int16, boolean uint8 (0/1), double IEEE 754 binary64,
       String uint16 byte count + UTF-8 (0xFFFF: null), byte[] uint32 count + bytes (0xFFFFFFFF: null),
       int[] uint16 count + int32 each (0xFFFF: null), UUID128 and MD5Type 16 bytes (zeros: null),
       GPSCoordinateType latitude + longitude (doubles), DriverLapTimeV2Type lapTime100 int64, driverID
       String, sUDID int64, UDID 16 bytes.
   A server's answer uses the same header; its payload is read by whoever asked for it, with the reader
   below. The certified UDID answer (type 37) is a V2 header whose UDID is the certified UDID. */
#define GPSMSG_HEADER 14
#define GPSMSG_UDID 16

/* Whether a message type carries the V2 UDID after its header. */
bool gpsmsg_is_v2 (int type);
/* The type of a message (-1 when too short). */
int gpsmsg_type (const uint8_t *msg, int len);

/* A C function handed to Java in a GPSMessageCallback: called with the answer (the whole message), or
   with NULL and 0 when none came before the timeout. */
typedef void (*gpsmsg_callback_fn) (void *context, const uint8_t *message, int length);
/* new GPSMessageCallback(fn, context, messageType, timeoutMs); a local ref. */
jobject gpsmsg_new_callback (JNIEnv *env, gpsmsg_callback_fn fn, void *context, int messageType, jlong timeoutMs);

/* Reading a message's payload: starts behind the header (and the UDID of a V2 type). A read past the
   end sets `bad` and gives zeros. */
typedef struct {
  const uint8_t *data;
  int len, pos;
  bool bad;
} GPSMsgReader;
void gpsmsg_reader_init (GPSMsgReader *r, const uint8_t *msg, int len);
int32_t gpsmsg_read_i32 (GPSMsgReader *r);
int64_t gpsmsg_read_i64 (GPSMsgReader *r);
int16_t gpsmsg_read_i16 (GPSMsgReader *r);
bool gpsmsg_read_bool (GPSMsgReader *r);
double gpsmsg_read_double (GPSMsgReader *r);
/* A String into buf (cut to size, terminated); false for a null string. */
bool gpsmsg_read_string (GPSMsgReader *r, char *buf, int size);
void gpsmsg_read_bytes (GPSMsgReader *r, uint8_t *out, int n);

#endif
