/*
 * Stand-in for the game's native library libgame (the cocos2d-x game itself): its side of
 * com.lannoria.platform.LannoRiaPlatformJNI.onEvent(int, String).
 *   101: answers the game's key (signs MM order checks; the stand-in server checks with the same key).
 *     0: told the product id of a CM order still unconfirmed after ten minutes; the game records it
 *        (the last one is kept) and answers "".
 *   any other type: answers "".
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

/* The game's key; the server stand-in (GameServer.GAME_KEY) holds the same value. */
#define GAME_KEY "lannoria-game-key"

#define EVENT_CM_UNCONFIRMED 0
#define EVENT_GAME_KEY 101

static char last_unconfirmed_product[64];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record_unconfirmed(JNIEnv *env, jstring data)
{
	const char *product = data == NULL ? NULL : (*env)->GetStringUTFChars(env, data, NULL);
	pthread_mutex_lock(&lock);
	snprintf(last_unconfirmed_product, sizeof(last_unconfirmed_product), "%s", product == NULL ? "" : product);
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "game: CM order for product %s unconfirmed, kept for delivery check\n",
		product == NULL ? "" : product);
	if (product != NULL)
		(*env)->ReleaseStringUTFChars(env, data, product);
}

JNIEXPORT jstring JNICALL
Java_com_lannoria_platform_LannoRiaPlatformJNI_onEvent(JNIEnv *env, jclass clazz, jint type, jstring data)
{
	(void)clazz;
	switch (type) {
	case EVENT_GAME_KEY:
		return (*env)->NewStringUTF(env, GAME_KEY);
	case EVENT_CM_UNCONFIRMED:
		record_unconfirmed(env, data);
		return (*env)->NewStringUTF(env, "");
	default:
		return (*env)->NewStringUTF(env, "");
	}
}
