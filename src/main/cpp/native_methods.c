/*
 * libnative_methods: the tuner's signal engine behind com.cyrolin.dsp.dspnative.NativeMethods.
 *
 * Audio arrives as float samples (full scale +-1.0) through DaTunerNativeSendAudioFloat. It is
 * low-pass filtered and decimated, kept in a ring, and analysed once per hop (window / oversampling)
 * by DaTunerNativePollProcess:
 *  - levels: window level, trigger threshold and background estimate in dB full scale, and the
 *    signal-on flag (auto threshold = background + offset, or a manual threshold; hysteresis);
 *  - pitch: normalised square difference function for the period, then the phase advance of the
 *    windowed DFT between two frames for the exact frequency; frames within the selectivity are
 *    averaged over the averaging time; nearest note of the uploaded table and the error in cents;
 *  - strobe bands: harmonics 1..5 of the note (amplitude, strobe phase, frequency, error).
 * Result layout (double[], at least RESULT_LEN):
 *  [0] 1 = level block  [1] level dB  [2] threshold dB  [3] background dB  [4] signal on
 *  [5] 1 = pitch block  [6] clarity   [7] frame Hz      [8] frames averaged
 *  [9] cents  [10] Hz  [11] note key (-1 without a table)  [12] note Hz
 *  [21 + 5k] band k: amplitude, phase 0..1, measured Hz, target Hz, cents
 * Also the tone generator (DaTunerPcmGen*), which has its own lock.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define RING 65536
#define MAX_M 8192
#define MAX_TAPS 1025
#define MAX_NOTES 4096
#define HIST 1024
#define BANDS 5
#define RESULT_LEN 46
#define MAX_HARMONICS 32
#define SERIAL_MAGIC 0x44545331
#define TWO_PI 6.283185307179586

typedef struct { double freq; int key; } Note;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int ready;
    double fs, fsd, ref;
    int dec, M, I, hop, lag;
    double avgMs, minStrength, selectivity, minFreq, minNoteMs;
    float taps[MAX_TAPS], hist[2 * MAX_TAPS];
    int ntaps, hpos, phase;
    float ring[RING];
    int64_t written, analysed;
    int maxLatencyMs;
    int autoMode;
    double autoOffset, manualDb, hysteresis, smoothing, risePerSec;
    double level, floorDb;
    int active, fftTrigger, strobes;
    double runLog[HIST];
    int64_t runAt[HIST];
    int runHead, runCount, outliers;
    double lockCents, lockRatio, lockHz;
    int lockOrder;
} s;

static Note notes[MAX_NOTES], pending[MAX_NOTES];
static int numNotes, numPending;
static float window[MAX_M], buf[MAX_M + MAX_M / 4], work[MAX_M + MAX_M / 4], filtered[RING];
static double nsdf[MAX_M / 2 + 16];

static void resetStream(void) {
    memset(s.hist, 0, sizeof(s.hist));
    s.hpos = s.phase = 0;
    s.written = s.analysed = 0;
    s.runCount = s.outliers = 0;
    s.lockHz = 0;
}

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

static void setHop(int oversampling) {
    s.I = oversampling < 1 ? 1 : oversampling > 64 ? 64 : oversampling;
    s.hop = s.M / s.I < 16 ? 16 : s.M / s.I;
}

/* Blackman-windowed sinc, cut off at 0.4 of the decimated rate */
static void designDecimator(void) {
    s.ntaps = s.dec > 1 ? 20 * s.dec + 1 : 0;
    if (s.ntaps > MAX_TAPS) s.ntaps = MAX_TAPS;
    double fc = 0.4 / s.dec, sum = 0;
    for (int i = 0; i < s.ntaps; i++) {
        double t = i - (s.ntaps - 1) / 2.0, a = TWO_PI * i / (s.ntaps - 1);
        double h = t == 0 ? 2 * fc : sin(TWO_PI * fc * t) / (M_PI * t);
        s.taps[i] = (float) (h * (0.42 - 0.5 * cos(a) + 0.08 * cos(2 * a)));
        sum += s.taps[i];
    }
    for (int i = 0; i < s.ntaps; i++) s.taps[i] /= (float) sum;
}

static void pushDecimated(float v) {
    s.ring[s.written & (RING - 1)] = v;
    s.written++;
}

static void feed(const float *x, int n) {
    for (int i = 0; i < n; i++) {
        if (s.ntaps == 0) { pushDecimated(x[i]); continue; }
        s.hist[s.hpos] = s.hist[s.hpos + s.ntaps] = x[i];
        if (++s.hpos == s.ntaps) s.hpos = 0;
        if (++s.phase < s.dec) continue;
        s.phase = 0;
        const float *h = s.hist + s.hpos;
        double acc = 0;
        for (int j = 0; j < s.ntaps; j++) acc += s.taps[j] * h[j];
        pushDecimated((float) acc);
    }
}

/* windowed DFT of x[0..M) at hz */
static void dft(const float *x, double hz, double *re, double *im) {
    double w = TWO_PI * hz / s.fsd, cr = 1, ci = 0, sr = cos(w), si = -sin(w), ar = 0, ai = 0;
    for (int n = 0; n < s.M; n++) {
        double v = window[n] * x[n];
        ar += v * cr; ai += v * ci;
        double t = cr * sr - ci * si;
        ci = cr * si + ci * sr; cr = t;
    }
    *re = ar; *im = ai;
}

/*
 * Frequency of the partial near hz, from the phase advance of the DFT at hz between the frame
 * x[lag - L..] and the latest frame x[lag..]. L starts at one period and grows by 4 up to lag;
 * each step is unambiguous while the error is below fsd / (2 L).
 */
static double refine(const float *x, double hz) {
    int L = (int) lround(s.fsd / hz);
    if (L < 1) L = 1;
    for (;;) {
        if (L > s.lag) L = s.lag;
        double ar, ai, br, bi;
        dft(x + s.lag - L, hz, &ar, &ai);
        dft(x + s.lag, hz, &br, &bi);
        double d = atan2(bi * ar - br * ai, br * ar + bi * ai);
        hz += remainder(d - TWO_PI * hz * L / s.fsd, TWO_PI) * s.fsd / (TWO_PI * L);
        if (L == s.lag) return hz;
        L *= 4;
    }
}

/* band-limited (tapered sinc) interpolation of nsdf[], which is symmetric about lag 0 */
static double nsdfAt(double t) {
    int k0 = (int) floor(t);
    double sum = 0;
    for (int k = k0 - 7; k <= k0 + 8; k++) {
        double d = t - k, w = d == 0 ? 1 : sin(M_PI * d) / (M_PI * d);
        sum += w * (0.5 + 0.5 * cos(M_PI * d / 8.5)) * nsdf[k < 0 ? -k : k];
    }
    return sum;
}

/* period by the normalised square difference function: the first key maximum >= 0.9 of the best */
static double detectPitch(const float *x, int n, double *clarity) {
    int tmin = 2, tmax = (int) (s.fsd / s.minFreq) + 2;
    if (tmax > n / 2) tmax = n / 2;
    double m = 0;
    for (int j = 0; j < n; j++) m += 2.0 * x[j] * x[j];
    for (int t = 0; t <= tmax + 9; t++) {
        double r = 0;
        if (t > 0) m -= (double) x[t - 1] * x[t - 1] + (double) x[n - t] * x[n - t];
        for (int j = 0; j < n - t; j++) r += (double) x[j] * x[j + t];
        nsdf[t] = m > 1e-12 ? 2 * r / m : 0;
    }
    int picks[256], np = 0, t = 1;
    while (t < tmax && nsdf[t] > 0) t++;
    while (t < tmax && np < 256) {
        while (t < tmax && nsdf[t] <= 0) t++;
        int at = -1;
        for (; t < tmax && nsdf[t] > 0; t++)
            if (t >= tmin && (at < 0 || nsdf[t] > nsdf[at])) at = t;
        if (at > 0 && at < tmax && nsdf[at] >= nsdf[at + 1]) picks[np++] = at;
    }
    double top = 0;
    for (int i = 0; i < np; i++) if (nsdf[picks[i]] > top) top = nsdf[picks[i]];
    *clarity = 0;
    for (int i = 0; i < np; i++) {
        /* golden-section search for the peak between the neighbouring lags */
        double a = picks[i] - 1, b = picks[i] + 1, g = 0.6180339887498949;
        double c = b - g * (b - a), d = a + g * (b - a), fc = nsdfAt(c), fd = nsdfAt(d);
        for (int k = 0; k < 30; k++) {
            if (fc > fd) { b = d; d = c; fd = fc; c = b - g * (b - a); fc = nsdfAt(c); }
            else { a = c; c = d; fc = fd; d = a + g * (b - a); fd = nsdfAt(d); }
        }
        double tau = (a + b) / 2, v = nsdfAt(tau);
        if (v >= 0.9 * top) {
            *clarity = v > 1 ? 1 : v;
            return s.fsd / tau;
        }
    }
    return 0;
}

/* RBJ band-pass biquads around hz, run over x[0..n) from rest */
static void bandPass(const float *x, float *y, int n, double hz) {
    double w = TWO_PI * hz / s.fsd, alpha = sin(w) * sinh(log(2) / 2 * (s.lockCents / 1200) * w / sin(w));
    double a0 = 1 + alpha, b0 = alpha / a0, a1 = -2 * cos(w) / a0, a2 = (1 - alpha) / a0;
    memcpy(y, x, sizeof(float) * n);
    for (int k = 0; k < s.lockOrder; k++) {
        double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        for (int i = 0; i < n; i++) {
            double v = b0 * y[i] - b0 * x2 - a1 * y1 - a2 * y2;
            x2 = x1; x1 = y[i]; y2 = y1; y1 = v;
            y[i] = (float) v;
        }
    }
}

static int nearestNote(double hz, double *noteHz) {
    if (numNotes == 0) {
        *noteHz = s.ref * pow(2, round(12 * log2(hz / s.ref)) / 12);
        return -1;
    }
    double t = hz * 440.0 / s.ref;
    int lo = 0, hi = numNotes - 1;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (notes[mid].freq < t) lo = mid + 1; else hi = mid;
    }
    if (lo > 0 && log(t / notes[lo - 1].freq) < log(notes[lo].freq / t)) lo--;
    *noteHz = notes[lo].freq * s.ref / 440.0;
    return notes[lo].key;
}

static double runMean(void) {
    double sum = 0;
    for (int i = 0; i < s.runCount; i++) sum += s.runLog[(s.runHead + i) % HIST];
    return sum / s.runCount;
}

static void runPush(double lg, int64_t at) {
    if (s.runCount == HIST) { s.runHead = (s.runHead + 1) % HIST; s.runCount--; }
    int i = (s.runHead + s.runCount++) % HIST;
    s.runLog[i] = lg;
    s.runAt[i] = at;
}

/* one hop: returns 0 when no hop is pending, else 1 with r[] filled (blocks flagged in r[0], r[5]) */
static int analyse(double *r, int len) {
    int64_t pendingSamples = s.written - s.analysed;
    if (!s.ready || pendingSamples < s.hop) return 0;
    int64_t end = s.analysed + s.hop;
    int64_t maxPending = s.maxLatencyMs > 0 ? (int64_t) (s.maxLatencyMs * s.fsd / 1000) : RING / 2;
    if (pendingSamples > maxPending || pendingSamples > RING / 2) end = s.written;
    s.analysed = end;
    memset(r, 0, sizeof(double) * len);
    int need = s.M + s.lag;
    if (end < need) return 1;
    for (int i = 0; i < need; i++) buf[i] = s.ring[(end - need + i) & (RING - 1)];
    const float *frame = buf + s.lag;

    double energy = 0;
    for (int i = 0; i < s.M; i++) energy += (double) frame[i] * frame[i];
    double L = energy > 0 ? clampd(10 * log10(2 * energy / s.M), -120, 20) : -120;

    const float *px = buf;
    if (s.lockHz > 0) {
        /* pre-roll of five decay times per stage, so the filters have settled */
        double bw = s.lockHz * (pow(2, s.lockCents / 2400) - pow(2, -s.lockCents / 2400));
        int pre = (int) clampd(5.0 * s.lockOrder * s.fsd / (M_PI * bw), 0, RING / 2 - need);
        if (end < need + pre) pre = (int) (end - need);
        for (int i = 0; i < need + pre; i++) filtered[i] = s.ring[(end - need - pre + i) & (RING - 1)];
        bandPass(filtered, filtered, need + pre, s.lockHz);
        memcpy(work, filtered + pre, sizeof(float) * need);
        px = work;
    }
    double clarity, hz = detectPitch(px + s.lag, s.M, &clarity);
    int pitched = hz > 0 && clarity >= s.minStrength / 100.0;
    if (pitched) {
        double fine = refine(px, hz);
        pitched = fabs(fine / hz - 1) < 0.03;
        hz = fine;
    }

    double hopSec = s.hop / s.fsd;
    s.level = L > s.level ? L : s.smoothing * s.level + (1 - s.smoothing) * L;
    if (L < s.floorDb) s.floorDb = L;
    else if (!pitched) s.floorDb += fmin(s.risePerSec * hopSec, L - s.floorDb);
    double thr = s.autoMode ? s.floorDb + s.autoOffset : s.manualDb;
    if (!s.active && s.level >= thr && (pitched || !s.fftTrigger)) s.active = 1;
    else if (s.active && s.level < thr - s.hysteresis) s.active = 0;
    r[0] = 1; r[1] = s.level; r[2] = thr; r[3] = s.floorDb; r[4] = s.active;

    int minFrames = (int) ceil(s.minNoteMs / 1000.0 * s.fsd / s.hop);
    if (minFrames < 1) minFrames = 1;
    if (!s.active) {
        s.runCount = s.outliers = 0;
        s.lockHz = 0;
    } else if (pitched) {
        double lg = log2(hz);
        if (s.runCount == 0) runPush(lg, end);
        else if (fabs(1200 * (lg - runMean())) <= s.selectivity) { runPush(lg, end); s.outliers = 0; }
        else if (++s.outliers >= minFrames) { s.runCount = s.outliers = 0; s.lockHz = 0; runPush(lg, end); }
        while (s.runCount > 1 && end - s.runAt[s.runHead] > s.avgMs / 1000.0 * s.fsd) {
            s.runHead = (s.runHead + 1) % HIST;
            s.runCount--;
        }
    }
    if (!s.active || s.runCount < minFrames) return 1;

    double f = pow(2, runMean()), noteHz;
    int key = nearestNote(f, &noteHz);
    r[5] = 1; r[6] = clarity; r[7] = hz; r[8] = s.runCount;
    r[9] = 1200 * log2(f / noteHz); r[10] = f; r[11] = key; r[12] = noteHz;
    if (s.lockCents > 0 && s.lockOrder > 0 && noteHz < s.lockRatio * s.fsd) s.lockHz = noteHz;

    double wsum = 0;
    for (int i = 0; i < s.M; i++) wsum += window[i];
    for (int k = 0; k < s.strobes && k < BANDS; k++) {
        double target = (k + 1) * noteHz, re, im;
        if (target >= 0.45 * s.fsd) break;
        double *b = r + 21 + 5 * k;
        dft(frame, target, &re, &im);
        b[0] = 2 * hypot(re, im) / wsum;
        double ph = atan2(im, re) / TWO_PI - fmod(target * (double) (end - s.M) / s.fsd, 1.0);
        b[1] = ph - floor(ph);
        b[2] = refine(buf, (k + 1) * f);
        b[3] = target;
        b[4] = 1200 * log2(b[2] / target);
    }
    return 1;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_cyrolin_dsp_dspnative_NativeMethods_##name

JNI(void, DaTunerNativeLoad)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    memset(&s, 0, sizeof(s));
    s.ref = 440;
    numNotes = numPending = 0;
    pthread_mutex_unlock(&lock);
}

/*
 * SignalInterpreter passes: rate, reference Hz, decimation, window length, analyses per window,
 * averaging ms, minimum strength %, selectivity cents, lowest detected Hz, minimum note ms.
 * A rate <= 0 stops the analysis. Returns the window length used.
 */
JNI(jint, DaTunerNativeInit)(JNIEnv *env, jclass c, jdouble fs, jdouble ref, jint dec, jint M, jint I,
        jint averagingMs, jdouble minStrengthPercent, jdouble selectivityCents, jdouble minDetectFreq, jint minNoteMs) {
    pthread_mutex_lock(&lock);
    s.ready = 0;
    if (fs > 0) {
        s.fs = fs;
        s.dec = dec < 1 ? 1 : dec > 32 ? 32 : dec;
        s.fsd = fs / s.dec;
        s.ref = ref > 0 ? ref : 440;
        int m = 256;
        while (m < M && m < MAX_M) m *= 2;
        s.M = m;
        s.lag = m / 4;
        setHop(I);
        s.avgMs = averagingMs > 0 ? averagingMs : 650;
        s.minStrength = clampd(minStrengthPercent, 0, 100);
        s.selectivity = selectivityCents > 0 ? selectivityCents : 50;
        s.minFreq = clampd(minDetectFreq, 2 * s.fsd / s.M, 0.45 * s.fsd);
        s.minNoteMs = minNoteMs > 0 ? minNoteMs : 0;
        for (int i = 0; i < m; i++) {
            double a = TWO_PI * i / (m - 1);
            window[i] = (float) (0.42 - 0.5 * cos(a) + 0.08 * cos(2 * a));
        }
        designDecimator();
        resetStream();
        s.level = s.floorDb = -90;
        s.active = 0;
        s.ready = 1;
    }
    int ret = s.ready ? s.M : 0;
    pthread_mutex_unlock(&lock);
    return ret;
}

/*
 * SignalInterpreter passes: auto threshold on, auto offset dB over the background, manual
 * threshold dB, hysteresis dB, two unused band limits (-1), level smoothing per hop, and the
 * background rise in dB per second. Returns the result array length needed.
 */
JNI(jint, DaTunerNativeInitDbMonitor)(JNIEnv *env, jclass c, jboolean autoMode, jdouble offset, jdouble manual,
        jdouble hysteresis, jdouble unused1, jdouble unused2, jdouble smoothing, jdouble rise) {
    pthread_mutex_lock(&lock);
    s.autoMode = autoMode;
    s.autoOffset = offset;
    s.manualDb = manual;
    s.hysteresis = hysteresis > 0 ? hysteresis : 0;
    s.smoothing = clampd(smoothing, 0, 0.99);
    s.risePerSec = rise > 0 ? rise : 6;
    pthread_mutex_unlock(&lock);
    return RESULT_LEN;
}

/* auto threshold on, auto offset dB, manual threshold dB */
JNI(jint, DaTunerNativeChangeThreshold)(JNIEnv *env, jclass c, jboolean autoMode, jdouble offset, jdouble manual) {
    pthread_mutex_lock(&lock);
    s.autoMode = autoMode;
    s.autoOffset = offset;
    s.manualDb = manual;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNI(jint, DaTunerNativeSerialize)(JNIEnv *env, jclass c, jintArray data, jint length) {
    jint v[8];
    pthread_mutex_lock(&lock);
    v[0] = SERIAL_MAGIC; v[1] = 8;
    v[2] = (jint) lround(s.floorDb * 1000); v[3] = (jint) lround(s.level * 1000);
    v[4] = s.active; v[5] = s.strobes; v[6] = s.fftTrigger;
    v[7] = (jint) lround(s.runCount ? pow(2, runMean()) * 1000 : 0);
    pthread_mutex_unlock(&lock);
    if (data == NULL || length < 8 || (*env)->GetArrayLength(env, data) < 8) return 0;
    (*env)->SetIntArrayRegion(env, data, 0, 8, v);
    return 8;
}

JNI(void, DaTunerNativeDeserialize)(JNIEnv *env, jclass c, jintArray data) {
    jint v[8];
    if (data == NULL || (*env)->GetArrayLength(env, data) < 8) return;
    (*env)->GetIntArrayRegion(env, data, 0, 8, v);
    if (v[0] != SERIAL_MAGIC) return;
    pthread_mutex_lock(&lock);
    s.floorDb = clampd(v[2] / 1000.0, -120, 0);
    s.level = clampd(v[3] / 1000.0, -120, 20);
    s.strobes = v[5];
    s.fftTrigger = v[6];
    pthread_mutex_unlock(&lock);
}

/* number of strobe bands (harmonics) to compute, 0 = none */
JNI(void, DaTunerEnableStrobes)(JNIEnv *env, jclass c, jint bands) {
    pthread_mutex_lock(&lock);
    s.strobes = bands < 0 ? 0 : bands > BANDS ? BANDS : bands;
    pthread_mutex_unlock(&lock);
}

JNI(jint, DaTunerNativeSendAudioFloat)(JNIEnv *env, jclass c, jfloatArray audio, jint n) {
    if (audio == NULL || n <= 0) return 0;
    jint len = (*env)->GetArrayLength(env, audio);
    if (n > len) n = len;
    jfloat *x = (*env)->GetFloatArrayElements(env, audio, NULL);
    if (x == NULL) return 0;
    pthread_mutex_lock(&lock);
    if (s.ready) feed(x, n);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseFloatArrayElements(env, audio, x, JNI_ABORT);
    return n;
}

JNI(jboolean, DaTunerNativePollPrepare)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jboolean ready = s.ready && s.written - s.analysed >= s.hop;
    pthread_mutex_unlock(&lock);
    return ready;
}

JNI(jint, DaTunerNativePollProcess)(JNIEnv *env, jclass c, jint numr, jdoubleArray db) {
    double r[RESULT_LEN];
    if (db == NULL || numr < RESULT_LEN || (*env)->GetArrayLength(env, db) < RESULT_LEN) return 0;
    pthread_mutex_lock(&lock);
    int got = analyse(r, RESULT_LEN);
    pthread_mutex_unlock(&lock);
    if (got) (*env)->SetDoubleArrayRegion(env, db, 0, RESULT_LEN, r);
    return got;
}

/* with it on, the signal turns on only on a pitched frame (clarity >= minimum strength) */
JNI(void, DaTunerUseFftNrTrigger)(JNIEnv *env, jclass c, jboolean enabled) {
    pthread_mutex_lock(&lock);
    s.fftTrigger = enabled;
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, DaTunerChangeRefFreq)(JNIEnv *env, jclass c, jdouble refFreq) {
    if (refFreq <= 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    s.ref = refFreq;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNI(void, DaTunerChangeOversampling)(JNIEnv *env, jclass c, jint oversampling) {
    pthread_mutex_lock(&lock);
    if (s.ready) setHop(oversampling);
    pthread_mutex_unlock(&lock);
}

/* numSets records of `length` doubles: frequency (at A = 440), note, octave, low key, key */
JNI(jboolean, DaTunerAddInstrumentNotes)(JNIEnv *env, jclass c, jdoubleArray setsA, jint length, jint numSets) {
    if (setsA == NULL || length < 5 || numSets <= 0 || (*env)->GetArrayLength(env, setsA) < length * numSets)
        return JNI_FALSE;
    jdouble *a = (*env)->GetDoubleArrayElements(env, setsA, NULL);
    if (a == NULL) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < numSets && numPending < MAX_NOTES; i++) {
        if (a[i * length] <= 0) continue;
        pending[numPending].freq = a[i * length];
        pending[numPending++].key = (int) a[i * length + 4];
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseDoubleArrayElements(env, setsA, a, JNI_ABORT);
    return JNI_TRUE;
}

JNI(jboolean, DaTunerCommitInstrumentNotes)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int i = 1; i < numPending; i++) {
        Note n = pending[i];
        int j = i;
        for (; j > 0 && pending[j - 1].freq > n.freq; j--) pending[j] = pending[j - 1];
        pending[j] = n;
    }
    memcpy(notes, pending, sizeof(Note) * numPending);
    numNotes = numPending;
    numPending = 0;
    pthread_mutex_unlock(&lock);
    return numNotes > 0;
}

JNI(jint, DaTunerGetNearestNoteKey)(JNIEnv *env, jclass c, jdouble frequency) {
    double noteHz;
    if (frequency <= 0) return -1;
    pthread_mutex_lock(&lock);
    int key = nearestNote(frequency, &noteHz);
    pthread_mutex_unlock(&lock);
    return key;
}

/* the analysis may lag the input by at most this many ms; older hops are skipped */
JNI(jboolean, DaTunerChangeMaxLatency)(JNIEnv *env, jclass c, jint maxLatencyMs) {
    pthread_mutex_lock(&lock);
    s.maxLatencyMs = maxLatencyMs > 0 ? maxLatencyMs : 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/*
 * Note lock: once a note holds, the pitch analysis runs on the signal band-passed around it
 * (`order` biquads, `lockOnBandwidth` cents wide), while the note is below ratio * analysis rate.
 * A bandwidth or order <= 0 turns it off.
 */
JNI(jboolean, DaTunerConfigureIirLock)(JNIEnv *env, jclass c, jdouble lockOnBandwidth, jint order, jdouble ratio) {
    pthread_mutex_lock(&lock);
    s.lockCents = lockOnBandwidth > 0 ? lockOnBandwidth : 0;
    s.lockOrder = order < 0 ? 0 : order > 8 ? 8 : order;
    s.lockRatio = ratio > 0 ? fmin(ratio, 0.45) : 0.25;
    s.lockHz = 0;
    jboolean on = s.lockCents > 0 && s.lockOrder > 0;
    pthread_mutex_unlock(&lock);
    return on;
}

/* tone generator */
static pthread_mutex_t genLock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    double fs, hz, phase, gain, amps[MAX_HARMONICS];
    int numAmps, on;
} gen = { 44100, 440, 0, 0, { 1 }, 1, 0 };

/* fills pcm with the tone (type 1: the fundamental alone); false once stopped and faded out */
JNI(jboolean, DaTunerPcmGen)(JNIEnv *env, jclass c, jshortArray pcm, jint numSamples, jint type) {
    if (pcm == NULL || numSamples <= 0) return JNI_FALSE;
    jint len = (*env)->GetArrayLength(env, pcm);
    if (numSamples > len) numSamples = len;
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (out == NULL) return JNI_FALSE;
    pthread_mutex_lock(&genLock);
    int nh = type == 1 ? 1 : gen.numAmps;
    double norm = 0, step = gen.hz / gen.fs, ramp = 1 / (0.01 * gen.fs);
    for (int h = 0; h < nh; h++) norm += fabs(gen.amps[h]);
    if (norm <= 0) norm = 1;
    for (int i = 0; i < numSamples; i++) {
        gen.gain = gen.on ? fmin(1, gen.gain + ramp) : fmax(0, gen.gain - ramp);
        double v = 0;
        for (int h = 0; h < nh && (h + 1) * gen.hz < gen.fs / 2; h++)
            v += gen.amps[h] * sin(TWO_PI * (h + 1) * gen.phase);
        out[i] = (jshort) lround(0.8 * 32767 * gen.gain * v / norm);
        gen.phase += step;
        gen.phase -= floor(gen.phase);
    }
    jboolean sounding = gen.on || gen.gain > 0;
    pthread_mutex_unlock(&genLock);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    return sounding;
}

JNI(void, DaTunerPcmGenInitFsOut)(JNIEnv *env, jclass c, jdouble fs) {
    pthread_mutex_lock(&genLock);
    gen.fs = fs > 0 ? fs : 44100;
    pthread_mutex_unlock(&genLock);
}

JNI(void, DaTunerPcmGenInitNumHarmonics)(JNIEnv *env, jclass c, jdoubleArray amps, jint length) {
    if (amps == NULL || length <= 0) return;
    jint len = (*env)->GetArrayLength(env, amps);
    if (length > len) length = len;
    if (length > MAX_HARMONICS) length = MAX_HARMONICS;
    pthread_mutex_lock(&genLock);
    (*env)->GetDoubleArrayRegion(env, amps, 0, length, gen.amps);
    gen.numAmps = length;
    pthread_mutex_unlock(&genLock);
}

JNI(void, DaTunerPcmGenStart)(JNIEnv *env, jclass c, jdouble frequency) {
    pthread_mutex_lock(&genLock);
    if (frequency > 0) {
        if (!gen.on && gen.gain == 0) gen.phase = 0;
        gen.hz = frequency;
        gen.on = 1;
    }
    pthread_mutex_unlock(&genLock);
}

JNI(void, DaTunerPcmGenStop)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&genLock);
    gen.on = 0;
    pthread_mutex_unlock(&genLock);
}
