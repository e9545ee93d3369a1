/*
 * A Guava SettableFuture of any value, completed by whoever holds it.
 */
package futures

typealias ResultCompleter = com.google.common.util.concurrent.SettableFuture<Any?>
