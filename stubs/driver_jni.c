/*
 * Stand-in for the vendor's native driver (libdriver_jni.so) and the scales it drives.
 * Not the vendor's code: written from the callers in driver/ObmeniaPrintScalesDriver.kt, it has only the 13
 * functions declared there. The scale is simulated in this process and no network traffic is sent: a connected
 * scale keeps every command's inputs in its memory and gives its outputs back from there.
 * Built by `mvn package` into target/classes/NATIVE/linux/x64/libdriver_jni.so.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* Error codes of this stand-in, and their texts in Russian and English. */
enum { OK, ERR_UNKNOWN_COMMAND, ERR_NOT_CONNECTED, ERR_NO_ADDRESS, ERR_NOT_FOUND, ERR_NO_VALUE, ERR_UNKNOWN_LANGUAGE,
       ERR_UNKNOWN };
static const char *errors[][2] = {
    {"Нет ошибки", "No error"},
    {"Неизвестная команда", "Unknown command"},
    {"Нет связи с весами", "Not connected"},
    {"Не задан адрес весов", "No scale address"},
    {"Файл или папка не найдены", "File or folder not found"},
    {"Параметр не задан", "Parameter has no value"},
    {"Неизвестный язык", "Unknown language"},
    {"Неизвестная ошибка", "Unknown error"},
};

/* Parameter numbers, as in DriverParams.kt. */
enum { IP = 1, PORT = 2, PASSWORD = 3, PROTOCOL = 5, FILE_ON_SCALE = 211, FOLDER_FOR_SAVE_FILE = 213,
       DRIVER_CONNECTION_TYPE = 342, FILE_PATH = 1175, ERROR_CODE = 1252, ERROR_DESCRIPTION = 1253,
       COMMAND_RESULTS = 1254, LOCALIZATION = 1256, FOLDER_PATH = 1268, DRIVER_ROOT_FOLDER = 1273 };

/* A value under a number (a parameter) or a name (an address, a file on the scale); data ends with a 0 byte. */
typedef struct value {
    int id;
    char *name;
    char *data;
    int len;
    struct value *next;
} value_t;

typedef struct {
    value_t *inputs, *memory, *addresses, *files;
    int connected, english, last_result;
} device_t;

/* State of the whole driver. Every driver object loads its own copy of this library, so the first copy's state
 * is shared with the later ones (see JNI_OnLoad). */
typedef struct {
    char *root;
    char *log;
    size_t log_len;
} driver_state_t;

driver_state_t driver_jni_state;
static driver_state_t *state = &driver_jni_state;

/* The first copy makes its state global; the later ones find it there. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    driver_state_t *first = dlsym(dlopen(NULL, RTLD_LAZY), "driver_jni_state");
    Dl_info self;
    if (first) {
        state = first;
    } else if (dladdr(&driver_jni_state, &self)) {
        dlopen(self.dli_fname, RTLD_LAZY | RTLD_NOLOAD | RTLD_GLOBAL);
    }
    return JNI_VERSION_1_6;
}

static value_t **find(value_t **list, int id, const char *name) {
    while (*list && (name ? strcmp((*list)->name, name) != 0 : (*list)->id != id)) list = &(*list)->next;
    return list;
}

static value_t *get(value_t *list, int id) {
    return *find(&list, id, NULL);
}

static void drop(value_t *v) {
    if (!v) return;
    free(v->name);
    free(v->data);
    free(v);
}

static void clear(value_t **list) {
    while (*list) {
        value_t *next = (*list)->next;
        drop(*list);
        *list = next;
    }
}

/* Sets the value under id (or name), replacing the one there. */
static void put(value_t **list, int id, const char *name, const char *data, int len) {
    value_t **at = find(list, id, name), *v = *at;
    if (!v) {
        v = *at = calloc(1, sizeof *v);
        v->id = id;
        v->name = name ? strdup(name) : NULL;
    }
    free(v->data);
    v->data = malloc(len + 1);
    memcpy(v->data, data, len);
    v->data[len] = 0;
    v->len = len;
}

static void put_text(value_t **list, int id, const char *text) {
    put(list, id, NULL, text, strlen(text));
}

/* Takes the input under id out of the inputs; NULL when it has no value. */
static value_t *take(device_t *d, int id) {
    value_t **at = find(&d->inputs, id, NULL), *v = *at;
    if (v) *at = v->next;
    return v;
}

static char *resolve(const char *path) {
    char *full;
    if (path[0] == '/' || !state->root) return strdup(path);
    if (asprintf(&full, "%s/%s", state->root, path) < 0) return NULL;
    return full;
}

/* Reads a file and keeps it on the scale under its file name. */
static int send_file(device_t *d, const char *path) {
    FILE *f = fopen(path, "rb");
    struct stat st;
    if (!f) return ERR_NOT_FOUND;
    if (fstat(fileno(f), &st) != 0 || !S_ISREG(st.st_mode)) {
        fclose(f);
        return ERR_NOT_FOUND;
    }
    char *data = malloc(st.st_size + 1);
    size_t len = fread(data, 1, st.st_size, f);
    fclose(f);
    const char *name = strrchr(path, '/');
    put(&d->files, 0, name ? name + 1 : path, data, len);
    free(data);
    return OK;
}

static int send_folder(device_t *d, const char *folder) {
    DIR *dir = opendir(folder);
    struct dirent *entry;
    char *path;
    if (!dir) return ERR_NOT_FOUND;
    while ((entry = readdir(dir)) != NULL) {
        if (asprintf(&path, "%s/%s", folder, entry->d_name) < 0) continue;
        struct stat st;
        if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) send_file(d, path);
        free(path);
    }
    closedir(dir);
    return OK;
}

/* Writes the kept file named by FILE_ON_SCALE into a folder; the saved path becomes the FILE_PATH output. */
static int get_file(device_t *d, const char *folder) {
    value_t *name = get(d->inputs, FILE_ON_SCALE), *file;
    char *path;
    if (!name) return ERR_NO_VALUE;
    file = *find(&d->files, 0, name->data);
    if (!file || asprintf(&path, "%s/%s", folder, name->data) < 0) return ERR_NOT_FOUND;
    FILE *f = fopen(path, "wb");
    int result = f && fwrite(file->data, 1, file->len, f) == (size_t) file->len ? OK : ERR_NOT_FOUND;
    if (f) fclose(f);
    if (result == OK) put_text(&d->memory, FILE_PATH, path);
    free(path);
    return result;
}

/* Runs a command on the path input under id, resolved against the root folder. */
static int with_path(device_t *d, int id, int (*command)(device_t *, const char *)) {
    value_t *input = get(d->inputs, id);
    if (!input) return ERR_NO_VALUE;
    char *path = resolve(input->data);
    int result = command(d, path);
    free(path);
    return result;
}

static int set_language(device_t *d, const char *language) {
    if (strcmp(language, "rus") != 0 && strcmp(language, "eng") != 0) return ERR_UNKNOWN_LANGUAGE;
    d->english = strcmp(language, "eng") == 0;
    return OK;
}

static const char *error_text(device_t *d, int code) {
    return errors[code >= OK && code < ERR_UNKNOWN ? code : ERR_UNKNOWN][d->english];
}

static char *result_line(device_t *d, value_t *address) {
    char *line;
    return asprintf(&line, "%s %d", address->data, d->last_result) < 0 ? NULL : line;
}

/* Commands of the driver itself: they need no connection and take only their own inputs. -1: not one of them. */
static int driver_command(device_t *d, int command) {
    value_t *a, *b;
    int result = OK;
    switch (command) {
    case 79: /* ADD_IP_TO_LIST */
        a = take(d, IP);
        b = take(d, PORT);
        if (a && b) {
            char *address;
            if (asprintf(&address, "%s:%s", a->data, b->data) >= 0) {
                put(&d->addresses, 0, address, address, strlen(address));
                free(address);
            }
        } else {
            result = ERR_NO_VALUE;
        }
        drop(a);
        drop(b);
        drop(take(d, PASSWORD));
        drop(take(d, PROTOCOL));
        return result;
    case 80: /* CLEAR_IP_LIST */
        clear(&d->addresses);
        return OK;
    case 81: /* GET_ERROR_DESCRIPTION */
        if (!(a = take(d, ERROR_CODE))) return ERR_NO_VALUE;
        put_text(&d->memory, ERROR_DESCRIPTION, error_text(d, atoi(a->data)));
        drop(a);
        return OK;
    case 82: { /* GET_RESULT_LIST */
        char *lines = NULL, *line;
        size_t size;
        FILE *out = open_memstream(&lines, &size);
        for (value_t *v = d->addresses; v; v = v->next) {
            if (!(line = result_line(d, v))) continue;
            fprintf(out, "%s%s", v == d->addresses ? "" : "\n", line);
            free(line);
        }
        fclose(out);
        put_text(&d->memory, COMMAND_RESULTS, lines);
        free(lines);
        return OK;
    }
    case 90: /* CHANGE_DRIVER_LANG */
        if (!(a = take(d, LOCALIZATION))) return ERR_NO_VALUE;
        result = set_language(d, a->data);
        drop(a);
        return result;
    case 120: /* CHANGE_DRIVER_ROOT_FOLDER */
        if (!(a = take(d, DRIVER_ROOT_FOLDER))) return ERR_NO_VALUE;
        free(state->root);
        state->root = strdup(a->data);
        drop(a);
        return OK;
    case 143: /* CHANGE_DRIVER_CONNECTION_TYPE */
        drop(take(d, DRIVER_CONNECTION_TYPE));
        return OK;
    }
    return -1;
}

/* Commands of the scale: its inputs go into the scale's memory, which its outputs are read from. */
static int scale_command(device_t *d, int command) {
    int result = OK;
    if (command < 0 || command > 143) return ERR_UNKNOWN_COMMAND;
    if (command == 0) { /* CONNECT */
        value_t *ip = get(d->inputs, IP), *port = get(d->inputs, PORT);
        if (ip && port) {
            clear(&d->addresses);
            driver_command(d, 79);
        }
        if (!d->addresses) return ERR_NO_ADDRESS;
        d->connected = 1;
    } else if (!d->connected) {
        return ERR_NOT_CONNECTED;
    } else if (command == 142) { /* DISCONNECT */
        d->connected = 0;
    } else if (command == 48 && get(d->inputs, FILE_PATH)) { /* SEND_FILE */
        result = with_path(d, FILE_PATH, send_file);
    } else if (command == 113) { /* SEND_ALL_FILES_FROM_FOLDER */
        result = with_path(d, FOLDER_PATH, send_folder);
    } else if (command == 49) { /* GET_FILE */
        result = with_path(d, FOLDER_FOR_SAVE_FILE, get_file);
    }
    while (d->inputs) {
        value_t *v = d->inputs;
        d->inputs = v->next;
        if (result == OK) put(&d->memory, v->id, NULL, v->data, v->len);
        drop(v);
    }
    return result;
}

static device_t *device(jlong handle) {
    return (device_t *) (intptr_t) handle;
}

static jstring text(JNIEnv *env, const char *data, int len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
    return (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static void add(JNIEnv *env, jobject list, jobject item) {
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    (*env)->CallBooleanMethod(env, list, add, item);
    (*env)->DeleteLocalRef(env, item);
}

static jobject boxed(JNIEnv *env, const char *class_name, const char *signature, jvalue value) {
    jclass cls = (*env)->FindClass(env, class_name);
    return (*env)->CallStaticObjectMethodA(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", signature), &value);
}

JNIEXPORT jlong JNICALL Java_driver_ObmeniaPrintScalesDriver_create(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(device_t));
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_destroy(JNIEnv *env, jobject self, jlong handle) {
    device_t *d = device(handle);
    clear(&d->inputs);
    clear(&d->memory);
    clear(&d->addresses);
    clear(&d->files);
    free(d);
    return OK;
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_executeCommand(JNIEnv *env, jobject self, jlong handle,
                                                                           jint command) {
    device_t *d = device(handle);
    int result = driver_command(d, command);
    if (result < 0) result = scale_command(d, command);
    d->last_result = result;
    char *line;
    int len = asprintf(&line, "device %lld command %d result %d\n", (long long) handle, command, result);
    if (len < 0) return result;
    fputs(line, stderr);
    fflush(stderr);
    state->log = realloc(state->log, state->log_len + len + 1);
    memcpy(state->log + state->log_len, line, len + 1);
    state->log_len += len;
    free(line);
    return result;
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_setBytesArrayParam(JNIEnv *env, jobject self,
                                                                               jlong handle, jint id,
                                                                               jbyteArray value) {
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *data = (*env)->GetByteArrayElements(env, value, NULL);
    put(&device(handle)->inputs, id, NULL, (const char *) data, len);
    (*env)->ReleaseByteArrayElements(env, value, data, JNI_ABORT);
    return OK;
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_setIntParam(JNIEnv *env, jobject self, jlong handle,
                                                                        jint id, jint value) {
    char number[16];
    snprintf(number, sizeof number, "%d", value);
    put_text(&device(handle)->inputs, id, number);
    return OK;
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_setStringParam(JNIEnv *env, jobject self, jlong handle,
                                                                           jint id, jstring value) {
    jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "getBytes",
                                             "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, value, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    return Java_driver_ObmeniaPrintScalesDriver_setBytesArrayParam(env, self, handle, id, bytes);
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_getIntParam(JNIEnv *env, jobject self, jlong handle,
                                                                        jint id, jobject list) {
    value_t *v = get(device(handle)->memory, id);
    char *end;
    if (!v) return ERR_NO_VALUE;
    long number = strtol(v->data, &end, 10);
    if (end == v->data || *end) return ERR_NO_VALUE;
    add(env, list, boxed(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue) {.i = (jint) number}));
    return OK;
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_getStringParam(JNIEnv *env, jobject self, jlong handle,
                                                                           jint id, jobject list) {
    value_t *v = get(device(handle)->memory, id);
    if (!v) return ERR_NO_VALUE;
    add(env, list, text(env, v->data, v->len));
    return OK;
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_getBytesArrayParam(JNIEnv *env, jobject self,
                                                                               jlong handle, jint id, jobject list) {
    value_t *v = get(device(handle)->memory, id);
    if (!v) return ERR_NO_VALUE;
    for (int i = 0; i < v->len; i++)
        add(env, list, boxed(env, "java/lang/Byte", "(B)Ljava/lang/Byte;", (jvalue) {.b = (jbyte) v->data[i]}));
    return OK;
}

JNIEXPORT jint JNICALL Java_driver_ObmeniaPrintScalesDriver_changeLocale(JNIEnv *env, jobject self, jlong handle,
                                                                         jstring value) {
    const char *language = (*env)->GetStringUTFChars(env, value, NULL);
    int result = set_language(device(handle), language);
    (*env)->ReleaseStringUTFChars(env, value, language);
    return result;
}

JNIEXPORT jstring JNICALL Java_driver_ObmeniaPrintScalesDriver_getErrorDescription(JNIEnv *env, jobject self,
                                                                                   jlong handle, jint code) {
    const char *description = error_text(device(handle), code);
    return text(env, description, strlen(description));
}

JNIEXPORT void JNICALL Java_driver_ObmeniaPrintScalesDriver_getResultList(JNIEnv *env, jobject self, jlong handle,
                                                                          jobject list) {
    device_t *d = device(handle);
    for (value_t *v = d->addresses; v; v = v->next) {
        char *line = result_line(d, v);
        if (!line) continue;
        add(env, list, text(env, line, strlen(line)));
        free(line);
    }
}

JNIEXPORT jstring JNICALL Java_driver_ObmeniaPrintScalesDriver_getMemoryLogData(JNIEnv *env, jobject self) {
    return text(env, state->log ? state->log : "", state->log_len);
}
