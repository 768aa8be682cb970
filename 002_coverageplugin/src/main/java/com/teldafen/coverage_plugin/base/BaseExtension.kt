package com.teldafen.coverage_plugin.base

import com.teldafen.coverage_plugin.log.impl.LevelLog

abstract class BaseExtension {

    var enable = true
    var enableInDebug: Boolean = false
    /**
     * transform log enable
     */
    var enableLog = false
    var isAppExtension = true

    /**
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
     * Must be a LevelLog.Level name; any other value makes valueOf throw.
     */
    var level: String = LevelLog.Level.INFO.name
        set(value) {
            field = value
            _level = LevelLog.Level.valueOf(field)
        }

    private var _level: LevelLog.Level = LevelLog.Level.INFO
}
