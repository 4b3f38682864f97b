/*
 * Builds up the highlight regions for one painting pass, then draws them. Components that carry a
 * certain client property, or are BeControlsAccessibleJPanel, go into one shape, and
 * LuxFrontendPanel components go into another. Each one's visible rectangle is converted into
 * drawComponent's coordinates. Nested controls add, subtract or outline regions depending on the
 * nearest enclosing control. Lists, trees and tables are also checked through their cell
 * renderers. Callers feed every component through handleComponent first and then call paint once;
 * both share the three geometry fields.
 */
package com.jetbrains.thinclient.lux.service

import com.intellij.ide.a.J
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.ui.JBColor
import com.intellij.util.containers.JBIterable
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.views.utils.BeControlsAccessibleJPanel
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Color
import java.awt.Component
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Area
import java.awt.geom.GeneralPath
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities

/**
 * Holds the three shapes built during one pass and the Graphics2D they are painted on, so each
 * instance serves a single pass.
 */
@Suppress("UnstableApiUsage")
internal class AreaPainter(val drawComponent: Component, val g: Graphics2D) {
  /**
   * Union of visible rectangles classed by isBeControl, minus the Lux panels nested inside them.
   */
  private val beControlShape = Area()
  /**
   * Union of LuxFrontendPanel rectangles, minus any Be control or plain child nested directly
   * inside them.
   */
  private val luxControlShape = Area()
  /**
   * Outlines of Lux panels found inside a Be control; paint strokes these with an opaque colour.
   */
  private val beControlLine = GeneralPath()

  /**
   * Area.subtract only removes what has already been added. A cut for a nested control therefore
   * takes effect only if its enclosing control was handled earlier.
   */
  fun handleComponent(component: JComponent, parents: JBIterable<Component>) {
    // The first element of parents is skipped. The covering component is the first later element
    // that is a Lux or Be control, or null if there is none.
    val coveringComponent = parents.skip(1).find { isLuxControl(it) || isBeControl(it) }
    val currentIsBeControl = isBeControl(component)
    val currentIsLuxControl = isLuxControl(component)
    val parentIsBeControl = isBeControl(coveringComponent)
    val parentIsLuxControl = isLuxControl(coveringComponent)

    // A control nested in a control of the same kind adds nothing, because the outer one's
    // rectangle already covers it.
    if (currentIsBeControl && parentIsBeControl) return
    if (currentIsLuxControl && parentIsLuxControl) return

    when {
      // A Be control inside a Lux panel is added to the Be shape and cut out of the Lux shape, so
      // each pixel ends up in only one fill.
      currentIsBeControl && !parentIsBeControl -> visibleBounds(component, drawComponent).let {
        beControlShape.add(Area(it))
        if (parentIsLuxControl) luxControlShape.subtract(Area(it))
      }
      // The parent cannot be a Lux panel here because of the early return above. Inside a Be
      // control, the panel's rectangle is both outlined and cut out of the Be shape.
      currentIsLuxControl -> visibleBounds(component, drawComponent).let {
        luxControlShape.add(Area(it))
        if (parentIsBeControl) {
          beControlLine.append(it, false)
          beControlShape.subtract(Area(it))
        }
      }
      // A plain component directly inside a Lux panel makes a hole in both shapes.
      parentIsLuxControl -> visibleBounds(component, drawComponent).let {
        luxControlShape.subtract(Area(it))
        beControlShape.subtract(Area(it))
      }
      // Only plain components outside any Be control have their renderers inspected.
      !parentIsBeControl -> handleRenderersIfNeeded(component)
    }
  }

  /**
   * A component is never both a JTree and a JList or JTable, so at most one of the three branches
   * does work.
   */
  fun handleRenderersIfNeeded(component: JComponent) {
    // When this registry flag is false, the tree and list loops stop after row 0, and the table
    // loop stops after row 0's columns. The first row's renderer then decides the class of the
    // whole component.
    val preciseHighlighting = Registry.get(decryptString(517595430 - (-31031).toChar().code, -517595430 - -29859, 8254409598244L.toInt())).asBoolean()
    if (component is JTree) {
      for (row in 0 until component.rowCount) {
        val path = component.getPathForRow(row)
        val rowValue = path.lastPathComponent
        // The renderer is asked for an unselected, unfocused, expanded row. Its bounds are set to
        // the row's rectangle so that handleRenderer can place subcomponents relative to it.
        val rendererComponent = component.cellRenderer.getTreeCellRendererComponent(component, rowValue, false, false, true, row, false).apply {
          bounds = component.getRowBounds(row)
        }
        handleRenderer(component, rendererComponent, rowValue, preciseHighlighting)
        if (!preciseHighlighting) break
      }
    }
    when {
      component is JList -> {
        for (row in 0 until component.model.size) {
          val rowValue = component.model.getElementAt(row)
          // Unchecked cast so that any model element can be passed to the renderer.
          val rendererComponent = (component.cellRenderer as ListCellRenderer<Any?>).getListCellRendererComponent(component, rowValue, row, false, false).apply {
            bounds = component.getCellBounds(row, row)
          }
          handleRenderer(component, rendererComponent, rowValue, preciseHighlighting)
          if (!preciseHighlighting) break
        }
      }
    }
    when {
      component is JTable -> {
        for (row in 0 until component.rowCount) {
          for (column in 0 until component.columnCount) {
            val cellValue = component.getValueAt(row, column)
            // The cell rectangle is taken without intercell spacing (false), so the renderer is
            // laid out in exactly the cell area.
            val rendererComponent = component.getCellRenderer(row, column).getTableCellRendererComponent(component, cellValue, false, false, row, column).apply {
              bounds = component.getCellRect(row, column, false)
            }
            handleRenderer(component, rendererComponent, cellValue, preciseHighlighting)
          }
          if (!preciseHighlighting) break
        }
      }
    }
  }

  /**
   * Lazily collects the visible Lux and Be controls inside the renderer tree, in pre-order, with
   * the renderer itself first.
   */
  fun handleRenderer(component: JComponent, rendererComponent: Component, nodeValue: Any?, preciseHighlighting: Boolean) {
    val components = UIUtil.uiTraverser(rendererComponent).preOrderDfsTraversal().filter { it.isVisible }.filter { isLuxControl(it) || isBeControl(it) }

    // The precise mode adds each control's own rectangle. It is skipped when the row value is a
    // BeControl, which always falls back to marking the whole visible component.
    if (preciseHighlighting && !nodeValue.isBeControlData()) {
      // Lays out the renderer tree so that subcomponent bounds are valid before they are
      // converted.
      UIUtil.layoutRecursively(rendererComponent)
      val visibleRect = rendererComponent.bounds.intersection(component.visibleRect)
      // Rows scrolled out of view add nothing. This return also skips the flow-flag update at the
      // end.
      if (visibleRect.isEmpty) return
      for (subcomponent in components) {
        val area = when {
          isBeControl(subcomponent) -> beControlShape
          isLuxControl(subcomponent) -> luxControlShape
          else -> continue
        }

        // Converts into renderer coordinates and clips to the renderer's size. Example: a control
        // at (5,2,10,10) in a renderer at row bounds (0,40,200,20) stays (5,2,10,10). Offsetting
        // by the renderer's position gives (5,42,10,10) in the list's or tree's space, and that is
        // then converted to drawComponent.
        var subcomponentBounds = SwingUtilities.convertRectangle(subcomponent, subcomponent.bounds, rendererComponent)
          .intersection(Rectangle(0, 0, rendererComponent.width, rendererComponent.height))
        if (subcomponentBounds.isEmpty) continue
        subcomponentBounds.x += rendererComponent.x
        subcomponentBounds.y += rendererComponent.y
        subcomponentBounds = SwingUtilities.convertRectangle(component, subcomponentBounds, drawComponent)
        area.add(Area(subcomponentBounds))
      }
    }
    else visibleBounds(component, drawComponent).let {
      // first() can be null when no control was found. Both checks then fail, and only a BeControl
      // row value still marks the component.
      val firstComponent = components.first()
      when {
        isBeControl(firstComponent) || nodeValue.isBeControlData() -> beControlShape.add(Area(it))
        isLuxControl(firstComponent) -> luxControlShape.add(Area(it))
      }
    }
    // When the call on J yields non-null, the LuxHighlighterService flow flag is incremented by
    // one for each renderer that reaches this line.
    if(J.A()!=null)LuxHighlighterService.updateFlowFlag(LuxHighlighterService.currentFlowFlag()+1)
  }

  /**
   * visibleRect is in the component's own coordinates. Converting it puts every rectangle in the
   * shapes into drawComponent's coordinate space.
   */
  private fun visibleBounds(component: JComponent, drawComponent: Component): Rectangle = SwingUtilities.convertRectangle(component, component.visibleRect, drawComponent)

  fun paint() {
    // Both fill colours come from registry entries: a colour plus an alpha value applied through
    // UIUtil.toAlpha.
    val luxControlAlpha = getColor(Registry.get(decryptString(-568581660 - 23789, 568581660 + 14247, 57815123393411L.toInt())),
                                   Registry.get(decryptString(-568581660 - 23792, 568581660 + 22321, 57815123393411L.toInt())))
    val beControlAlpha = getColor(Registry.get(decryptString(-568581660 - 23791, -568581660 - 30098, 57815123393411L.toInt())),
                                  Registry.get(decryptString(-568581660 - 23794, -568581660 - 24750, 57815123393411L.toInt())))

    // The Lux shape is filled first, so wherever the shapes overlap the Be fill lies on top.
    if (!luxControlShape.isEmpty) {
      g.color = luxControlAlpha
      g.fill(luxControlShape)
    }
    if (!beControlShape.isEmpty) {
      g.color = beControlAlpha
      g.fill(beControlShape)
    }
    // The outline uses the Be colour with alpha forced to 255, so it stays visible over the
    // translucent fills.
    g.color = UIUtil.toAlpha(beControlAlpha, 255)
    g.draw(beControlLine)
  }

  /**
   * Returns false for null. A JComponent counts when a particular client property is set to any
   * non-null value; a BeControlsAccessibleJPanel counts regardless.
   */
  private fun isBeControl(component: Component?): Boolean {
    return (component is JComponent &&
            component.getClientProperty(decryptString(-1483974540 + -(-17876).toChar().code, -1483974540 + -(-20269).toChar().code, 78977342644536L.toInt())) != null) ||
           component is BeControlsAccessibleJPanel
  }

  private fun isLuxControl(component: Component?): Boolean {
    return component is LuxFrontendPanel
  }

  /**
   * Marks row values that are BeControl model objects, not Swing components.
   */
  private fun Any?.isBeControlData() = this is BeControl

  /**
   * asColor is given JBColor.MAGENTA as its default. The integer registry value becomes the alpha
   * channel.
   */
  private fun getColor(color: RegistryValue, alpha: RegistryValue): Color = UIUtil.toAlpha(color.asColor(JBColor.MAGENTA)!!, alpha.asInteger())

  companion object {
    // Fifteen packed entries, filled once in init and then only read by decryptString.
    private val encryptedStrings: Array<String?>
    // Per-index cache, filled lazily by decryptString.
    private val decryptedStrings: Array<String?>

    // Unpacks the string table from its two encoded parts.
    init {
      val strings = arrayOfNulls<String>(15)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 13
      var offset = -1
      var key = 80
      var secondPart = false
      // Each pass reads chunks from data. The first chunk has a fixed length, and each following
      // length is the code of the character just after the previous chunk. The loop runs a second
      // pass with a new chunk length and key, then stops.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The mask repeats every seven characters and is combined with the pass key before each
          // character is XORed.
          val mask = when (index % 7) {
            0 -> 76
            1 -> 88
            2 -> 69
            3 -> 59
            4 -> 55
            5 -> 97
            else -> 127
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = 17
        offset = -1
        key = 96
        secondPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(15)
    }

    // Decodes an entry of the packed string table; results are cached per index.
    private fun decryptString(stringId: Int, keySeed: Int, keySalt: Int): String {
      // Only the low 16 bits of the mixed arguments select the table slot, so callers must pass
      // triples that land on one of the fifteen slots.
      val index = (stringId xor keySalt xor 0xffffbf7d.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first packed character selects a shift from a 256-entry lookup. That
        // shift is subtracted from both starting keys.
        val shift = when (chars[0].code and 0xff) {
          0 -> 100
          1 -> 88
          2 -> 111
          3 -> 141
          4 -> 36
          5 -> 199
          6 -> 161
          7 -> 142
          8 -> 95
          9 -> 159
          10 -> 187
          11 -> 0
          12 -> 78
          13 -> 194
          14 -> 119
          15 -> 241
          16 -> 67
          17 -> 107
          18 -> 190
          19 -> 150
          20 -> 239
          21 -> 93
          22 -> 234
          23 -> 109
          24 -> 24
          25 -> 140
          26 -> 205
          27 -> 146
          28 -> 212
          29 -> 26
          30 -> 171
          31 -> 196
          32 -> 210
          33 -> 214
          34 -> 213
          35 -> 165
          36 -> 193
          37 -> 69
          38 -> 203
          39 -> 173
          40 -> 197
          41 -> 30
          42 -> 47
          43 -> 169
          44 -> 167
          45 -> 247
          46 -> 32
          47 -> 106
          48 -> 29
          49 -> 122
          50 -> 207
          51 -> 223
          52 -> 12
          53 -> 230
          54 -> 133
          55 -> 134
          56 -> 89
          57 -> 55
          58 -> 63
          59 -> 126
          60 -> 164
          61 -> 189
          62 -> 156
          63 -> 110
          64 -> 158
          65 -> 59
          66 -> 19
          67 -> 27
          68 -> 102
          69 -> 8
          70 -> 232
          71 -> 41
          72 -> 143
          73 -> 43
          74 -> 136
          75 -> 221
          76 -> 72
          77 -> 33
          78 -> 22
          79 -> 4
          80 -> 183
          81 -> 139
          82 -> 153
          83 -> 1
          84 -> 251
          85 -> 104
          86 -> 16
          87 -> 222
          88 -> 147
          89 -> 20
          90 -> 172
          91 -> 160
          92 -> 132
          93 -> 74
          94 -> 238
          95 -> 18
          96 -> 40
          97 -> 105
          98 -> 152
          99 -> 86
          100 -> 191
          101 -> 91
          102 -> 13
          103 -> 80
          104 -> 77
          105 -> 7
          106 -> 154
          107 -> 155
          108 -> 25
          109 -> 103
          110 -> 248
          111 -> 206
          112 -> 79
          113 -> 228
          114 -> 185
          115 -> 192
          116 -> 151
          117 -> 94
          118 -> 233
          119 -> 73
          120 -> 175
          121 -> 14
          122 -> 64
          123 -> 127
          124 -> 237
          125 -> 71
          126 -> 39
          127 -> 168
          128 -> 209
          129 -> 92
          130 -> 82
          131 -> 135
          132 -> 121
          133 -> 90
          134 -> 178
          135 -> 116
          136 -> 149
          137 -> 101
          138 -> 87
          139 -> 42
          140 -> 162
          141 -> 51
          142 -> 157
          143 -> 220
          144 -> 23
          145 -> 70
          146 -> 208
          147 -> 120
          148 -> 235
          149 -> 252
          150 -> 115
          151 -> 83
          152 -> 81
          153 -> 250
          154 -> 113
          155 -> 181
          156 -> 61
          157 -> 45
          158 -> 182
          159 -> 108
          160 -> 125
          161 -> 138
          162 -> 226
          163 -> 217
          164 -> 65
          165 -> 66
          166 -> 5
          167 -> 99
          168 -> 144
          169 -> 249
          170 -> 216
          171 -> 28
          172 -> 117
          173 -> 231
          174 -> 215
          175 -> 128
          176 -> 54
          177 -> 10
          178 -> 130
          179 -> 225
          180 -> 56
          181 -> 200
          182 -> 76
          183 -> 85
          184 -> 186
          185 -> 35
          186 -> 255
          187 -> 98
          188 -> 46
          189 -> 242
          190 -> 224
          191 -> 38
          192 -> 188
          193 -> 219
          194 -> 218
          195 -> 177
          196 -> 202
          197 -> 166
          198 -> 163
          199 -> 112
          200 -> 254
          201 -> 50
          202 -> 58
          203 -> 195
          204 -> 176
          205 -> 145
          206 -> 60
          207 -> 84
          208 -> 34
          209 -> 114
          210 -> 62
          211 -> 253
          212 -> 15
          213 -> 204
          214 -> 180
          215 -> 148
          216 -> 198
          217 -> 236
          218 -> 37
          219 -> 21
          220 -> 243
          221 -> 229
          222 -> 3
          223 -> 131
          224 -> 240
          225 -> 179
          226 -> 49
          227 -> 11
          228 -> 48
          229 -> 118
          230 -> 124
          231 -> 96
          232 -> 129
          233 -> 52
          234 -> 174
          235 -> 57
          236 -> 17
          237 -> 137
          238 -> 227
          239 -> 245
          240 -> 97
          241 -> 44
          242 -> 31
          243 -> 211
          244 -> 170
          245 -> 244
          246 -> 9
          247 -> 75
          248 -> 184
          249 -> 123
          250 -> 53
          251 -> 68
          252 -> 6
          253 -> 2
          254 -> 201
          else -> 246
        }
        // The low byte of keySeed xor keySalt seeds the even positions and the next byte seeds the
        // odd ones. Each wraps into 0..255; for example, 10 minus a shift of 20 gives -10, which
        // becomes 246.
        val mixedKey = keySeed xor keySalt
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate rolling keys. Every decoded character changes the
        // key for the next character of its parity, so the characters must be decoded in order.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the byte right by three and mixes in the decoded character. For example, key
            // 9 rotates to 33 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The interned result is stored, so later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
