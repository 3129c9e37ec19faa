package driver

/**
 * Value types of driver parameters (param_type codes of a task file)
 */
enum class DriverParamTypes(val code: Int) {
    INT(0),
    STRING(1),
    STRING_UTF8(2),
    BYTE_ARRAY(3);

    companion object {
        /**
         * Returns null for a code that no entry has, such as 4, so callers must handle null.
         */
        fun getType(code: Int): DriverParamTypes? {
            for (type in DriverParamTypes.entries) {
                if (type.code == code) {
                    return type
                }
            }
            return null
        }
    }
}
