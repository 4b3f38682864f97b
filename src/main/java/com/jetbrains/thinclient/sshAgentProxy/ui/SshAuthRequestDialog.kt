/*
 * Builds a dialog that asks the user how to answer an SSH authentication request from a local
 * process. It shows the requester's pid and executable, a choice between the local agent and a
 * specified key file, and an access-type combo box. The UI DSL panel is bound to fields of
 * AuthDialogState, and those fields change only when applyChangesToState runs DialogPanel.apply. A
 * shared AtomicProperty toggles a collapsible text area holding the process tree or the command
 * line, and resizes the open window on each toggle. Every UI text comes from the resource bundle,
 * through keys produced by a caching string decoder in the companion object.
 */
package com.jetbrains.thinclient.sshAgentProxy.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.SpacingConfiguration
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.ui.dsl.builder.toNullableProperty
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.sshAgentProxy.ForwardingType
import com.jetbrains.thinclient.sshAgentProxy.ProvideAccessType
import com.jetbrains.thinclient.sshAgentProxy.state.AuthDialogState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.annotations.Nls
import java.awt.BorderLayout
import java.awt.Dimension
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import kotlin.io.path.exists

/**
 * The center panel is built once in init. The caller shows the dialog and, when the user accepts,
 * calls applyChangesToState to copy the bound values into authDialogState. coroutineScope keeps
 * the key path field in step with fetched auth data for as long as that scope is active.
 */
class SshAuthRequestDialog(
  private val coroutineScope: CoroutineScope,
  private val authDialogState: AuthDialogState,
  requesterProcess: SshRequesterProcessInfo
) : DialogBuilder() {

  /**
   * Shared toggle for the command line area. The link and the scroll pane both register
   * afterChange listeners, so one set() updates the link text and the pane's visibility together.
   * It starts false, so the pane begins hidden.
   */
  private val commandLineVisible: AtomicProperty<Boolean> = AtomicProperty(false)
  /**
   * Only this DSL panel carries bindings. The command line text area is plain Swing, read-only,
   * and has nothing to apply.
   */
  private val dialogPanel: DialogPanel

  init {
    // The first element goes on screen. The second is kept so its bindings can be applied later.
    val (panel, dialogPanel) = createAuthRequestPanel(authDialogState, requesterProcess)
    this.dialogPanel = dialogPanel
    setCenterPanel(panel)
    // Cancel is added before OK. The button texts and the title are bundle messages looked up by
    // decoded keys.
    addCancelAction().setText(PlatformFrontendSplitBundle.message(decryptString(433317420 + 10151, 433317420 + 10963, 58691161453959L.toInt())))
    addOkAction().setText(PlatformFrontendSplitBundle.message(decryptString(433317420 + 10152, 433317420 + 22331, 58691161453959L.toInt())))
    setTitle(PlatformFrontendSplitBundle.message(decryptString(433317420 + 10153, 433317420 + (-31605).toChar().code, 58691161453959L.toInt())))
  }

  /**
   * Writes the selected radio button, the key path text and the access type into authDialogState
   * through the DSL bindings. Until this runs, the state keeps the values it had when the panel
   * was built.
   */
  fun applyChangesToState() {
    dialogPanel.apply()
  }

  /**
   * Returns the outer BorderLayout panel for display and the inner DSL panel for applying
   * bindings. The DSL content and the collapsible command line pane are added at two separate
   * layout positions.
   */
  private fun createAuthRequestPanel(authDialogState: AuthDialogState, requesterProcess: SshRequesterProcessInfo): Pair<JPanel, DialogPanel> {
    val topPart = panel {
      row {
        label(PlatformFrontendSplitBundle.message(decryptString(-2038531710 - 21607, -2038531710 - 23117, 50992108166465L.toInt())))
      }
      panel {
        // Process details rows are laid out without vertical gaps between them.
        val spacingConfiguration = object : SpacingConfiguration by IntelliJSpacingConfiguration() {
          override val verticalComponentGap: Int = 0
        }
        customizeSpacingConfiguration(spacingConfiguration) {
          row {
            comment(PlatformFrontendSplitBundle.message(decryptString(780128640 + 21042, 780128640 + (-21947).toChar().code, 65876988550122L.toInt())))
              .gap(RightGap.SMALL)
            label(requesterProcess.pid.toString())
          }

          row {
            comment(PlatformFrontendSplitBundle.message(decryptString(1404939330 - 12971, -1404939330 - -24671, 80325883265488L.toInt())))
              .gap(RightGap.SMALL)
            label(requesterProcess.executable.toString())
          }
        }
      }

      // The group is bound to connectionParams.forwardingType. Each radio button carries a
      // ForwardingType value, and the selected one is written back on apply.
      buttonsGroup("") {
        row {
          radioButton(PlatformFrontendSplitBundle.message(decryptString(-323087550 + -(-4445).toChar().code, 323087550 + (-3598).toChar().code, 129007609535709L.toInt())), ForwardingType.LocalAgent)
            .gap(RightGap.SMALL)
          icon(AllIcons.General.ContextHelp).applyToComponent {
            toolTipText = PlatformFrontendSplitBundle.message(decryptString(-480109410 - -(-20723).toChar().code, 480109410 - (-11824).toChar().code, 113657239483368L.toInt()))
          }
        }

        row {
          val keyButton = radioButton(PlatformFrontendSplitBundle.message(decryptString(236057070 - 3429, -236057070 - -27221, 107305698958533L.toInt())), ForwardingType.SpecifiedKey)
            .gap(RightGap.SMALL)
          val keyTextField = textFieldWithBrowseButton(PlatformFrontendSplitBundle.message(decryptString(236057070 - 3424, -236057070 - -13523, 107305698958533L.toInt())))
            .align(AlignX.FILL)
            .onChanged {
              // Editing the path selects the key radio button, so typing a path also switches the
              // choice to SpecifiedKey.
              keyButton.selected(true)
            }
            .validationOnApply { textField ->
              if (!keyButton.component.isSelected) {
                return@validationOnApply null
              }
              // The autodetected path is passed in so that an empty field is still accepted when
              // that detected file exists.
              validateKeyPathInput(textField.text, authDialogState.connectionParams.autodetectedKeyPath)
            }.bindText(authDialogState.connectionParams::keyPath)
          // Runs on the EDT because it writes to a Swing text field. collectLatest drops work for
          // an older value when a newer one arrives. Only KeyPathFetched results replace the
          // field's text, and other results are ignored.
          coroutineScope.launch(Dispatchers.EDT) {
            authDialogState.authData.collectLatest { authData ->
              if (authData is SshAuthResult.KeyPathFetched) {
                keyTextField.component.text = authData.keyPath
              }
            }
          }
        }
      }.bind(authDialogState.connectionParams::forwardingType.toMutableProperty(), ForwardingType::class.java)

      row(PlatformFrontendSplitBundle.message(decryptString(1024049910 - (-19086).toChar().code, 1024049910 - 26475, 86901097330161L.toInt()))) {
        // Lists every ProvideAccessType entry. The nullable binding reads and writes
        // authDialogState.providedAccessType.
        comboBox(ProvideAccessType.entries)
          .align(AlignX.FILL)
          .bindItem(authDialogState::providedAccessType.toNullableProperty())
      }.topGap(TopGap.SMALL)

      row {
        // Clicking flips the shared toggle. The afterChange listener below then swaps the link
        // text to match the new state.
        link(getLinkText()) {
          commandLineVisible.set(!commandLineVisible.get())
        }.applyToComponent {
          commandLineVisible.afterChange {
            this.text = getLinkText()
          }
        }
      }
    }

    val mainPanel = JPanel(BorderLayout())
    mainPanel.add(topPart, decryptString(357690030 - (-5700).toChar().code, -357690030 - -(-8441).toChar().code, 19851696502947L.toInt()))

    // With no process tree, the single full command line is shown with word wrapping and no
    // horizontal scroll bar. With a tree, lines keep their own breaks and scroll horizontally when
    // needed.
    val isProcessTreeMissing = requesterProcess.processTree == null
    // Command line multiline text area.
    val commandLineTextArea = JTextArea(requesterProcess.processTree ?: requesterProcess.fullCommandLine).apply {
      // Enable wrapping only if processTree is missing.
      lineWrap = isProcessTreeMissing
      wrapStyleWord = isProcessTreeMissing
      // Five rows sets the area's preferred height, and the scroll pane handles longer content.
      rows = 5
      isEditable = false
    }

    val commandLineScrollPane = ScrollPaneFactory.createScrollPane(commandLineTextArea, true).apply {
      // The pane is initially invisible until the user expands it by clicking on the corresponding link.
      isVisible = commandLineVisible.get()
      // Visibility changes go through scrollPaneVisibilityChanged, so the window is resized as
      // well as the pane being shown or hidden.
      commandLineVisible.afterChange { visible -> scrollPaneVisibilityChanged(this, visible) }
      horizontalScrollBarPolicy = if (isProcessTreeMissing) ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER else ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
      verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    }

    mainPanel.add(commandLineScrollPane, decryptString(357690030 - (-5710).toChar().code, 357690030 - (-10741).toChar().code, 19851696502947L.toInt()))
    // Sets a minimum width of 450. A height of -1 leaves height out of the constraint.
    mainPanel.minimumSize = Dimension(450, -1)

    // topPart is already a DialogPanel, so it serves both as the layout child and as the binding
    // holder.
    return Pair(mainPanel, topPart)
  }

  /**
   * Acts only while the window is showing. If the toggle changes before the dialog is displayed,
   * the pane keeps the visibility it was given at creation. The window keeps its width, and its
   * height is reset to the new preferred height, so expanding grows the window and collapsing
   * shrinks it.
   */
  private fun scrollPaneVisibilityChanged(scrollPane: JScrollPane, visible: Boolean) {
    val window = SwingUtilities.windowForComponent(scrollPane)
    if (window != null && window.isShowing) {
      scrollPane.isVisible = visible
      scrollPane.revalidate()
      window.revalidate()
      // This is read after both revalidate calls so that the preferred size reflects the pane's
      // new visibility.
      val newHeight = window.preferredSize.height
      window.setSize(window.width, newHeight)
    }
  }

  /**
   * The input is accepted in two cases: the field is empty and an autodetected path exists on
   * disk, or the field is non-empty and names an existing path. For example, an empty field with a
   * null autodetected path returns an error, while a typed path to an existing file returns null.
   */
  private fun validateKeyPathInput(text: String, autoDetectedKeyPath: String?): ValidationInfo? {
    if (!((text.isEmpty() && autoDetectedKeyPath != null && Path.of(autoDetectedKeyPath).exists()) || (text.isNotEmpty() && Path.of(text).exists()))) {
      return ValidationInfo(PlatformFrontendSplitBundle.message(decryptString(1211611080 + 23959, -1211611080 - 27711, 61105711377667L.toInt())))
    }
    return null
  }

  /**
   * The text depends on the current toggle value. It is called once when the link is created and
   * again after each change.
   */
  private fun getLinkText(): @Nls String {
    return if (commandLineVisible.get()) PlatformFrontendSplitBundle.message(decryptString(1950059460 - (-19279).toChar().code, -1950059460 - -(-1990).toChar().code, 86884843433818L.toInt())) else PlatformFrontendSplitBundle.message(decryptString(1950059460 - (-19278).toChar().code, 1949928390 + (-523).toChar().code, 86884843433818L.toInt()))
  }

  companion object {
    /**
     * Holds 35 encoded entries, filled once in the static init. decryptString indexes into it by
     * slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Decoded results are cached per slot. A null entry means that slot has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Unpacks the encoded table in two passes over packed data. Each pass has its own block key
     * and first chunk length. Every chunk is XORed char by char with the block key combined with a
     * mask that cycles every 7 positions. The lastBlock flag ends the loop after the second pass.
     */
    init {
      val strings = arrayOfNulls<String>(35)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 14
      var offset = -1
      var blockKey = 38
      var lastBlock = false
      while (true) {
        offset++
        val chunk = data.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          val mask = when (pos % 7) {
            0 -> 118
            1 -> 86
            2 -> 64
            3 -> 24
            4 -> 75
            5 -> 8
            else -> 55
          }
          chunk[pos] = (chunk[pos].code xor (blockKey xor mask)).toChar()
          pos++
        } while (pos < chunk.size)
        strings[count++] = String(chunk).intern()
        offset += chunkLength
        if (offset < dataLength) {
          // Each following chunk is prefixed by its length.
          chunkLength = data[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 11
        offset = -1
        blockKey = 106
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(35)
    }

    // Decodes the string at the slot selected by the arguments and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot comes only from index, key and a fixed constant, masked to 16 bits. seed plays no
      // part in choosing the entry.
      val slot = (index xor key xor 0x7857) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char selects a shift from a 256-entry table. The else
        // branch covers the remaining value.
        val shift = when (chars[0].code and 0xff) {
          0 -> 172; 1 -> 86; 2 -> 250; 3 -> 245; 4 -> 216; 5 -> 195; 6 -> 183; 7 -> 63
          8 -> 107; 9 -> 252; 10 -> 213; 11 -> 223; 12 -> 101; 13 -> 138; 14 -> 174; 15 -> 31
          16 -> 11; 17 -> 126; 18 -> 254; 19 -> 48; 20 -> 67; 21 -> 37; 22 -> 56; 23 -> 12
          24 -> 47; 25 -> 77; 26 -> 80; 27 -> 98; 28 -> 240; 29 -> 5; 30 -> 66; 31 -> 251
          32 -> 242; 33 -> 74; 34 -> 193; 35 -> 40; 36 -> 7; 37 -> 78; 38 -> 207; 39 -> 15
          40 -> 129; 41 -> 164; 42 -> 147; 43 -> 215; 44 -> 18; 45 -> 134; 46 -> 117; 47 -> 55
          48 -> 233; 49 -> 170; 50 -> 59; 51 -> 61; 52 -> 198; 53 -> 210; 54 -> 114; 55 -> 72
          56 -> 222; 57 -> 150; 58 -> 157; 59 -> 128; 60 -> 209; 61 -> 113; 62 -> 227; 63 -> 20
          64 -> 121; 65 -> 0; 66 -> 136; 67 -> 44; 68 -> 192; 69 -> 52; 70 -> 58; 71 -> 103
          72 -> 199; 73 -> 203; 74 -> 180; 75 -> 248; 76 -> 161; 77 -> 1; 78 -> 191; 79 -> 197
          80 -> 2; 81 -> 82; 82 -> 127; 83 -> 232; 84 -> 196; 85 -> 162; 86 -> 184; 87 -> 125
          88 -> 26; 89 -> 9; 90 -> 139; 91 -> 204; 92 -> 6; 93 -> 219; 94 -> 87; 95 -> 70
          96 -> 88; 97 -> 143; 98 -> 163; 99 -> 22; 100 -> 106; 101 -> 93; 102 -> 228; 103 -> 57
          104 -> 202; 105 -> 115; 106 -> 36; 107 -> 76; 108 -> 182; 109 -> 112; 110 -> 133; 111 -> 225
          112 -> 39; 113 -> 32; 114 -> 132; 115 -> 51; 116 -> 41; 117 -> 146; 118 -> 35; 119 -> 50
          120 -> 130; 121 -> 92; 122 -> 190; 123 -> 247; 124 -> 235; 125 -> 234; 126 -> 109; 127 -> 111
          128 -> 145; 129 -> 255; 130 -> 99; 131 -> 42; 132 -> 151; 133 -> 186; 134 -> 102; 135 -> 137
          136 -> 97; 137 -> 29; 138 -> 155; 139 -> 249; 140 -> 105; 141 -> 79; 142 -> 24; 143 -> 246
          144 -> 49; 145 -> 16; 146 -> 152; 147 -> 34; 148 -> 3; 149 -> 118; 150 -> 131; 151 -> 160
          152 -> 237; 153 -> 123; 154 -> 185; 155 -> 229; 156 -> 142; 157 -> 54; 158 -> 85; 159 -> 33
          160 -> 173; 161 -> 141; 162 -> 206; 163 -> 178; 164 -> 89; 165 -> 212; 166 -> 38; 167 -> 96
          168 -> 71; 169 -> 149; 170 -> 253; 171 -> 91; 172 -> 224; 173 -> 176; 174 -> 95; 175 -> 241
          176 -> 108; 177 -> 171; 178 -> 239; 179 -> 69; 180 -> 83; 181 -> 68; 182 -> 135; 183 -> 75
          184 -> 218; 185 -> 208; 186 -> 84; 187 -> 154; 188 -> 167; 189 -> 236; 190 -> 81; 191 -> 221
          192 -> 46; 193 -> 100; 194 -> 220; 195 -> 122; 196 -> 60; 197 -> 205; 198 -> 217; 199 -> 30
          200 -> 45; 201 -> 23; 202 -> 168; 203 -> 25; 204 -> 124; 205 -> 19; 206 -> 8; 207 -> 177
          208 -> 158; 209 -> 214; 210 -> 153; 211 -> 28; 212 -> 120; 213 -> 166; 214 -> 27; 215 -> 179
          216 -> 148; 217 -> 231; 218 -> 156; 219 -> 53; 220 -> 201; 221 -> 244; 222 -> 10; 223 -> 94
          224 -> 243; 225 -> 17; 226 -> 73; 227 -> 175; 228 -> 62; 229 -> 200; 230 -> 90; 231 -> 211
          232 -> 64; 233 -> 169; 234 -> 116; 235 -> 4; 236 -> 189; 237 -> 226; 238 -> 140; 239 -> 159
          240 -> 194; 241 -> 238; 242 -> 144; 243 -> 110; 244 -> 14; 245 -> 43; 246 -> 21; 247 -> 104
          248 -> 181; 249 -> 65; 250 -> 165; 251 -> 187; 252 -> 13; 253 -> 119; 254 -> 188
          else -> 230
        }
        // The low byte of seed xor key starts the even-position key, and the second byte starts
        // the odd-position key. Each has the shift subtracted and is wrapped into 0..255. For
        // example, a low byte of 10 with a shift of 30 gives -20, which becomes 236.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            // After each char is decoded, its parity's key becomes an 8-bit right rotation by 3,
            // XORed with that decoded char. Each char therefore depends on every earlier char of
            // the same parity.
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The first decode for a slot is interned and cached. Later calls that map to the same
        // slot return the cached string without decoding again, whatever seed they pass.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
