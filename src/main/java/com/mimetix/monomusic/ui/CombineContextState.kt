/*
 * Packs three nullable context strings into one Triple in order.
 */
package com.mimetix.monomusic.ui

internal fun combineContextState(a: String?, b: String?, c: String?) = Triple(a, b, c)
