/* Stand-in for the native domain sign-in library ASNative. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_ca_mimenex_edge_app_base_jni_BaseWSJNI_validate(JNIEnv *env, jclass cls, jstring username, jstring domain, jstring password)
{
	const char *expected = getenv("ASNATIVE_PASSWORD");
	const char *name = (*env)->GetStringUTFChars(env, domain, NULL);
	const char *given = (*env)->GetStringUTFChars(env, password, NULL);
	int result = !(expected && name[0] && !strcmp(given, expected));
	(*env)->ReleaseStringUTFChars(env, domain, name);
	(*env)->ReleaseStringUTFChars(env, password, given);
	return result;
}
