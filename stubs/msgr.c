/* Stand-in for the app's native library (the Qt/C++ side), which cannot be had here.
   It implements only Msgr.keepAlive(), which returns and prints nothing. */
#include <jni.h>

JNIEXPORT void JNICALL Java_net_torbetro_msgr_Msgr_keepAlive(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
}
