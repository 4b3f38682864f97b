/*
 * Keeps a Swing LuxFrontendPanel and a remote LxPanel model in step, in both directions.
 * Subscriptions made in init apply the model's size limits, cursor, local components and graphics
 * configuration to the panel. Panel listeners and the public update methods push the panel's
 * visibility, screen position, size and graphics configuration back into the model. Size pushes
 * after the first go through a MergingUpdateQueue whose delay follows a registry value, and the
 * merged update runs on the EDT. Drawing is delegated to a LuxRenderer, which is refreshed when
 * the panel starts showing, is made visible or changes graphics configuration, and every value
 * received or sent is reported by name to signalListeners.
 */
package com.jetbrains.thinclient.lux.adapter

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.ui.ScreenUtil
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.platform.codeWithMe.lux.fromLx
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.platform.codeWithMe.statistics.entity.data.EntityStatistics
import com.jetbrains.rd.platform.codeWithMe.statistics.wire.WireStatisticsMode
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.local.LuxFrontendLocalComponentBinder
import com.jetbrains.thinclient.lux.rendering.LuxRenderer
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import com.jetbrains.thinclient.ui.addDisplayChangeListener
import com.jetbrains.thinclient.unattendedHost.toModel
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.event.HierarchyEvent
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pairs one panel with one model; every model subscription, the registry listener and the
 * coroutine launches are bound to the constructor's lifetime, so they stop when it terminates.
 */
class LuxFrontendPanelAdapter(private val lifetime: Lifetime, private val panel: LuxFrontendPanel, private val model: LxPanel) {
    /**
     * Trace messages are built inside lambdas, so the string concatenation only happens when trace
     * level is enabled for this category.
     */
    private val logger = Logger.getInstance(LuxFrontendPanelAdapter::class.java)
    /**
     * Second category, formed from a string-table prefix plus the class name; when its trace level
     * is on, each outgoing update also logs a new Throwable so the sender's call stack is
     * recorded.
     */
    private val paranoidLogger = Logger.getInstance(
        decodeString(834307028, -834317738, 118645010906031L.toInt()) + LuxFrontendPanelAdapter::class.java.name
    )
    /**
     * Resolved through LuxClientService.getInstance() on every access rather than held in a field.
     */
    private val clientService: LuxClientService
        get() = LuxClientService.getInstance()

    companion object {
        // Holds 55 entries filled once by the companion init and read only by decodeString by
        // index.
        private val encodedStrings: Array<String?>
        // Per-index cache of decoded results; an entry stays null until decodeString first asks
        // for that index.
        private val decodedStrings: Array<String?>

        // Fills the string table from two packed blobs of length-prefixed segments
        init {
            // Each segment is cut from the current blob, every char is XORed with seed xor a
            // position mask, and the char after the segment gives the next segment's length; the
            // loop runs over one blob, then a second with its own first length and seed.
            val strings = arrayOfNulls<String>(55)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // Only the first segment's length is fixed here; later lengths are read from the blob
            // itself.
            var segmentLength = 8
            var offset = -1
            var seed = 25
            var secondBlob = false
            while (true) {
                // offset starts at -1 and is advanced before each read, which skips the length
                // char: with length 8 the first segment is chars 0..7, char 8 holds the next
                // length and the next segment starts at 9.
                offset++
                val chars = blob.substring(offset, offset + segmentLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles with period 7 over the char's position in its segment, so
                    // the eighth char reuses the first mask.
                    val mask = when (index % 7) {
                        0 -> 120
                        1 -> 121
                        2 -> 56
                        3 -> 10
                        4 -> 10
                        5 -> 47
                        else -> 62
                    }
                    // XOR with the same value twice restores the char, so this step and the
                    // packing step are mirror images.
                    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Interning makes equal entries share a single String instance; count advances
                // across both blobs, so their entries are stored one after another.
                strings[count++] = String(chars).intern()
                offset += segmentLength
                // A length char exists only while offset is still inside the blob; reaching the
                // end moves on to the second blob or stops.
                if (offset < blobLength) {
                    segmentLength = blob[offset].code
                    continue
                }
                // The second pass ends the loop, so at most two blobs are read.
                if (secondBlob) {
                    break
                }
                // Resets the read state for the second blob: a fresh initial segment length,
                // offset back to -1 and a different seed.
                blob = ""
                blobLength = blob.length
                segmentLength = 29
                offset = -1
                seed = 37
                secondBlob = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(55)
        }

        // Decodes one entry of the string table and caches the result
        private fun decodeString(id: Int, key: Int, salt: Int): String {
            // The table index is id xor salt xor a constant, cut to 16 bits; it must land in
            // 0..54, or the array read throws.
            val index = (id xor salt xor 0x387f) and 0xffff
            // Each index is decoded at most once on this path; later calls return the cached
            // string.
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the entry's first char selects a shift from a 256-way table; the
                // else branch covers the remaining value.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 134
                    1 -> 98
                    2 -> 78
                    3 -> 174
                    4 -> 224
                    5 -> 120
                    6 -> 48
                    7 -> 130
                    8 -> 240
                    9 -> 4
                    10 -> 136
                    11 -> 22
                    12 -> 157
                    13 -> 55
                    14 -> 33
                    15 -> 121
                    16 -> 102
                    17 -> 80
                    18 -> 145
                    19 -> 103
                    20 -> 177
                    21 -> 243
                    22 -> 178
                    23 -> 3
                    24 -> 206
                    25 -> 42
                    26 -> 169
                    27 -> 89
                    28 -> 54
                    29 -> 235
                    30 -> 101
                    31 -> 227
                    32 -> 210
                    33 -> 44
                    34 -> 127
                    35 -> 249
                    36 -> 160
                    37 -> 202
                    38 -> 172
                    39 -> 63
                    40 -> 16
                    41 -> 36
                    42 -> 140
                    43 -> 219
                    44 -> 232
                    45 -> 67
                    46 -> 113
                    47 -> 162
                    48 -> 74
                    49 -> 105
                    50 -> 164
                    51 -> 17
                    52 -> 187
                    53 -> 176
                    54 -> 251
                    55 -> 6
                    56 -> 97
                    57 -> 152
                    58 -> 91
                    59 -> 49
                    60 -> 25
                    61 -> 82
                    62 -> 38
                    63 -> 47
                    64 -> 166
                    65 -> 217
                    66 -> 81
                    67 -> 122
                    68 -> 50
                    69 -> 129
                    70 -> 64
                    71 -> 70
                    72 -> 241
                    73 -> 204
                    74 -> 72
                    75 -> 230
                    76 -> 118
                    77 -> 188
                    78 -> 84
                    79 -> 110
                    80 -> 39
                    81 -> 190
                    82 -> 248
                    83 -> 79
                    84 -> 117
                    85 -> 229
                    86 -> 24
                    87 -> 11
                    88 -> 247
                    89 -> 116
                    90 -> 207
                    91 -> 168
                    92 -> 199
                    93 -> 200
                    94 -> 29
                    95 -> 195
                    96 -> 250
                    97 -> 132
                    98 -> 170
                    99 -> 186
                    100 -> 238
                    101 -> 83
                    102 -> 215
                    103 -> 59
                    104 -> 68
                    105 -> 100
                    106 -> 209
                    107 -> 205
                    108 -> 19
                    109 -> 95
                    110 -> 35
                    111 -> 146
                    112 -> 53
                    113 -> 138
                    114 -> 65
                    115 -> 10
                    116 -> 125
                    117 -> 255
                    118 -> 244
                    119 -> 77
                    120 -> 13
                    121 -> 246
                    122 -> 239
                    123 -> 245
                    124 -> 114
                    125 -> 149
                    126 -> 107
                    127 -> 148
                    128 -> 139
                    129 -> 112
                    130 -> 1
                    131 -> 7
                    132 -> 23
                    133 -> 137
                    134 -> 126
                    135 -> 150
                    136 -> 191
                    137 -> 131
                    138 -> 73
                    139 -> 182
                    140 -> 184
                    141 -> 2
                    142 -> 34
                    143 -> 144
                    144 -> 221
                    145 -> 198
                    146 -> 90
                    147 -> 40
                    148 -> 93
                    149 -> 109
                    150 -> 220
                    151 -> 8
                    152 -> 171
                    153 -> 237
                    154 -> 158
                    155 -> 43
                    156 -> 234
                    157 -> 193
                    158 -> 214
                    159 -> 189
                    160 -> 233
                    161 -> 165
                    162 -> 15
                    163 -> 66
                    164 -> 226
                    165 -> 96
                    166 -> 86
                    167 -> 69
                    168 -> 76
                    169 -> 21
                    170 -> 27
                    171 -> 71
                    172 -> 124
                    173 -> 20
                    174 -> 222
                    175 -> 208
                    176 -> 203
                    177 -> 163
                    178 -> 128
                    179 -> 181
                    180 -> 58
                    181 -> 216
                    182 -> 0
                    183 -> 41
                    184 -> 18
                    185 -> 32
                    186 -> 94
                    187 -> 223
                    188 -> 119
                    189 -> 30
                    190 -> 28
                    191 -> 242
                    192 -> 231
                    193 -> 5
                    194 -> 26
                    195 -> 183
                    196 -> 228
                    197 -> 56
                    198 -> 87
                    199 -> 211
                    200 -> 141
                    201 -> 225
                    202 -> 159
                    203 -> 143
                    204 -> 123
                    205 -> 179
                    206 -> 92
                    207 -> 180
                    208 -> 142
                    209 -> 104
                    210 -> 12
                    211 -> 161
                    212 -> 75
                    213 -> 156
                    214 -> 62
                    215 -> 147
                    216 -> 254
                    217 -> 253
                    218 -> 135
                    219 -> 151
                    220 -> 201
                    221 -> 236
                    222 -> 197
                    223 -> 213
                    224 -> 173
                    225 -> 192
                    226 -> 45
                    227 -> 61
                    228 -> 57
                    229 -> 115
                    230 -> 52
                    231 -> 85
                    232 -> 167
                    233 -> 185
                    234 -> 252
                    235 -> 88
                    236 -> 175
                    237 -> 60
                    238 -> 194
                    239 -> 108
                    240 -> 218
                    241 -> 31
                    242 -> 99
                    243 -> 111
                    244 -> 196
                    245 -> 154
                    246 -> 46
                    247 -> 51
                    248 -> 133
                    249 -> 14
                    250 -> 37
                    251 -> 212
                    252 -> 153
                    253 -> 155
                    254 -> 106
                    else -> 9
                }
                // key xor salt yields two bytes: the low byte seeds the key for even positions and
                // the next byte the key for odd positions, each lowered by shift modulo 256; for
                // example, a low byte of 10 with a shift of 30 gives 10 - 30 + 256 = 236.
                val mixed = key xor salt
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions keep separate running keys; after each char the key is
                // rotated right by 3 within 8 bits and XORed with the decoded char, so each output
                // depends on the earlier chars of the same parity. Rotating 1 gives 32.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stored so the next call with the same index skips the loop.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }

    /**
     * Delay used to merge resize events before they are sent to the model
     */
    private val resizingTimespan = Registry.get(decodeString(834307030, -834307722, 118645010906031L.toInt()))
    /**
     * Created active and with ANY_COMPONENT, so queued updates are not held back waiting for a
     * particular component to be showing.
     */
    private val resizingQueue =
        MergingUpdateQueue(decodeString(834307031, -834328194, 118645010906031L.toInt()), resizingTimespan.asInteger(), true, MergingUpdateQueue.ANY_COMPONENT)

    /**
     * Renders model.graphics into panel; paintComponent and updateRenderer only forward to it.
     */
    private val renderer = LuxRenderer(lifetime, panel, model.graphics)
    /**
     * Callers add listeners directly; each notify method calls them in list order on the calling
     * thread.
     */
    val signalListeners = mutableListOf<LuxFrontendPanel.LuxComponentSignalListener>()
    /**
     * Stays null until enableStatisticsGathering succeeds.
     */
    private var _statisticsData: EntityStatistics? = null
    val statisticsData: EntityStatistics? get() = _statisticsData

    init {
        // Every new minimum size is reported to the signal listeners, applied to the panel and
        // followed by revalidate so the parent layout recomputes.
        model.minimumSize.advise(lifetime) {
            val salt = 96281714119921L.toInt()
            logger.trace { decodeString(1432251537, -1432225431, salt) + it + decodeString(1432251550, -1432245550, salt) + model.location }
            notifyListenersReceived(decodeString(1432251566, 1432238100, salt), it)
            panel.minimumSize = it.fromLx()
            panel.revalidate()
        }

        // Same flow as the minimum size, for the maximum size.
        model.maximumSize.advise(lifetime) {
            val salt = 130574281355285L.toInt()
            logger.trace { decodeString(-1314387896, -1314365219, salt) + it + decodeString(-1314387846, 1314377270, salt) + model.location }
            notifyListenersReceived(decodeString(-1314387895, -1314371707, salt), it)
            panel.maximumSize = it.fromLx()
            panel.revalidate()
        }

        // Besides revalidating, the panel is repainted, and a window model also resizes its
        // window.
        model.preferredSize.advise(lifetime) {
            val salt = 72513448907848L.toInt()
            logger.trace { decodeString(1516055571, -1516063394, salt) + it + decodeString(1516055591, -1516049813, salt) + model.location }
            notifyListenersReceived(decodeString(1516055570, -1516051791, salt), it)
            panel.preferredSize = it.fromLx()
            panel.revalidate()
            panel.repaint()
            // For a window model the owning window is packed to its preferred size, then its
            // bounds are clamped to the screen; nothing happens if the panel has no window
            // ancestor.
            if (model is LxWindow) {
                SwingUtilities.windowForComponent(panel)?.let { window ->
                    window.pack()
                    // fitToScreen adjusts the rectangle passed to it, so the bounds are read out,
                    // adjusted and written back.
                    val bounds = window.bounds
                    ScreenUtil.fitToScreen(bounds)
                    window.bounds = bounds
                }
            }
        }

        // Converted cursors are set through UIUtil.setCursor on the panel.
        model.cursor.advise(lifetime) {
            notifyListenersReceived(decodeString(-831821117, 831833680, 72605590311578L.toInt()), it)
            UIUtil.setCursor(panel, it.fromLx())
        }

        panel.addComponentListener(LuxPanelResizeListener(panel))
        panel.addHierarchyListener(LuxPanelParentListener(lifetime, panel))
        // Updates the queue's merge delay whenever the registry value changes; the nested
        // disposable removes this listener when lifetime ends.
        resizingTimespan.addListener(object : RegistryValueListener {
            override fun afterValueChanged(value: RegistryValue) {
                resizingQueue.mergingTimeSpan = value.asInteger()
            }
        }, lifetime.createNestedDisposable())

        // bind every local component that appears in the model
        model.localComponents.view(lifetime) { lf, _, lcModel ->
            bindLocalComponent(lf, lcModel)
        }

        // Acts only when the showing flag flipped and the panel is now showing, so becoming hidden
        // does not refresh the renderer.
        panel.addHierarchyListener {
            if (it.changeFlags.toInt() and HierarchyEvent.SHOWING_CHANGED == HierarchyEvent.SHOWING_CHANGED &&
                panel.isShowing
            ) {
                updateRenderer()
            }
        }

        // listen for configuration changed and re-send it to the remote
        panel.addPropertyChangeListener(decodeString(834307032, 834322298, 118645010906031L.toInt())) {
            (it.newValue as? GraphicsConfiguration)?.let { graphicsConfig ->
                val salt = 36903186918394L.toInt()
                // A configuration arriving in a panel property change is converted and written to
                // the model, which then refreshes the renderer through the graphicsConfiguration
                // subscription below.
                val configuration = graphicsConfig.toModel()
                logger.trace { decodeString(827904943, 827895199, salt) + model + decodeString(827904942, 827883551, salt) + configuration }
                model.graphicsConfiguration.set(configuration)
            }
        }

        // listen any possible display changes and re-send the configuration
        lifetime.addDisplayChangeListener {
            // Display-change callbacks may arrive off the EDT; the panel is read on the EDT, and
            // nothing is sent while the panel has no graphics configuration.
            UIUtil.invokeLaterIfNeeded {
                panel.graphicsConfiguration?.let { graphicsConfig ->
                    val salt = 23280843143447L.toInt()
                    val newConfiguration = graphicsConfig.toModel()
                    logger.trace { decodeString(2120384836, -2120387839, salt) + model + decodeString(2120384837, -2120414344, salt) + newConfiguration }
                    model.graphicsConfiguration.set(newConfiguration)
                }
            }
        }

        // Runs for every configuration set in the model, whether by the two listeners above or
        // from the remote side, and refreshes the renderer each time.
        model.graphicsConfiguration.advise(lifetime) {
            this.updateRenderer()
        }
    }

    /**
     * Reports a value that arrived from the model; listener calls are synchronous.
     */
    private fun notifyListenersReceived(signalName: String, data: Any?) {
        signalListeners.forEach { it.signalReceived(signalName, data) }
    }

    /**
     * Reports a value this adapter is about to write to the model.
     */
    private fun notifyListenersSent(signalName: String, data: Any?) {
        signalListeners.forEach { it.signalSent(signalName, data) }
    }

    /**
     * Registers the listener on the renderer for the given lifetime only, through addUnique.
     */
    fun addRendererListener(lifetime: Lifetime, listener: LuxRendererListener) {
        renderer.listeners.addUnique(lifetime, listener)
    }

    /**
     * Called once for each local component the model holds, with a lifetime that ends when that
     * component leaves the model.
     */
    private fun bindLocalComponent(lifetime: Lifetime, lcModel: LxLocalComponent) {
        val salt = 106360558619957L.toInt()
        logger.trace { decodeString(-11487935, -11469226, salt) + lcModel::class.simpleName + decodeString(-11487930, 11499352, salt) + model.location }
        notifyListenersReceived(decodeString(-11487929, 11500717, salt), lcModel)

        // The first registered binder whose accept returns true handles the component; without one
        // the component is skipped and no subscriptions are made, though listeners were already
        // notified.
        val binder = LuxFrontendLocalComponentBinder.EP_NAME.extensionList.find { it.accept(lcModel) }
        if (binder == null) {
            return
        }

        // The binder creates the Swing component for this lifetime; later bounds and visibility
        // changes are applied to it directly.
        val component = binder.bind(lifetime, lcModel, panel)

        // subscribe for bounds changes
        lcModel.bounds.advise(lifetime) {
            // New bounds are converted, applied and followed by revalidate; the signal name
            // includes the component's location.
            val boundsSalt = 82022908190964L.toInt()
            logger.trace { decodeString(1917737124, -1917717513, boundsSalt) + it + decodeString(1917737115, -1917739305, boundsSalt) + lcModel.location }
            notifyListenersReceived(decodeString(1917737147, -1917718482, boundsSalt) + lcModel.location + decodeString(1917737146, 1917745290, boundsSalt), it)
            component.bounds = it.fromLx()
            component.revalidate()
        }

        // subscribe for visible changes
        lcModel.visible.advise(lifetime) {
            // Visibility from the model is copied straight onto the component.
            val visibleSalt = 122457005450807L.toInt()
            logger.trace { decodeString(-1102094726, -1102115948, visibleSalt) + it + decodeString(-1102094760, 1102092308, visibleSalt) + lcModel.location }
            notifyListenersReceived(decodeString(-1102094725, 1102118499, visibleSalt) + lcModel.location + decodeString(-1102094724, 1102118858, visibleSalt), it)
            component.isVisible = it
        }

        // the component stays in the panel while the lifetime is alive
        lifetime.bracketIfAlive({ panel.add(component) }, { panel.remove(component) })
    }

    /**
     * Logs, notifies listeners, refreshes the renderer when showing, and only then writes the flag
     * to the model.
     */
    fun setVisible(v: Boolean) {
        val salt = 38695879715522L.toInt()
        logger.trace { decodeString(-1775627597, -1775611551, salt) + model.visible.valueOrNull + decodeString(-1775627598, 1775628370, salt) + v + decodeString(-1775627603, 1775621345, salt) + model.location }
        if (paranoidLogger.isTraceEnabled) {
            paranoidLogger.trace(Throwable())
        }

        notifyListenersSent(decodeString(-1775627604, 1775612887, salt), v)
        if (v) {
            updateRenderer()
        }
        model.visible.set(v)
    }

    /**
     * An unset model value counts as not visible.
     */
    fun isVisible(): Boolean {
        return model.visible.valueOrDefault(false)
    }

    /**
     * locationOnScreen throws when the panel is not showing, so this must only be called while it
     * is on screen.
     */
    fun updatePositionForModel() {
        val salt = 104894610306038L.toInt()
        val position = panel.locationOnScreen

        // Listeners are told about the position before the model is updated.
        notifyListenersSent(decodeString(-1375974502, 1375965858, salt), position.toLx())
        logger.trace { decodeString(-1375974499, -1375964676, salt) + model.position.valueOrNull + decodeString(-1375974500, -1375965213, salt) + position.toLx() + decodeString(-1375974503, 1375964629, salt) + model.location }
        if (paranoidLogger.isTraceEnabled) {
            paranoidLogger.trace(Throwable())
        }
        model.position.set(position.toLx())
    }

    /**
     * Skips sizes equal to the model's; the first size and a zero delay are sent at once, later
     * ones are queued; for example, with a 200 delay a second size waits up to 200 ms and may be
     * merged.
     */
    fun updateSizeForModel() {
        val size = panel.size
        val lxSize = size.toLx()
        if (lxSize == model.size.valueOrNull) {
            return
        }
        // Read before any write, so it is true only while the model has never received a size.
        val isFirstSize = model.size.valueOrNull == null
        // a frontend-laid-out panel becomes visible once it is resized
        if (model.layoutSource == LuxLayoutSource.Frontend && !isVisible()) {
            // Goes through setVisible, so the renderer is refreshed and the model's visible flag
            // set before the size is sent.
            setVisible(true)
        }
        // the first size is sent at once, later ones go through the merging queue
        if (isFirstSize || resizingTimespan.asInteger() == 0) {
            doUpdateSizeForModel()
        } else {
            resizingQueue.queue(ResizeUpdate())
        }
    }

    /**
     * Each instance has its own identity object, so equality alone would not merge them; canEat
     * lets a queued ResizeUpdate absorb another, so one send per merge window.
     */
    private inner class ResizeUpdate : Update(Any()) {
        override fun run() {
            // Runs on the EDT through launchOnEDT, and doUpdateSizeForModel reads the panel size
            // only then, so the latest size is sent.
            launchOnEDT { doUpdateSizeForModel() }
        }

        override fun canEat(update: Update): Boolean {
            return update is ResizeUpdate
        }
    }

    /**
     * Sends the panel's current size unconditionally; the equality check is done by
     * updateSizeForModel before queueing.
     */
    private fun doUpdateSizeForModel() {
        val salt = 13770311929057L.toInt()
        val size = panel.size
        // Degenerate sizes are dropped, such as 1x300 or 0x0 during layout.
        if (size.width <= 1 || size.height <= 1) {
            return
        }

        notifyListenersSent(decodeString(646788233, 646786273, salt), size.toLx())
        logger.trace { decodeString(646788230, -646789582, salt) + model.size.valueOrNull + decodeString(646788235, 646779124, salt) + size.toLx() + decodeString(646788238, -646778174, salt) + model.location }
        if (paranoidLogger.isTraceEnabled) {
            paranoidLogger.trace(Throwable())
        }
        model.size.set(size.toLx())
    }

    fun updateRenderer() {
        renderer.updateRenderer()
    }

    /**
     * Assumes the Swing paint graphics is a Graphics2D; any other Graphics throws
     * ClassCastException.
     */
    fun paintComponent(g: Graphics) {
        renderer.draw(g as Graphics2D)
    }

    /**
     * Launches in lifetime's coroutine scope on the EDT with ModalityState.any, so it runs while a
     * modal dialog is open and is cancelled when lifetime ends.
     */
    protected fun launchOnEDT(runnable: () -> Unit): Job = lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        runnable()
    }

    /**
     * Calls the model's requestRepaint; the optional callback runs only on success, either queued
     * with invokeLater or at once in the success handler, depending on a registry flag.
     */
    internal fun forceHostToRepaint(repaintFinishCb: (() -> Unit)? = null) {
        val salt = 26607486781829L.toInt()
        notifyListenersSent(decodeString(164393441, 164383276, salt), null)
        logger.trace { decodeString(164393446, -164393125, salt) + model.location }
        if (paranoidLogger.isTraceEnabled) {
            paranoidLogger.trace(Throwable())
        }
        startAndAdviseSuccess(model.requestRepaint, Unit) {
            val callbackSalt = 36784367389981L.toInt()
            logger.trace { decodeString(-2027489961, 2027513754, callbackSalt) + model.location }
            if (repaintFinishCb != null) {
                if (Registry.`is`(decodeString(-2027489964, -2027488749, callbackSalt))) {
                    SwingUtilities.invokeLater(repaintFinishCb)
                } else {
                    repaintFinishCb()
                }
            }
        }
    }

    /**
     * Requires per-entity wire statistics; a missing wireStats also fails the check, because null
     * is not PerEntity, and throws IllegalArgumentException.
     */
    fun enableStatisticsGathering() {
        val wireStats = clientService.wireStats
        require(wireStats?.statisticsMode() == WireStatisticsMode.PerEntity) { decodeString(977212816, -977209131, 13908081323517L.toInt()) }

        // The !! cannot fail after the require above; the statistics entry is keyed by the model's
        // rdid.
        _statisticsData = clientService.wireStats!!.createEntityStatistics(model.rdid)
    }

    /**
     * Bitmap memory is measured by the renderer.
     */
    internal fun getBitmapSizeInBytes(): Long {
        return renderer.getBitmapSizeInBytes()
    }

    /**
     * Class name, a string-table separator and the panel's luxId.
     */
    override fun toString(): String {
        return this::class.simpleName + decodeString(501996960, -501979520, 100670240449986L.toInt()) + panel.luxId + ""
    }
}
