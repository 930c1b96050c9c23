/*
 * Stand-in for the live-scan capture library CLSFPCaptureDLL (the device and its library can't be
 * had here). Exports the 24 functions LiveScanDirect declares. A capture makes a synthetic
 * grayscale finger image (ridges around a core that depends on capture type and finger); NFIQ,
 * FIR 381, MMF and EFTS are computed from that image. WSQ (2) and J2K (3) are not encoded:
 * CLS_GetImage and CLS_ExtractFIR381 hand out the raw pixels for them.
 * Errors: -1 not initialized, -2 out of order (nothing captured), -3 out of range, -4 null
 * argument, -5 out of memory; CLS_GetLastErr repeats the last one.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define W 320
#define H 400
#define FINGERS 10

enum { ERR_INIT = -1, ERR_ORDER = -2, ERR_RANGE = -3, ERR_NULL = -4, ERR_MEM = -5 };

static int initialized, captured, nfiq_enabled, manual_cut, language, show_card, last_err;
static int capture_type, capture_pos;
static char trans_no[64];
static unsigned char image[FINGERS][W * H];

static int ret(int code) { last_err = code; return code; }

static int check(int need_capture) {
    if (!initialized) return ERR_INIT;
    if (need_capture && !captured) return ERR_ORDER;
    return 0;
}

static int bad_finger(int f) { return f < 1 || f > FINGERS; }

int CLS_Initialize(void) { initialized = 1; captured = 0; return ret(0); }
int CLS_Terminate(void) { if (!initialized) return ret(ERR_INIT); initialized = captured = 0; return ret(0); }
int CLS_Clear(void) { if (!initialized) return ret(ERR_INIT); captured = 0; return ret(0); }
int CLS_GetLastErr(void) { return last_err; }
/* 0 not initialized, 1 ready, 2 images captured */
int CLS_GetFlowStatus(void) { return initialized ? (captured ? 2 : 1) : 0; }
int CLS_SetLanguage(int l) { if (!initialized) return ret(ERR_INIT); language = l; return ret(0); }
int CLS_ShowTPCard(int s) { if (!initialized) return ret(ERR_INIT); show_card = s; return ret(0); }
int CLS_EnableManualCut(int e) { if (!initialized) return ret(ERR_INIT); manual_cut = e; return ret(0); }
int CLS_EnableNFIQ(int e) { if (!initialized) return ret(ERR_INIT); nfiq_enabled = e; return ret(0); }

int CLS_SetTransNo(const char *t) {
    if (!initialized) return ret(ERR_INIT);
    if (!t || !*t || strlen(t) >= sizeof trans_no) return ret(ERR_RANGE);
    strcpy(trans_no, t);
    return ret(0);
}

static void make_finger(int f) {
    double cx = W / 2 + 30 * sin(f + capture_type), cy = H / 2 + 40 * cos(f * 2 + capture_pos);
    double period = 8 + (f + capture_type) % 4, rx = 120 + 5 * f, ry = 170;
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) {
            double dx = (x - cx) / rx, dy = (y - cy) / ry, e = dx * dx + dy * dy;
            double d = sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy) * 0.6);
            double v = e > 1 ? 255 : 128 + 110 * cos(2 * M_PI * d / period + atan2(y - cy, x - cx) * (f % 3));
            image[f - 1][y * W + x] = (unsigned char)v;
        }
}

int CLS_CaptureFP(int type, int pos) {
    if (!initialized) return ret(ERR_INIT);
    if (type < 1 || type > 9 || pos < 1 || pos > 16) return ret(ERR_RANGE);
    capture_type = type;
    capture_pos = pos;
    for (int f = 1; f <= FINGERS; f++) make_finger(f);
    captured = 1;
    return ret(0);
}

int CLS_Capture(int type) { return CLS_CaptureFP(type, 13); }

/* Share of the finger area with strong local contrast mapped to 1 (best) .. 5 (worst). */
static int quality(int f) {
    long strong = 0, area = 0;
    const unsigned char *p = image[f - 1];
    for (int y = 1; y < H - 1; y++)
        for (int x = 1; x < W - 1; x++) {
            if (p[y * W + x] == 255) continue;
            area++;
            if (abs(p[y * W + x + 1] - p[y * W + x - 1]) + abs(p[(y + 1) * W + x] - p[(y - 1) * W + x]) > 40) strong++;
        }
    if (area == 0) return 5;
    int q = 5 - (int)(5.0 * strong / area);
    return q < 1 ? 1 : q > 5 ? 5 : q;
}

int CLS_GetImageNFIQ(int f, int *nfiq, int imp) {
    int r = check(1);
    if (r) return ret(r);
    if (!nfiq_enabled) return ret(ERR_ORDER);
    if (bad_finger(f) || imp < 0 || imp > 3) return ret(ERR_RANGE);
    if (!nfiq) return ret(ERR_NULL);
    *nfiq = quality(f);
    return ret(0);
}

int CLS_GetImageQuality(int f, int *q, int imp) {
    int r = check(1);
    if (r) return ret(r);
    if (bad_finger(f) || imp < 0 || imp > 3) return ret(ERR_RANGE);
    if (!q) return ret(ERR_NULL);
    *q = 100 - (quality(f) - 1) * 20;
    return ret(0);
}

int CLS_GetImageSize(int f, int *w, int *h, int imp) {
    int r = check(1);
    if (r) return ret(r);
    if (bad_finger(f) || imp < 0 || imp > 3) return ret(ERR_RANGE);
    if (!w || !h) return ret(ERR_NULL);
    *w = W;
    *h = H;
    return ret(0);
}

/* Bounding box of the finger (pixels that are not background). */
int CLS_GetImageSegInfo(int f, int *l, int *t, int *r_, int *b) {
    int r = check(1);
    if (r) return ret(r);
    if (bad_finger(f)) return ret(ERR_RANGE);
    if (!l || !t || !r_ || !b) return ret(ERR_NULL);
    *l = W; *t = H; *r_ = 0; *b = 0;
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++)
            if (image[f - 1][y * W + x] != 255) {
                if (x < *l) *l = x;
                if (x > *r_) *r_ = x;
                if (y < *t) *t = y;
                if (y > *b) *b = y;
            }
    return ret(0);
}

int CLS_GetImageException(int f, int *exc) {
    int r = check(1);
    if (r) return ret(r);
    if (bad_finger(f)) return ret(ERR_RANGE);
    if (!exc) return ret(ERR_NULL);
    *exc = 0;
    return ret(0);
}

static void put32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

/* Raw pixels, or an 8-bit grayscale BMP (type 1); caller releases with CLS_FreeBuffer. */
static unsigned char *encode(int f, int type, int *len) {
    if (type != 1) {
        unsigned char *b = malloc(W * H);
        if (b) memcpy(b, image[f - 1], W * H);
        *len = W * H;
        return b;
    }
    int row = (W + 3) & ~3, off = 14 + 40 + 1024;
    *len = off + row * H;
    unsigned char *b = calloc(1, *len);
    if (!b) return NULL;
    b[0] = 'B'; b[1] = 'M'; put32(b + 2, *len); put32(b + 10, off);
    put32(b + 14, 40); put32(b + 18, W); put32(b + 22, H);
    b[26] = 1; b[28] = 8; put32(b + 34, row * H); put32(b + 46, 256);
    for (int i = 0; i < 256; i++) b[54 + i * 4] = b[55 + i * 4] = b[56 + i * 4] = i;
    for (int y = 0; y < H; y++) memcpy(b + off + (H - 1 - y) * row, image[f - 1] + y * W, W);
    return b;
}

int CLS_GetImage(int imp, int f, int type, void **buf, int *len) {
    int r = check(1);
    if (r) return ret(r);
    if (imp < 0 || imp > 3 || bad_finger(f) || type < 0 || type > 3) return ret(ERR_RANGE);
    if (!buf || !len) return ret(ERR_NULL);
    if (!(*buf = encode(f, type, len))) return ret(ERR_MEM);
    return ret(0);
}

int CLS_FreeBuffer(void *buf) {
    if (!buf) return ret(ERR_NULL);
    free(buf);
    return ret(0);
}

/* ISO 19794-4 style record: general header, then one finger record per captured finger. */
int CLS_ExtractFIR381(int comp, void **buf, int *len) {
    int r = check(1);
    if (r) return ret(r);
    if (comp < 1 || comp > 2) return ret(ERR_RANGE);
    if (!buf || !len) return ret(ERR_NULL);
    int rec = 14 + W * H, total = 36 + FINGERS * rec;
    unsigned char *b = calloc(1, total);
    if (!b) return ret(ERR_MEM);
    memcpy(b, "FIR\0" "010\0", 8);
    b[8] = total >> 24; b[9] = total >> 16; b[10] = total >> 8; b[11] = total;
    b[24] = FINGERS; b[27] = 8; b[28] = comp == 1 ? 0 : 2;
    for (int f = 1; f <= FINGERS; f++) {
        unsigned char *p = b + 36 + (f - 1) * rec;
        p[0] = rec >> 24; p[1] = rec >> 16; p[2] = rec >> 8; p[3] = rec;
        p[4] = f; p[6] = 1; p[7] = (unsigned char)(100 - (quality(f) - 1) * 20);
        p[10] = W >> 8; p[11] = W & 0xFF; p[12] = H >> 8; p[13] = H & 0xFF;
        memcpy(p + 14, image[f - 1], W * H);
    }
    *buf = b;
    *len = total;
    return ret(0);
}

/* Ridge points on a grid (dark ridge centres), each as x, y (16 bits) and ridge direction. */
static int minutiae(int f, unsigned char *out, int max, int step) {
    const unsigned char *p = image[f - 1];
    int n = 0;
    for (int y = step; y < H - step && n + 5 <= max; y += step)
        for (int x = step; x < W - step && n + 5 <= max; x += step) {
            if (p[y * W + x] >= 64) continue;
            out[n++] = x >> 8; out[n++] = x & 0xFF; out[n++] = y >> 8; out[n++] = y & 0xFF;
            out[n++] = (unsigned char)((atan2(p[(y + 1) * W + x] - p[(y - 1) * W + x], p[y * W + x + 1] - p[y * W + x - 1]) + M_PI) * 128 / M_PI);
        }
    return n;
}

static int extract(int f, unsigned char *buf, int *len, const char *tag, int max, int step) {
    int r = check(1);
    if (r) return ret(r);
    if (bad_finger(f)) return ret(ERR_RANGE);
    if (!buf || !len) return ret(ERR_NULL);
    memcpy(buf, tag, 4);
    buf[4] = f;
    *len = 5 + minutiae(f, buf + 5, max - 5, step);
    return ret(0);
}

int CLS_ExtractMMF(int f, unsigned char *buf, int *len) { return extract(f, buf, len, "MMF1", 10000, 4); }
int CLS_ExtractEFTS(int f, unsigned char *buf, int *len) { return extract(f, buf, len, "EFT1", 2048, 8); }

int CLS_ExtractFMR378(void **buf, int *len) {
    int r = check(1);
    if (r) return ret(r);
    if (!buf || !len) return ret(ERR_NULL);
    unsigned char *b = malloc(8 + 10000);
    if (!b) return ret(ERR_MEM);
    memcpy(b, "FMR\0" "20\0\0", 8);
    *len = 8 + minutiae(1, b + 8, 10000, 4);
    *buf = b;
    return ret(0);
}

/* Writes <path>/<trans no>_<finger>.<img|bmp|wsq|j2k> for every finger. */
int CLS_SaveAllImages(int imp, const char *path, int type, int first, int second) {
    static const char *ext[] = {"img", "bmp", "wsq", "j2k"};
    int r = check(1);
    if (r) return ret(r);
    if (imp < 0 || imp > 3 || type < 0 || type > 3) return ret(ERR_RANGE);
    if (!path) return ret(ERR_NULL);
    for (int f = 1; f <= FINGERS; f++) {
        char name[1024];
        int len;
        snprintf(name, sizeof name, "%s/%s_%02d.%s", path, trans_no, f, ext[type]);
        unsigned char *b = encode(f, type, &len);
        FILE *fp = b ? fopen(name, "wb") : NULL;
        if (fp) { fwrite(b, 1, len, fp); fclose(fp); }
        free(b);
        if (!fp) return ret(ERR_RANGE);
    }
    (void)first; (void)second;
    return ret(0);
}
