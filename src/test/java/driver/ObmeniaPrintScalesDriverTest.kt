/*
 * Exercises ObmeniaPrintScalesDriver through its public calls: a param is set, then a command
 * reads it, and 0 means success. Values belong to the device they were set on, and most commands
 * need a connection made by connect() first.
 */
package driver

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ObmeniaPrintScalesDriverTest {
    private val driver = ObmeniaPrintScalesDriver()

    private fun connect() {
        driver.setStringParam(DriverParams.IP, "127.0.0.1")
        driver.setStringParam(DriverParams.PORT, "1111")
        assertEquals(0, driver.executeCommand(DriverCommands.CONNECT))
    }

    @Test
    fun sampleSendsPictureCategoryAndProducts(@TempDir dir: File) {
        // A file of this name goes in the temp folder, which the next lines make the driver root
        // folder, for the sample's picture step.
        File(dir, "D:\\2.jpg").writeText("picture")
        driver.setUTF8StringParam(DriverParams.DRIVER_ROOT_FOLDER, dir.path)
        assertEquals(0, driver.executeCommand(DriverCommands.CHANGE_DRIVER_ROOT_FOLDER))
        main()
        // Blank log lines are dropped and the last eight kept; each ends in " command <code>
        // result <code>", giving main()'s commands in order.
        val commands = driver.getLog().lines().filter { it.isNotEmpty() }.takeLast(8).map { it.substringAfter(" command ") }
        assertEquals(listOf(90, 79, 0, 48, 53, 54, 54, 48).map { "$it result 0" }, commands)
    }

    @Test
    fun idsAreTakenFromParamsCommandsNumbersAndNumericStrings() {
        assertEquals(0, driver.setStringParam(DriverParams.LOCALIZATION, "eng"))
        assertEquals(0, driver.executeCommand(DriverCommands.CHANGE_DRIVER_LANG))
        assertEquals(0, driver.setStringParam(1256, "rus"))
        assertEquals(0, driver.executeCommand("90"))
        // A Double id and a non-numeric string are both rejected with -1.
        assertEquals(-1, driver.setStringParam(1256.0, "eng"))
        assertEquals(-1, driver.executeCommand("lang"))
    }

    @Test
    fun commandBeforeConnectFailsWithDescriptionInDriverLanguage() {
        val code = driver.executeCommand(DriverCommands.BEEP)
        assertNotEquals(0, code)
        assertEquals(0, driver.changeLocale("rus"))
        val russian = driver.getErrorDescription(code)
        assertEquals(0, driver.changeLocale("eng"))
        assertNotEquals(russian, driver.getErrorDescription(code))
        assertNotEquals(0, driver.changeLocale("fra"))
    }

    @Test
    fun connectedScaleKeepsValuesOfItsDeviceOnly() {
        connect()
        // "101226" comes back as the bytes 10, 12, 26, one per two-digit pair.
        assertEquals(0, driver.setDateParam(DriverParams.DATE, "101226"))
        assertEquals(0, driver.executeCommand(DriverCommands.SET_DATE))
        assertEquals(0, driver.executeCommand(DriverCommands.EXT_GET_DATE))
        val date = arrayListOf<Byte>()
        assertEquals(0, driver.getBytesArrayParam(DriverParams.DATE, date))
        assertEquals(listOf<Byte>(10, 12, 26), date)

        val other = driver.createDevice()
        // A fresh device holds no DATE, so reading it fails.
        assertNotEquals(0, driver.getBytesArrayParam(DriverParams.DATE, arrayListOf(), other))
        driver.destroyDevice(other)

        val results = arrayListOf<String>()
        driver.getResultList(results)
        // Only the connected device shows in the result list, as its address and port followed by
        // 0.
        assertEquals(listOf("127.0.0.1:1111 0"), results)
    }
}
