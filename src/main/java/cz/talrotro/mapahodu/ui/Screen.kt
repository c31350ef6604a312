package cz.talrotro.mapahodu.ui

/** Hlavní obrazovky. */
enum class Screen { MAP, ADD_EVENT, ADMIN }
