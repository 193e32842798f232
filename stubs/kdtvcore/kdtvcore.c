/* Plain stand-in for the native media core (libKDTVCore.so and its Swift runtime libraries): it answers each
 * call with JSON computed from the arguments, and no server is contacted. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNIEXPORT jstring JNICALL Java_com_renrovia_core_##cls##_##name
#define ENV JNIEnv *env, jobject thiz

/* One answer being built, as UTF-16 text; failed is set when a string's characters could not be read. */
typedef struct { jchar *p; jsize n, cap; int failed; } Buf;

static void put_ch(Buf *b, jchar c)
{
    if (b->n == b->cap) {
        b->cap = b->cap ? 2 * b->cap : 256;
        b->p = realloc(b->p, (size_t)b->cap * sizeof(jchar));
        if (!b->p) abort();
    }
    b->p[b->n++] = c;
}

static void put(Buf *b, const char *ascii)
{
    while (*ascii) put_ch(b, (unsigned char)*ascii++);
}

static void putf(Buf *b, const char *fmt, ...)
{
    char t[64];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(t, sizeof t, fmt, ap);
    va_end(ap);
    put(b, t);
}

/* Appends a Java string as a JSON string (null when it is null) or, with quoted unset, as it is. */
static void put_text(JNIEnv *env, Buf *b, jstring s, int quoted)
{
    if (!s) { put(b, "null"); return; }
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (!c) { b->failed = 1; return; }
    if (quoted) put_ch(b, '"');
    for (jsize i = 0; i < n; i++) {
        if (!quoted) put_ch(b, c[i]);
        else if (c[i] == '"' || c[i] == '\\') { put_ch(b, '\\'); put_ch(b, c[i]); }
        else if (c[i] == '\n') put(b, "\\n");
        else if (c[i] == '\r') put(b, "\\r");
        else if (c[i] == '\t') put(b, "\\t");
        else if (c[i] < 0x20) putf(b, "\\u%04x", c[i]);
        else put_ch(b, c[i]);
    }
    if (quoted) put_ch(b, '"');
    (*env)->ReleaseStringChars(env, s, c);
}

/* The shortest of %.15g..%.17g that reads back as the same double; null for NaN and infinities. */
static void put_double(Buf *b, double d)
{
    char t[32];
    if (!isfinite(d)) { put(b, "null"); return; }
    for (int p = 15; p <= 17; p++) {
        snprintf(t, sizeof t, "%.*g", p, d);
        if (strtod(t, NULL) == d) break;
    }
    for (char *c = t; *c; c++)
        if (*c == ',') *c = '.'; /* a decimal comma from the process locale */
    put(b, t);
}

static jstring finish(JNIEnv *env, Buf *b)
{
    jstring s = b->failed ? NULL : (*env)->NewString(env, b->p, b->n);
    free(b->p);
    return s;
}

/* An answer of ASCII text only. */
static jstring ascii(JNIEnv *env, const char *fmt, ...)
{
    char t[128];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(t, sizeof t, fmt, ap);
    va_end(ap);
    return (*env)->NewStringUTF(env, t);
}

/* Encodes UTF-16 text as NUL-terminated UTF-8 (a lone surrogate becomes U+FFFD); the caller frees it. */
static char *utf8(const jchar *s, jsize n)
{
    char *o = malloc(3 * (size_t)n + 1), *q = o;
    if (!o) abort();
    for (jsize i = 0; i < n; i++) {
        unsigned c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        else if (c >= 0xD800 && c < 0xE000)
            c = 0xFFFD;
        if (c < 0x80) {
            *q++ = c;
        } else if (c < 0x800) {
            *q++ = 0xC0 | c >> 6;
            *q++ = 0x80 | (c & 0x3F);
        } else if (c < 0x10000) {
            *q++ = 0xE0 | c >> 12;
            *q++ = 0x80 | (c >> 6 & 0x3F);
            *q++ = 0x80 | (c & 0x3F);
        } else {
            *q++ = 0xF0 | c >> 18;
            *q++ = 0x80 | (c >> 12 & 0x3F);
            *q++ = 0x80 | (c >> 6 & 0x3F);
            *q++ = 0x80 | (c & 0x3F);
        }
    }
    *q = 0;
    return o;
}

/* Kotlin's Char.isWhitespace. */
static int is_space(jchar c)
{
    return c == ' ' || (c >= 0x09 && c <= 0x0D) || (c >= 0x1C && c <= 0x1F) || c == 0xA0 || c == 0x1680
        || (c >= 0x2000 && c <= 0x200A) || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F
        || c == 0x3000;
}

static int is_blank(JNIEnv *env, jstring s)
{
    if (!s) return 0;
    jsize n = (*env)->GetStringLength(env, s), i = 0;
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (!c) return 0;
    while (i < n && is_space(c[i])) i++;
    (*env)->ReleaseStringChars(env, s, c);
    return i == n;
}

/* One argument; its kind is one letter: S String, I Int, J Long, D Double, Z Boolean, B ByteArray. */
typedef union { jstring s; jint i; jlong j; jdouble d; jboolean z; jbyteArray b; } Arg;

/* The error answer for the first blank String argument of fn, or NULL when there is none. */
static jstring blank_error(JNIEnv *env, const char *fn, const char *kinds, const Arg *a)
{
    for (int k = 0; kinds[k]; k++) {
        if (kinds[k] != 'S' || !is_blank(env, a[k].s)) continue;
        Buf b = {0};
        put(&b, "{\"error\":\"");
        put(&b, fn);
        putf(&b, ": argument %d is empty\"}", k + 1);
        return finish(env, &b);
    }
    return NULL;
}

/* Answers call ("Class.function") with {"call":...,"args":[...]}, the arguments given in the order of kinds. */
static jstring answer(JNIEnv *env, const char *call, const char *kinds, ...)
{
    Arg a[8];
    va_list ap;
    va_start(ap, kinds);
    for (int k = 0; kinds[k]; k++) {
        switch (kinds[k]) {
        case 'S': a[k].s = va_arg(ap, jstring); break;
        case 'I': a[k].i = va_arg(ap, jint); break;
        case 'J': a[k].j = va_arg(ap, jlong); break;
        case 'D': a[k].d = va_arg(ap, jdouble); break;
        case 'Z': a[k].z = (jboolean)va_arg(ap, int); break;
        case 'B': a[k].b = va_arg(ap, jbyteArray); break;
        }
    }
    va_end(ap);
    jstring error = blank_error(env, strchr(call, '.') + 1, kinds, a);
    if (error) return error;
    Buf b = {0};
    put(&b, "{\"call\":\"");
    put(&b, call);
    put(&b, "\",\"args\":[");
    for (int k = 0; kinds[k]; k++) {
        if (k) put_ch(&b, ',');
        switch (kinds[k]) {
        case 'S': put_text(env, &b, a[k].s, 1); break;
        case 'I': putf(&b, "%d", (int)a[k].i); break;
        case 'J': putf(&b, "%lld", (long long)a[k].j); break;
        case 'D': put_double(&b, a[k].d); break;
        case 'Z': put(&b, a[k].z ? "true" : "false"); break;
        case 'B':
            if (a[k].b) putf(&b, "%d", (int)(*env)->GetArrayLength(env, a[k].b));
            else put(&b, "null");
            break;
        }
    }
    put(&b, "]}");
    return finish(env, &b);
}

/* Module calls, one per external fun. */
/* CatchupModule */
FN(CatchupModule, buildCatchupUrl)(ENV, jstring channelJson, jstring programJson)
{ return answer(env, "CatchupModule.buildCatchupUrl", "SS", channelJson, programJson); }

/* DashboardModule */
FN(DashboardModule, linkDevice)(ENV)
{ return answer(env, "DashboardModule.linkDevice", ""); }
FN(DashboardModule, signInWithCustomToken)(ENV, jstring token)
{ return answer(env, "DashboardModule.signInWithCustomToken", "S", token); }
FN(DashboardModule, getStatus)(ENV)
{ return answer(env, "DashboardModule.getStatus", ""); }
FN(DashboardModule, dashboardPushProfile)(ENV, jstring json)
{ return answer(env, "DashboardModule.dashboardPushProfile", "S", json); }
FN(DashboardModule, dashboardPushProfileSettings)(ENV, jboolean alwaysAskAtLaunch)
{ return answer(env, "DashboardModule.dashboardPushProfileSettings", "Z", alwaysAskAtLaunch); }
FN(DashboardModule, dashboardPullProfileSettings)(ENV)
{ return answer(env, "DashboardModule.dashboardPullProfileSettings", ""); }
FN(DashboardModule, dashboardRemoveSyncedPlaylist)(ENV, jstring localId, jboolean everywhere)
{ return answer(env, "DashboardModule.dashboardRemoveSyncedPlaylist", "SZ", localId, everywhere); }
FN(DashboardModule, dashboardShowHiddenPlaylist)(ENV, jstring docIdsJson)
{ return answer(env, "DashboardModule.dashboardShowHiddenPlaylist", "S", docIdsJson); }
FN(DashboardModule, dashboardPullCollectionsLayout)(ENV)
{ return answer(env, "DashboardModule.dashboardPullCollectionsLayout", ""); }
FN(DashboardModule, dashboardPushCollectionsLayout)(ENV, jstring json)
{ return answer(env, "DashboardModule.dashboardPushCollectionsLayout", "S", json); }
FN(DashboardModule, dashboardDeleteProfile)(ENV, jstring profileId)
{ return answer(env, "DashboardModule.dashboardDeleteProfile", "S", profileId); }
FN(DashboardModule, dashboardPullProfiles)(ENV)
{ return answer(env, "DashboardModule.dashboardPullProfiles", ""); }
FN(DashboardModule, signOut)(ENV)
{ return answer(env, "DashboardModule.signOut", ""); }
FN(DashboardModule, pairTv)(ENV, jstring code)
{ return answer(env, "DashboardModule.pairTv", "S", code); }
FN(DashboardModule, signIn)(ENV, jstring email, jstring password)
{ return answer(env, "DashboardModule.signIn", "SS", email, password); }
FN(DashboardModule, createAccount)(ENV, jstring email, jstring password)
{ return answer(env, "DashboardModule.createAccount", "SS", email, password); }
FN(DashboardModule, subscriptionDetails)(ENV)
{ return answer(env, "DashboardModule.subscriptionDetails", ""); }
FN(DashboardModule, syncNow)(ENV)
{ return answer(env, "DashboardModule.syncNow", ""); }
FN(DashboardModule, dashboardPullAddons)(ENV)
{ return answer(env, "DashboardModule.dashboardPullAddons", ""); }
FN(DashboardModule, dashboardPushAllAddons)(ENV, jstring json)
{ return answer(env, "DashboardModule.dashboardPushAllAddons", "S", json); }
FN(DashboardModule, dashboardSyncEPGSources)(ENV, jstring json)
{ return answer(env, "DashboardModule.dashboardSyncEPGSources", "S", json); }
FN(DashboardModule, dashboardPullDeletedProfiles)(ENV)
{ return answer(env, "DashboardModule.dashboardPullDeletedProfiles", ""); }
FN(DashboardModule, dashboardPushPlaylistEditorPreferences)(ENV, jstring json)
{ return answer(env, "DashboardModule.dashboardPushPlaylistEditorPreferences", "S", json); }
FN(DashboardModule, pullLibrary)(ENV)
{ return answer(env, "DashboardModule.pullLibrary", ""); }
FN(DashboardModule, pushLibraryItem)(ENV, jstring json)
{ return answer(env, "DashboardModule.pushLibraryItem", "S", json); }
FN(DashboardModule, deleteLibraryItem)(ENV, jstring key)
{ return answer(env, "DashboardModule.deleteLibraryItem", "S", key); }
FN(DashboardModule, watchHistoryCleanup)(ENV)
{ return answer(env, "DashboardModule.watchHistoryCleanup", ""); }
FN(DashboardModule, dashboardRepairWatchProgress)(ENV)
{ return answer(env, "DashboardModule.dashboardRepairWatchProgress", ""); }
FN(DashboardModule, watchHistoryPruneOlderThan)(ENV, jdouble cutoffEpochSeconds)
{ return answer(env, "DashboardModule.watchHistoryPruneOlderThan", "D", cutoffEpochSeconds); }
FN(DashboardModule, profileGetActive)(ENV)
{ return answer(env, "DashboardModule.profileGetActive", ""); }
FN(DashboardModule, profileSetActive)(ENV, jstring profileId)
{ return answer(env, "DashboardModule.profileSetActive", "S", profileId); }

/* EPGModule */
FN(EPGModule, initialize)(ENV, jstring dbPath)
{ return answer(env, "EPGModule.initialize", "S", dbPath); }
FN(EPGModule, parseAndStore)(ENV, jstring xmlPath, jstring dbPath)
{ return answer(env, "EPGModule.parseAndStore", "SS", xmlPath, dbPath); }
FN(EPGModule, getProgramsForRange)(ENV, jstring channelIdsJson, jlong startTime, jlong endTime, jstring dbPath,
    jstring prioritizedSourceIdsJson)
{ return answer(env, "EPGModule.getProgramsForRange", "SJJSS", channelIdsJson, startTime, endTime, dbPath,
    prioritizedSourceIdsJson); }
FN(EPGModule, getCurrentPrograms)(ENV, jstring channelIdsJson, jstring dbPath, jstring prioritizedSourceIdsJson)
{ return answer(env, "EPGModule.getCurrentPrograms", "SSS", channelIdsJson, dbPath, prioritizedSourceIdsJson); }

/* EmbyModule */
FN(EmbyModule, authenticate)(ENV, jstring serverUrl, jstring apiKey, jstring userId)
{ return answer(env, "EmbyModule.authenticate", "SSS", serverUrl, apiKey, userId); }
FN(EmbyModule, login)(ENV, jstring serverUrl, jstring username, jstring password)
{ return answer(env, "EmbyModule.login", "SSS", serverUrl, username, password); }
FN(EmbyModule, connectAuthenticate)(ENV, jstring username, jstring password)
{ return answer(env, "EmbyModule.connectAuthenticate", "SS", username, password); }
FN(EmbyModule, connectExchangeToken)(ENV, jstring serverUrl, jstring connectUserId, jstring accessKey)
{ return answer(env, "EmbyModule.connectExchangeToken", "SSS", serverUrl, connectUserId, accessKey); }
FN(EmbyModule, connectGetServers)(ENV, jstring userId, jstring connectToken)
{ return answer(env, "EmbyModule.connectGetServers", "SS", userId, connectToken); }
FN(EmbyModule, getLibraries)(ENV, jstring serverUrl, jstring apiKey, jstring userId)
{ return answer(env, "EmbyModule.getLibraries", "SSS", serverUrl, apiKey, userId); }
FN(EmbyModule, loadItems)(ENV, jstring serverUrl, jstring apiKey, jstring userId, jstring parentId, jstring types,
    jint limit, jint startIndex, jboolean recursive)
{ return answer(env, "EmbyModule.loadItems", "SSSSSIIZ", serverUrl, apiKey, userId, parentId, types, limit,
    startIndex, recursive); }
FN(EmbyModule, loadMovies)(ENV, jstring serverUrl, jstring apiKey, jstring userId, jstring libraryId, jint limit,
    jint startIndex, jboolean recursive)
{ return answer(env, "EmbyModule.loadMovies", "SSSSIIZ", serverUrl, apiKey, userId, libraryId, limit, startIndex,
    recursive); }
FN(EmbyModule, loadTVShows)(ENV, jstring serverUrl, jstring apiKey, jstring userId, jstring libraryId, jint limit,
    jint startIndex, jboolean recursive)
{ return answer(env, "EmbyModule.loadTVShows", "SSSSIIZ", serverUrl, apiKey, userId, libraryId, limit, startIndex,
    recursive); }
FN(EmbyModule, loadEpisodes)(ENV, jstring serverUrl, jstring apiKey, jstring userId, jstring seriesId,
    jstring seasonId, jint limit, jint startIndex)
{ return answer(env, "EmbyModule.loadEpisodes", "SSSSSII", serverUrl, apiKey, userId, seriesId, seasonId, limit,
    startIndex); }
FN(EmbyModule, loadCollections)(ENV, jstring serverUrl, jstring apiKey, jstring userId, jint limit, jint startIndex)
{ return answer(env, "EmbyModule.loadCollections", "SSSII", serverUrl, apiKey, userId, limit, startIndex); }
FN(EmbyModule, getItem)(ENV, jstring serverUrl, jstring apiKey, jstring userId, jstring itemId)
{ return answer(env, "EmbyModule.getItem", "SSSS", serverUrl, apiKey, userId, itemId); }
FN(EmbyModule, updateWatchProgress)(ENV, jstring serverUrl, jstring apiKey, jstring userId, jstring itemId,
    jint positionMs, jstring state)
{ return answer(env, "EmbyModule.updateWatchProgress", "SSSSIS", serverUrl, apiKey, userId, itemId, positionMs,
    state); }

/* JellyfinModule */
FN(JellyfinModule, authenticate)(ENV, jstring serverUrl, jstring username, jstring password)
{ return answer(env, "JellyfinModule.authenticate", "SSS", serverUrl, username, password); }
FN(JellyfinModule, getLibraries)(ENV, jstring serverUrl, jstring token, jstring userId)
{ return answer(env, "JellyfinModule.getLibraries", "SSS", serverUrl, token, userId); }
FN(JellyfinModule, loadMovies)(ENV, jstring serverUrl, jstring token, jstring userId, jstring libraryId, jint limit,
    jint startIndex)
{ return answer(env, "JellyfinModule.loadMovies", "SSSSII", serverUrl, token, userId, libraryId, limit, startIndex); }
FN(JellyfinModule, loadTVShows)(ENV, jstring serverUrl, jstring token, jstring userId, jstring libraryId, jint limit,
    jint startIndex)
{ return answer(env, "JellyfinModule.loadTVShows", "SSSSII", serverUrl, token, userId, libraryId, limit,
    startIndex); }
FN(JellyfinModule, loadSeasons)(ENV, jstring serverUrl, jstring token, jstring userId, jstring seriesId)
{ return answer(env, "JellyfinModule.loadSeasons", "SSSS", serverUrl, token, userId, seriesId); }
FN(JellyfinModule, loadEpisodes)(ENV, jstring serverUrl, jstring token, jstring userId, jstring seriesId,
    jstring seasonId)
{ return answer(env, "JellyfinModule.loadEpisodes", "SSSSS", serverUrl, token, userId, seriesId, seasonId); }
FN(JellyfinModule, getItem)(ENV, jstring serverUrl, jstring token, jstring userId, jstring itemId)
{ return answer(env, "JellyfinModule.getItem", "SSSS", serverUrl, token, userId, itemId); }
FN(JellyfinModule, updateWatchProgress)(ENV, jstring serverUrl, jstring token, jstring userId, jstring itemId,
    jint positionMs, jstring state)
{ return answer(env, "JellyfinModule.updateWatchProgress", "SSSSIS", serverUrl, token, userId, itemId, positionMs,
    state); }
FN(JellyfinModule, search)(ENV, jstring serverUrl, jstring token, jstring userId, jstring query, jint limit)
{ return answer(env, "JellyfinModule.search", "SSSSI", serverUrl, token, userId, query, limit); }

/* PlaylistModule */
FN(PlaylistModule, loadData)(ENV, jstring id, jboolean forceReload)
{ return answer(env, "PlaylistModule.loadData", "SZ", id, forceReload); }
FN(PlaylistModule, getAll)(ENV)
{ return answer(env, "PlaylistModule.getAll", ""); }
FN(PlaylistModule, checkForVOD)(ENV, jstring id)
{ return answer(env, "PlaylistModule.checkForVOD", "S", id); }
FN(PlaylistModule, getActiveSelection)(ENV)
{ return answer(env, "PlaylistModule.getActiveSelection", ""); }
FN(PlaylistModule, setActiveSelection)(ENV, jstring liveId, jstring vodId)
{ return answer(env, "PlaylistModule.setActiveSelection", "SS", liveId, vodId); }
FN(PlaylistModule, delete)(ENV, jstring id)
{ return answer(env, "PlaylistModule.delete", "S", id); }
FN(PlaylistModule, addXtream)(ENV, jstring name, jstring url, jstring user, jstring pass)
{ return answer(env, "PlaylistModule.addXtream", "SSSS", name, url, user, pass); }
FN(PlaylistModule, addM3U)(ENV, jstring name, jstring url, jstring epg)
{ return answer(env, "PlaylistModule.addM3U", "SSS", name, url, epg); }
FN(PlaylistModule, addPlex)(ENV, jstring name, jstring url, jstring token)
{ return answer(env, "PlaylistModule.addPlex", "SSS", name, url, token); }
FN(PlaylistModule, addEmby)(ENV, jstring name, jstring url, jstring token, jstring user, jstring libraryIds)
{ return answer(env, "PlaylistModule.addEmby", "SSSSS", name, url, token, user, libraryIds); }
FN(PlaylistModule, addJellyfin)(ENV, jstring name, jstring url, jstring token, jstring user, jstring libraryIds)
{ return answer(env, "PlaylistModule.addJellyfin", "SSSSS", name, url, token, user, libraryIds); }
FN(PlaylistModule, addSilo)(ENV, jstring name, jstring url, jstring token, jstring user, jstring libraryIds)
{ return answer(env, "PlaylistModule.addSilo", "SSSSS", name, url, token, user, libraryIds); }
FN(PlaylistModule, addStremio)(ENV, jstring name, jstring url)
{ return answer(env, "PlaylistModule.addStremio", "SS", name, url); }
FN(PlaylistModule, update)(ENV, jstring id, jstring configJson, jstring xtreamPass)
{ return answer(env, "PlaylistModule.update", "SSS", id, configJson, xtreamPass); }
FN(PlaylistModule, liveIndexPrepare)(ENV, jstring id, jboolean forceReload)
{ return answer(env, "PlaylistModule.liveIndexPrepare", "SZ", id, forceReload); }
FN(PlaylistModule, liveIndexGetChannels)(ENV, jstring id, jstring category, jint offset, jint limit)
{ return answer(env, "PlaylistModule.liveIndexGetChannels", "SSII", id, category, offset, limit); }
FN(PlaylistModule, liveIndexSearch)(ENV, jstring id, jstring query, jint limit)
{ return answer(env, "PlaylistModule.liveIndexSearch", "SSI", id, query, limit); }
FN(PlaylistModule, liveIndexFindChannels)(ENV, jstring id, jstring idsJson)
{ return answer(env, "PlaylistModule.liveIndexFindChannels", "SS", id, idsJson); }

/* PlexModule */
FN(PlexModule, getLibraries)(ENV, jstring serverUrl, jstring token)
{ return answer(env, "PlexModule.getLibraries", "SS", serverUrl, token); }
FN(PlexModule, loadMovies)(ENV, jstring serverUrl, jstring token, jstring libraryKey, jint limit, jint offset)
{ return answer(env, "PlexModule.loadMovies", "SSSII", serverUrl, token, libraryKey, limit, offset); }
FN(PlexModule, loadTVShows)(ENV, jstring serverUrl, jstring token, jstring libraryKey, jint limit, jint offset)
{ return answer(env, "PlexModule.loadTVShows", "SSSII", serverUrl, token, libraryKey, limit, offset); }
FN(PlexModule, loadSeasons)(ENV, jstring serverUrl, jstring token, jstring showKey)
{ return answer(env, "PlexModule.loadSeasons", "SSS", serverUrl, token, showKey); }
FN(PlexModule, loadEpisodes)(ENV, jstring serverUrl, jstring token, jstring seasonKey)
{ return answer(env, "PlexModule.loadEpisodes", "SSS", serverUrl, token, seasonKey); }
FN(PlexModule, getContinueWatching)(ENV, jstring serverUrl, jstring token, jint limit)
{ return answer(env, "PlexModule.getContinueWatching", "SSI", serverUrl, token, limit); }
FN(PlexModule, getRecentlyAdded)(ENV, jstring serverUrl, jstring token, jint limit)
{ return answer(env, "PlexModule.getRecentlyAdded", "SSI", serverUrl, token, limit); }
FN(PlexModule, getRecentlyReleased)(ENV, jstring serverUrl, jstring token, jint limit)
{ return answer(env, "PlexModule.getRecentlyReleased", "SSI", serverUrl, token, limit); }
FN(PlexModule, getLibraryHubs)(ENV, jstring serverUrl, jstring token, jstring libraryKey, jint limit)
{ return answer(env, "PlexModule.getLibraryHubs", "SSSI", serverUrl, token, libraryKey, limit); }
FN(PlexModule, authenticate)(ENV, jstring serverUrl, jstring token)
{ return answer(env, "PlexModule.authenticate", "SS", serverUrl, token); }
FN(PlexModule, getVersions)(ENV, jstring serverUrl, jstring token, jstring ratingKey)
{ return answer(env, "PlexModule.getVersions", "SSS", serverUrl, token, ratingKey); }
FN(PlexModule, getMetadata)(ENV, jstring serverUrl, jstring token, jstring ratingKey)
{ return answer(env, "PlexModule.getMetadata", "SSS", serverUrl, token, ratingKey); }
FN(PlexModule, updateWatchProgress)(ENV, jstring serverUrl, jstring token, jstring ratingKey, jint positionMs,
    jstring state)
{ return answer(env, "PlexModule.updateWatchProgress", "SSSIS", serverUrl, token, ratingKey, positionMs, state); }

/* RecentChannelsModule */
FN(RecentChannelsModule, getAll)(ENV)
{ return answer(env, "RecentChannelsModule.getAll", ""); }
FN(RecentChannelsModule, add)(ENV, jstring channelJson)
{ return answer(env, "RecentChannelsModule.add", "S", channelJson); }
FN(RecentChannelsModule, remove)(ENV, jstring id)
{ return answer(env, "RecentChannelsModule.remove", "S", id); }
FN(RecentChannelsModule, clear)(ENV)
{ return answer(env, "RecentChannelsModule.clear", ""); }

/* SearchHistoryModule */
FN(SearchHistoryModule, getRecent)(ENV, jstring category, jint limit)
{ return answer(env, "SearchHistoryModule.getRecent", "SI", category, limit); }
FN(SearchHistoryModule, getTrending)(ENV, jstring category, jint limit)
{ return answer(env, "SearchHistoryModule.getTrending", "SI", category, limit); }
FN(SearchHistoryModule, add)(ENV, jstring query, jstring category)
{ return answer(env, "SearchHistoryModule.add", "SS", query, category); }
FN(SearchHistoryModule, remove)(ENV, jstring id)
{ return answer(env, "SearchHistoryModule.remove", "S", id); }
FN(SearchHistoryModule, clearAll)(ENV)
{ return answer(env, "SearchHistoryModule.clearAll", ""); }

/* TMDbModule */
FN(TMDbModule, fetchMovieDetails)(ENV, jstring apiKey, jstring title, jint year, jstring tmdbId)
{ return answer(env, "TMDbModule.fetchMovieDetails", "SSIS", apiKey, title, year, tmdbId); }

/* TrackSelectionModule */
FN(TrackSelectionModule, getPreferences)(ENV)
{ return answer(env, "TrackSelectionModule.getPreferences", ""); }
FN(TrackSelectionModule, setPreferences)(ENV, jstring preferencesJson)
{ return answer(env, "TrackSelectionModule.setPreferences", "S", preferencesJson); }
FN(TrackSelectionModule, selectTracks)(ENV, jstring requestJson)
{ return answer(env, "TrackSelectionModule.selectTracks", "S", requestJson); }
FN(TrackSelectionModule, languageOptions)(ENV)
{ return answer(env, "TrackSelectionModule.languageOptions", ""); }
FN(TrackSelectionModule, recordOverride)(ENV, jstring kind, jstring language, jboolean subtitlesDisabled,
    jstring seriesId, jstring contentId)
{ return answer(env, "TrackSelectionModule.recordOverride", "SSZSS", kind, language, subtitlesDisabled, seriesId,
    contentId); }

/* VODModule */
FN(VODModule, getCategories)(ENV, jstring sourceId, jstring type)
{ return answer(env, "VODModule.getCategories", "SS", sourceId, type); }
FN(VODModule, loadMovies)(ENV, jstring sourceId, jstring categoryId, jint limit, jint offset)
{ return answer(env, "VODModule.loadMovies", "SSII", sourceId, categoryId, limit, offset); }
FN(VODModule, loadTVShows)(ENV, jstring sourceId, jstring categoryId, jint limit, jint offset)
{ return answer(env, "VODModule.loadTVShows", "SSII", sourceId, categoryId, limit, offset); }
FN(VODModule, getMovieDetail)(ENV, jstring sourceId, jstring contentJson, jboolean forceRefresh)
{ return answer(env, "VODModule.getMovieDetail", "SSZ", sourceId, contentJson, forceRefresh); }
FN(VODModule, getSeriesDetail)(ENV, jstring sourceId, jstring contentJson, jboolean forceRefresh)
{ return answer(env, "VODModule.getSeriesDetail", "SSZ", sourceId, contentJson, forceRefresh); }
FN(VODModule, getSeriesDetailFocused)(ENV, jstring sourceId, jstring contentJson, jstring focusJson,
    jboolean forceRefresh)
{ return answer(env, "VODModule.getSeriesDetailFocused", "SSSZ", sourceId, contentJson, focusJson, forceRefresh); }
FN(VODModule, getSeasonEpisodes)(ENV, jstring sourceId, jstring contentJson, jstring seasonKey)
{ return answer(env, "VODModule.getSeasonEpisodes", "SSS", sourceId, contentJson, seasonKey); }
FN(VODModule, getPlaybackStreamInfo)(ENV, jstring sourceId, jstring contentJson)
{ return answer(env, "VODModule.getPlaybackStreamInfo", "SS", sourceId, contentJson); }
FN(VODModule, search)(ENV, jstring sourceId, jstring query, jstring type, jint limit)
{ return answer(env, "VODModule.search", "SSSI", sourceId, query, type, limit); }

/* WatchProgressModule */
FN(WatchProgressModule, get)(ENV, jstring contentId)
{ return answer(env, "WatchProgressModule.get", "S", contentId); }
FN(WatchProgressModule, getAll)(ENV, jint limit)
{ return answer(env, "WatchProgressModule.getAll", "I", limit); }
FN(WatchProgressModule, update)(ENV, jstring contentJson, jdouble currentTime, jdouble duration, jstring sourceId)
{ return answer(env, "WatchProgressModule.update", "SDDS", contentJson, currentTime, duration, sourceId); }
FN(WatchProgressModule, delete)(ENV, jstring contentId)
{ return answer(env, "WatchProgressModule.delete", "S", contentId); }
FN(WatchProgressModule, getSuppressedKeys)(ENV)
{ return answer(env, "WatchProgressModule.getSuppressedKeys", ""); }
FN(WatchProgressModule, setSuppressed)(ENV, jstring contentJson, jboolean suppressed, jboolean isDelete)
{ return answer(env, "WatchProgressModule.setSuppressed", "SZZ", contentJson, suppressed, isDelete); }
FN(WatchProgressModule, importEntries)(ENV, jstring entriesJson)
{ return answer(env, "WatchProgressModule.importEntries", "S", entriesJson); }
FN(WatchProgressModule, repairIdentifiers)(ENV, jstring contentId, jstring matchedJson, jstring resolvedSourceId)
{ return answer(env, "WatchProgressModule.repairIdentifiers", "SSS", contentId, matchedJson, resolvedSourceId); }

/* XtreamCodesModule */
FN(XtreamCodesModule, authenticate)(ENV, jstring serverUrl, jstring user, jstring pass)
{ return answer(env, "XtreamCodesModule.authenticate", "SSS", serverUrl, user, pass); }
FN(XtreamCodesModule, getLiveCategories)(ENV, jstring serverUrl, jstring user, jstring pass)
{ return answer(env, "XtreamCodesModule.getLiveCategories", "SSS", serverUrl, user, pass); }
FN(XtreamCodesModule, getLiveStreams)(ENV, jstring serverUrl, jstring user, jstring pass, jstring categoryId)
{ return answer(env, "XtreamCodesModule.getLiveStreams", "SSSS", serverUrl, user, pass, categoryId); }
FN(XtreamCodesModule, getVODCategories)(ENV, jstring serverUrl, jstring user, jstring pass)
{ return answer(env, "XtreamCodesModule.getVODCategories", "SSS", serverUrl, user, pass); }
FN(XtreamCodesModule, getVODStreams)(ENV, jstring serverUrl, jstring user, jstring pass, jstring categoryId)
{ return answer(env, "XtreamCodesModule.getVODStreams", "SSSS", serverUrl, user, pass, categoryId); }
FN(XtreamCodesModule, getVODInfo)(ENV, jstring serverUrl, jstring user, jstring pass, jstring vodId)
{ return answer(env, "XtreamCodesModule.getVODInfo", "SSSS", serverUrl, user, pass, vodId); }
FN(XtreamCodesModule, getSeriesCategories)(ENV, jstring serverUrl, jstring user, jstring pass)
{ return answer(env, "XtreamCodesModule.getSeriesCategories", "SSS", serverUrl, user, pass); }
FN(XtreamCodesModule, getSeries)(ENV, jstring serverUrl, jstring user, jstring pass, jstring categoryId)
{ return answer(env, "XtreamCodesModule.getSeries", "SSSS", serverUrl, user, pass, categoryId); }
FN(XtreamCodesModule, getSeriesInfo)(ENV, jstring serverUrl, jstring user, jstring pass, jstring seriesId)
{ return answer(env, "XtreamCodesModule.getSeriesInfo", "SSSS", serverUrl, user, pass, seriesId); }
FN(XtreamCodesModule, getPendingMigrations)(ENV)
{ return answer(env, "XtreamCodesModule.getPendingMigrations", ""); }

/* EPGStreamImporter: the imports in progress, by token. lock also guards the SwiftCoreModule state below. */
typedef struct Import { jlong token, channels, programs; struct Import *next; } Import;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Import *imports;
static jlong next_token = 1;

/* The import with this token, taken out of the list when unlink is set; call with lock held. */
static Import *find_import(jlong token, int unlink)
{
    for (Import **p = &imports; *p; p = &(*p)->next) {
        if ((*p)->token != token) continue;
        Import *i = *p;
        if (unlink) *p = i->next;
        return i;
    }
    return NULL;
}

static jstring unknown_token(JNIEnv *env, jlong token)
{
    return ascii(env, "{\"error\":\"unknown import token %lld\"}", (long long)token);
}

/* Counts the records of a batch (each ends with U+001E, the byte 0x1E in UTF-8) and adds them to the import. */
static jstring store(JNIEnv *env, jlong token, jbyteArray bytes, int programs)
{
    jlong count = 0;
    jsize n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *p = n ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    if (n && !p) return NULL;
    for (jsize k = 0; k < n; k++) count += p[k] == 0x1E;
    if (p) (*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
    pthread_mutex_lock(&lock);
    Import *i = find_import(token, 0);
    if (i) *(programs ? &i->programs : &i->channels) += count;
    pthread_mutex_unlock(&lock);
    return i ? ascii(env, "{\"stored\":%lld}", (long long)count) : unknown_token(env, token);
}

FN(EPGStreamImporter, nativeBegin)(ENV, jstring url, jstring sourceId)
{
    Arg a[2] = {{.s = url}, {.s = sourceId}};
    jstring error = blank_error(env, "nativeBegin", "SS", a);
    if (error) return error;
    Import *i = calloc(1, sizeof *i);
    if (!i) abort();
    pthread_mutex_lock(&lock);
    jlong token = i->token = next_token++;
    i->next = imports;
    imports = i;
    pthread_mutex_unlock(&lock);
    return ascii(env, "{\"token\":%lld}", (long long)token);
}

FN(EPGStreamImporter, nativeChannels)(ENV, jlong token, jbyteArray bytes)
{ return store(env, token, bytes, 0); }

FN(EPGStreamImporter, nativePrograms)(ENV, jlong token, jbyteArray bytes)
{ return store(env, token, bytes, 1); }

FN(EPGStreamImporter, nativeFinish)(ENV, jlong token)
{
    pthread_mutex_lock(&lock);
    Import *i = find_import(token, 1);
    pthread_mutex_unlock(&lock);
    if (!i) return unknown_token(env, token);
    jstring s = ascii(env, "{\"channels\":%lld,\"programs\":%lld}", (long long)i->channels, (long long)i->programs);
    free(i);
    return s;
}

FN(EPGStreamImporter, nativeAbort)(ENV, jlong token, jstring message)
{
    pthread_mutex_lock(&lock);
    free(find_import(token, 1));
    pthread_mutex_unlock(&lock);
    Arg a[2] = {{.j = token}, {.s = message}};
    jstring error = blank_error(env, "nativeAbort", "JS", a);
    if (error) return error;
    Buf b = {0};
    put(&b, "{\"error\":");
    put_text(env, &b, message, 1);
    put(&b, "}");
    return finish(env, &b);
}

/* SwiftCoreModule: what the core was told at start-up, as global references. */
static jobject certs_path, storage_path, cache_path, analytics;

static void keep(JNIEnv *env, jobject *slot, jobject value)
{
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

JNIEXPORT void JNICALL Java_com_renrovia_core_SwiftCoreModule_initializeCerts(ENV, jstring path)
{
    pthread_mutex_lock(&lock);
    keep(env, &certs_path, path);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renrovia_core_SwiftCoreModule_initializeStorage(ENV, jstring path, jstring cacheBasePath)
{
    pthread_mutex_lock(&lock);
    keep(env, &storage_path, path);
    keep(env, &cache_path, cacheBasePath);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renrovia_core_SwiftCoreModule_initializeAnalytics(ENV, jobject reporter)
{
    pthread_mutex_lock(&lock);
    keep(env, &analytics, reporter);
    pthread_mutex_unlock(&lock);
}

/* Writes the paths it holds to <storage path>/defaults.json, once storage has a path. */
JNIEXPORT void JNICALL Java_com_renrovia_core_SwiftCoreModule_flushDefaults(ENV)
{
    pthread_mutex_lock(&lock);
    if (storage_path && (*env)->GetStringLength(env, storage_path) > 0) {
        Buf path = {0}, text = {0};
        put_text(env, &path, storage_path, 0);
        put(&path, "/defaults.json");
        put(&text, "{\"certsPath\":");
        put_text(env, &text, certs_path, 1);
        put(&text, ",\"storagePath\":");
        put_text(env, &text, storage_path, 1);
        put(&text, ",\"cacheBasePath\":");
        put_text(env, &text, cache_path, 1);
        put(&text, "}\n");
        if (!path.failed && !text.failed) {
            char *name = utf8(path.p, path.n), *json = utf8(text.p, text.n);
            FILE *f = fopen(name, "w");
            if (f) {
                fputs(json, f);
                fclose(f);
            }
            free(name);
            free(json);
        }
        free(path.p);
        free(text.p);
    }
    pthread_mutex_unlock(&lock);
}
