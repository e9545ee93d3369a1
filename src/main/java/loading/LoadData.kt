/*
 * Load event data carrying an optional URI string.
 */
package loading

class LoadData(val uri: String?)
