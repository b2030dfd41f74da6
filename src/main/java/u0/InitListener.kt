/*
 * Receives each init result; as a fun interface, a lambda can implement it.
 */
package u0

fun interface InitListener {
    fun onInitialized(result: InitResult)
}
