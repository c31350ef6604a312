/*
 * A key selector that maps every item to null.
 */
package cz.talrotro.mapahodu.ui

object WaitingCompareItemKey : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? = null
}
