/*
 * Turns an icon model's image bytes into a Swing ImageIcon.
 */
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon
import javax.swing.ImageIcon

fun IconModel.fromModel(): Icon = ImageIcon(image)
