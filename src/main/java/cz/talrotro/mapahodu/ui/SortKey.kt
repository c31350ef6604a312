package cz.talrotro.mapahodu.ui

/** Klíče řazení tabulky. */
enum class SortKey { TYPE, PLACE, START, END }
