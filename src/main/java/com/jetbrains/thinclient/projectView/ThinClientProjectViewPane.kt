/*
 * Provides a thin-client project view pane whose tree shows a ThinClientTreeModel through an
 * AsyncTreeModel, with its id, title, weight, icon, popup actions and drag-and-drop permission
 * read from the binding's model. createComponent builds the tree and its handlers the first time
 * and wraps it in a scroll pane, and treeProperty publishes the tree to observers until dispose
 * clears it. Refreshes go through myTreeModel.runOrInvokeLater and then visit the async model to
 * pick the paths to refresh. Selection first searches the tree for the node's id and falls back to
 * the select-in target by file, while uiDataSnapshot exposes the selection and the shared
 * copy/paste provider to actions.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.icons.AllIcons
import com.intellij.ide.dnd.DnDManager
import com.intellij.ide.dnd.DnDSource
import com.intellij.ide.dnd.DnDTarget
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.pom.Navigatable
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.application
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.projectView.dnd.ThinClientDnDSource
import com.jetbrains.thinclient.projectView.dnd.ThinClientDnDTarget
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.ArrayList
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.tree.TreePath
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

class ThinClientProjectViewPane(val binding: ThinClientProjectViewPaneBinding) : AbstractProjectViewPane(binding.project), AbstractProjectViewPane.ProjectViewPaneWithAsyncSelect {

  private val myTreeModel = ThinClientTreeModel(binding)
  /**
   * Passing this pane as the parent disposable ties the async model's lifetime to the pane's.
   */
  private val myAsyncTreeModel = AsyncTreeModel(myTreeModel, true, this)
  /**
   * Created on the first createComponent call and reused on later calls.
   */
  private var myPanel: JComponent? = null

  /**
   * Model representing the data this project view is showing.
   */
  val model: ThinClientTreeModel get() = myTreeModel

  /**
   * Control allowing to jump to another location in this project view.
   */
  val selectInTarget: ThinClientProjectViewSelectInTarget = ThinClientProjectViewSelectInTarget(this)

  /**
   * Observable tree; value might be null
   */
  val treeProperty =  Property<JTree?>(null)

  override fun getId(): String = binding.model.id
  override fun getWeight(): Int = binding.model.weight
  override fun getTitle(): String  = binding.model.name

  /**
   * Uses the standard project tool window icon when the model supplies no icon.
   */
  override fun getIcon(): Icon {
    return binding.model.icon?.fromModel() ?: AllIcons.Toolwindows.ToolWindowProject
  }

  /**
   * Every view option below is reported as unsupported, so none of these display toggles apply to
   * this pane.
   */
  override fun supportsManualOrder(): Boolean = false
  override fun supportsAbbreviatePackageNames(): Boolean = false
  override fun supportsCompactDirectories(): Boolean = false
  override fun supportsFlattenModules(): Boolean = false
  override fun supportsHideEmptyMiddlePackages(): Boolean = false
  override fun supportsShowExcludedFiles(): Boolean = false
  override fun supportsShowLibraryContents(): Boolean = false
  override fun supportsShowModules(): Boolean = false
  override fun supportsFoldersAlwaysOnTop(): Boolean = false
  override fun supportsSortByType(): Boolean = false
  override fun supportsSortByTime(): Boolean = false

  /**
   * The tree and all its handlers are built only while myTree is null, so later calls reuse the
   * same tree and only refresh the panel's look and feel.
   */
  override fun createComponent(): JComponent {
    if (myTree == null) {
      myTree = ThinClientProjectViewTree(myProject, myAsyncTreeModel).apply {
        // The tree name is the pane id followed by a string returned by decryptString.
        name = id + decryptString(-1524475170 - 9615, -1524475170 - -6640, 136702989598569L.toInt())
        isRootVisible = false
        setShowsRootHandles(true)
      }
      // Handlers are installed before treeProperty is set, so observers only ever receive a tree
      // that is already wired up.
      TreeUtil.installActions(myTree)
      ToolTipManager.sharedInstance().registerComponent(myTree)
      ThinClientProjectViewPaneRightClickHandler(myTree).installOn(myTree)
      initTreeHandlers()
      enableDnD()

      TreeUIHelper.getInstance().installTreeSpeedSearch(tree)
      treeProperty.set(myTree)
      tree.addMouseListener(object: MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          // A single left click is forwarded to DnDManager only while it is waiting for a click to
          // start a drag; other clicks are left to the tree.
          if (e.clickCount == 1 && e.button == MouseEvent.BUTTON1) {
            if (DnDManager.getInstance().isDragToStartBeforeClick) {
              DnDManager.getInstance().processMouseClicked(e, e.component)
            }
          }
        }
      })
      // The popup menu comes from the model's action group; the place string is obtained from
      // decryptString.
      PopupHandler.installPopupMenu(
        tree,
        binding.model.popupActionGroup,
        decryptString(-1524475170 - 9622, -1524475170 - 18375, 136702989598569L.toInt())
      )
    }
    // On the first call the scroll pane is created; on later calls the existing panel gets
    // updateComponentTreeUI instead of being replaced.
    if (myPanel == null) {
      myPanel = ScrollPaneFactory.createScrollPane(myTree)
    } else {
      SwingUtilities.updateComponentTreeUI(myPanel)
    }

    // One of the branches above has set myPanel or it was already set, so it is non-null here.
    return myPanel!!
  }

  /**
   * treeProperty is cleared before super.dispose so observers drop their reference to the tree.
   */
  override fun dispose() {
    treeProperty.set(null)
    super.dispose()
  }

  /**
   * Registers two shortcut actions directly on the tree, Escape and Enter, both updated on the
   * EDT.
   */
  private fun initTreeHandlers() {
    // Escape clears the cut marker and rebuilds from the root; it is enabled only while cutMarker
    // holds any entry.
    object : DumbAwareAction() {
      override fun getActionUpdateThread() = ActionUpdateThread.EDT
      override fun actionPerformed(e: AnActionEvent) {
        ThinClientCopyPasteProvider.cutMarker.clear()
        updateFromRoot()
      }

      override fun update(e: AnActionEvent) {
        e.presentation.setEnabled(ThinClientCopyPasteProvider.cutMarker.any())
      }
    }.registerCustomShortcutSet(CommonShortcuts.ESCAPE, tree)

    object : DumbAwareAction() {
      override fun getActionUpdateThread() = ActionUpdateThread.EDT
      override fun actionPerformed(e: AnActionEvent) {
        // A sliding tool window is hidden first, then each selected Navigatable is navigated with
        // navigate(false), without requesting focus; other selected items are skipped.
        e.getData(PlatformDataKeys.TOOL_WINDOW)?.let { toolWindow ->
          if (toolWindow.type == ToolWindowType.SLIDING) {
            toolWindow.hide()
          }
        }

        for (node in e.getData(PlatformCoreDataKeys.SELECTED_ITEMS).orEmpty()) {
          (node as? Navigatable)?.navigate(false)
        }
      }
    }.registerCustomShortcutSet(CommonShortcuts.ENTER, tree)
  }

  /**
   * The same ThinClientCopyPasteProvider object serves delete, copy, cut and paste.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    super.uiDataSnapshot(sink)
    sink.set(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, ThinClientCopyPasteProvider)
    sink.set(PlatformDataKeys.COPY_PROVIDER, ThinClientCopyPasteProvider)
    sink.set(PlatformDataKeys.CUT_PROVIDER, ThinClientCopyPasteProvider)
    sink.set(PlatformDataKeys.PASTE_PROVIDER, ThinClientCopyPasteProvider)

    val selection = selectedNodes
    val selectionVirtualFiles = selectedVirtualFiles
    // SELECTED_ITEM and VIRTUAL_FILE are set only when exactly one element is selected; with zero
    // or several, singleOrNull yields null.
    sink.set(PlatformCoreDataKeys.SELECTED_ITEM, selection.singleOrNull())
    sink.set(PlatformCoreDataKeys.SELECTED_ITEMS, selection)
    sink.set(CommonDataKeys.VIRTUAL_FILE, selectionVirtualFiles.singleOrNull())
    // An empty file array is published as null rather than as an empty array.
    sink.set(CommonDataKeys.VIRTUAL_FILE_ARRAY, selectionVirtualFiles.takeIf { it.any() })
  }

  /**
   * Nothing is registered in a headless environment, or unless both the model's dndEnabled flag
   * and a registry key named by decryptString are on.
   */
  override fun enableDnD() {
    if (application.isHeadlessEnvironment) {
      return
    }
    if (!binding.model.dndEnabled || !Registry.`is`(decryptString(-1708366380 - -36640, -1708366380 - -19108, 40907855150815L.toInt()))) {
      return
    }

    val dropTarget: DnDTarget = ThinClientDnDTarget(this)
    val dragSource: DnDSource = ThinClientDnDSource(this)
    val dndManager = DnDManager.getInstance()
    // Source and target are registered on myTree, so this must run after the tree exists, as
    // createComponent does.
    dndManager.registerSource(dragSource, myTree)
    dndManager.registerTarget(dropTarget, myTree)
  }

  override fun createSelectInTarget(): ThinClientProjectViewSelectInTarget {
    return selectInTarget
  }

  /**
   * The restoreExpandedPaths flag is ignored; expanded paths are always saved and restored.
   */
  override fun updateFromRoot(restoreExpandedPaths: Boolean): ActionCallback {
    return updateFromRoot()
  }

  /**
   * Returns REJECTED before the component has been created; otherwise it saves expanded paths,
   * invalidates the model, restores them and reports DONE at once.
   */
  fun updateFromRoot(): ActionCallback {
    if (myTree == null) return ActionCallback.REJECTED
    saveExpandedPaths()
    myTreeModel.invalidate()
    restoreExpandedPaths()
    return ActionCallback.DONE
  }

  /**
   * Refreshes the presentation of every node the async model has already loaded, with no
   * structural change and no loading of new children.
   */
  fun updatePresentationsFromRoot() {
    if (myTree == null) return
    myTreeModel.runOrInvokeLater {
      val pathList = ArrayList<TreePath>()
      // The visitor always returns CONTINUE, so every reachable path is collected; allowLoading
      // false limits it to loaded nodes.
      val promise = myAsyncTreeModel.accept(TreeVisitor { path ->
        pathList.add(path)
        TreeVisitor.Action.CONTINUE
      }, false)
      promise.onSuccess {
        // All collected paths are refreshed in one call, and only after the visit has finished.
        myTreeModel.refresh(pathList, false)
      }
    }
  }

  /**
   * Refreshes only the path the visitor resolves to, passing structure through; if the visit
   * yields null, nothing is refreshed.
   */
  fun refresh(visitor: TreeVisitor, allowLoading: Boolean, structure: Boolean) {
    myTreeModel.runOrInvokeLater {
      val promise = myAsyncTreeModel.accept(visitor, allowLoading)
      promise.onSuccess { path: TreePath? ->
        if (path != null) {
          myTreeModel.refresh(listOf(path), structure)
        }
      }
    }
  }

  /**
   * The callback from selectCB is discarded here.
   */
  override fun select(element: Any?, file: VirtualFile?, requestFocus: Boolean) {
    selectCB(element, file, requestFocus)
  }

  /**
   * selectCB first tries to select the node by id; if that fails or no id exists, it falls back to
   * selecting by file, and rejects when there is no file.
   */
  fun selectCB(element: Any?, file: VirtualFile?, requestFocus: Boolean): ActionCallback {
    val result = ActionCallback()
    val node = element as? ThinClientProjectViewNode

    val id = node?.id
    // A null element, a non-ThinClientProjectViewNode or a node without an id gives a cancelled
    // promise, so the onError branch below handles the file fallback.
    val promise = id?.let { select(it, requestFocus) } ?: Promises.cancelledPromise()
    promise
      .onSuccess { result.setDone() }
      .onError {
        if (file != null) {
          selectInTarget.selectIn(myProject, file, requestFocus)
            .onSuccess { result.setDone() }
            .onError { result.setRejected() }
        } else {
          result.setRejected()
        }
      }
    return result
  }

  /**
   * Wraps the id in a ThinClientTreeVisitor over the binding's model.
   */
  fun select(id: Int, requestFocus: Boolean): Promise<TreePath> {
    return select(ThinClientTreeVisitor(binding.model, id), requestFocus)
  }

  fun select(visitor: TreeVisitor, requestFocus: Boolean): Promise<TreePath> {
    // promiseMakeVisible expands the tree down to the node the visitor finds; the path is then
    // selected, and focus is requested only when asked.
    val promise = TreeUtil.promiseMakeVisible(tree, visitor)
    return promise.onSuccess { path: TreePath? ->
      if (path == null) {
        return@onSuccess
      }
      TreeUtil.selectPath(tree, path)
      if (!requestFocus) return@onSuccess
      tree.requestFocus()
    }
  }

  /**
   * Only selected nodes that are AbstractTreeNode instances are returned.
   */
  private val selectedNodes: Array<AbstractTreeNode<*>> get() {
    return getSelectedNodes(AbstractTreeNode::class.java).toTypedArray()
  }

  /**
   * Collects the virtualFile of each selected ThinClientProjectViewNode in selection order,
   * skipping other nodes and nodes without a file.
   */
  private val selectedVirtualFiles: Array<VirtualFile> get() {
    val nodes = ArrayList<VirtualFile>()
    selectedNodes.forEach {
      ((it as? ThinClientProjectViewNode)?.virtualFile ?: return@forEach).let(nodes::add)
    }
    return nodes.toTypedArray()
  }

  /**
   * Holds a table of 23 coded strings, filled when the class is initialized and decoded one by one
   * on demand by decryptString.
   */
  private companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Each blob is read as chunks: the first chunk has a fixed length, and every later chunk is
      // preceded by one char giving its length, which offset++ then skips.
      val strings = arrayOfNulls<String>(23)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 7
      var key = 112
      var offset = -1
      var secondBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask cycles through seven values by position within the chunk and is combined with
          // the blob's key before the XOR.
          val mask = when (index % 7) {
            0 -> 63
            1 -> 42
            2 -> 76
            3 -> 99
            4 -> 23
            5 -> 106
            else -> 103
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        // The loop ends after the second blob is used up; the first blob's end switches to the
        // second with its own length and key.
        if (secondBlob) break
        // the second block is read with its own chunk length and key
        secondBlob = true
        blob = ""
        blobLength = blob.length
        chunkLength = 4
        key = 114
        offset = -1
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(23)
    }

    /**
     * The index is the low 16 bits of i xor i2 xor a constant; each entry is decoded at most once
     * and cached in decryptedStrings.
     */
    fun decryptString(i: Int, i1: Int, i2: Int): String {
      val index = (i xor i2 xor 0x4a25) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The seed is picked by a fixed substitution on the low byte of the first coded char.
        val seed = when (chars[0].code and 0xff) {
          0 -> 107; 1 -> 130; 2 -> 78; 3 -> 136; 4 -> 80; 5 -> 182; 6 -> 93; 7 -> 24
          8 -> 210; 9 -> 50; 10 -> 63; 11 -> 162; 12 -> 125; 13 -> 205; 14 -> 246; 15 -> 30
          16 -> 88; 17 -> 102; 18 -> 187; 19 -> 229; 20 -> 15; 21 -> 138; 22 -> 40; 23 -> 18
          24 -> 252; 25 -> 197; 26 -> 150; 27 -> 41; 28 -> 199; 29 -> 120; 30 -> 230; 31 -> 239
          32 -> 12; 33 -> 82; 34 -> 173; 35 -> 140; 36 -> 66; 37 -> 215; 38 -> 21; 39 -> 249
          40 -> 236; 41 -> 85; 42 -> 176; 43 -> 113; 44 -> 146; 45 -> 175; 46 -> 220; 47 -> 108
          48 -> 169; 49 -> 183; 50 -> 98; 51 -> 135; 52 -> 25; 53 -> 36; 54 -> 14; 55 -> 111
          56 -> 155; 57 -> 163; 58 -> 124; 59 -> 212; 60 -> 104; 61 -> 54; 62 -> 186; 63 -> 250
          64 -> 23; 65 -> 1; 66 -> 235; 67 -> 242; 68 -> 57; 69 -> 166; 70 -> 47; 71 -> 116
          72 -> 139; 73 -> 3; 74 -> 11; 75 -> 171; 76 -> 126; 77 -> 26; 78 -> 132; 79 -> 90
          80 -> 224; 81 -> 65; 82 -> 61; 83 -> 164; 84 -> 211; 85 -> 168; 86 -> 77; 87 -> 62
          88 -> 151; 89 -> 243; 90 -> 185; 91 -> 92; 92 -> 149; 93 -> 42; 94 -> 20; 95 -> 213
          96 -> 131; 97 -> 45; 98 -> 100; 99 -> 196; 100 -> 81; 101 -> 144; 102 -> 69; 103 -> 86
          104 -> 73; 105 -> 194; 106 -> 99; 107 -> 10; 108 -> 56; 109 -> 156; 110 -> 165; 111 -> 253
          112 -> 97; 113 -> 254; 114 -> 200; 115 -> 255; 116 -> 193; 117 -> 189; 118 -> 37; 119 -> 76
          120 -> 142; 121 -> 118; 122 -> 134; 123 -> 31; 124 -> 232; 125 -> 13; 126 -> 49; 127 -> 192
          128 -> 218; 129 -> 201; 130 -> 127; 131 -> 51; 132 -> 114; 133 -> 91; 134 -> 39; 135 -> 70
          136 -> 68; 137 -> 95; 138 -> 53; 139 -> 106; 140 -> 94; 141 -> 207; 142 -> 115; 143 -> 19
          144 -> 84; 145 -> 145; 146 -> 74; 147 -> 231; 148 -> 122; 149 -> 59; 150 -> 233; 151 -> 46
          152 -> 28; 153 -> 214; 154 -> 191; 155 -> 71; 156 -> 184; 157 -> 237; 158 -> 219; 159 -> 167
          160 -> 227; 161 -> 48; 162 -> 143; 163 -> 170; 164 -> 117; 165 -> 137; 166 -> 6; 167 -> 89
          168 -> 198; 169 -> 157; 170 -> 110; 171 -> 245; 172 -> 87; 173 -> 209; 174 -> 248; 175 -> 238
          176 -> 202; 177 -> 216; 178 -> 148; 179 -> 101; 180 -> 160; 181 -> 221; 182 -> 225; 183 -> 129
          184 -> 204; 185 -> 55; 186 -> 188; 187 -> 147; 188 -> 103; 189 -> 195; 190 -> 190; 191 -> 228
          192 -> 17; 193 -> 128; 194 -> 244; 195 -> 241; 196 -> 154; 197 -> 105; 198 -> 159; 199 -> 35
          200 -> 222; 201 -> 223; 202 -> 234; 203 -> 240; 204 -> 181; 205 -> 7; 206 -> 4; 207 -> 119
          208 -> 203; 209 -> 44; 210 -> 123; 211 -> 8; 212 -> 179; 213 -> 172; 214 -> 75; 215 -> 208
          216 -> 206; 217 -> 83; 218 -> 121; 219 -> 43; 220 -> 67; 221 -> 9; 222 -> 226; 223 -> 217
          224 -> 64; 225 -> 247; 226 -> 109; 227 -> 79; 228 -> 27; 229 -> 29; 230 -> 158; 231 -> 152
          232 -> 133; 233 -> 32; 234 -> 141; 235 -> 180; 236 -> 34; 237 -> 112; 238 -> 38; 239 -> 178
          240 -> 153; 241 -> 33; 242 -> 174; 243 -> 52; 244 -> 96; 245 -> 0; 246 -> 5; 247 -> 177
          248 -> 58; 249 -> 161; 250 -> 72; 251 -> 60; 252 -> 22; 253 -> 2; 254 -> 16
          else -> 251
        }
        // Two keys come from i1 xor i2: the low byte minus seed for even positions and the next
        // byte minus seed for odd ones, wrapped into 0..255; for example a low byte of 10 with
        // seed 30 gives -20, then 236.
        val mixed = i1 xor i2
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each XOR the key is rotated right by 3 within 8 bits and mixed with the
        // just-decoded char, so each char depends on the earlier chars of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

}
