/*
 * Checks the lookup helpers: a param is found by its id and value type together, and codes that
 * match no entry give null.
 */
package driver

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DriverParamsTest {
    @Test
    fun lookupsTellTypesApartAndRejectUnknownCodes() {
        assertEquals(DriverParams.SHOP_NAME, DriverParams.getByParam(181, DriverParamTypes.STRING))
        assertEquals(DriverParams.SHOP_NAME_UTF8, DriverParams.getByParam(181, DriverParamTypes.STRING_UTF8))
        // No two entries share both id and type.
        assertEquals(DriverParams.entries.size, DriverParams.entries.map { it.id to it.type }.toSet().size)
        assertNull(DriverParamTypes.getType(4))
        assertNull(DriverCommands.getCommand(144))
    }
}
