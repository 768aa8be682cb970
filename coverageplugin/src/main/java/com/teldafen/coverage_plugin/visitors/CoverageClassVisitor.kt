package com.teldafen.coverage_plugin.visitors

import org.gradle.api.Project
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Puts a probe at the start of every method that has code: a static call that hands the method's
 * owner, name and descriptor to coverage_lib. The stack is empty before and after it, so no stack
 * map frame changes. coverage_lib's own classes are left as they are, or the probe would call itself.
 */
class CoverageClassVisitor(val project: Project, classVisitor: ClassVisitor) : ClassVisitor(Opcodes.ASM9, classVisitor) {

    /**
     * Set in visit, which ASM calls before any visitMethod, so every probe gets this class's name.
     */
    private var owner = ""

    override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
        owner = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Null means a later visitor dropped the method, so there is nothing to instrument.
        if (methodVisitor == null || owner.startsWith(LIB_PACKAGE)) {
            return methodVisitor
        }
        return object : MethodVisitor(Opcodes.ASM9, methodVisitor) {
            override fun visitCode() {
                // visitCode is called only for methods with a body, so abstract and native methods
                // get no probe.
                super.visitCode()
                visitLdcInsn(owner)
                visitLdcInsn(name)
                visitLdcInsn(descriptor)
                // The probe does not use `this`, so in a constructor it may run before the super
                // call. Its three pushes are covered by COMPUTE_MAXS.
                visitMethodInsn(Opcodes.INVOKESTATIC, LIB_PACKAGE + "CoverageLib", "onMethod",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false)
            }
        }
    }

    companion object {
        private const val LIB_PACKAGE = "com/teldafen/coverage_lib/"
    }
}
