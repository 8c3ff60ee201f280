/*
 * beha -- the native part of the S200 client: finds the device on the Wi-Fi network and asks
 * it for its time. Plain text UDP datagrams on port 5200: the request "DISCOVER" is answered
 * "DEVICE", the request "TIME" with the device's date and time. Discovery goes to the address
 * in the environment variable BEHA_DISCOVERY_ADDRESS, by default the broadcast address.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define BEHA_PORT 5200
#define DISCOVERY_TIMEOUT_MS 3000
#define TIME_TIMEOUT_MS 2000
#define POLL_STEP_MS 100

static JavaVM *vm;
static jclass activityClass;      /* MainActivity, as the class loader that loaded us sees it */
static jmethodID discoveryCallback;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t discoveryThread;
static int threadStarted;         /* a discovery thread was started and not yet joined */
static volatile int cancelled;    /* the discovery under way must not call back */
static char host[INET_ADDRSTRLEN]; /* the device found, "" when none */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved)
{
    JNIEnv *env;
    jclass cls;

    vm = javaVm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK ||
        (cls = (*env)->FindClass(env, "com/bradevia/s200client/MainActivity")) == NULL) {
        return JNI_ERR;
    }
    activityClass = (*env)->NewGlobalRef(env, cls);
    discoveryCallback = (*env)->GetStaticMethodID(env, cls, "nativeDiscoveryCallback",
                                                  "(Ljava/lang/String;)V");
    return discoveryCallback != NULL ? JNI_VERSION_1_6 : JNI_ERR;
}

/*
 * Sends request to addr on the device's port and waits up to timeoutMs for an answer (one equal
 * to expect, when expect is not NULL), which it leaves in answer with its sender in from.
 * Returns the answer's length, or -1 when none came or *stop was set while waiting.
 */
static int ask(const char *addr, const char *request, const char *expect, char *answer,
               size_t size, struct sockaddr_in *from, int timeoutMs, volatile int *stop)
{
    struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(BEHA_PORT) };
    int on = 1, n = -1, waited;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);

    if (fd < 0) {
        return -1;
    }
    if (inet_pton(AF_INET, addr, &to.sin_addr) == 1 &&
        setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof on) == 0 &&
        sendto(fd, request, strlen(request), 0, (struct sockaddr *) &to, sizeof to) >= 0) {
        for (waited = 0; n < 0 && waited < timeoutMs && !(stop && *stop);
             waited += POLL_STEP_MS) {
            struct pollfd p = { .fd = fd, .events = POLLIN };
            socklen_t len = sizeof *from;

            if (poll(&p, 1, POLL_STEP_MS) > 0 &&
                (n = recvfrom(fd, answer, size - 1, 0, (struct sockaddr *) from, &len)) >= 0) {
                answer[n] = '\0';
                if (expect && strcmp(answer, expect) != 0) {
                    n = -1;
                }
            }
        }
    }
    close(fd);
    return n;
}

static void *discover(void *unused)
{
    const char *addr = getenv("BEHA_DISCOVERY_ADDRESS");
    char answer[64], found[INET_ADDRSTRLEN] = "";
    struct sockaddr_in from;
    JNIEnv *env;

    if (ask(addr ? addr : "255.255.255.255", "DISCOVER", "DEVICE", answer, sizeof answer,
            &from, DISCOVERY_TIMEOUT_MS, &cancelled) >= 0) {
        inet_ntop(AF_INET, &from.sin_addr, found, sizeof found);
    }
    /* the lock is held through the callback, so that no callback follows nativeOnPause */
    pthread_mutex_lock(&lock);
    if (!cancelled && (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
        strcpy(host, found);
        (*env)->CallStaticVoidMethod(env, activityClass, discoveryCallback,
                                     found[0] ? (*env)->NewStringUTF(env, found) : NULL);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*vm)->DetachCurrentThread(vm);
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

static void cancelDiscovery(void)
{
    pthread_mutex_lock(&lock);
    cancelled = 1;
    pthread_mutex_unlock(&lock);
}

static void endDiscovery(void)
{
    cancelDiscovery();
    if (threadStarted) {
        pthread_join(discoveryThread, NULL);
        threadStarted = 0;
    }
}

JNIEXPORT void JNICALL
Java_com_bradevia_s200client_MainActivity_nativeOnCreate(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    host[0] = '\0';
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_bradevia_s200client_MainActivity_nativeStartDiscovery(JNIEnv *env, jclass cls)
{
    endDiscovery();
    cancelled = 0;
    threadStarted = pthread_create(&discoveryThread, NULL, discover, NULL) == 0;
}

JNIEXPORT jstring JNICALL
Java_com_bradevia_s200client_MainActivity_nativeGetTime(JNIEnv *env, jclass cls)
{
    char target[INET_ADDRSTRLEN], answer[128] = "";
    struct sockaddr_in from;

    pthread_mutex_lock(&lock);
    strcpy(target, host);
    pthread_mutex_unlock(&lock);
    if (!target[0] || ask(target, "TIME", NULL, answer, sizeof answer, &from,
                          TIME_TIMEOUT_MS, NULL) < 0) {
        answer[0] = '\0';
    }
    return (*env)->NewStringUTF(env, answer);
}

JNIEXPORT void JNICALL
Java_com_bradevia_s200client_MainActivity_nativeOnPause(JNIEnv *env, jclass cls)
{
    cancelDiscovery();
}

JNIEXPORT void JNICALL
Java_com_bradevia_s200client_MainActivity_nativeOnDestroy(JNIEnv *env, jclass cls)
{
    endDiscovery();
    pthread_mutex_lock(&lock);
    host[0] = '\0';
    pthread_mutex_unlock(&lock);
}
