package cz.talrotro.mapahodu.ui

/** Normalizovaný typ akce. */
enum class NormType { HODY, PLES, JINE }
