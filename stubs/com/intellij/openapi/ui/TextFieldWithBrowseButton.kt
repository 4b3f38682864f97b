// Stand-in for the IDE platform's path field: only the members this project calls, plain Swing (JTextField and a JFileChooser button).
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JTextField

class TextFieldWithBrowseButton(browseDialogTitle: String?) : JPanel(BorderLayout()) {
  val textField = JTextField(20)

  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }

  init {
    add(textField, BorderLayout.CENTER)
    add(JButton("...").apply {
      addActionListener {
        val chooser = JFileChooser(text.ifEmpty { null }).apply { dialogTitle = browseDialogTitle; isFileHidingEnabled = false }
        if (chooser.showOpenDialog(this@TextFieldWithBrowseButton) == JFileChooser.APPROVE_OPTION) text = chooser.selectedFile.path
      }
    }, BorderLayout.EAST)
  }
}
