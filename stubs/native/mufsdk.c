/*
 * Stand-in for libMufSDK, the maker's native reporting core, which no registry serves.
 * It implements the two native methods of com.weltara.sdk.datareport.DataReportManager: each call
 * appends one line "<send|sendSDK>\t<event name>\t<event JSON>" to the file that the environment
 * variable MUFSDK_EVENT_LOG names, or to stderr when it is unset.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void record(JNIEnv *env, const char *method, jstring eventName, jstring eventDesc) {
    const char *name = (*env)->GetStringUTFChars(env, eventName, NULL);
    const char *desc = (*env)->GetStringUTFChars(env, eventDesc, NULL);
    const char *path = getenv("MUFSDK_EVENT_LOG");
    FILE *out = path ? fopen(path, "a") : stderr;
    if (out) {
        fprintf(out, "%s\t%s\t%s\n", method, name, desc);
        if (out == stderr) fflush(out); else fclose(out);
    }
    (*env)->ReleaseStringUTFChars(env, eventName, name);
    (*env)->ReleaseStringUTFChars(env, eventDesc, desc);
}

JNIEXPORT void JNICALL Java_com_weltara_sdk_datareport_DataReportManager_nativeSend(
        JNIEnv *env, jclass clazz, jstring eventName, jstring eventDesc) {
    record(env, "send", eventName, eventDesc);
}

JNIEXPORT void JNICALL Java_com_weltara_sdk_datareport_DataReportManager_nativeSendSDK(
        JNIEnv *env, jclass clazz, jstring eventName, jstring eventDesc) {
    record(env, "sendSDK", eventName, eventDesc);
}
