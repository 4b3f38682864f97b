/*
 * Documentation of one element as HTML; the HTML may be null.
 */
package com.jetbrains.rd.ide.model

data class QuickDocElementInfo(val descriptionHtml: String?)
