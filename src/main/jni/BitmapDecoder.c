/*
 * JPEG/WebP natives of com.nordebex.wallpaper.ndk.BitmapDecoder (libjpeg, libwebp).
 * Pictures are handled as 8-bit RGB; a failed call returns false and leaves no output file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>
#include <webp/decode.h>

#define QUALITY 92		/* same as the Java fallbacks */
#define WEBP_QUALITY 80	/* WallpaperStatic's fallback */

struct err { struct jpeg_error_mgr pub; jmp_buf jb; };

static void on_error(j_common_ptr c) { longjmp(((struct err *)c->err)->jb, 1); }

typedef struct {
	struct jpeg_decompress_struct d;
	struct err e;
	FILE *f;
} reader;

/* opens a JPEG and reads its header; keep_exif saves the APP1 markers */
static int jopen(reader *r, const char *path, int keep_exif)
{
	if (!(r->f = fopen(path, "rb")))
		return 0;
	r->d.err = jpeg_std_error(&r->e.pub);
	r->e.pub.error_exit = on_error;
	jpeg_create_decompress(&r->d);
	if (setjmp(r->e.jb))
		return 0;
	jpeg_stdio_src(&r->d, r->f);
	if (keep_exif)
		jpeg_save_markers(&r->d, JPEG_APP0 + 1, 0xFFFF);
	jpeg_read_header(&r->d, TRUE);
	return 1;
}

static void jclose(reader *r)
{
	if (r->f) {
		jpeg_destroy_decompress(&r->d);
		fclose(r->f);
	}
}

/* decodes to RGB at 1/denom of the size; *w, *h get the decoded size */
static unsigned char *jread(reader *r, int denom, int *w, int *h)
{
	unsigned char *volatile px = NULL;
	if (setjmp(r->e.jb)) {
		free(px);
		return NULL;
	}
	r->d.out_color_space = JCS_RGB;
	r->d.scale_num = 1;
	r->d.scale_denom = denom;
	jpeg_start_decompress(&r->d);
	*w = r->d.output_width;
	*h = r->d.output_height;
	px = malloc((size_t)*w * *h * 3);
	if (!px)
		longjmp(r->e.jb, 1);
	while (r->d.output_scanline < r->d.output_height) {
		JSAMPROW row = px + (size_t)r->d.output_scanline * *w * 3;
		jpeg_read_scanlines(&r->d, &row, 1);
	}
	/* no jpeg_finish_decompress: it would free the saved markers; jclose ends the decoder */
	return px;
}

/* writes RGB as a JPEG, with the EXIF marker of r if given; a failed write removes the file */
static int jwrite(const char *path, const unsigned char *px, int w, int h, int quality, reader *r)
{
	struct jpeg_compress_struct c;
	struct err e;
	jpeg_saved_marker_ptr m;
	FILE *f = fopen(path, "wb");
	if (!f)
		return 0;
	c.err = jpeg_std_error(&e.pub);
	e.pub.error_exit = on_error;
	jpeg_create_compress(&c);
	if (setjmp(e.jb)) {
		jpeg_destroy_compress(&c);
		fclose(f);
		remove(path);
		return 0;
	}
	jpeg_stdio_dest(&c, f);
	c.image_width = w;
	c.image_height = h;
	c.input_components = 3;
	c.in_color_space = JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, quality, TRUE);
	jpeg_start_compress(&c, TRUE);
	for (m = r ? r->d.marker_list : NULL; m; m = m->next)
		if (m->marker == JPEG_APP0 + 1 && m->data_length > 6 && !memcmp(m->data, "Exif\0\0", 6))
			jpeg_write_marker(&c, m->marker, m->data, m->data_length);
	while (c.next_scanline < c.image_height) {
		JSAMPROW row = (JSAMPROW)px + (size_t)c.next_scanline * w * 3;
		jpeg_write_scanlines(&c, &row, 1);
	}
	jpeg_finish_compress(&c);
	jpeg_destroy_compress(&c);
	if (fclose(f)) {
		remove(path);
		return 0;
	}
	return 1;
}

/*
 * Scales the region (x, y, rw, rh) of src (sw wide) to a tw x th picture: filling it and cutting
 * the overflow evenly, or with pad fitting it whole, centred on black. Each pixel is the average
 * of the source pixels it covers.
 */
static unsigned char *compose(const unsigned char *src, int sw, int sh, double x, double y, double rw, double rh,
		int tw, int th, int pad)
{
	double s = pad ? (tw / rw < th / rh ? tw / rw : th / rh) : (tw / rw > th / rh ? tw / rw : th / rh);
	int cw = pad ? (int)(rw * s + 0.5) : tw, ch = pad ? (int)(rh * s + 0.5) : th;
	int i, j, k, u, v;
	unsigned char *dst = calloc((size_t)tw * th, 3);
	if (!dst)
		return NULL;
	if (cw < 1) cw = 1;
	if (ch < 1) ch = 1;
	/* the source part that the cw x ch content shows */
	x += (rw - cw / s) / 2;
	y += (rh - ch / s) / 2;
	for (j = 0; j < ch; j++) {
		int ya = (int)(y + j / s), yb = (int)(y + (j + 1) / s);
		if (ya < 0) ya = 0;
		if (ya > sh - 1) ya = sh - 1;
		if (yb > sh) yb = sh;
		if (yb <= ya) yb = ya + 1;
		for (i = 0; i < cw; i++) {
			int xa = (int)(x + i / s), xb = (int)(x + (i + 1) / s);
			unsigned sum[3] = {0, 0, 0}, n;
			unsigned char *o = dst + ((size_t)((th - ch) / 2 + j) * tw + (tw - cw) / 2 + i) * 3;
			if (xa < 0) xa = 0;
			if (xa > sw - 1) xa = sw - 1;
			if (xb > sw) xb = sw;
			if (xb <= xa) xb = xa + 1;
			n = (unsigned)(xb - xa) * (yb - ya);
			for (v = ya; v < yb; v++)
				for (u = xa; u < xb; u++)
					for (k = 0; k < 3; k++)
						sum[k] += src[((size_t)v * sw + u) * 3 + k];
			for (k = 0; k < 3; k++)
				o[k] = sum[k] / n;
		}
	}
	return dst;
}

/* largest libjpeg scale 1/d (d <= max) that still leaves at least s times the size */
static int denom_for(double s, int max)
{
	int d = 8;
	while (d > 1 && (d > max || s * d > 1.0))
		d /= 2;
	return d;
}

static const char *str(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }

static void unstr(JNIEnv *env, jstring s, const char *c) { if (c) (*env)->ReleaseStringUTFChars(env, s, c); }

/*
 * Scales a JPEG to w x h (the callers pass the target already turned to the picture's orientation),
 * filling and cutting evenly, or with pad fitting it on black. sample is the callers' sampling
 * factor, the most the decoder may shrink by. EXIF is dropped. Never enlarges: false instead.
 */
JNIEXPORT jboolean JNICALL Java_com_nordebex_wallpaper_ndk_BitmapDecoder_decodeFileToFile(JNIEnv *env, jclass cls,
		jstring input, jstring output, jint sample, jint w, jint h, jboolean pad)
{
	const char *in = str(env, input), *out = str(env, output);
	reader r = {0};
	unsigned char *px = NULL, *dst = NULL;
	int ok = 0, dw, dh;
	if (in && out && w > 0 && h > 0 && jopen(&r, in, 0)) {
		double W = r.d.image_width, H = r.d.image_height;
		double s = pad ? (w / W < h / H ? w / W : h / H) : (w / W > h / H ? w / W : h / H);
		if (s <= 1.0 && (px = jread(&r, denom_for(s, sample), &dw, &dh))
				&& (dst = compose(px, dw, dh, 0, 0, dw, dh, w, h, pad)))
			ok = jwrite(out, dst, w, h, QUALITY, NULL);
	}
	jclose(&r);
	free(px);
	free(dst);
	unstr(env, input, in);
	unstr(env, output, out);
	return ok;
}

/*
 * Cuts the rectangle left, top, right, bottom (the callers' Rect) out of a JPEG and scales it to
 * tw x th (0 x 0 keeps its size), filling, or with pad fitting it on black. The EXIF marker is kept.
 * False if the rectangle is not inside the picture.
 */
JNIEXPORT jboolean JNICALL Java_com_nordebex_wallpaper_ndk_BitmapDecoder_cropFileToFile(JNIEnv *env, jclass cls,
		jstring input, jstring output, jint left, jint top, jint right, jint bottom, jint tw, jint th, jboolean pad)
{
	const char *in = str(env, input), *out = str(env, output);
	reader r = {0};
	unsigned char *px = NULL, *dst = NULL;
	int ok = 0, dw, dh;
	if (in && out && jopen(&r, in, 1) && left >= 0 && top >= 0 && left < right && top < bottom
			&& right <= (int)r.d.image_width && bottom <= (int)r.d.image_height) {
		double cw = right - left, ch = bottom - top, s, f;
		if (tw <= 0 || th <= 0) {
			tw = right - left;
			th = bottom - top;
		}
		s = pad ? (tw / cw < th / ch ? tw / cw : th / ch) : (tw / cw > th / ch ? tw / cw : th / ch);
		if ((px = jread(&r, denom_for(s, 8), &dw, &dh))) {
			f = (double)dw / r.d.image_width;
			if ((dst = compose(px, dw, dh, left * f, top * f, cw * f, ch * f, tw, th, pad)))
				ok = jwrite(out, dst, tw, th, QUALITY, &r);
		}
	}
	jclose(&r);
	free(px);
	free(dst);
	unstr(env, input, in);
	unstr(env, output, out);
	return ok;
}

/* Rewrites a JPEG turned upright per an EXIF orientation (1-8); the EXIF is dropped. */
JNIEXPORT jboolean JNICALL Java_com_nordebex_wallpaper_ndk_BitmapDecoder_transfromWithExif(JNIEnv *env, jclass cls,
		jstring input, jstring output, jint orientation)
{
	const char *in = str(env, input), *out = str(env, output);
	reader r = {0};
	unsigned char *px = NULL, *dst = NULL;
	int ok = 0, w, h, x, y;
	if (in && out && orientation >= 1 && orientation <= 8 && jopen(&r, in, 0)
			&& (px = jread(&r, 1, &w, &h)) && (dst = malloc((size_t)w * h * 3))) {
		int tw = orientation > 4 ? h : w, th = orientation > 4 ? w : h;
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				int u, v;
				switch (orientation) {
				case 2: u = w - 1 - x; v = y; break;			/* mirrored */
				case 3: u = w - 1 - x; v = h - 1 - y; break;	/* 180 */
				case 4: u = x; v = h - 1 - y; break;			/* flipped */
				case 5: u = y; v = x; break;					/* transposed */
				case 6: u = h - 1 - y; v = x; break;			/* 90 clockwise */
				case 7: u = h - 1 - y; v = w - 1 - x; break;	/* transversed */
				case 8: u = y; v = w - 1 - x; break;			/* 90 anticlockwise */
				default: u = x; v = y;
				}
				memcpy(dst + ((size_t)v * tw + u) * 3, px + ((size_t)y * w + x) * 3, 3);
			}
		ok = jwrite(out, dst, tw, th, QUALITY, NULL);
	}
	jclose(&r);
	free(px);
	free(dst);
	unstr(env, input, in);
	unstr(env, output, out);
	return ok;
}

/* Writes ARGB pixels (alpha ignored) as a JPEG. */
JNIEXPORT jboolean JNICALL Java_com_nordebex_wallpaper_ndk_BitmapDecoder_colorsToFile(JNIEnv *env, jclass cls,
		jintArray pixels, jint w, jint h, jstring output)
{
	const char *out = str(env, output);
	unsigned char *px = NULL;
	jint *c = NULL;
	int ok = 0;
	size_t i, n = (size_t)(w > 0 ? w : 0) * (h > 0 ? h : 0);
	if (out && pixels && n > 0 && (*env)->GetArrayLength(env, pixels) >= (jsize)n
			&& (px = malloc(n * 3)) && (c = (*env)->GetIntArrayElements(env, pixels, NULL))) {
		for (i = 0; i < n; i++) {
			px[i * 3] = c[i] >> 16;
			px[i * 3 + 1] = c[i] >> 8;
			px[i * 3 + 2] = c[i];
		}
		(*env)->ReleaseIntArrayElements(env, pixels, c, JNI_ABORT);
		ok = jwrite(out, px, w, h, QUALITY, NULL);
	}
	free(px);
	unstr(env, output, out);
	return ok;
}

/* Decodes a WebP file and writes it as a JPEG. */
JNIEXPORT jboolean JNICALL Java_com_nordebex_wallpaper_ndk_BitmapDecoder_webpToJpeg(JNIEnv *env, jclass cls,
		jstring input, jstring output)
{
	const char *in = str(env, input), *out = str(env, output);
	unsigned char *data = NULL, *px = NULL;
	int ok = 0, w, h;
	long n;
	FILE *f = in ? fopen(in, "rb") : NULL;
	if (f && !fseek(f, 0, SEEK_END) && (n = ftell(f)) > 0 && !fseek(f, 0, SEEK_SET)
			&& (data = malloc(n)) && fread(data, 1, n, f) == (size_t)n
			&& out && (px = WebPDecodeRGB(data, n, &w, &h)))
		ok = jwrite(out, px, w, h, WEBP_QUALITY, NULL);
	if (f)
		fclose(f);
	WebPFree(px);
	free(data);
	unstr(env, input, in);
	unstr(env, output, out);
	return ok;
}
