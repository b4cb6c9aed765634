/*
 * Stand-in for the game's native library (libgame.so). The C++ game and the Cocos2d-x engine
 * are not rebuilt; this holds only the call that the Java shell makes into the game.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_ZenneLin_PongKong_nativeGoRegisterScene(JNIEnv *env, jobject thiz)
{
	fprintf(stderr, "game stand-in: the register scene would open now\n");
}
