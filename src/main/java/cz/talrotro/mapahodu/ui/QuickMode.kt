package cz.talrotro.mapahodu.ui

/** Rychlý časový filtr. */
enum class QuickMode { THIS_WEEKEND, ALL_UPCOMING }
