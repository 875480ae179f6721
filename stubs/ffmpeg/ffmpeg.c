/*
 * Stand-in for the native "ffmpeg" library (libffmpeg.so) behind
 * com.galtario.ffmpeg.FfmpegManager, for running the app under Robolectric on
 * the JVM. It does no audio work itself: it hands the work to Debian's ffmpeg
 * and ffprobe programs, started with fork/execvp (no shell, so filter chains
 * with quotes such as pan='stereo|c0=c0|c1=-1*c1' pass through untouched).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libffmpeg.so ffmpeg.c
 */
#define _GNU_SOURCE /* pipe2 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define SAMPLES_PER_FRAME 1152
#define FAILED 1545

/* The ffmpeg run by applyFilters, so that cancel() can stop it. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t running_pid;
static int cancelled;

/* Starts argv[0] with stdin on /dev/null and stdout into a pipe; returns the
 * read end (and the pid through *pid), or NULL. */
static FILE *spawn(char *const argv[], pid_t *pid)
{
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0)
        return NULL;
    *pid = fork();
    if (*pid == 0) {
        int devnull = open("/dev/null", O_RDONLY);
        if (devnull >= 0)
            dup2(devnull, 0);
        dup2(fds[1], 1);
        execvp(argv[0], argv);
        _exit(127);
    }
    close(fds[1]);
    FILE *f = *pid > 0 ? fdopen(fds[0], "r") : NULL;
    if (f == NULL)
        close(fds[0]);
    if (f == NULL && *pid > 0 && kill(*pid, SIGKILL) == 0)
        waitpid(*pid, NULL, 0);
    return f;
}

/* Closes the pipe and reaps the child; returns its exit code, or -1. */
static int finish(FILE *f, pid_t pid)
{
    int status;
    fclose(f);
    while (waitpid(pid, &status, 0) < 0)
        if (errno != EINTR)
            return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* Reads a plain decimal number ("44100", "3.000000"); anything else gives 0.
 * (Not strtod, which would follow the process locale's decimal point.) */
static double parse_num(const char *s)
{
    double v = 0, scale = 0;
    for (; (*s >= '0' && *s <= '9') || (*s == '.' && scale == 0); s++) {
        if (*s == '.')
            scale = 1;
        else
            v = v * 10 + (*s - '0'), scale *= 10;
    }
    return scale > 0 ? v / scale : v;
}

/* Asks ffprobe for one entry ("stream=sample_rate", "format=duration") of the
 * file's first audio stream; 0 when unknown. */
static double probe(const char *file, const char *entry)
{
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", "a:0",
                    "-show_entries", (char *)entry, "-of", "default=nw=1:nk=1",
                    (char *)file, NULL};
    char line[128];
    double v = 0;
    pid_t pid;
    FILE *f = spawn(argv, &pid);
    if (f == NULL)
        return 0;
    if (fgets(line, sizeof line, f))
        v = parse_num(line);
    while (fgets(line, sizeof line, f)) /* drain */
        ;
    return finish(f, pid) == 0 ? v : 0;
}

/* Calls the Java method updateProgress(int), unless a Java exception is pending. */
static void progress(JNIEnv *env, jobject obj, int pct)
{
    if ((*env)->ExceptionCheck(env))
        return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, "updateProgress", "(I)V");
    if (m != NULL)
        (*env)->CallVoidMethod(env, obj, m, (jint)pct);
    (*env)->DeleteLocalRef(env, cls);
}

static const char *get_str(JNIEnv *env, jstring s)
{ return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }

static void release_str(JNIEnv *env, jstring s, const char *c)
{ if (c) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT jintArray JNICALL Java_com_galtario_ffmpeg_FfmpegManager_generateWaveForm(
    JNIEnv *env, jobject obj, jstring jin, jstring jout)
{
    const char *in = get_str(env, jin), *out = get_str(env, jout);
    jint res[5] = {0, 44100, SAMPLES_PER_FRAME, 44100, 1};
    progress(env, obj, 0);
    FILE *gains = out ? fopen(out, "we") : NULL;
    int rate = in ? (int)probe(in, "stream=sample_rate") : 0;
    double duration = rate > 0 ? probe(in, "format=duration") : 0;
    pid_t pid;
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-i", (char *)in,
                    "-map", "0:a:0", "-ac", "1", "-f", "s16le",
                    "-acodec", "pcm_s16le", "-", NULL};
    FILE *f = gains && rate > 0 ? spawn(argv, &pid) : NULL;
    if (f != NULL) {
        unsigned char buf[SAMPLES_PER_FRAME * 2];
        size_t got;
        long frames = 0;
        int last = 0;
        while ((got = fread(buf, 1, sizeof buf, f)) >= 2) {
            size_t n = got / 2;
            unsigned long long sum = 0;
            for (size_t i = 0; i < n; i++) {
                long s = (short)(buf[2 * i] | buf[2 * i + 1] << 8);
                sum += (unsigned long long)(s * s);
            }
            unsigned gain = 0; /* RMS / 128, i.e. the largest gain with (128 * gain)^2 <= mean square */
            while (gain < 255 && 16384ULL * (gain + 1) * (gain + 1) <= sum / n)
                gain++;
            fprintf(gains, "%u\n", gain);
            frames++;
            int pct = duration > 0 ? (int)(frames * SAMPLES_PER_FRAME * 100.0 / (duration * rate)) : 0;
            if (pct > last && pct < 100)
                progress(env, obj, last = pct);
        }
        if (finish(f, pid) == 0 && frames > 0) {
            int divide = frames > 20000 ? 2 : 1;
            res[0] = (jint)frames, res[1] = rate / divide, res[3] = rate, res[4] = divide;
        } else if (freopen(out, "we", gains) == NULL) { /* failed: empty the gain file */
            gains = NULL;
        }
    }
    if (gains)
        fclose(gains);
    progress(env, obj, 100);
    release_str(env, jin, in);
    release_str(env, jout, out);
    jintArray arr = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewIntArray(env, 5);
    if (arr != NULL)
        (*env)->SetIntArrayRegion(env, arr, 0, 5, res);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_galtario_ffmpeg_FfmpegManager_applyFilters(
    JNIEnv *env, jobject obj, jstring jin, jstring jchain, jstring jout,
    jstring jfmt, jint start, jint end)
{
    const char *in = get_str(env, jin), *chain = get_str(env, jchain);
    const char *out = get_str(env, jout), *fmt = get_str(env, jfmt);
    int ret = FAILED;
    pthread_mutex_lock(&lock);
    cancelled = 0;
    pthread_mutex_unlock(&lock);
    if (in && chain && out && fmt) {
        char ss[16], to[16], line[256];
        const char *codec = strcmp(fmt, "mp3") == 0 ? "libmp3lame"
                          : strcmp(fmt, "aac") == 0 ? "aac"
                          : strcmp(fmt, "wav") == 0 ? "pcm_s16le" : NULL;
        double range = end > 0 ? end - start : probe(in, "format=duration") - start;
        char *argv[20] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-i", (char *)in,
                          "-ss", ss, "-af", (char *)chain, "-progress", "pipe:1", "-nostats"};
        int n = 14, last = 0; /* the rest of argv is NULL */
        pid_t pid;
        snprintf(ss, sizeof ss, "%d", (int)start);
        snprintf(to, sizeof to, "%d", (int)end);
        if (end > 0)
            argv[n++] = "-to", argv[n++] = to;
        if (codec)
            argv[n++] = "-c:a", argv[n++] = (char *)codec;
        argv[n] = (char *)out;
        progress(env, obj, 0);
        FILE *f = spawn(argv, &pid);
        if (f != NULL) {
            pthread_mutex_lock(&lock);
            running_pid = pid;
            if (cancelled)
                kill(pid, SIGTERM);
            pthread_mutex_unlock(&lock);
            while (fgets(line, sizeof line, f)) {
                if (range > 0 && (strncmp(line, "out_time_us=", 12) == 0
                                  || strncmp(line, "out_time_ms=", 12) == 0)) {
                    int pct = (int)(parse_num(line + 12) / 1e4 / range); /* microseconds */
                    if (pct > last && pct < 100)
                        progress(env, obj, last = pct);
                }
            }
            pthread_mutex_lock(&lock); /* cleared before reaping: cancel() never kills a reused pid */
            running_pid = 0;
            int was_cancelled = cancelled;
            pthread_mutex_unlock(&lock);
            if (finish(f, pid) == 0 && !was_cancelled) {
                progress(env, obj, 100);
                ret = 0;
            }
        }
    }
    release_str(env, jin, in);
    release_str(env, jchain, chain);
    release_str(env, jout, out);
    release_str(env, jfmt, fmt);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_galtario_ffmpeg_FfmpegManager_cancel(JNIEnv *env, jobject obj)
{
    (void)env, (void)obj;
    pthread_mutex_lock(&lock);
    cancelled = 1;
    if (running_pid > 0)
        kill(running_pid, SIGTERM);
    pthread_mutex_unlock(&lock);
    return 0;
}
