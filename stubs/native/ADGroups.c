/* Stand-in for the Windows library ADGroups: the group natives of
   com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil, each forwarded to the static
   method of the same name of DirectoryStandIn (JNDI LDAP); its result or exception goes back. */
#include <jni.h>

#define STAND_IN "com/adventnet/servicedesk/asset/util/DirectoryStandIn"
#define STR "Ljava/lang/String;"

static jmethodID standIn(JNIEnv *env, jclass *cls, const char *name, const char *signature) {
    *cls = (*env)->FindClass(env, STAND_IN);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, signature);
}

JNIEXPORT jobject JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_GetGroups(JNIEnv *env, jobject self,
        jstring domain, jstring dc, jstring user, jstring password) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "GetGroups", "(" STR STR STR STR ")Ljava/util/ArrayList;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, domain, dc, user, password);
}

JNIEXPORT jobjectArray JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_GetGroupBasedUsers(JNIEnv *env, jobject self,
        jstring dc, jstring domain, jstring group, jstring user, jstring password) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "GetGroupBasedUsers", "(" STR STR STR STR STR ")[" STR);
    return m == NULL ? NULL : (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, m, dc, domain, group, user, password);
}

JNIEXPORT jobject JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getStaticOUsandGroups(JNIEnv *env, jobject self,
        jstring domain, jstring dc, jstring user, jstring password, jobjectArray names, jboolean isOUs) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "getStaticOUsandGroups", "(" STR STR STR STR "[" STR "Z)Ljava/util/ArrayList;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, domain, dc, user, password, names, isOUs);
}
