/*
 * Gson model of one command: nullable id and result code, plus input and output ParamInfoClass
 * lists defaulting to empty.
 */
package ru.obmenia

import com.google.gson.annotations.Since

data class CommandInfoClass(
    @Since(0.1) var command_id: Int? = null,
    @Since(0.1) var command_result: Int? = null,
    @Since(0.1) var command_input_list: List<ParamInfoClass> = listOf(),
    @Since(0.1) var command_output_list: List<ParamInfoClass> = listOf()
)
