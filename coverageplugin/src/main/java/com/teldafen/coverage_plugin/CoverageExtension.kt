package com.teldafen.coverage_plugin

import com.teldafen.coverage_plugin.base.BaseExtension

import org.gradle.api.model.ObjectFactory

open class CoverageExtension(var objectFactory: ObjectFactory)  : BaseExtension(){

    /**
     * Class names starting with any of these prefixes are left uninstrumented.
     * Internal class-name prefixes listed here are copied through without instrumentation.
     */
    var whileList: List<String> = mutableListOf()

    /**
     * Class names ending with any of these suffixes are left uninstrumented.
     */
    var limitClass: List<String> = mutableListOf()

}
