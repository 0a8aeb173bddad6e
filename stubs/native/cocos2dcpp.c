/*
 * Stand-in for the game's C++ library libcocos2dcpp.so (not in this repository).
 * It implements the native methods that the Java code calls; each one logs its name and
 * arguments with android.util.Log.d("cocos2dcpp", ...), so a run or a test can read what
 * the game would have received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG(cls, name) Java_com_prirolia_waochi_##cls##_##name
#define DB(name) PKG(lib_devicebridge_DeviceBridge, name)
#define PB(name) PKG(lib_purchase_PurchaseBridge, name)
#define DLB(name) PKG(lib_devicebridge_http_DownloadBridge, name)

/* Appends " <arg>" to buf for each argument; fmt has one letter per argument: s, i or b. */
static void logCall(JNIEnv *env, const char *name, const char *fmt, ...)
{
    char buf[4096];
    va_list ap;
    snprintf(buf, sizeof buf, "%s", name);
    va_start(ap, fmt);
    for (; *fmt; fmt++) {
        size_t n = strlen(buf);
        if (*fmt == 's') {
            jstring s = va_arg(ap, jstring);
            const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            snprintf(buf + n, sizeof buf - n, " %s", c ? c : "");
            if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        } else if (*fmt == 'i') {
            snprintf(buf + n, sizeof buf - n, " %d", (int) va_arg(ap, jint));
        } else {
            snprintf(buf + n, sizeof buf - n, " %s", va_arg(ap, int) ? "true" : "false");
        }
    }
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, buf));
}

JNIEXPORT void JNICALL PKG(wccsupport_AppBridge, appexit)(JNIEnv *env, jclass c)
{ logCall(env, "appexit", ""); }

JNIEXPORT void JNICALL DB(showDialogWithTitleCallback)(JNIEnv *env, jclass c, jint button)
{ logCall(env, "showDialogWithTitleCallback", "i", button); }

JNIEXPORT void JNICALL DB(viewInputFormTextCallback)(JNIEnv *env, jclass c, jboolean ok, jint id, jstring text)
{ logCall(env, "viewInputFormTextCallback", "bis", (int) ok, id, text); }

JNIEXPORT void JNICALL DB(viewInputFormDateYmdCallback)(JNIEnv *env, jclass c, jboolean ok, jint id,
        jstring year, jstring month, jstring day)
{ logCall(env, "viewInputFormDateYmdCallback", "bisss", (int) ok, id, year, month, day); }

JNIEXPORT void JNICALL DB(viewInnerWebViewCallback)(JNIEnv *env, jclass c)
{ logCall(env, "viewInnerWebViewCallback", ""); }

JNIEXPORT void JNICALL DB(viewInnerMovieViewCallback)(JNIEnv *env, jclass c)
{ logCall(env, "viewInnerMovieViewCallback", ""); }

JNIEXPORT void JNICALL DB(viewMediaFolderCallback)(JNIEnv *env, jclass c, jstring path)
{ logCall(env, "viewMediaFolderCallback", "s", path); }

JNIEXPORT jstring JNICALL DB(getTemporaryDirectoryPath)(JNIEnv *env, jclass c)
{
    const char *dir = getenv("TMPDIR");
    logCall(env, "getTemporaryDirectoryPath", "");
    return (*env)->NewStringUTF(env, dir && *dir ? dir : P_tmpdir);
}

JNIEXPORT void JNICALL PB(returnCompletedCpp)(JNIEnv *env, jclass c, jstring sku)
{ logCall(env, "returnCompletedCpp", "s", sku); }

JNIEXPORT void JNICALL PB(returnPendingCpp)(JNIEnv *env, jclass c)
{ logCall(env, "returnPendingCpp", ""); }

JNIEXPORT void JNICALL PB(returnErrorCpp)(JNIEnv *env, jclass c)
{ logCall(env, "returnErrorCpp", ""); }

JNIEXPORT void JNICALL PB(returnRestoreCompletedCpp)(JNIEnv *env, jclass c, jstring list)
{ logCall(env, "returnRestoreCompletedCpp", "s", list); }

JNIEXPORT void JNICALL DLB(returnCompletedCpp)(JNIEnv *env, jclass c, jstring uuid)
{ logCall(env, "returnCompletedCpp", "s", uuid); }

JNIEXPORT void JNICALL DLB(returnErrorCpp)(JNIEnv *env, jclass c, jstring uuid)
{ logCall(env, "returnErrorCpp", "s", uuid); }
