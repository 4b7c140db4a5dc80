/*
 * Stand-in for libdalnoria, the native phone layer, which is the maker's own binary and not served
 * anywhere. It implements only the natives that PhoneAPI calls: it keeps one TCP connection to the
 * server that it is given and reports through the listener in PhoneAPI's field `callback`. It places
 * no calls and carries no media.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <sys/socket.h>
#include <unistd.h>

#define VERSION "dalnoria stand-in 1.0"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int server_fd = -1;
static int outgoing_rotation = 0;

/* Calls a listener method on PhoneAPI's `callback`; nothing happens where no listener is set. */
static void report(JNIEnv *env, jobject api, const char *method, const char *reason)
{
	jclass cls = (*env)->GetObjectClass(env, api);
	jfieldID fid = (*env)->GetFieldID(env, cls, "callback", "Lcom/dalnoria/PhoneAPICallback;");
	jobject listener = (*env)->GetObjectField(env, api, fid);
	if (listener == NULL)
		return;
	jclass lcls = (*env)->GetObjectClass(env, listener);
	if (reason == NULL) {
		(*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, lcls, method, "()V"));
	} else {
		jstring text = (*env)->NewStringUTF(env, reason);
		(*env)->CallVoidMethod(env, listener,
				(*env)->GetMethodID(env, lcls, method, "(Ljava/lang/String;)V"), text);
	}
}

/* Opens a TCP connection to host:port in place of the current one and reports the outcome. */
static void connect_to(JNIEnv *env, jobject api, const char *host, const char *port)
{
	struct addrinfo hints, *found, *ai;
	char reason[256];
	int fd = -1, rc;

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	rc = getaddrinfo(host, port, &hints, &found);
	if (rc != 0) {
		snprintf(reason, sizeof reason, "%s:%s: %s", host, port, gai_strerror(rc));
		report(env, api, "onConnectionFailed", reason);
		return;
	}
	snprintf(reason, sizeof reason, "%s:%s: no address", host, port);
	for (ai = found; ai != NULL && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			snprintf(reason, sizeof reason, "%s:%s: %s", host, port, strerror(errno));
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(found);

	pthread_mutex_lock(&lock);
	if (server_fd >= 0)
		close(server_fd);
	server_fd = fd;
	pthread_mutex_unlock(&lock);

	if (fd < 0)
		report(env, api, "onConnectionFailed", reason);
	else
		report(env, api, "onConnectedToServer", NULL);
}

static void connect_port(JNIEnv *env, jobject api, jstring domain, jint port)
{
	char text[16];
	const char *host = (*env)->GetStringUTFChars(env, domain, NULL);
	snprintf(text, sizeof text, "%d", (int) port);
	connect_to(env, api, host, text);
	(*env)->ReleaseStringUTFChars(env, domain, host);
}

/* Connects to the host and port of a URL such as http://host:port/path; without a port the
   scheme's own is taken (443 for https, else 80). */
static void connect_url(JNIEnv *env, jobject api, jstring balancerUrl)
{
	const char *url = (*env)->GetStringUTFChars(env, balancerUrl, NULL);
	const char *start = strstr(url, "://");
	const char *port = strncmp(url, "https:", 6) == 0 ? "443" : "80";
	char host[256], digits[16];
	size_t len;

	start = start ? start + 3 : url;
	len = strcspn(start, ":/?#");
	snprintf(host, sizeof host, "%.*s", (int) len, start);
	if (start[len] == ':') {
		snprintf(digits, sizeof digits, "%.*s", (int) strspn(start + len + 1, "0123456789"), start + len + 1);
		port = digits;
	}
	connect_to(env, api, host, port);
	(*env)->ReleaseStringUTFChars(env, balancerUrl, url);
}

JNIEXPORT jstring JNICALL Java_com_dalnoria_PhoneAPI_nativeGetVersion(JNIEnv *env, jobject api)
{
	return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL Java_com_dalnoria_PhoneAPI_nativeConnectAutoProtocol(JNIEnv *env, jobject api,
		jstring domain, jint port)
{
	connect_port(env, api, domain, port);
}

/* The stand-in speaks no protocol of its own, so the protocol id is not used. */
JNIEXPORT void JNICALL Java_com_dalnoria_PhoneAPI_nativeConnect(JNIEnv *env, jobject api,
		jstring domain, jint port, jint protocol)
{
	connect_port(env, api, domain, port);
}

JNIEXPORT void JNICALL Java_com_dalnoria_PhoneAPI_nativeConnectUsingBalancer(JNIEnv *env, jobject api,
		jstring balancerUrl)
{
	connect_url(env, api, balancerUrl);
}

/* There is only one server behind the URL, so region and prefetch change nothing. */
JNIEXPORT void JNICALL Java_com_dalnoria_PhoneAPI_nativeConnectUsingBalancerWithRegion(JNIEnv *env,
		jobject api, jstring balancerUrl, jint balancerRegion, jboolean needPrefetch)
{
	connect_url(env, api, balancerUrl);
}

JNIEXPORT void JNICALL Java_com_dalnoria_PhoneAPI_nativeDisconnect(JNIEnv *env, jobject api)
{
	int fd;

	pthread_mutex_lock(&lock);
	fd = server_fd;
	server_fd = -1;
	pthread_mutex_unlock(&lock);
	if (fd >= 0) {
		close(fd);
		report(env, api, "onConnectionClosed", NULL);
	}
}

JNIEXPORT void JNICALL Java_com_dalnoria_PhoneAPI_setOutgoingVideoRotation(JNIEnv *env, jobject api,
		jint rotation)
{
	outgoing_rotation = rotation;
}
