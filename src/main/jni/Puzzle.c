/*
 * Puzzle engine behind com.nordebex.wallpaper.game.PuzzleBase: one session per activity, holding
 * the image key, the puzzle type (1 swap, 2 cube, 3 block), the starting tile order, the steps,
 * the play time between start() and pause(), and the moves for the replay.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct game {
	struct game *next;
	jweak self;			/* the PuzzleBase */
	char *key;
	int type, tiles, steps, moves;
	unsigned char *order;	/* tile order, one byte a slot */
	unsigned char *move;	/* 6 bytes a move: the two record() values, then the play time in ms (little-endian) */
	jlong played, since;	/* ms of finished segments; clock at start(), 0 while paused */
} game;

static game *games;

static jlong now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (jlong)t.tv_sec * 1000 + t.tv_nsec / 1000000 + 1;
}

static game **find(JNIEnv *env, jobject self)
{
	game **g = &games;
	while (*g && !(*env)->IsSameObject(env, (*g)->self, self))
		g = &(*g)->next;
	return g;
}

static jlong played(game *g) { return g->played + (g->since ? now() - g->since : 0); }

JNIEXPORT void JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_destroy(JNIEnv *env, jobject self)
{
	game **p = find(env, self), *g = *p;
	if (g) {
		*p = g->next;
		(*env)->DeleteWeakGlobalRef(env, g->self);
		free(g->key);
		free(g->order);
		free(g->move);
		free(g);
	}
}

/* a new session for this activity; replay is the starting tile order */
JNIEXPORT void JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_create(JNIEnv *env, jobject self,
		jstring key, jint type, jintArray replay)
{
	game *g = calloc(1, sizeof(game));
	const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
	int i;
	Java_com_nordebex_wallpaper_game_PuzzleBase_destroy(env, self);
	g->self = (*env)->NewWeakGlobalRef(env, self);
	g->key = strdup(k ? k : "");
	g->type = type;
	if (k)
		(*env)->ReleaseStringUTFChars(env, key, k);
	if (replay) {
		jint *o = (*env)->GetIntArrayElements(env, replay, NULL);
		g->tiles = (*env)->GetArrayLength(env, replay);
		g->order = malloc(g->tiles + 1);
		for (i = 0; i < g->tiles; i++)
			g->order[i] = o[i];
		(*env)->ReleaseIntArrayElements(env, replay, o, JNI_ABORT);
	}
	g->next = games;
	games = g;
}

JNIEXPORT void JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_start(JNIEnv *env, jobject self)
{
	game *g = *find(env, self);
	if (g && !g->since)
		g->since = now();
}

JNIEXPORT void JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_pause(JNIEnv *env, jobject self)
{
	game *g = *find(env, self);
	if (g && g->since) {
		g->played = played(g);
		g->since = 0;
	}
}

/* one step: swap and block record two cells, cube a cell and a direction */
JNIEXPORT void JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_record(JNIEnv *env, jobject self, jint x, jint y)
{
	game *g = *find(env, self);
	unsigned char *m;
	jlong t;
	if (!g)
		return;
	if (!(g->moves & 63))
		g->move = realloc(g->move, (g->moves + 64) * 6);
	m = g->move + g->moves++ * 6;
	t = played(g);
	m[0] = x;
	m[1] = y;
	m[2] = t;
	m[3] = t >> 8;
	m[4] = t >> 16;
	m[5] = t >> 24;
	g->steps++;
}

JNIEXPORT jint JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_step(JNIEnv *env, jobject self)
{
	game *g = *find(env, self);
	return g ? g->steps : 0;
}

JNIEXPORT jlong JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_time(JNIEnv *env, jobject self)
{
	game *g = *find(env, self);
	return g ? played(g) : 0;
}

/*
 * The result posted as "play": JSON with image_id, play_type, step_score, time_score (seconds) and
 * replay, the Base64 of the tile order and the moves that PuzzleBase.Replay reads back.
 */
JNIEXPORT jstring JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_score(JNIEnv *env, jobject self)
{
	static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	game *g = *find(env, self);
	size_t n, i, o;
	unsigned char *bin;
	char *s, *k;
	jstring r;
	if (!g)
		return NULL;
	n = g->tiles + (size_t)g->moves * 6;
	bin = malloc(n + 1);
	memcpy(bin, g->order, g->tiles);
	memcpy(bin + g->tiles, g->move, (size_t)g->moves * 6);
	s = malloc(strlen(g->key) * 6 + n / 3 * 4 + 160);
	o = sprintf(s, "{\"image_id\":\"");
	for (k = g->key; *k; k++)	/* JSON string escapes */
		o += sprintf(s + o, *k == '"' || *k == '\\' ? "\\%c" : (unsigned char)*k < 32 ? "\\u%04x" : "%c", *k);
	o += sprintf(s + o, "\",\"play_type\":%d,\"step_score\":%d,\"time_score\":%d,\"replay\":\"",
			g->type, g->steps, (int)(played(g) / 1000));
	for (i = 0; i < n; i += 3) {
		unsigned v = bin[i] << 16 | (i + 1 < n ? bin[i + 1] << 8 : 0) | (i + 2 < n ? bin[i + 2] : 0);
		s[o++] = b64[v >> 18];
		s[o++] = b64[v >> 12 & 63];
		s[o++] = i + 1 < n ? b64[v >> 6 & 63] : '=';
		s[o++] = i + 2 < n ? b64[v & 63] : '=';
	}
	strcpy(s + o, "\"}");
	r = (*env)->NewStringUTF(env, s);
	free(s);
	free(bin);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_nordebex_wallpaper_game_PuzzleBase_about(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "BitmapDecoder 拼图引擎 1.0：交换、行列、滑块三种玩法，记录步数、用时与复盘");
}
