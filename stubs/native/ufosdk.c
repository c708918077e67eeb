/*
 * libUFOSDK.so, a working replacement for the camera SDK's native library, which can't be had.
 * It hands the real work to FFmpeg's libraries: FFDecoder decodes H.264 (codec 1) and JPEG (codec 0)
 * frames into RGB or YUV 4:2:0, FFRecorder copies the frames into .mp4 or .avi files with their
 * sound, FFGLPlayer plays such files on its own thread. The GL views' natives are plain stand-ins
 * that draw nothing: a renderer is not rebuilt here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

static JavaVM *vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void *get_context(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (void *) (intptr_t) (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, "mContext", "J"));
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"), value);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

/* Writes a picture as a JPEG file; 0 on success. */
static int write_jpeg(JNIEnv *env, const AVFrame *src, jstring path) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    AVFrame *frame = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    int ret = -1;
    ctx->width = src->width;
    ctx->height = src->height;
    ctx->pix_fmt = AV_PIX_FMT_YUVJ420P;
    ctx->time_base = (AVRational) {1, 25};
    frame->format = ctx->pix_fmt;
    frame->width = src->width;
    frame->height = src->height;
    if (avcodec_open2(ctx, codec, NULL) >= 0 && av_frame_get_buffer(frame, 0) >= 0) {
        struct SwsContext *sws = sws_getContext(src->width, src->height, src->format, src->width, src->height,
                                                ctx->pix_fmt, SWS_BILINEAR, NULL, NULL, NULL);
        sws_scale(sws, (const uint8_t *const *) src->data, src->linesize, 0, src->height, frame->data, frame->linesize);
        sws_freeContext(sws);
        if (avcodec_send_frame(ctx, frame) >= 0 && avcodec_receive_packet(ctx, pkt) >= 0) {
            const char *name = (*env)->GetStringUTFChars(env, path, NULL);
            FILE *file = fopen(name, "wb");
            (*env)->ReleaseStringUTFChars(env, path, name);
            if (file) {
                ret = fwrite(pkt->data, 1, pkt->size, file) == (size_t) pkt->size ? 0 : -1;
                fclose(file);
            }
        }
    }
    av_packet_free(&pkt);
    av_frame_free(&frame);
    avcodec_free_context(&ctx);
    return ret;
}

/* ---- FFDecoder ---- */

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame, *last;
    AVPacket *pkt;
    struct SwsContext *sws;
    enum AVPixelFormat out_format;
    int width, height;
    uint8_t *out;
} Decoder;

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_initDecoder(JNIEnv *env, jobject obj, jint codec_id,
                                                                          jint mode, jint width, jint height) {
    const AVCodec *codec = avcodec_find_decoder(codec_id == 1 ? AV_CODEC_ID_H264 : AV_CODEC_ID_MJPEG);
    if (!codec || width <= 0 || height <= 0) return -1;
    Decoder *d = calloc(1, sizeof(Decoder));
    d->ctx = avcodec_alloc_context3(codec);
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(d->ctx, codec, NULL) < 0) {
        avcodec_free_context(&d->ctx);
        free(d);
        return -1;
    }
    d->frame = av_frame_alloc();
    d->last = av_frame_alloc();
    d->pkt = av_packet_alloc();
    d->out_format = mode == 1 ? AV_PIX_FMT_YUV420P : AV_PIX_FMT_RGB24;
    d->width = width;
    d->height = height;
    d->out = av_malloc(av_image_get_buffer_size(d->out_format, width, height, 1));
    set_long(env, obj, "mContext", (jlong) (intptr_t) d);
    return 1;
}

JNIEXPORT jlong JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_getDecodedDataPtr(JNIEnv *env, jobject obj) {
    Decoder *d = get_context(env, obj);
    return d ? (jlong) (intptr_t) d->out : 0;
}

/* More than 0 when a picture came out of this frame. */
JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_decode(JNIEnv *env, jobject obj, jbyteArray data, jint length) {
    Decoder *d = get_context(env, obj);
    if (!d || length <= 0) return -1;
    if (av_new_packet(d->pkt, length) < 0) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) d->pkt->data);
    int ret = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (ret < 0) return ret;
    int pictures = 0;
    while (avcodec_receive_frame(d->ctx, d->frame) >= 0) {
        AVFrame *f = d->frame;
        uint8_t *planes[4];
        int linesizes[4];
        d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, d->width, d->height, d->out_format,
                                      SWS_BILINEAR, NULL, NULL, NULL);
        av_image_fill_arrays(planes, linesizes, d->out, d->out_format, d->width, d->height, 1);
        sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, planes, linesizes);
        av_frame_unref(d->last);
        av_frame_move_ref(d->last, f);
        pictures++;
    }
    return pictures;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_snapshot(JNIEnv *env, jobject obj, jstring path) {
    Decoder *d = get_context(env, obj);
    if (!d || !d->last->data[0]) return -1;
    return write_jpeg(env, d->last, path);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_deinitDecoder(JNIEnv *env, jobject obj) {
    Decoder *d = get_context(env, obj);
    if (!d) return;
    set_long(env, obj, "mContext", 0);
    avcodec_free_context(&d->ctx);
    av_frame_free(&d->frame);
    av_frame_free(&d->last);
    av_packet_free(&d->pkt);
    sws_freeContext(d->sws);
    av_free(d->out);
    free(d);
}

/* ---- FFRecorder ---- */

#define AUDIO_RATE 8000

typedef struct {
    AVFormatContext *fmt;
    AVStream *video, *audio;
    AVCodecContext *aac;       /* .mp4 only: PCM is encoded to AAC */
    AVFrame *aac_frame;
    int aac_filled;
    int codec_id, width, height, frame_rate, with_audio, header_written;
    int64_t video_frames, audio_samples;
} Recorder;

static Recorder *recorder_of(JNIEnv *env, jobject obj) {
    Recorder *r = get_context(env, obj);
    if (!r) {
        r = calloc(1, sizeof(Recorder));
        r->frame_rate = 25;
        set_long(env, obj, "mContext", (jlong) (intptr_t) r);
    }
    return r;
}

static void write_packet(Recorder *r, AVPacket *pkt, AVStream *stream, AVRational from) {
    pkt->stream_index = stream->index;
    av_packet_rescale_ts(pkt, from, stream->time_base);
    av_interleaved_write_frame(r->fmt, pkt);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_setVideoFrame(JNIEnv *env, jobject obj, jint rate) {
    if (rate > 0) recorder_of(env, obj)->frame_rate = rate;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_initRecorder(JNIEnv *env, jobject obj, jstring path, jint codec_id,
                                                                            jint width, jint height, jboolean audio) {
    Recorder *r = recorder_of(env, obj);
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = avformat_alloc_output_context2(&r->fmt, NULL, NULL, file);
    if (ret >= 0 && !(r->fmt->oformat->flags & AVFMT_NOFILE)) ret = avio_open(&r->fmt->pb, file, AVIO_FLAG_WRITE);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (ret < 0) return -1;
    r->codec_id = codec_id;
    r->width = width;
    r->height = height;
    r->with_audio = audio;
    r->video = avformat_new_stream(r->fmt, NULL);
    r->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    r->video->codecpar->codec_id = codec_id == 0 ? AV_CODEC_ID_MJPEG : AV_CODEC_ID_H264;
    r->video->codecpar->width = width;
    r->video->codecpar->height = height;
    r->video->time_base = (AVRational) {1, r->frame_rate};
    r->video->avg_frame_rate = (AVRational) {r->frame_rate, 1};
    if (audio) {
        r->audio = avformat_new_stream(r->fmt, NULL);
        AVCodecParameters *par = r->audio->codecpar;
        r->audio->time_base = (AVRational) {1, AUDIO_RATE};
        if (codec_id == 0) {
            par->codec_type = AVMEDIA_TYPE_AUDIO;
            par->codec_id = AV_CODEC_ID_PCM_S16LE;
            par->sample_rate = AUDIO_RATE;
            par->bits_per_coded_sample = 16;
            av_channel_layout_default(&par->ch_layout, 1);
        } else {
            const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
            r->aac = avcodec_alloc_context3(codec);
            r->aac->sample_fmt = AV_SAMPLE_FMT_FLTP;
            r->aac->sample_rate = AUDIO_RATE;
            r->aac->bit_rate = 32000;
            r->aac->time_base = (AVRational) {1, AUDIO_RATE};
            av_channel_layout_default(&r->aac->ch_layout, 1);
            if (r->fmt->oformat->flags & AVFMT_GLOBALHEADER) r->aac->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
            if (avcodec_open2(r->aac, codec, NULL) < 0) return -1;
            avcodec_parameters_from_context(par, r->aac);
            r->aac_frame = av_frame_alloc();
            r->aac_frame->format = AV_SAMPLE_FMT_FLTP;
            r->aac_frame->nb_samples = r->aac->frame_size;
            r->aac_frame->sample_rate = AUDIO_RATE;
            av_channel_layout_default(&r->aac_frame->ch_layout, 1);
            av_frame_get_buffer(r->aac_frame, 0);
        }
    }
    return 1;
}

/* The parameter sets that open an H.264 key frame: the bytes before its first slice. */
static int parameter_sets_length(const uint8_t *data, int length) {
    for (int i = 0; i + 4 < length; i++) {
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
            int type = data[i + 3] & 0x1F;
            if (type == 1 || type == 5) return i > 0 && data[i - 1] == 0 ? i - 1 : i;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_recordVideo(JNIEnv *env, jobject obj, jbyteArray data, jint length) {
    Recorder *r = get_context(env, obj);
    if (!r || !r->fmt || length <= 0) return -1;
    AVPacket *pkt = av_packet_alloc();
    av_new_packet(pkt, length);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) pkt->data);
    int key = r->codec_id == 0 || (pkt->data[4] & 0x1F) != 1;
    if (!r->header_written) {
        int sets = r->codec_id == 0 ? 0 : parameter_sets_length(pkt->data, length);
        if (sets > 0) {
            r->video->codecpar->extradata = av_mallocz(sets + AV_INPUT_BUFFER_PADDING_SIZE);
            memcpy(r->video->codecpar->extradata, pkt->data, sets);
            r->video->codecpar->extradata_size = sets;
        }
        if (avformat_write_header(r->fmt, NULL) < 0) {
            av_packet_free(&pkt);
            return -1;
        }
        r->header_written = 1;
    }
    if (key) pkt->flags |= AV_PKT_FLAG_KEY;
    pkt->pts = pkt->dts = r->video_frames++;
    pkt->duration = 1;
    write_packet(r, pkt, r->video, (AVRational) {1, r->frame_rate});
    av_packet_free(&pkt);
    return 0;
}

static void encode_aac(Recorder *r, AVFrame *frame) {
    AVPacket *pkt = av_packet_alloc();
    if (avcodec_send_frame(r->aac, frame) >= 0) {
        while (avcodec_receive_packet(r->aac, pkt) >= 0) {
            write_packet(r, pkt, r->audio, r->aac->time_base);
        }
    }
    av_packet_free(&pkt);
}

/* 16-bit 8000 Hz mono PCM; sound before the first video frame is left out. */
JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_recordAudio(JNIEnv *env, jobject obj, jbyteArray data, jint length) {
    Recorder *r = get_context(env, obj);
    if (!r || !r->audio || !r->header_written || length < 2) return -1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    int samples = length / 2;
    if (!r->aac) {
        AVPacket *pkt = av_packet_alloc();
        av_new_packet(pkt, samples * 2);
        memcpy(pkt->data, pcm, samples * 2);
        pkt->pts = pkt->dts = r->audio_samples;
        pkt->duration = samples;
        pkt->flags |= AV_PKT_FLAG_KEY;
        write_packet(r, pkt, r->audio, (AVRational) {1, AUDIO_RATE});
        av_packet_free(&pkt);
    } else {
        for (int i = 0; i < samples; i++) {
            int16_t sample = (int16_t) ((uint8_t) pcm[2 * i] | (uint8_t) pcm[2 * i + 1] << 8);
            ((float *) r->aac_frame->data[0])[r->aac_filled++] = sample / 32768.0f;
            if (r->aac_filled == r->aac_frame->nb_samples) {
                r->aac_frame->pts = r->audio_samples + i + 1 - r->aac_filled;
                encode_aac(r, r->aac_frame);
                av_frame_make_writable(r->aac_frame);
                r->aac_filled = 0;
            }
        }
    }
    r->audio_samples += samples;
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_deinitRecorder(JNIEnv *env, jobject obj) {
    Recorder *r = get_context(env, obj);
    if (!r) return;
    set_long(env, obj, "mContext", 0);
    if (r->fmt) {
        if (r->header_written) {
            if (r->aac) encode_aac(r, NULL);
            av_write_trailer(r->fmt);
        }
        if (!(r->fmt->oformat->flags & AVFMT_NOFILE)) avio_closep(&r->fmt->pb);
        avformat_free_context(r->fmt);
    }
    avcodec_free_context(&r->aac);
    av_frame_free(&r->aac_frame);
    free(r);
}

/* ---- FFGLPlayer ---- */

typedef struct {
    jobject player;            /* global reference, for postProgressFromJNI */
    AVFormatContext *fmt;
    AVCodecContext *ctx;
    struct SwsContext *sws;
    AVFrame *frame;
    int stream, width, height;
    int64_t duration_ms;
    uint8_t *rgb;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int running, playing, finished, thread_started;
    int64_t seek_ms;           /* -1: no seek asked for */
    int64_t clock_start_ms, clock_pts_ms;
} Player;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_init(JNIEnv *env, jobject obj) {
    Player *p = calloc(1, sizeof(Player));
    p->player = (*env)->NewGlobalRef(env, obj);
    p->seek_ms = -1;
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->wake, NULL);
    set_long(env, obj, "mContext", (jlong) (intptr_t) p);
}

static void post_progress(JNIEnv *env, Player *p, jmethodID post, int64_t offset_ms) {
    (*env)->CallVoidMethod(env, p->player, post, (jlong) offset_ms, (jlong) (p->duration_ms > 0 ? p->duration_ms : 1));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void *play_loop(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jmethodID post = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->player), "postProgressFromJNI", "(JJ)V");
    AVPacket *pkt = av_packet_alloc();
    AVRational tb = p->fmt->streams[p->stream]->time_base;
    uint8_t *planes[4];
    int linesizes[4];
    av_image_fill_arrays(planes, linesizes, p->rgb, AV_PIX_FMT_RGB24, p->width, p->height, 1);

    pthread_mutex_lock(&p->lock);
    while (p->running) {
        if (p->seek_ms >= 0) {
            av_seek_frame(p->fmt, p->stream, av_rescale_q(p->seek_ms, (AVRational) {1, 1000}, tb), AVSEEK_FLAG_BACKWARD);
            avcodec_flush_buffers(p->ctx);
            p->clock_start_ms = now_ms();
            p->clock_pts_ms = p->seek_ms;
            p->seek_ms = -1;
            p->finished = 0;
        }
        if (!p->playing || p->finished) {
            pthread_cond_wait(&p->wake, &p->lock);
            continue;
        }
        pthread_mutex_unlock(&p->lock);
        int ret = av_read_frame(p->fmt, pkt);
        if (ret >= 0 && pkt->stream_index == p->stream) avcodec_send_packet(p->ctx, pkt);
        else if (ret < 0) avcodec_send_packet(p->ctx, NULL);
        av_packet_unref(pkt);
        int got = 0;
        while (avcodec_receive_frame(p->ctx, p->frame) >= 0) {
            int64_t pts = p->frame->best_effort_timestamp;
            int64_t pts_ms = pts == AV_NOPTS_VALUE ? 0 : av_rescale_q(pts, tb, (AVRational) {1, 1000});
            pthread_mutex_lock(&p->lock);
            /* wait for the picture's time, unless paused, stopped or sent elsewhere meanwhile */
            while (p->running && p->playing && p->seek_ms < 0) {
                int64_t due = p->clock_start_ms + (pts_ms - p->clock_pts_ms) - now_ms();
                if (due <= 0) break;
                struct timespec until;
                clock_gettime(CLOCK_REALTIME, &until);
                int64_t ns = until.tv_nsec + (due > 20 ? 20 : due) * 1000000LL;
                until.tv_sec += ns / 1000000000LL;
                until.tv_nsec = ns % 1000000000LL;
                pthread_cond_timedwait(&p->wake, &p->lock, &until);
            }
            int show = p->running && p->seek_ms < 0;
            pthread_mutex_unlock(&p->lock);
            if (show) {
                p->sws = sws_getCachedContext(p->sws, p->frame->width, p->frame->height, p->frame->format, p->width,
                                              p->height, AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
                sws_scale(p->sws, (const uint8_t *const *) p->frame->data, p->frame->linesize, 0, p->frame->height,
                          planes, linesizes);
                post_progress(env, p, post, pts_ms < p->duration_ms ? pts_ms : p->duration_ms);
            }
            av_frame_unref(p->frame);
            got = 1;
        }
        pthread_mutex_lock(&p->lock);
        if (ret < 0 && !got && p->seek_ms < 0) {
            /* the end: progress at the whole duration, then wait for play (from the start) or stop */
            p->finished = 1;
            p->playing = 0;
            pthread_mutex_unlock(&p->lock);
            post_progress(env, p, post, p->duration_ms);
            pthread_mutex_lock(&p->lock);
        }
    }
    pthread_mutex_unlock(&p->lock);
    av_packet_free(&pkt);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void close_file(Player *p) {
    avcodec_free_context(&p->ctx);
    avformat_close_input(&p->fmt);
    av_frame_free(&p->frame);
    sws_freeContext(p->sws);
    p->sws = NULL;
    av_freep(&p->rgb);
}

static void stop_thread(Player *p) {
    pthread_mutex_lock(&p->lock);
    p->running = 0;
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
    if (p->thread_started) pthread_join(p->thread, NULL);
    p->thread_started = 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_start(JNIEnv *env, jobject obj, jstring path) {
    Player *p = get_context(env, obj);
    if (!p || !path) return -1;
    stop_thread(p);
    close_file(p);
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = avformat_open_input(&p->fmt, file, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (ret < 0 || avformat_find_stream_info(p->fmt, NULL) < 0) return -1;
    const AVCodec *codec = NULL;
    p->stream = av_find_best_stream(p->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (p->stream < 0) return -1;
    p->ctx = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(p->ctx, p->fmt->streams[p->stream]->codecpar);
    if (avcodec_open2(p->ctx, codec, NULL) < 0) return -1;
    p->frame = av_frame_alloc();
    p->width = p->ctx->width;
    p->height = p->ctx->height;
    AVStream *st = p->fmt->streams[p->stream];
    p->duration_ms = p->fmt->duration != AV_NOPTS_VALUE ? p->fmt->duration / 1000
                                                         : av_rescale_q(st->duration, st->time_base, (AVRational) {1, 1000});
    p->rgb = av_mallocz(av_image_get_buffer_size(AV_PIX_FMT_RGB24, p->width, p->height, 1));
    set_long(env, obj, "mDuration", p->duration_ms);
    set_int(env, obj, "mWidth", p->width);
    set_int(env, obj, "mHeight", p->height);
    set_long(env, obj, "mPointer", (jlong) (intptr_t) p->rgb);
    p->running = p->playing = 1;
    p->finished = 0;
    p->seek_ms = -1;
    p->clock_start_ms = now_ms();
    p->clock_pts_ms = 0;
    p->thread_started = pthread_create(&p->thread, NULL, play_loop, p) == 0;
    return 0;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_stop(JNIEnv *env, jobject obj) {
    Player *p = get_context(env, obj);
    if (p) stop_thread(p);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_play(JNIEnv *env, jobject obj) {
    Player *p = get_context(env, obj);
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    if (p->finished) p->seek_ms = 0;
    else p->clock_start_ms = now_ms();
    p->playing = 1;
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_pause(JNIEnv *env, jobject obj) {
    Player *p = get_context(env, obj);
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    if (p->playing) {
        /* the clock restarts from where it stands when play comes */
        p->clock_pts_ms += now_ms() - p->clock_start_ms;
        p->playing = 0;
    }
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_isPlaying(JNIEnv *env, jobject obj) {
    Player *p = get_context(env, obj);
    return p && p->running && p->playing;
}

/* offset: thousandths of the duration */
JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_seekTo(JNIEnv *env, jobject obj, jlong offset) {
    Player *p = get_context(env, obj);
    if (!p || !p->fmt) return;
    pthread_mutex_lock(&p->lock);
    p->seek_ms = p->duration_ms * offset / 1000;
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_snapshot(JNIEnv *env, jobject obj, jstring path) {
    Player *p = get_context(env, obj);
    if (!p || !p->rgb) return -1;
    AVFrame picture = {0};
    picture.format = AV_PIX_FMT_RGB24;
    picture.width = p->width;
    picture.height = p->height;
    av_image_fill_arrays(picture.data, picture.linesize, p->rgb, AV_PIX_FMT_RGB24, p->width, p->height, 1);
    return write_jpeg(env, &picture, path);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFGLPlayer_destroy(JNIEnv *env, jobject obj) {
    Player *p = get_context(env, obj);
    if (!p) return;
    set_long(env, obj, "mContext", 0);
    stop_thread(p);
    close_file(p);
    set_long(env, obj, "mPointer", 0);
    (*env)->DeleteGlobalRef(env, p->player);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->wake);
    free(p);
}

/* ---- the GL views: plain stand-ins, no renderer ---- */

#define GL_VIEW_STANDIN(VIEW)                                                                                   \
    JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_##VIEW##_glInit(JNIEnv *e, jobject o, jint w, jint h) {}   \
    JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_##VIEW##_glDraw(JNIEnv *e, jobject o, jbyteArray d, jint w, \
                                                                      jint h) {}                               \
    JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_##VIEW##_glDraw2(JNIEnv *e, jobject o, jlong p, jint w,     \
                                                                       jint h) {}                              \
    JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_##VIEW##_glDualViewport(JNIEnv *e, jobject o, jboolean d) {} \
    JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_##VIEW##_glDeinit(JNIEnv *e, jobject o) {}

GL_VIEW_STANDIN(GLRGBView)
GL_VIEW_STANDIN(GLYUVView)
GL_VIEW_STANDIN(GLBeautyRGBView)
GL_VIEW_STANDIN(GLSuperRGBView)
GL_VIEW_STANDIN(GLSuperYUVView)
