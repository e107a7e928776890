package de.weldavio.u515.data

/** Connection / data-source state. */
enum class ConnectionState { Disconnected, Connecting, Initializing, Live, Demo, Error }
