package com.teldafen.coverage_plugin.bean

import java.io.InputStream
import java.io.OutputStream

/**
 * The content of one class file, and where its transformed form is written.
 */
class TransFormStreamInfo(val inputStream: InputStream, val outputStream: OutputStream)
