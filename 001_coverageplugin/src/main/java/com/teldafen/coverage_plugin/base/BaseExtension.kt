package com.teldafen.coverage_plugin.base

import com.teldafen.coverage_plugin.log.impl.LevelLog

abstract class BaseExtension {
    /**
     * 是否开启
     */
    var enable: Boolean = true
    /**
     * debug默认是否开启
     */
    var enableInDebug: Boolean = false
    /**
     * 是否是在Application的组建化工程中设置
     */
    var isAppExtension = true
    /**
     * Logs every read and write of this flag.
     */
    var incremental: Boolean = false
        get() {
            println("BaseExtension get incremental ${field}")
            return field
        }
        set(value) {
            println("BaseExtension set incremental ${value}")
            field = value
        }
    var logEnable = false
    private var _level: LevelLog.Level = LevelLog.Level.INFO
    /**
     * The name must match a LevelLog.Level constant exactly; otherwise valueOf throws
     * IllegalArgumentException.
     */
    var level: String = "INFO"
        set(value) {
            field = value
            _level = LevelLog.Level.valueOf(field)
        }
}
