/* The software video path of GPSLibrary (FFmpegVideoSource, FFmpegAssetWriter) on FFmpeg's libavformat, libavcodec and
   libswscale: a source decodes the frames of a video file's ranges into the RGBA pixels (ARGB_8888 bitmaps) that the Java side draws on;
   a writer encodes the drawn frames into an MP4 file. */
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>
#include "gpslib.h"
#include "laps.h"

#define NO_LAP 65535
#define MAX_PIXELS (3840 * 2160) /* larger videos are refused: the frame buffers would outgrow the app's memory */

typedef struct {
  float start, stop, sync;
  int lap;
  char *title;
} VideoRange;

typedef struct {
  int numRanges;
  VideoRange *ranges;
  AVFormatContext *fmt;
  AVCodecContext *dec;
  struct SwsContext *sws;
  AVFrame *frame;
  AVPacket *pkt;
  int stream, width, height;
  float fps, duration;
  bool started, have, eof;
  int range;         /* the range of the current sample */
  float time;        /* its time in the video (seconds) */
  uint8_t *pixels;   /* its RGBA pixels */
  jobject buffer;    /* a direct ByteBuffer on them (global ref) */
} VideoSourcePeer;

typedef struct {
  char *path;
  VideoSourcePeer *source;
  int quality, lastErr;
  int64_t frames;
  AVFormatContext *fmt;
  AVCodecContext *enc;
  AVStream *stream;
  struct SwsContext *sws;
  AVFrame *frame;
  AVPacket *pkt;
} AssetWriterPeer;

#define SOURCE(env, self) GL_PEER (env, self, VideoSourcePeer)
#define WRITER(env, self) GL_PEER (env, self, AssetWriterPeer)

/* ---- FFmpegVideoSource ---- */

static void close_decoder (VideoSourcePeer *s)
{
  sws_freeContext (s->sws);
  av_frame_free (&s->frame);
  av_packet_free (&s->pkt);
  avcodec_free_context (&s->dec);
  avformat_close_input (&s->fmt);
  s->sws = NULL;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_createPeer (JNIEnv *env, jclass cls, jstring filename, jboolean withAudio)
{
  VideoSourcePeer *s = calloc (1, sizeof *s);
  char *path = gl_utf8 (env, filename);
  const AVCodec *codec = NULL;
  AVStream *st;

  (void)cls, (void)withAudio;
  av_log_set_level (AV_LOG_ERROR);
  s->stream = -1;
  if (path != NULL && avformat_open_input (&s->fmt, path, NULL, NULL) == 0 && avformat_find_stream_info (s->fmt, NULL) >= 0
      && (s->stream = av_find_best_stream (s->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) >= 0)
    {
      st = s->fmt->streams[s->stream];
      s->dec = avcodec_alloc_context3 (codec);
      if (s->dec != NULL && avcodec_parameters_to_context (s->dec, st->codecpar) >= 0 && avcodec_open2 (s->dec, codec, NULL) == 0)
        {
          AVRational rate = av_guess_frame_rate (s->fmt, st, NULL);

          s->width = st->codecpar->width;
          s->height = st->codecpar->height;
          s->fps = rate.num > 0 && rate.den > 0 ? (float)av_q2d (rate) : 30.0f;
          s->duration = s->fmt->duration > 0 ? (float)s->fmt->duration / AV_TIME_BASE : 0.0f;
          s->frame = av_frame_alloc ();
          s->pkt = av_packet_alloc ();
        }
      else
        avcodec_free_context (&s->dec);
    }
  if (s->dec == NULL)
    {
      avformat_close_input (&s->fmt);
      s->stream = -1;
    }
  free (path);
  return GL_HANDLE (s);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_finalizePeer (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  if (s != NULL)
    {
      close_decoder (s);
      for (int i = 0; i < s->numRanges; i++)
        free (s->ranges[i].title);
      free (s->ranges);
      if (s->buffer != NULL)
        (*env)->DeleteGlobalRef (env, s->buffer);
      av_free (s->pixels);
      free (s);
      gl_set_peer (env, self, 0);
    }
  return JNI_FALSE;
}

/* A part of the video [start, stop] (seconds) that shows lap `lap`, whose end is at `sync`. */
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
  r->title = gl_utf8 (env, title);
}

static bool is_valid (VideoSourcePeer *s)
{
  return s->dec != NULL && s->width > 0 && s->height > 0 && (int64_t)s->width * s->height <= MAX_PIXELS;
}

/* Without ranges the whole video is one. */
static void ensure_range (VideoSourcePeer *s)
{
  if (s->numRanges == 0)
    {
      s->ranges = calloc (1, sizeof *s->ranges);
      s->ranges[0] = (VideoRange){ 0.0f, s->duration, 0.0f, NO_LAP, NULL };
      s->numRanges = 1;
    }
}

static void seek_to (VideoSourcePeer *s, float seconds)
{
  AVStream *st = s->fmt->streams[s->stream];

  av_seek_frame (s->fmt, s->stream, (int64_t)(seconds / av_q2d (st->time_base)), AVSEEK_FLAG_BACKWARD);
  avcodec_flush_buffers (s->dec);
  s->eof = false;
}

/* The next decoded frame of the video; false at its end. */
static bool decode_frame (VideoSourcePeer *s)
{
  for (;;)
    {
      int err = avcodec_receive_frame (s->dec, s->frame);

      if (err == 0)
        return true;
      if (err != AVERROR (EAGAIN) || s->eof)
        return false;
      if (av_read_frame (s->fmt, s->pkt) < 0)
        {
          s->eof = true;
          avcodec_send_packet (s->dec, NULL);
          continue;
        }
      if (s->pkt->stream_index == s->stream)
        avcodec_send_packet (s->dec, s->pkt);
      av_packet_unref (s->pkt);
    }
}

/* Moves to the next frame inside the ranges and converts it; false when the ranges are done. */
static bool next_sample (VideoSourcePeer *s)
{
  AVStream *st = s->fmt->streams[s->stream];
  const float half = 0.5f / s->fps;

  while (s->range < s->numRanges)
    {
      VideoRange *r = &s->ranges[s->range];
      float t;

      if (!decode_frame (s))
        {
          if (++s->range < s->numRanges)
            seek_to (s, s->ranges[s->range].start);
          continue;
        }
      t = (float)(s->frame->best_effort_timestamp * av_q2d (st->time_base));
      if (t < r->start - half)
        continue;
      if (t > r->stop + half)
        {
          if (++s->range < s->numRanges && (s->ranges[s->range].start < t - half || s->ranges[s->range].start > t + 2.0f))
            seek_to (s, s->ranges[s->range].start);
          continue;
        }
      s->sws = sws_getCachedContext (s->sws, s->frame->width, s->frame->height, s->frame->format, s->width, s->height, AV_PIX_FMT_RGBA,
                                     SWS_BILINEAR, NULL, NULL, NULL);
      if (s->sws != NULL)
        {
          uint8_t *dst[4] = { s->pixels };
          int lines[4] = { s->width * 4 };

          sws_scale (s->sws, (const uint8_t *const *)s->frame->data, s->frame->linesize, 0, s->frame->height, dst, lines);
        }
      s->time = t;
      return true;
    }
  return false;
}

/* Starts reading at the first range (once; the writer starts its source again). */
JNIEXPORT void JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_startAssetReader (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  if (s->started || !is_valid (s))
    return;
  s->started = true;
  ensure_range (s);
  s->pixels = av_malloc ((size_t)s->width * s->height * 4);
  s->buffer = (*env)->NewGlobalRef (env, (*env)->NewDirectByteBuffer (env, s->pixels, (jlong)s->width * s->height * 4));
  s->range = 0;
  seek_to (s, s->ranges[0].start);
  s->have = next_sample (s);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_nextSampleBuffer (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  s->have = s->have && next_sample (s);
  return s->have;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_sampleBuffer (JNIEnv *env, jobject self)
{
  return SOURCE (env, self)->have;
}

/* The source hands on video samples only. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_isVideoSampleBuffer (JNIEnv *env, jobject self)
{
  return SOURCE (env, self)->have;
}

JNIEXPORT jobject JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_sampleByteBuffer (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  return s->buffer != NULL ? (*env)->NewLocalRef (env, s->buffer) : NULL;
}

JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_sampleBufferTime (JNIEnv *env, jobject self)
{
  return SOURCE (env, self)->time;
}

JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_startSecondsInVideo (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  return s->numRanges > 0 ? s->ranges[0].start : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_stopSecondsInVideo (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  return s->numRanges > 0 ? s->ranges[s->numRanges - 1].stop : s->duration;
}

/* Where the lap's end lies in what the source hands on (its ranges one after another), as a writer lays them out. */
JNIEXPORT jfloat JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_syncPointSecondsForLap (JNIEnv *env, jobject self, jint lap)
{
  VideoSourcePeer *s = SOURCE (env, self);
  float before = 0.0f;

  for (int i = 0; i < s->numRanges; i++)
    {
      if (s->ranges[i].lap == lap)
        return before + s->ranges[i].sync - s->ranges[i].start;
      before += s->ranges[i].stop - s->ranges[i].start;
    }
  return -1.0f;
}

/* The range that shows a time of the video: the current sample's when it does, else the last that starts before it. */
static int range_at (VideoSourcePeer *s, float time)
{
  int found = 0;

  if (s->range < s->numRanges && time >= s->ranges[s->range].start && time <= s->ranges[s->range].stop)
    return s->range;
  for (int i = 0; i < s->numRanges; i++)
    if (s->ranges[i].start <= time)
      found = i;
  return found;
}

/* The lap a time of the video shows, and the ticks (1/100 s) from that lap's start: its end is at the range's sync point. */
JNIEXPORT void JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_getLapAndTicksForFrameTime (JNIEnv *env, jobject self,
                                                                                                         jobject lap, jobject ticks,
                                                                                                         jfloat time)
{
  VideoSourcePeer *s = SOURCE (env, self);
  LapRecord rec;
  int64_t lapTime100 = 0;
  VideoRange *r;

  if (s->numRanges == 0)
    {
      gl_out_int (env, lap, NO_LAP);
      gl_out_long (env, ticks, (jlong)(time * 100.0f));
      return;
    }
  r = &s->ranges[range_at (s, time)];
  if (r->lap != NO_LAP && laps_get (laps_instance (), r->lap, &rec))
    lapTime100 = rec.lapTime100;
  gl_out_int (env, lap, r->lap);
  gl_out_long (env, ticks, (jlong)((time - r->sync) * 100.0f) + lapTime100);
}

/* The title of the range the current sample belongs to (null if it has none). */
JNIEXPORT jstring JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_titleOfSampleForLapTime100 (JNIEnv *env, jobject self,
                                                                                                            jlong lapTime100)
{
  VideoSourcePeer *s = SOURCE (env, self);

  (void)lapTime100;
  return s->range < s->numRanges ? gl_jstr (env, s->ranges[s->range].title) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_isValid (JNIEnv *env, jobject self)
{
  return is_valid (SOURCE (env, self));
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_isInvalidBecauseTooBig (JNIEnv *env, jobject self)
{
  VideoSourcePeer *s = SOURCE (env, self);

  return s->dec != NULL && (int64_t)s->width * s->height > MAX_PIXELS;
}

JNIEXPORT jint JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_getVideoWidth (JNIEnv *env, jobject self)
{
  return SOURCE (env, self)->width;
}

JNIEXPORT jint JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegVideoSource_getVideoHeight (JNIEnv *env, jobject self)
{
  return SOURCE (env, self)->height;
}

/* ---- FFmpegAssetWriter ---- */

JNIEXPORT jlong JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_createPeer (JNIEnv *env, jclass cls, jstring filename,
                                                                                          jobject source, jint quality)
{
  AssetWriterPeer *w = calloc (1, sizeof *w);

  (void)cls;
  w->path = gl_utf8 (env, filename);
  w->source = source != NULL ? SOURCE (env, source) : NULL;
  w->quality = quality;
  return GL_HANDLE (w);
}

static void close_writer (AssetWriterPeer *w)
{
  if (w->fmt != NULL)
    {
      if (!(w->fmt->oformat->flags & AVFMT_NOFILE))
        avio_closep (&w->fmt->pb);
      avformat_free_context (w->fmt);
      w->fmt = NULL;
    }
  avcodec_free_context (&w->enc);
  av_frame_free (&w->frame);
  av_packet_free (&w->pkt);
  sws_freeContext (w->sws);
  w->sws = NULL;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_finalizePeer (JNIEnv *env, jobject self)
{
  AssetWriterPeer *w = WRITER (env, self);

  if (w != NULL)
    {
      close_writer (w);
      free (w->path);
      free (w);
      gl_set_peer (env, self, 0);
    }
  return JNI_FALSE;
}

static bool fail (AssetWriterPeer *w, int err)
{
  w->lastErr = err;
  return false;
}

/* Opens the MP4 file with an H.264 encoder (MPEG-4 part 2 where no H.264 encoder is built in) for the source's frame
   size and rate, at the bit rate of the writer's rule (estimateBitrate). */
JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_startAssetWriter (JNIEnv *env, jobject self)
{
  AssetWriterPeer *w = WRITER (env, self);
  VideoSourcePeer *s = w->source;
  const AVCodec *codec = avcodec_find_encoder_by_name ("libx264");
  int fps, err;

  if (s == NULL || !is_valid (s) || w->path == NULL)
    return fail (w, AVERROR (EINVAL));
  if (codec == NULL)
    codec = avcodec_find_encoder (AV_CODEC_ID_MPEG4);
  if (codec == NULL)
    return fail (w, AVERROR_ENCODER_NOT_FOUND);
  if ((err = avformat_alloc_output_context2 (&w->fmt, NULL, "mp4", w->path)) < 0)
    return fail (w, err);
  fps = (int)(s->fps + 0.5f) > 0 ? (int)(s->fps + 0.5f) : 30;
  w->enc = avcodec_alloc_context3 (codec);
  w->enc->width = s->width & ~1;
  w->enc->height = s->height & ~1;
  w->enc->pix_fmt = AV_PIX_FMT_YUV420P;
  w->enc->time_base = (AVRational){ 1, fps };
  w->enc->framerate = (AVRational){ fps, 1 };
  w->enc->gop_size = fps;
  w->enc->max_b_frames = 0;
  w->enc->bit_rate = (*env)->CallLongMethod (env, self, (*env)->GetMethodID (env, (*env)->GetObjectClass (env, self), "estimateBitrate", "(III)J"),
                                            w->enc->width, w->enc->height, fps);
  if (gl_check_exception (env))
    return fail (w, AVERROR (EINVAL));
  if (w->fmt->oformat->flags & AVFMT_GLOBALHEADER)
    w->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
  if ((err = avcodec_open2 (w->enc, codec, NULL)) < 0)
    return fail (w, err);
  w->stream = avformat_new_stream (w->fmt, NULL);
  w->stream->time_base = w->enc->time_base;
  avcodec_parameters_from_context (w->stream->codecpar, w->enc);
  if ((err = avio_open (&w->fmt->pb, w->path, AVIO_FLAG_WRITE)) < 0 || (err = avformat_write_header (w->fmt, NULL)) < 0)
    return fail (w, err);
  w->frame = av_frame_alloc ();
  w->frame->format = w->enc->pix_fmt;
  w->frame->width = w->enc->width;
  w->frame->height = w->enc->height;
  if ((err = av_frame_get_buffer (w->frame, 0)) < 0)
    return fail (w, err);
  w->pkt = av_packet_alloc ();
  w->sws = sws_getContext (s->width, s->height, AV_PIX_FMT_RGBA, w->enc->width, w->enc->height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
  w->lastErr = 0;
  return JNI_TRUE;
}

/* Hands a frame (NULL: the end) to the encoder and writes the packets it gives. */
static bool encode (AssetWriterPeer *w, AVFrame *frame)
{
  int err = avcodec_send_frame (w->enc, frame);

  if (err < 0)
    return fail (w, err);
  while ((err = avcodec_receive_packet (w->enc, w->pkt)) == 0)
    {
      if (w->pkt->duration <= 0)
        w->pkt->duration = 1; /* one frame: the file's last frame keeps its time */
      av_packet_rescale_ts (w->pkt, w->enc->time_base, w->stream->time_base);
      w->pkt->stream_index = w->stream->index;
      if ((err = av_interleaved_write_frame (w->fmt, w->pkt)) < 0)
        return fail (w, err);
    }
  return err == AVERROR (EAGAIN) || err == AVERROR_EOF ? true : fail (w, err);
}

/* Encodes the drawn frame (the source's RGBA pixels) as the next frame of the file. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_processVideoSample (JNIEnv *env, jobject self, jobject pixels)
{
  AssetWriterPeer *w = WRITER (env, self);
  const uint8_t *src[4] = { pixels != NULL ? (*env)->GetDirectBufferAddress (env, pixels) : NULL };
  int lines[4] = { w->source != NULL ? w->source->width * 4 : 0 };
  int err;

  if (w->enc == NULL || src[0] == NULL)
    return fail (w, AVERROR (EINVAL));
  if ((err = av_frame_make_writable (w->frame)) < 0)
    return fail (w, err);
  sws_scale (w->sws, src, lines, 0, w->source->height, w->frame->data, w->frame->linesize);
  w->frame->pts = w->frames++;
  return encode (w, w->frame);
}

/* The source hands on no audio, so there is none to write. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_processAudioSample (JNIEnv *env, jobject self)
{
  (void)env, (void)self;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_finishWriting (JNIEnv *env, jobject self)
{
  AssetWriterPeer *w = WRITER (env, self);
  int err;

  if (w->enc == NULL || w->fmt == NULL)
    return;
  encode (w, NULL);
  if ((err = av_write_trailer (w->fmt)) < 0)
    w->lastErr = err;
  close_writer (w);
}

JNIEXPORT jint JNICALL Java_com_obrivik_laptimer_media_coding_FFmpegAssetWriter_lastErr (JNIEnv *env, jobject self)
{
  AssetWriterPeer *w = WRITER (env, self);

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
