/* Stand-in for the packet-capture library packetCapture: the natives of com.adventnet.la.packetCapture,
   each forwarded to the static method of that name of PacketCaptureStandIn (openLive for nativeOpenLive;
   UDP sockets on the filter's destination ports, not raw capture); its result goes back. */
#include <jni.h>

#define STAND_IN "com/adventnet/la/PacketCaptureStandIn"
#define STR "Ljava/lang/String;"

static jmethodID standIn(JNIEnv *env, jclass *cls, const char *name, const char *signature) {
    *cls = (*env)->FindClass(env, STAND_IN);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, signature);
}

JNIEXPORT void JNICALL Java_com_adventnet_la_packetCapture_init(JNIEnv *env, jclass caller) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "init", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jstring JNICALL Java_com_adventnet_la_packetCapture_nativeOpenLive(JNIEnv *env, jobject self,
        jint snaplen, jint promisc, jint toMs, jstring filter) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "openLive", "(Lcom/adventnet/la/packetCapture;III" STR ")" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, self, snaplen, promisc, toMs, filter);
}

JNIEXPORT jstring JNICALL Java_com_adventnet_la_packetCapture_close(JNIEnv *env, jobject self) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "close", "()" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jint JNICALL Java_com_adventnet_la_packetCapture_getPcapStatus(JNIEnv *env, jobject self) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "getPcapStatus", "()I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m);
}

JNIEXPORT void JNICALL Java_com_adventnet_la_packetCapture_delete(JNIEnv *env, jobject self) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "delete", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}
