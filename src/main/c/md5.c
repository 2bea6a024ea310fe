/* md5.c: MD5 (RFC 1321) and utility.MD5Type of GPSLibrary. */
#include "gpslib.h"

#include <stdio.h>
#include <string.h>

#define MD5TYPE GL_PKG "utility/MD5Type"

typedef struct {
  uint32_t a, b, c, d;
  uint64_t len;
  uint8_t buf[64];
} MD5Ctx;

static const uint32_t K[64] = {
  0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
  0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
  0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
  0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
  0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
  0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
  0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
  0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391,
};
static const uint8_t R[64] = {
  7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
  4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21,
};

static void md5_block(MD5Ctx *c, const uint8_t *p)
{
  uint32_t w[16];
  for (int i = 0; i < 16; i++)
    w[i] = (uint32_t)p[i * 4] | (uint32_t)p[i * 4 + 1] << 8 | (uint32_t)p[i * 4 + 2] << 16 | (uint32_t)p[i * 4 + 3] << 24;
  uint32_t a = c->a, b = c->b, cc = c->c, d = c->d;
  for (int i = 0; i < 64; i++) {
    uint32_t f;
    int g;
    if (i < 16) { f = (b & cc) | (~b & d); g = i; }
    else if (i < 32) { f = (d & b) | (~d & cc); g = (5 * i + 1) & 15; }
    else if (i < 48) { f = b ^ cc ^ d; g = (3 * i + 5) & 15; }
    else { f = cc ^ (b | ~d); g = (7 * i) & 15; }
    uint32_t t = d;
    d = cc;
    cc = b;
    uint32_t x = a + f + K[i] + w[g];
    b = b + ((x << R[i]) | (x >> (32 - R[i])));
    a = t;
  }
  c->a += a; c->b += b; c->c += cc; c->d += d;
}

static void md5_init(MD5Ctx *c)
{
  c->a = 0x67452301; c->b = 0xefcdab89; c->c = 0x98badcfe; c->d = 0x10325476;
  c->len = 0;
}

static void md5_update(MD5Ctx *c, const void *data, size_t n)
{
  const uint8_t *p = data;
  size_t used = (size_t)(c->len & 63);
  c->len += n;
  while (n > 0) {
    size_t take = 64 - used < n ? 64 - used : n;
    memcpy(c->buf + used, p, take);
    used += take; p += take; n -= take;
    if (used == 64) {
      md5_block(c, c->buf);
      used = 0;
    }
  }
}

static void md5_final(MD5Ctx *c, uint8_t out[16])
{
  uint64_t bits = c->len * 8;
  uint8_t pad[72] = { 0x80 };
  size_t used = (size_t)(c->len & 63);
  size_t padLen = (used < 56 ? 56 : 120) - used;
  uint8_t lenBytes[8];
  for (int i = 0; i < 8; i++)
    lenBytes[i] = (uint8_t)(bits >> (8 * i));
  md5_update(c, pad, padLen);
  md5_update(c, lenBytes, 8);
  uint32_t v[4] = { c->a, c->b, c->c, c->d };
  for (int i = 0; i < 16; i++)
    out[i] = (uint8_t)(v[i / 4] >> (8 * (i % 4)));
}

void gl_md5(const void *data, size_t len, uint8_t out[16])
{
  MD5Ctx c;
  md5_init(&c);
  md5_update(&c, data, len);
  md5_final(&c, out);
}

bool gl_md5_file(const char *path, uint8_t out[16])
{
  FILE *f = fopen(path, "rb");
  if (f == NULL)
    return false;
  MD5Ctx c;
  uint8_t buf[8192];
  size_t n;
  md5_init(&c);
  while ((n = fread(buf, 1, sizeof buf, f)) > 0)
    md5_update(&c, buf, n);
  bool ok = !ferror(f);
  fclose(f);
  md5_final(&c, out);
  return ok;
}

/* ---- MD5Type {private byte[] digest} ---- */
static jfieldID digest_fid;

static bool md5type_ids(JNIEnv *env)
{
  if (digest_fid != NULL)
    return true;
  jclass cls = gl_class(env, MD5TYPE);
  digest_fid = cls != NULL ? (*env)->GetFieldID(env, cls, "digest", "[B") : NULL;
  return digest_fid != NULL;
}

JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_utility_MD5Type_initIDs(JNIEnv *env, jclass cls)
{
  gl_class_register(env, MD5TYPE, cls);
  digest_fid = (*env)->GetFieldID(env, cls, "digest", "[B");
}

jobject gl_new_md5type(JNIEnv *env, const uint8_t digest[16])
{
  jclass cls = gl_class(env, MD5TYPE);
  jmethodID ctor = cls != NULL ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
  if (ctor == NULL || !md5type_ids(env))
    return NULL;
  jobject obj = (*env)->NewObject(env, cls, ctor);
  jbyteArray a = (*env)->NewByteArray(env, 16);
  if (obj == NULL || a == NULL)
    return obj;
  (*env)->SetByteArrayRegion(env, a, 0, 16, (const jbyte *)digest);
  (*env)->SetObjectField(env, obj, digest_fid, a);
  (*env)->DeleteLocalRef(env, a);
  return obj;
}

bool gl_md5type_bytes(JNIEnv *env, jobject md5, uint8_t out[16])
{
  if (md5 == NULL || !md5type_ids(env))
    return false;
  jbyteArray a = (*env)->GetObjectField(env, md5, digest_fid);
  if (a == NULL || (*env)->GetArrayLength(env, a) < 16)
    return false;
  (*env)->GetByteArrayRegion(env, a, 0, 16, (jbyte *)out);
  (*env)->DeleteLocalRef(env, a);
  return true;
}

/* The digest as 32 lower-case hex digits (an unset digest gives zeros). */
JNIEXPORT jstring JNICALL Java_com_obrivik_gpslibrary_utility_MD5Type_toString(JNIEnv *env, jobject self)
{
  uint8_t d[16] = { 0 };
  char s[33];
  gl_md5type_bytes(env, self, d);
  for (int i = 0; i < 16; i++)
    snprintf(s + 2 * i, 3, "%02x", d[i]);
  return gl_jstr(env, s);
}
