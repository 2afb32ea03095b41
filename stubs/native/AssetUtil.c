/* Stand-in for the Windows library AssetUtil: the domain and user natives of
   com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil, each forwarded to the static
   method of the same name of DirectoryStandIn (JNDI LDAP); its result or exception goes back. */
#include <jni.h>

#define STAND_IN "com/adventnet/servicedesk/asset/util/DirectoryStandIn"
#define STR "Ljava/lang/String;"

static jmethodID standIn(JNIEnv *env, jclass *cls, const char *name, const char *signature) {
    *cls = (*env)->FindClass(env, STAND_IN);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, signature);
}

JNIEXPORT jobjectArray JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getDomains(JNIEnv *env, jobject self) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "getDomains", "()[" STR);
    return m == NULL ? NULL : (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jobject JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getOUsInDomain(JNIEnv *env, jobject self,
        jstring domain, jstring dc, jstring user, jstring password, jboolean userOUs) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "getOUsInDomain", "(" STR STR STR STR "Z)Ljava/util/ArrayList;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, domain, dc, user, password, userOUs);
}

JNIEXPORT jobjectArray JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getADUsers(JNIEnv *env, jobject self,
        jstring domain, jstring adsPath, jstring user, jstring password, jstring since, jboolean enabled) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "getADUsers", "(" STR STR STR STR STR "Z)[" STR);
    return m == NULL ? NULL : (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, m, domain, adsPath, user, password, since, enabled);
}

JNIEXPORT jboolean JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_isvalidDomainName(JNIEnv *env, jobject self,
        jstring domain, jstring dc, jstring user, jstring password) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "isvalidDomainName", "(" STR STR STR STR ")Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m, domain, dc, user, password);
}

JNIEXPORT jstring JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getDomainFlatName(JNIEnv *env, jclass caller,
        jstring domain, jstring dc, jstring user, jstring password) {
    jclass cls;
    jmethodID m = standIn(env, &cls, "getDomainFlatName", "(" STR STR STR STR ")" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, domain, dc, user, password);
}
