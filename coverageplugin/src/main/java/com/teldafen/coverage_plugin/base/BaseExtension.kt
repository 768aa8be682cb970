package com.teldafen.coverage_plugin.base

import com.teldafen.coverage_plugin.log.impl.LevelLog

abstract class BaseExtension {

    /**
     * 是否开启
     */
    var enable = true
    /**
     * debug默认是否开启
     */
    var enableInDebug: Boolean = false
    /**
     * transform log enable
     */
    var enableLog = false
    /**
     * 是否是在Application的组建化工程中设置
     */
    var isAppExtension = true

    /**
     * Logs every read and write of this flag.
     * Getter and setter print every access so the incremental flag shows in the build output.
     */
    var incremental: Boolean = false
        get() {
            println("BaseExtension get incremental $field")
            return field
        }
        set(v) {
            println("BaseExtension set incremental $v")
            field = v
        }

    var logEnable: Boolean = false
    /**
     * The name must match a LevelLog.Level constant exactly; otherwise valueOf throws
     * IllegalArgumentException.
     */
    var level: String = LevelLog.Level.INFO.name
        set(value) {
            field = value
            _level = LevelLog.Level.valueOf(field)
        }

    private var _level: LevelLog.Level = LevelLog.Level.INFO
}
