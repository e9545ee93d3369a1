/*
 * Result sink that receives one success value.
 */
package channel

fun interface MethodResult {
    fun success(result: Any?)
}
