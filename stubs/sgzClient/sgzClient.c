/*
 * Stand-in for the native game engine libsgzClient (the renderer/engine
 * itself is not rebuilt here). It provides every native method the Java
 * side declares; each call is logged to android.util.Log under the tag
 * "sgzClient". Only the zip functions do real work: getZipLocalFileInfo
 * reads an entry's info from the zip central directory, uncompressZipFile
 * extracts an entry (stored or deflated) to a file.
 */
#include <jni.h>
#include <zlib.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TAG "sgzClient"
#define CHUNK 65536

enum { APPLICATION = 1, RENDER_WORKER, WINDOW };

static const char nullstr[] = "(null)";

/* Logs a formatted message with android.util.Log.i; the class is looked up
 * from the calling env so that the caller's class loader is used. */
__attribute__((format(printf, 2, 3)))
static void logmsg(JNIEnv *env, const char *fmt, ...)
{
	char buf[2048];
	va_list ap;
	jclass log;
	jmethodID i;
	jstring tag, msg;

	va_start(ap, fmt);
	if (vsnprintf(buf, sizeof(buf), fmt, ap) >= (int)sizeof(buf)) {
		/* truncated: do not leave half of a UTF-8 sequence */
		size_t n = sizeof(buf) - 1;
		while (n > 0 && (buf[n] & 0xC0) == 0x80)
			n--;
		buf[n] = '\0';
	}
	va_end(ap);
	log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	if (i != NULL) {
		tag = (*env)->NewStringUTF(env, TAG);
		msg = (*env)->NewStringUTF(env, buf);
		if (tag != NULL && msg != NULL)
			(*env)->CallStaticIntMethod(env, log, i, tag, msg);
		(*env)->DeleteLocalRef(env, tag);
		(*env)->DeleteLocalRef(env, msg);
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, log);
}

/* UTF chars of s, or "(null)" for a null jstring; release with unstr. */
static const char *str(JNIEnv *env, jstring s)
{
	const char *c = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	return c != NULL ? c : nullstr;
}

static void unstr(JNIEnv *env, jstring s, const char *c)
{
	if (c != nullstr)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---- zip ---- */

struct zentry {
	uint32_t crc, csize, usize, method;
};

static uint32_t rd16(const unsigned char *p)
{
	return p[0] | p[1] << 8;
}

static uint32_t rd32(const unsigned char *p)
{
	return rd16(p) | (uint32_t)rd16(p + 2) << 16;
}

static int readat(FILE *f, long off, void *buf, size_t n)
{
	return fseek(f, off, SEEK_SET) == 0 && fread(buf, 1, n, f) == n;
}

/* Opens zip, finds entry name through the central directory and returns the
 * file positioned at the entry's data, or NULL if anything is missing. */
static FILE *zfind(const char *zip, const char *name, struct zentry *e)
{
	FILE *f = fopen(zip, "rb");
	unsigned char *buf = NULL, *p, lh[30];
	size_t o, namelen = strlen(name);
	long size, n, i, cdoff = -1, lhoff = -1;
	uint32_t cdsize = 0;

	if (f == NULL || fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 22)
		goto fail;
	/* end of central directory record, followed by up to 64 KiB comment */
	n = size < 22 + 65535 ? size : 22 + 65535;
	if ((buf = malloc(n)) == NULL || !readat(f, size - n, buf, n))
		goto fail;
	for (i = n - 22; i >= 0; i--) {
		if (rd32(buf + i) == 0x06054b50 && i + 22 + (long)rd16(buf + i + 20) == n) {
			cdsize = rd32(buf + i + 12);
			cdoff = rd32(buf + i + 16);
			break;
		}
	}
	free(buf);
	buf = NULL;
	if (cdoff < 0 || cdoff + (long)cdsize > size || (buf = malloc(cdsize + 1)) == NULL
		|| !readat(f, cdoff, buf, cdsize))
		goto fail;
	for (o = 0; o + 46 <= cdsize && rd32(buf + o) == 0x02014b50;
		o += 46 + rd16(buf + o + 28) + rd16(buf + o + 30) + rd16(buf + o + 32)) {
		p = buf + o;
		if (rd16(p + 28) == namelen && o + 46 + namelen <= cdsize
			&& memcmp(p + 46, name, namelen) == 0) {
			e->method = rd16(p + 10);
			e->crc = rd32(p + 16);
			e->csize = rd32(p + 20);
			e->usize = rd32(p + 24);
			lhoff = rd32(p + 42);
			break;
		}
	}
	if (lhoff < 0 || !readat(f, lhoff, lh, sizeof(lh)) || rd32(lh) != 0x04034b50
		|| fseek(f, lhoff + 30 + rd16(lh + 26) + rd16(lh + 28), SEEK_SET) != 0)
		goto fail;
	free(buf);
	return f;
fail:
	free(buf);
	if (f != NULL)
		fclose(f);
	return NULL;
}

/* Output of an extraction: destination file, running crc, progress dialog. */
struct sink {
	FILE *out;
	uLong crc;
	uint32_t done, total;
	jobject dialog;
	jmethodID onProgress;
};

/* Writes n bytes and reports progress; returns 0 to stop. */
static int emit(JNIEnv *env, struct sink *s, const unsigned char *p, size_t n)
{
	if (n == 0)
		return 1;
	if (fwrite(p, 1, n, s->out) != n)
		return 0;
	s->crc = crc32(s->crc, p, n);
	s->done += n;
	if (s->dialog == NULL)
		return 1;
	return (*env)->CallBooleanMethod(env, s->dialog, s->onProgress, (jint)s->done, (jint)s->total)
		&& !(*env)->ExceptionCheck(env);
}

/* Copies (stored) or inflates (deflated) the entry data at in to s. */
static int extract(JNIEnv *env, FILE *in, const struct zentry *e, struct sink *s)
{
	unsigned char *buf, *obuf;
	z_stream zs;
	uint32_t left = e->csize;
	size_t n;
	int zr = Z_OK, ok = e->method == 0 || e->method == Z_DEFLATED;

	if ((buf = malloc(2 * CHUNK)) == NULL)
		return 0;
	obuf = buf + CHUNK;
	memset(&zs, 0, sizeof(zs));
	if (ok && e->method == Z_DEFLATED)
		ok = inflateInit2(&zs, -MAX_WBITS) == Z_OK;
	while (ok && left > 0 && zr != Z_STREAM_END) {
		n = fread(buf, 1, left < CHUNK ? left : CHUNK, in);
		left -= n;
		if (n == 0) {
			ok = 0;
		} else if (e->method == 0) {
			ok = emit(env, s, buf, n);
		} else {
			zs.next_in = buf;
			zs.avail_in = n;
			do {
				zs.next_out = obuf;
				zs.avail_out = CHUNK;
				zr = inflate(&zs, Z_NO_FLUSH);
				ok = (zr == Z_OK || zr == Z_STREAM_END || zr == Z_BUF_ERROR)
					&& emit(env, s, obuf, CHUNK - zs.avail_out);
			} while (ok && zs.avail_out == 0 && zr != Z_STREAM_END);
		}
	}
	if (e->method == Z_DEFLATED)
		inflateEnd(&zs);
	free(buf);
	return ok && s->done == e->usize && s->crc == e->crc;
}

/* mkdir -p of the parent folders of path. */
static void mkparents(const char *path)
{
	char *dir = strdup(path), *p;

	if (dir == NULL)
		return;
	for (p = strchr(dir + 1, '/'); p != NULL; p = strchr(p + 1, '/')) {
		*p = '\0';
		if (mkdir(dir, 0755) != 0 && errno != EEXIST)
			break;
		*p = '/';
	}
	free(dir);
}

/* Caller (RespackManager.installReadOnlyDisk) passes: the APK path, the entry
 * name inside it, the destination file path. */
JNIEXPORT jboolean JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_uncompressZipFile(JNIEnv *env, jclass cls, jstring zipName, jstring path, jstring destPath, jobject dialog)
{
	const char *zip = str(env, zipName), *name = str(env, path), *dest = str(env, destPath);
	struct sink s = { NULL, crc32(0, NULL, 0), 0, 0, dialog, NULL };
	struct zentry e;
	FILE *in = NULL;
	int ok = 0;

	logmsg(env, "uncompressZipFile %s %s %s", zip, name, dest);
	if (zip != nullstr && name != nullstr && dest != nullstr
		&& (dialog == NULL || (s.onProgress = (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, dialog), "onProgress", "(II)Z")) != NULL)
		&& (in = zfind(zip, name, &e)) != NULL) {
		s.total = e.usize;
		mkparents(dest);
		if ((s.out = fopen(dest, "wb")) != NULL) {
			ok = extract(env, in, &e, &s);
			ok = fclose(s.out) == 0 && ok;
			if (!ok)
				remove(dest);
		}
		fclose(in);
	}
	unstr(env, zipName, zip);
	unstr(env, path, name);
	unstr(env, destPath, dest);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_getZipLocalFileInfo(JNIEnv *env, jclass cls, jstring zipName, jstring path, jobject info)
{
	const char *zip = str(env, zipName), *name = str(env, path);
	struct zentry e;
	FILE *f = NULL;
	jclass c;

	logmsg(env, "getZipLocalFileInfo %s %s", zip, name);
	if (zip != nullstr && name != nullstr && info != NULL && (f = zfind(zip, name, &e)) != NULL) {
		fclose(f);
		c = (*env)->GetObjectClass(env, info);
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "uncompressedSize", "J"), e.usize);
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "compressedSize", "J"), e.csize);
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "compressType", "J"), e.method);
		/* signed, as the caller compares it with a saved int */
		(*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, "crc32", "J"), (jlong)(jint)e.crc);
	}
	unstr(env, zipName, zip);
	unstr(env, path, name);
	return f != NULL ? JNI_TRUE : JNI_FALSE;
}

/* ---- SG2DNative ---- */

JNIEXPORT jlong JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_applicationInitialize(JNIEnv *env, jclass cls, jobject activity, jstring packageName, jstring resourcePath, jstring filesDir, jstring cacheDir)
{
	const char *p = str(env, packageName), *r = str(env, resourcePath);
	const char *f = str(env, filesDir), *c = str(env, cacheDir);

	logmsg(env, "applicationInitialize %s %s %s %s", p, r, f, c);
	unstr(env, packageName, p);
	unstr(env, resourcePath, r);
	unstr(env, filesDir, f);
	unstr(env, cacheDir, c);
	return APPLICATION;
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_applicationExit(JNIEnv *env, jclass cls, jlong app)
{
	logmsg(env, "applicationExit %lld", (long long)app);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_applicationPause(JNIEnv *env, jclass cls, jlong app)
{
	logmsg(env, "applicationPause %lld", (long long)app);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_applicationResume(JNIEnv *env, jclass cls, jlong app)
{
	logmsg(env, "applicationResume %lld", (long long)app);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_applicationRunFrame(JNIEnv *env, jclass cls, jlong app, jlong drawWnd)
{
	logmsg(env, "applicationRunFrame %lld %lld", (long long)app, (long long)drawWnd);
}

JNIEXPORT jlong JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_renderSurfaceCreated(JNIEnv *env, jclass cls, jlong drawWnd, jint msaa, jboolean depth, jboolean thread)
{
	logmsg(env, "renderSurfaceCreated %lld %d %d %d", (long long)drawWnd, msaa, depth, thread);
	return RENDER_WORKER;
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_renderDrawFrame(JNIEnv *env, jclass cls, jlong wnd)
{
	logmsg(env, "renderDrawFrame %lld", (long long)wnd);
}

JNIEXPORT jlong JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowInitialize(JNIEnv *env, jclass cls, jobject view, jlong app, jlong drawWnd, jint width, jint height, jfloat scale)
{
	logmsg(env, "windowInitialize %lld %lld %d %d %g", (long long)app, (long long)drawWnd, width, height, scale);
	return WINDOW;
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowReisze(JNIEnv *env, jclass cls, jlong wnd, jint width, jint height, jfloat scale)
{
	logmsg(env, "windowReisze %lld %d %d %g", (long long)wnd, width, height, scale);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowKeyEvent(JNIEnv *env, jclass cls, jlong wnd, jint type, jint keyCode, jint unicodeChar, jint modifiers)
{
	logmsg(env, "windowKeyEvent %lld %d %d %d %d", (long long)wnd, type, keyCode, unicodeChar, modifiers);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowTouch(JNIEnv *env, jclass cls, jlong wnd, jint type, jint count, jintArray coords)
{
	char buf[1024];
	size_t n = 0;
	jsize i, len = coords != NULL ? (*env)->GetArrayLength(env, coords) : 0;
	jint *c = coords != NULL ? (*env)->GetIntArrayElements(env, coords, NULL) : NULL;

	buf[0] = '\0';
	for (i = 0; c != NULL && i < len && n < sizeof(buf); i++)
		n += snprintf(buf + n, sizeof(buf) - n, " %d", c[i]);
	logmsg(env, "windowTouch %lld %d %d%s", (long long)wnd, type, count, c != NULL ? buf : " (null)");
	if (c != NULL)
		(*env)->ReleaseIntArrayElements(env, coords, c, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowPointer(JNIEnv *env, jclass cls, jlong wnd, jint type, jfloat x, jfloat y, jfloat wheel)
{
	logmsg(env, "windowPointer %lld %d %g %g %g", (long long)wnd, type, x, y, wheel);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowJoystickEvent(JNIEnv *env, jclass cls, jlong wnd, jstring name, jint axies, jfloat data, jfloat rawdata, jint buttons)
{
	const char *n = str(env, name);

	logmsg(env, "windowJoystickEvent %lld %s %d %g %g %d", (long long)wnd, n, axies, data, rawdata, buttons);
	unstr(env, name, n);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowKeyboardRegionChange(JNIEnv *env, jclass cls, jlong wnd, jint x, jint y, jint width, jint height)
{
	logmsg(env, "windowKeyboardRegionChange %lld %d %d %d %d", (long long)wnd, x, y, width, height);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowInputText(JNIEnv *env, jclass cls, jlong wnd, jstring text)
{
	const char *t = str(env, text);

	logmsg(env, "windowInputText %lld %s", (long long)wnd, t);
	unstr(env, text, t);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowClose(JNIEnv *env, jclass cls, jlong app, jlong wnd)
{
	logmsg(env, "windowClose %lld %lld", (long long)app, (long long)wnd);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowInitEditText(JNIEnv *env, jclass cls, jlong app, jlong wnd)
{
	logmsg(env, "windowInitEditText %lld %lld", (long long)app, (long long)wnd);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_windowCloseKeyBoard(JNIEnv *env, jclass cls, jlong app, jlong wnd)
{
	logmsg(env, "windowCloseKeyBoard %lld %lld", (long long)app, (long long)wnd);
}

JNIEXPORT jlong JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_objectRetain(JNIEnv *env, jclass cls, jlong obj)
{
	logmsg(env, "objectRetain %lld", (long long)obj);
	return obj;
}

JNIEXPORT jlong JNICALL Java_com_lanrinex_sg2d_android_SG2DNative_objectRelease(JNIEnv *env, jclass cls, jlong obj)
{
	logmsg(env, "objectRelease %lld", (long long)obj);
	return obj;
}

/* ---- MainActivity, ServiceProvider, GameMisc ---- */

JNIEXPORT void JNICALL Java_com_lanrinex_sgzclient_MainActivity_applicationSetParam(JNIEnv *env, jclass cls, jstring key, jstring value)
{
	const char *k = str(env, key), *v = str(env, value);

	logmsg(env, "applicationSetParam %s=%s", k, v);
	unstr(env, key, k);
	unstr(env, value, v);
}

JNIEXPORT jboolean JNICALL Java_com_lanrinex_sgzclient_MainActivity_applicationDoCustomExit(JNIEnv *env, jclass cls, jstring url)
{
	const char *u = str(env, url);

	logmsg(env, "applicationDoCustomExit %s", u);
	unstr(env, url, u);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_lanrinex_sgzclient_sp_core_ServiceProvider_sendGameMessage(JNIEnv *env, jclass cls, jobject sp, jint what, jstring data)
{
	const char *d = str(env, data);

	logmsg(env, "sendGameMessage %d %s", what, d);
	unstr(env, data, d);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sgzclient_Misc_GameMisc_SendMessage2CPP(JNIEnv *env, jclass cls, jint msg, jstring value)
{
	const char *v = str(env, value);

	logmsg(env, "SendMessage2CPP %d %s", msg, v);
	unstr(env, value, v);
}

/* ---- MediaRecorderProxy ---- */

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_media_MediaRecorderProxy_onDeviceDettected(JNIEnv *env, jclass cls, jlong obj, jint type, jint index, jstring deviceName, jint position)
{
	const char *n = str(env, deviceName);

	logmsg(env, "onDeviceDettected %lld %d %d %s %d", (long long)obj, type, index, n, position);
	unstr(env, deviceName, n);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_media_MediaRecorderProxy_onGetDeviceResolution(JNIEnv *env, jclass cls, jlong obj, jint width, jint height)
{
	logmsg(env, "onGetDeviceResolution %lld %d %d", (long long)obj, width, height);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_media_MediaRecorderProxy_onPreviewFrame(JNIEnv *env, jclass cls, jlong obj, jint format, jbyteArray data, jint width, jint height, jint rowWidth)
{
	logmsg(env, "onPreviewFrame %lld %d %d %d %d %d", (long long)obj, format,
		data != NULL ? (*env)->GetArrayLength(env, data) : 0, width, height, rowWidth);
}

JNIEXPORT void JNICALL Java_com_lanrinex_sg2d_android_media_MediaRecorderProxy_onPreviewRotation(JNIEnv *env, jclass cls, jlong obj, jint degrees)
{
	logmsg(env, "onPreviewRotation %lld %d", (long long)obj, degrees);
}
