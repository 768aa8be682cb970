package com.teldafen.coverage_plugin

import com.teldafen.coverage_plugin.base.BaseExtension
import org.gradle.api.model.ObjectFactory

class CoverageExtension(var objectFactory: ObjectFactory) : BaseExtension() {
    /**
     * Internal class-name prefixes listed here are copied through without instrumentation.
     */
    var whileList: MutableList<String> = mutableListOf()
}
