package com.fyber.fairbid.plugin.adtransparency.utils

import javassist.CtBehavior
import javassist.bytecode.AttributeInfo

/**
 * An empty attribute under this name is the mark; renaming it makes methods marked earlier look
 * unvisited.
 */
private const val SNOOPED_ATTRIBUTE = "com.fyber.fairbid.Snooped"

/**
 * Marks the method in its class-file data, so the mark is written out with the class.
 */
fun CtBehavior.markSnooped() =
    methodInfo.addAttribute(AttributeInfo(methodInfo.constPool, SNOOPED_ATTRIBUTE, ByteArray(0)))

// methodInfo2 skips the modify check, so frozen classes can be read too.
fun CtBehavior.wasAlreadyVisited() = methodInfo2.getAttribute(SNOOPED_ATTRIBUTE) != null

/**
 * The injected sources spell javassist's $1, $2 as @1, @2.
 */
fun String.toJavassist() = replace('@', '$')
