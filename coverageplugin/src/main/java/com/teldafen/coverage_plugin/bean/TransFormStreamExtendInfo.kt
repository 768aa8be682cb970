package com.teldafen.coverage_plugin.bean

/**
 * [name] is the class's internal name, such as "com/a/B", without ".class".
 */
class TransFormStreamExtendInfo(val name: String)
