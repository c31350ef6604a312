package cz.talrotro.mapahodu.ui

/** Klíče řazení tabulky správce. */
enum class AdminSortKey { TYPE, PLACE, START, END }
