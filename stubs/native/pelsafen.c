/*
 * Stand-in for libpelsafen.so, the face SDK's native liveness library: the build compiles it into
 * target/native/libpelsafen.so, where System.loadLibrary("pelsafen") finds it through
 * java.library.path. The liveness algorithm itself is the Java stand-in of the liveness part; this
 * library only has to load, as the real one does before the liveness screen starts.
 */
#include <jni.h>

/* The JNI version the library needs, which the VM checks when it loads the library. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
