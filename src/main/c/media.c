/* STAND-IN for the FFmpeg video decoding and encoding of GPSLibrary (FFmpegVideoSource, FFmpegAssetWriter): no codec is linked, sources are invalid and writers fail; only the ranges and bitrates are computed. */
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"

/* No FFmpeg is linked: decoding and encoding video is a media engine's work that this host (Robolectric,
   no device codecs) can't show, and Debian's libav* would add a build dependency and a second media stack
   beside the MediaCodec path the app prefers. So a source opens no file (isValid false, no samples) and a
   writer reports an error at its start; what the code computes from its own data stays real. */
#define MEDIA_ERR_NO_CODEC (-38) /* AVERROR(ENOSYS) as FFmpeg would report a missing codec */

typedef struct {
  float start, stop, sync;
  int lap;
} VideoRange;

typedef struct {
  int numRanges;
  VideoRange *ranges;
} VideoSourcePeer;

typedef struct {
  int lastErr;
} AssetWriterPeer;

#define SOURCE(env, self) GL_PEER (env, self, VideoSourcePeer)

JNIEXPORT jlong JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_createPeer (JNIEnv *env, jclass cls, jstring filename,
                                                                                          jboolean export)
{
  VideoSourcePeer *s = calloc (1, sizeof *s);

  (void)env, (void)cls, (void)filename, (void)export;
  return GL_HANDLE (s);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_finalizePeer (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  if (s != NULL)
    {
      free (s->ranges);
      free (s);
      gl_set_peer (env, self, 0);
    }
  return JNI_FALSE;
}

/* A part of the video [start, stop] (seconds) that shows lap `lap`, whose start is at `sync`. */
JNIEXPORT void JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_addRange (JNIEnv *env, jobject self, jfloat start, jfloat stop,
                                                                                       jfloat sync, jint lap, jstring title)
{
  VideoSourcePeer *s = SOURCE (env, self);
  VideoRange *r;

  s->ranges = realloc (s->ranges, sizeof *s->ranges * (size_t)(s->numRanges + 1));
  r = &s->ranges[s->numRanges++];
  r->start = start;
  r->stop = stop;
  r->sync = sync;
  r->lap = lap;
  (void)title;
}

JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_startSecondsInVideo (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  return s->numRanges > 0 ? s->ranges[0].start : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_stopSecondsInVideo (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  return s->numRanges > 0 ? s->ranges[s->numRanges - 1].stop : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_syncPointSecondsForLap (JNIEnv *env, jobject self, jint lap)
{
  VideoSourcePeer *s = SOURCE (env, self);

  for (int i = 0; i < s->numRanges; i++)
    if (s->ranges[i].lap == lap)
      return s->ranges[i].sync;
  return -1.0f;
}

/* Stand-in: only asked while frames are processed, which a source that decodes nothing never starts. */
JNIEXPORT void JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_getLapAndTicksForFrameTime (JNIEnv *env, jobject self,
                                                                                                         jobject lap, jobject ticks,
                                                                                                         jfloat time)
{
  (void)self, (void)time;
  gl_out_int (env, lap, 65535);
  gl_out_long (env, ticks, 0);
}

JNIEXPORT jstring JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_titleOfSampleForLapTime100 (JNIEnv *env, jobject self,
                                                                                                            jlong lapTime100)
{
  (void)env, (void)self, (void)lapTime100;
  return NULL;
}

/* Stand-in: no file is decoded, so there is no video and no sample. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_isValid (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_isInvalidBecauseTooBig (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_startAssetReader (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_nextSampleBuffer (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_sampleBuffer (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_isVideoSampleBuffer (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_sampleByteBuffer (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return NULL;
}

JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_sampleBufferTime (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return 0.0f;
}

JNIEXPORT jint JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_getVideoWidth (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_getVideoHeight (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return 0;
}

/* ---- FFmpegAssetWriter ---- */
JNIEXPORT jlong JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_createPeer (JNIEnv *env, jclass cls, jstring filename,
                                                                                          jobject source, jint quality)
{
  (void)env, (void)cls, (void)filename, (void)source, (void)quality;
  return GL_HANDLE (calloc (1, sizeof (AssetWriterPeer)));
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_finalizePeer (JNIEnv *env, jobject self)
{
  free (GL_PEER (env, self, AssetWriterPeer));
  gl_set_peer (env, self, 0);
  return JNI_FALSE;
}

/* Stand-in: there is no encoder, so the writer can't start. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_startAssetWriter (JNIEnv *env, jobject self)
{
  GL_PEER (env, self, AssetWriterPeer)->lastErr = MEDIA_ERR_NO_CODEC;
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_processVideoSample (JNIEnv *env, jobject self, jobject pixels)
{
  (void)pixels;
  GL_PEER (env, self, AssetWriterPeer)->lastErr = MEDIA_ERR_NO_CODEC;
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_processAudioSample (JNIEnv *env, jobject self)
{
  GL_PEER (env, self, AssetWriterPeer)->lastErr = MEDIA_ERR_NO_CODEC;
  return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_finishWriting (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
}

JNIEXPORT jint JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_lastErr (JNIEnv *env, jobject self)
{
  AssetWriterPeer *w = GL_PEER (env, self, AssetWriterPeer);

  return w != NULL ? w->lastErr : 0;
}

/* The base bitrate (bit/s) of a video: 0.14 bit per pixel and frame, as the app's hardware writer takes;
   estimateBitrate scales it by the quality. */
JNIEXPORT jlong JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_bitrateForSize (JNIEnv *env, jobject self, jint width, jint height,
                                                                                              jint framerate)
{
  (void)env, (void)self;
  return (jlong)((double)width * 0.14 * height * framerate);
}
