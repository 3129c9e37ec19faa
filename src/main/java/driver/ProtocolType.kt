package driver

/**
 * Values of the PROTOCOL parameter
 */
enum class ProtocolType(val code: Int) {
    /**
     * The code is the value the PROTOCOL parameter carries: 0 for UDP, 1 for TCP.
     */
    UDP(0),
    TCP(1)
}
