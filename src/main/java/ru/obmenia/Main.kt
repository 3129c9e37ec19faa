/*
 * Runs a batch of tasks against an ObmeniaPrintScalesDriver. The tasks come from a JSON file named
 * by the first program argument. Each task first pushes its typed input parameters into a single
 * shared driver instance, in file order. It then executes its command and records the result code
 * and any output parameters on the task object itself. When a second argument is given, the
 * mutated task list is serialized back to JSON at that path, so the output file mirrors the input
 * with results filled in.
 */
package ru.obmenia

import com.google.gson.GsonBuilder
import driver.DriverCommands
import driver.DriverParamTypes
import driver.DriverParams
import driver.ObmeniaPrintScalesDriver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class Main {
    companion object {

        @JvmStatic
        fun main(args: Array<String>) {
            // runBlocking keeps main from returning until the launched IO job, and so the whole
            // batch, has finished.
            runBlocking {
                launch(Dispatchers.IO) {
                    setupEnvironment()
                    println("Program arguments: ${args.joinToString()}")

                   if (args.isNotEmpty()) {
                        val inputFile = File(args[0])

                        if (inputFile.isFile) {
                            // Read errors are only printed and yield an empty list, so no command
                            // runs; with two arguments an empty JSON array is still written.
                            val tasks = readJsonTasksFile(inputFile) { msg -> println("Error: $msg") }
                            val driver = ObmeniaPrintScalesDriver()
                            tasks.forEach { commandInfo ->
                                // Входные параметры
                                processInputParams(driver, commandInfo.command_input_list, inputFile)
                                // Выполнение команды
                                executeCommand(driver, commandInfo)
                            }
                            // Output is written only with exactly two arguments; one or three
                            // arguments skip it.
                            if (args.size == 2) {
                                val outFile = File(args[1])
                                writeJsonTasksFile(outFile, tasks) { msg -> println("Error: $msg") }
                            }
                        }
                    }
                }
            }
        }


        private fun setupEnvironment() {
            try {
                val osName = System.getProperty("os.name")
                if (osName.startsWith("Windows")) {
                    val processBuilder = ProcessBuilder("cmd", "/c", "chcp 65001")
                    val process = processBuilder.inheritIO().start()
                    process.waitFor()
                } else {
                    val processBuilder = ProcessBuilder("bash", "-c", "export LANG=en_US.UTF-8")
                    val process = processBuilder.inheritIO().start()
                    process.waitFor()
                }
            } catch (ex: Exception) {
                println("Failed to setup environment: ${ex.message}")
            }
        }

        /**
         * Converts each input entry to a driver call. The entry's type code selects both the
         * DriverParams lookup and the setter. An entry is skipped silently if its id is null, its
         * value is empty, its type code is unknown, or no DriverParams matches the id/type pair. A
         * non-numeric INT value is also skipped.
         */
        private fun processInputParams(driver: ObmeniaPrintScalesDriver, params: List<ParamInfoClass>, baseFile: File) {
            params.forEach line@ { param ->
                val paramId = param.param_id
                val paramValue = param.param_value
                val paramType = param.param_type
                if (paramId == null) return@line
                if (paramValue.isEmpty()) return@line

                val driverParam = paramType?.let { DriverParamTypes.getType(it) }?.let { type ->
                    DriverParams.getByParam(paramId, type)
                }

                if (driverParam == null) return@line

                // Type codes resolved above but not listed here fall through with no call.
                when (paramType) {
                    DriverParamTypes.INT.code -> {
                        val intValue = paramValue.toIntOrNull()
                        if (intValue != null)
                            driver.setIntParam(driverParam, intValue)
                    }

                    DriverParamTypes.STRING.code -> {
                        driver.setStringParam(driverParam, paramValue)
                    }
                    DriverParamTypes.STRING_UTF8.code -> {
                        driver.setUTF8StringParam(driverParam, paramValue)
                    }
                    DriverParamTypes.BYTE_ARRAY.code -> {
                        // Value is space-separated signed decimal bytes, e.g. "47 97" gives [47,
                        // 97]. A token outside -128..127 or not numeric, such as "200" or "x",
                        // becomes 0 rather than failing.
                        val byteArray = paramValue.split(' ')
                            .filter { it.isNotBlank() }
                            .map { it.toByteOrNull() ?: 0x00 }
                            .toByteArray()
                        val pathParams = listOf(
                            DriverParams.FILE_PATH,
                            DriverParams.FOLDER_PATH,
                            DriverParams.FOLDER_FOR_SAVE_FILE
                        )
                        // For the three path params, a relative path such as "img/a.bmp" with task
                        // file /data/tasks.json sets DRIVER_ROOT_FOLDER to "/data" and runs
                        // CHANGE_DRIVER_ROOT_FOLDER before the bytes are set.
                        if (pathParams.contains(driverParam)) {
                            val pathStr = String(byteArray, Charsets.UTF_8)
                            val isAbsolute = File(pathStr).isAbsolute
                            if (!isAbsolute) {
                                driver.setUTF8StringParam(DriverParams.DRIVER_ROOT_FOLDER, baseFile.absoluteFile.parent)
                                driver.executeCommand(DriverCommands.CHANGE_DRIVER_ROOT_FOLDER)
                            }
                        }
                        driver.setBytesArrayParam(driverParam, byteArray)
                    }
                }
            }
        }

        // Функция для выполнения команды драйвера
        private fun executeCommand(driver: ObmeniaPrintScalesDriver, commandInfo: CommandInfoClass) {
            // A missing or unrecognized command id leaves command null, so command_result becomes
            // null and nothing is executed.
            val command = commandInfo.command_id?.let { DriverCommands.getCommand(it) }
            commandInfo.command_result = command?.let { driver.executeCommand(it) }
            commandInfo.command_output_list = emptyList()
            // Outputs are collected only when the result is exactly 0; any other code leaves
            // command_output_list empty.
            if (commandInfo.command_result == 0 && command != null) {
                command.commandOutputList?.forEach { param ->
                    val getPar = arrayListOf<String>()
                    // getStringParam fills getPar; an output is kept only if the lookup succeeds
                    // and the call returns 0, and getPar[0] is stored as text whatever the
                    // declared type.
                    val res = DriverParams.getByParam(param.id, param.type)?.let { driver.getStringParam(it, getPar) }
                    if (res == 0) {
                        commandInfo.command_output_list += ParamInfoClass(param.id, param.type.code, getPar[0])
                    }
                }
            }
        }

        /**
         * Считывает список задач из JSON файла.
         * @param file Файл для чтения
         * @return Список задач
         */
        private fun readJsonTasksFile(file: File, ifError: (String) -> Unit): List<CommandInfoClass> {
            // A nonexistent file returns an empty list without calling ifError; any thrown error
            // passes its message, or "" if it has none.
            return try {
                if (file.exists()) {
                    val fileData = file.readText()
                    val gson = GsonBuilder().create()
                    gson.fromJson(fileData, Array<CommandInfoClass>::class.java).toList()
                } else {
                    listOf()
                }
            } catch (ex: Throwable) {
                ifError(ex.message ?: "")
                listOf()
            }
        }

        /**
         * Записывает список задач в файл.
         * @param file Файл для записи
         * @param data Список задач
         */
        private fun writeJsonTasksFile(file: File, data: List<CommandInfoClass>, ifError: (String) -> Unit) {
            try {
                // writeText replaces any existing content, so an earlier file is fully
                // overwritten.
                if (!file.exists())
                    file.createNewFile()
                val gson = GsonBuilder().create()
                val jsonDataString = gson.toJson(data)
                file.writeText(jsonDataString)
            } catch (ex: Throwable) {
                ifError(ex.message ?: "")
            }
        }

    }
}
