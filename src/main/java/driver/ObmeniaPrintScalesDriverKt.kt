/*
 * Shows the driver's call sequence: set the language, register and connect to a scale over TCP,
 * upload an image, then build category and product data and send it. Each step sets parameters
 * first and then runs a command that consumes them. After connecting, each step runs only while
 * the previous command returned 0.
 */
@file:JvmName("ObmeniaPrintScalesDriverKt")

package driver

fun main() {

    val driver = ObmeniaPrintScalesDriver()

    // The language string takes effect only when CHANGE_DRIVER_LANG runs next.
    driver.setStringParam(DriverParams.LOCALIZATION.id, "rus")
    driver.executeCommand(DriverCommands.CHANGE_DRIVER_LANG.commandId)

    driver.setIntParam(DriverParams.CONNECT_TIMEOUT.id, 4)
    driver.setIntParam(DriverParams.PROTOCOL.id, ProtocolType.TCP.code)
    driver.setStringParam(DriverParams.IP.id, "192.168.100.114")
    driver.setStringParam(DriverParams.PORT.id, "1111")
    driver.setStringParam(DriverParams.PASSWORD.id, "1234")
    // Registers the connection settings set above so that CONNECT can use them.
    driver.executeCommand(DriverCommands.ADD_IP_TO_LIST.commandId)

    // Passes the enum entry itself, which parseId resolves to its commandId.
    var res = driver.executeCommand(DriverCommands.CONNECT)

    if(res == 0){
        driver.setIntParam(DriverParams.FILE_TYPE.id, 0)
        driver.setUTF8StringParam(DriverParams.FILE_PATH.id, "D:\\2.jpg")
        driver.setUTF8StringParam(DriverParams.FOLDER_ON_SCALE.id, "Pictures")
        res = driver.executeCommand(DriverCommands.SEND_FILE)
    }

    if(res == 0){
        driver.setIntParam(DriverParams.GROUP_CODE.id, 1)
        driver.setUTF8StringParam(DriverParams.CATEGORY_NAME.id, "Категория 1")
        res = driver.executeCommand(DriverCommands.ADD_CATEGORY_TO_JSON_DATA)
    }

    if(res == 0){
        driver.setIntParam(DriverParams.ITEM_CODE.id, 1)
        driver.setIntParam(DriverParams.PLU_NUMBER.id, 1)
        driver.setUTF8StringParam(DriverParams.GTIN.id, "12345678901234")
        driver.setUTF8StringParam(DriverParams.NAME_FIRST_UTF8.id, "Товар 1")
        driver.setIntParam(DriverParams.PRICE.id, 1000)
        // Uses the same group code as the category added above, which ties the product to it.
        driver.setIntParam(DriverParams.GROUP_CODE.id, 1)
        res = driver.executeCommand(DriverCommands.ADD_PRODUCT_TO_JSON_DATA)
    }

    if(res == 0){
        driver.setIntParam(DriverParams.ITEM_CODE.id, 2)
        driver.setIntParam(DriverParams.PLU_NUMBER.id, 2)
        driver.setUTF8StringParam(DriverParams.GTIN.id, "12345678901235")
        driver.setUTF8StringParam(DriverParams.NAME_FIRST_UTF8.id, "Товар 2")
        driver.setIntParam(DriverParams.PRICE.id, 2000)
        driver.setIntParam(DriverParams.GROUP_CODE.id, 1)
        res = driver.executeCommand(DriverCommands.ADD_PRODUCT_TO_JSON_DATA)
    }

    if(res == 0){
        // Reuses SEND_FILE with FILE_TYPE and ITEMS_ADDING_TYPE values that differ from the image
        // upload; its result is not kept.
        driver.setIntParam(DriverParams.FILE_TYPE.id, 10)
        driver.setIntParam(DriverParams.ITEMS_ADDING_TYPE.id, 0)
        driver.executeCommand(DriverCommands.SEND_FILE)
    }
}
