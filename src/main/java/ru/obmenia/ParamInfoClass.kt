/*
 * Gson model of one command parameter: nullable id and type, and a value string defaulting to
 * empty.
 */
package ru.obmenia

import com.google.gson.annotations.Since

data class ParamInfoClass(
    @Since(0.1) var param_id: Int? = null,
    @Since(0.1) var param_type: Int? = null,
    @Since(0.1) var param_value: String = ""
)
