/* BitmapFormatter of GPSLibrary: YUV 4:2:0 video frames (codec Image planes) to and from ARGB Bitmaps. */
#include <stdlib.h>
#include "gpslib.h"

/* The Bitmap's size and pixel methods. */
typedef struct {
  jint width, height;
  jmethodID getPixels, setPixels;
} BitmapInfo;

static bool bitmap_info (JNIEnv *env, jobject bitmap, BitmapInfo *info)
{
  jclass cls;

  if (bitmap == NULL)
    return false;
  cls = (*env)->GetObjectClass (env, bitmap);
  info->width = (*env)->CallIntMethod (env, bitmap, (*env)->GetMethodID (env, cls, "getWidth", "()I"));
  info->height = (*env)->CallIntMethod (env, bitmap, (*env)->GetMethodID (env, cls, "getHeight", "()I"));
  info->getPixels = (*env)->GetMethodID (env, cls, "getPixels", "([IIIIIII)V");
  info->setPixels = (*env)->GetMethodID (env, cls, "setPixels", "([IIIIIII)V");
  (*env)->DeleteLocalRef (env, cls);
  return !gl_check_exception (env) && info->width > 0 && info->height > 0;
}

static int clamp255 (int v)
{
  return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* BT.601 YUV (full range) -> ARGB into the bitmap; the bitmap (null when a plane or the bitmap is missing). */
JNIEXPORT jobject JNICALL Java_com_obrivik_laptimer_media_coding_BitmapFormatter_convertFlexibleToBitmap (JNIEnv *env, jclass cls, jobject yBuf,
                                                                                                       jint yRowStride, jobject uBuf,
                                                                                                       jobject vBuf, jint uvRowStride,
                                                                                                       jint uvPixelStride, jobject bitmap,
                                                                                                       jboolean flag)
{
  const uint8_t *yp = (*env)->GetDirectBufferAddress (env, yBuf);
  const uint8_t *up = (*env)->GetDirectBufferAddress (env, uBuf);
  const uint8_t *vp = (*env)->GetDirectBufferAddress (env, vBuf);
  BitmapInfo info;
  jint *argb;
  jintArray pixels;

  (void)cls, (void)flag;
  if (yp == NULL || up == NULL || vp == NULL || !bitmap_info (env, bitmap, &info))
    return NULL;
  argb = malloc (sizeof *argb * (size_t)info.width * (size_t)info.height);
  for (int y = 0; y < info.height; y++)
    for (int x = 0; x < info.width; x++)
      {
        int lum = yp[y * yRowStride + x];
        int uv = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
        int u = up[uv] - 128, v = vp[uv] - 128;
        int r = clamp255 (lum + (1436 * v >> 10));
        int g = clamp255 (lum - ((352 * u + 731 * v) >> 10));
        int b = clamp255 (lum + (1815 * u >> 10));

        argb[y * info.width + x] = (jint)(0xFF000000u | (uint32_t)r << 16 | (uint32_t)g << 8 | (uint32_t)b);
      }
  pixels = (*env)->NewIntArray (env, info.width * info.height);
  (*env)->SetIntArrayRegion (env, pixels, 0, info.width * info.height, argb);
  free (argb);
  (*env)->CallVoidMethod (env, bitmap, info.setPixels, pixels, 0, info.width, 0, 0, info.width, info.height);
  (*env)->DeleteLocalRef (env, pixels);
  return gl_check_exception (env) ? NULL : bitmap;
}

/* ARGB of the bitmap -> BT.601 YUV planes; U and V (one per 2x2 pixels) start uvOffset bytes into their
   buffers. False when a plane or the bitmap is missing. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_BitmapFormatter_convertBitmapToFlexibleImage (JNIEnv *env, jclass cls,
                                                                                                             jobject bitmap, jobject yBuf,
                                                                                                             jint yRowStride, jobject uBuf,
                                                                                                             jobject vBuf, jint uvRowStride,
                                                                                                             jint uvPixelStride, jlong uvOffset)
{
  uint8_t *yp = (*env)->GetDirectBufferAddress (env, yBuf);
  uint8_t *up = (*env)->GetDirectBufferAddress (env, uBuf);
  uint8_t *vp = (*env)->GetDirectBufferAddress (env, vBuf);
  BitmapInfo info;
  jint *argb;
  jintArray pixels;

  (void)cls;
  if (yp == NULL || up == NULL || vp == NULL || !bitmap_info (env, bitmap, &info))
    return JNI_FALSE;
  pixels = (*env)->NewIntArray (env, info.width * info.height);
  (*env)->CallVoidMethod (env, bitmap, info.getPixels, pixels, 0, info.width, 0, 0, info.width, info.height);
  if (gl_check_exception (env))
    return JNI_FALSE;
  argb = (*env)->GetIntArrayElements (env, pixels, NULL);
  for (int y = 0; y < info.height; y++)
    for (int x = 0; x < info.width; x++)
      {
        uint32_t p = (uint32_t)argb[y * info.width + x];
        int r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;

        yp[y * yRowStride + x] = (uint8_t)clamp255 ((306 * r + 601 * g + 117 * b) >> 10);
        if ((x & 1) == 0 && (y & 1) == 0)
          {
            int64_t uv = uvOffset + (y / 2) * uvRowStride + (x / 2) * uvPixelStride;

            up[uv] = (uint8_t)clamp255 (((-173 * r - 339 * g + 512 * b) >> 10) + 128);
            vp[uv] = (uint8_t)clamp255 (((512 * r - 429 * g - 83 * b) >> 10) + 128);
          }
      }
  (*env)->ReleaseIntArrayElements (env, pixels, argb, JNI_ABORT);
  (*env)->DeleteLocalRef (env, pixels);
  return JNI_TRUE;
}
