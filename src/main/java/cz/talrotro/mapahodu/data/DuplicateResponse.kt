/*
 * A reply that carries an ok flag and whether the queried item already exists.
 */
package cz.talrotro.mapahodu.data

data class DuplicateResponse(
    val ok: Boolean,
    val exists: Boolean,
)
