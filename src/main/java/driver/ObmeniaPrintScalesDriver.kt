/*
 * Loads a bundled native driver library and wraps its handle-based JNI entry points for a print
 * scale device. The constructor picks an OS and architecture subfolder, copies the matching
 * library from the classpath into a temporary file, and loads it. It then creates a default device
 * handle and stores it in mHandle. Each public wrapper resolves a parameter or command id through
 * parseId and passes it, with a handle that defaults to mHandle, to the native function of the
 * same name. If the handle is -1 or the id cannot be resolved, the wrapper returns -1 without
 * calling native code.
 */
package driver

import java.io.File
import java.nio.charset.Charset

class ObmeniaPrintScalesDriver {

    /**
     * Set once from create() in init and used as the default handle argument of every public
     * wrapper.
     */
    private var mHandle: Long

    private external fun create(): Long
    private external fun destroy(handle: Long): Int
    private external fun executeCommand(handle: Long, command: Int): Int
    private external fun setIntParam(handle: Long, paramType: Int, value: Int): Int
    private external fun setStringParam(handle: Long, paramType: Int, value: String): Int
    private external fun setBytesArrayParam(handle: Long, paramType: Int, value: ByteArray): Int
    private external fun getIntParam(handle: Long, paramType: Int, value: ArrayList<Int>): Int
    private external fun getStringParam(handle: Long, paramType: Int, value: ArrayList<String>): Int
    private external fun getBytesArrayParam(handle: Long, paramType: Int, value: ArrayList<Byte>): Int
    private external fun changeLocale(handle: Long, value: String): Int
    private external fun getErrorDescription(handle: Long, code: Int): String
    private external fun getResultList(handle: Long, value: ArrayList<String>)
    private external fun getMemoryLogData(): String

    init {
        try {
            val archName = when {
                // Any os.arch containing "64" maps to x64, so the later checks only see other
                // names; e.g. "amd64" gives x64 and "armv7l" gives armv7.
                System.getProperty("os.arch").contains("64") -> "x64"
                System.getProperty("os.arch").contains("armv7l") -> "armv7"
                else -> "x86"
            }
            val osName = when {
                System.getProperty("os.name").contains("Windows") -> "windows"
                System.getProperty("os.name").contains("Linux") -> "linux"
                System.getProperty("os.arch").contains("armv7l") -> ""
                else -> "not supported"
            }
            val libExt = when (osName) {
                "linux" -> "so"
                "windows" -> "dll"
                else -> "not supported"
            }

            // Takes the jar manifest's Implementation-Version for the temp file prefix, or "dev"
            // when the manifest has none.
            val version = ObmeniaPrintScalesDriver::class.java.`package`.implementationVersion ?: "dev"
            val prefix = "drv-$osName-$archName-$version-"
            val outputDir = File(System.getProperty("java.io.tmpdir"))

            // Extract the library into a newly created, uniquely named file in the temp directory
            val libFile = run {
                val libNameArc = when (osName) {
                    "linux" -> "libdriver_jni.$libExt"
                    "windows" -> "driver_jni.$libExt"
                    else -> "not supported"
                }
                // The resource path mirrors the os and arch pair, e.g. Linux on amd64 resolves to
                // /NATIVE/linux/x64/libdriver_jni.so.
                val fileArc = "/NATIVE/$osName/$archName/${libNameArc}"
                val inputStream = ObmeniaPrintScalesDriver::class.java.getResourceAsStream(fileArc)
                    ?: throw RuntimeException("Native library not found: $fileArc")

                // createTempFile adds a unique part after the prefix, so separate processes do not
                // overwrite each other's copy; deleteOnExit removes the file at JVM shutdown.
                File.createTempFile(prefix, ".$libExt", outputDir).also { file ->
                    file.writeBytes(inputStream.use { it.readBytes() })
                    file.deleteOnExit()
                }
            }

            // This must run before any external function is called, because the native methods are
            // bound from this library.
            System.load(libFile.absolutePath)
        } catch (ex: Throwable) {
            // A failure while locating, copying or loading the library is only printed, and
            // construction goes on to create() below.
            ex.printStackTrace()
        }
        mHandle = create()
    }

    /**
     * Accepts an enum entry, a raw Int or a numeric String; e.g. "15" yields 15, while "abc" or
     * any other type yields null, which the wrappers turn into -1.
     */
    private fun parseId(data: Any): Int? {
        return when (data) {
            is DriverParams -> data.id
            is DriverCommands -> data.commandId
            is Int -> data
            is String -> data.toIntOrNull()
            else -> null
        }
    }

    /**
     * Returns a new native handle without replacing mHandle; pass it explicitly to the wrappers to
     * address another device.
     */
    fun createDevice(): Long {
        return create()
    }

    /**
     * Defaults to the constructor's handle, and mHandle keeps its value after the call.
     */
    fun destroyDevice(handle: Long = mHandle): Int {
        return destroy(handle)
    }

    fun getCurrentDeviceHandle(): Long {
        return mHandle
    }

    fun getLog(): String {
        return getMemoryLogData()
    }

    fun setIntParam(paramType: Any, value: Int, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null) setIntParam(
            handle,
            param,
            value
        ) else -1
    }

    fun setStringParam(paramType: Any, value: String, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null) setStringParam(
            handle,
            param,
            value
        ) else -1
    }

    /**
     * Encodes the text as UTF-8 bytes and sends it through the byte-array setter instead of
     * setStringParam.
     */
    fun setUTF8StringParam(paramType: Any, value: String, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null) setBytesArrayParam(handle,
            param, value.toByteArray(Charset.forName("UTF-8"))) else -1
    }

    fun setBytesArrayParam(paramType: Any, value: ByteArray, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null) setBytesArrayParam(
            handle,
            param,
            value
        ) else -1
    }

    fun setDateParam(paramType: Any, value: String, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null)
            // Splits the string into two-character decimal pairs and turns each pair into one
            // byte; e.g. "1205" becomes [12, 5]. A non-numeric pair throws NumberFormatException,
            // and an odd length leaves a one-digit last byte.
            setBytesArrayParam(handle, param, value.chunked(2).map { s ->
                s.toInt().toByte()
            }.toByteArray()) else
            -1
    }

    fun executeCommand(commandType: Any, handle: Long = mHandle): Int {
        val command = parseId(commandType)
        return if (handle != -1L && command != null) executeCommand(
            handle,
            command
        ) else -1
    }

    /**
     * The native call fills the list passed in; the return value is the native status code, or -1
     * when the call is skipped.
     */
    fun getIntParam(paramType: Any, value: ArrayList<Int>, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null) getIntParam(
            handle,
            param,
            value
        ) else -1
    }

    fun getStringParam(paramType: Any, value: ArrayList<String>, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null) getStringParam(
            handle,
            param,
            value
        ) else -1
    }

    fun getBytesArrayParam(paramType: Any, value: ArrayList<Byte>, handle: Long = mHandle): Int {
        val param = parseId(paramType)
        return if (handle != -1L && param != null) getBytesArrayParam(
            handle,
            param,
            value
        ) else -1
    }

    fun changeLocale(value: String, handle: Long = mHandle): Int {
        return if (handle != -1L) changeLocale(handle, value) else -1
    }

    fun getErrorDescription(code: Int, handle: Long = mHandle): String {
        return if (handle != -1L) getErrorDescription(handle, code) else ""
    }

    /**
     * Returns nothing, and leaves the list untouched when the handle is -1.
     */
    fun getResultList(value: ArrayList<String>, handle: Long = mHandle) {
        if (handle != -1L) getResultList(handle, value)
    }
}
