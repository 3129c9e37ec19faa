package ru.obmenia

import com.google.gson.Gson
import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Runs Main.main end to end: tasks go in as a JSON file, and results come back from the result
 * file as CommandInfoClass entries in task order. Byte-array params carry file paths as
 * space-separated decimal byte values.
 */
class MainTest {
    @TempDir
    lateinit var dir: File

    /**
     * For example "ab" becomes "97 98", the param_value form of a BYTE_ARRAY (type 3) param.
     */
    private fun bytes(path: String) = path.toByteArray().joinToString(" ")

    private fun run(tasks: String): List<CommandInfoClass> {
        val tasksFile = File(dir, "tasks.json").apply { writeText(tasks) }
        val resultFile = File(dir, "result.json")
        Main.main(arrayOf(tasksFile.path, resultFile.path))
        return Gson().fromJson(resultFile.readText(), Array<CommandInfoClass>::class.java).toList()
    }

    @Test
    fun runsTasksAndWritesResults() {
        // The -1 byte checks that values above 127 survive the copy unchanged.
        val picture = byteArrayOf(1, 2, 3, -1)
        File(dir, "picture.bin").writeBytes(picture)
        File(dir, "saved").mkdir()
        val results = run(
            """[
            {"command_id": 0, "command_input_list": [{"param_id": 1, "param_type": 1, "param_value": "127.0.0.1"},
                {"param_id": 2, "param_type": 1, "param_value": "1111"}]},
            {"command_id": 19, "command_input_list": [{"param_id": 180, "param_type": 0, "param_value": "1"},
                {"param_id": 181, "param_type": 1, "param_value": "Shop"}]},
            {"command_id": 18, "command_input_list": [{"param_id": 180, "param_type": 0, "param_value": "1"}]},
            {"command_id": 48, "command_input_list": [
                {"param_id": 1175, "param_type": 3, "param_value": "${bytes("picture.bin")}"}]},
            {"command_id": 49, "command_input_list": [{"param_id": 211, "param_type": 2, "param_value": "picture.bin"},
                {"param_id": 213, "param_type": 3, "param_value": "${bytes("saved")}"}]},
            {"command_id": 48, "command_input_list": [
                {"param_id": 1175, "param_type": 3, "param_value": "${bytes("missing.bin")}"}]}
            ]"""
        )
        // Task 19 stores the shop name and 18 reads it back, and 49 copies picture.bin into saved,
        // so the first five all succeed.
        assertEquals(listOf(0, 0, 0, 0, 0), results.take(5).map { it.command_result })
        assertEquals("Shop", results[2].command_output_list.single().param_value)
        assertArrayEquals(picture, File(dir, "saved/picture.bin").readBytes())
        // The last task names a file that does not exist, so its code is nonzero.
        assertNotEquals(0, results[5].command_result)
    }

    @Test
    fun fileThatIsNotJsonGivesNoTasks() {
        // Input that is not JSON still yields a result file, holding an empty list.
        assertEquals(emptyList<CommandInfoClass>(), run("not json"))
    }
}
