/*
 * Declares an empty class that has no members and does nothing.
 */
package com.example.widgetwavetrand

class WaveSnapshotExternalSyntheticBackport0
