package com.teldafen.coverage_plugin.log.impl

class LevelLog {
    /**
     * Log levels that the Coverage block's `level` setting may name.
     */
    enum class Level {
        /**
         * BaseExtension.level resolves names with valueOf, so they must match exactly, case
         * included.
         */
        DEBUG, INFO, WARN, ERROR
    }
}
