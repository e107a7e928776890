/*
 * Step states; ScanState.progress counts all but Pending and Running as finished.
 */
package de.weldavio.u515.data

enum class StepStatus { Pending, Running, Ok, Warn, Failed, Skipped }
