/*
 * Shows an icon, a status label and a host label in a row that behaves like a toolbar action
 * button. Changes to the given Presentation are copied into the three labels through a property
 * listener. Mouse events on the panel, plus those forwarded from the child labels on the main
 * toolbar, set the rollover and pressed flags. Those flags decide the pop state, which picks the
 * background that gets painted. A left-button release while the pointer is still over the panel
 * runs the action.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.ui

import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.ide.HelpTooltip
import com.intellij.ide.ui.UISettings
import com.intellij.internal.statistic.collectors.fus.ui.persistence.ToolbarClicksCollector
import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.wm.impl.customFrameDecorations.header.toolbar.getHeaderBackgroundColor
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.accessibility.ScreenReader
import com.jetbrains.thinclient.unattendedHost.controlCenter.StatusLabelUpdate
import com.jetbrains.thinclient.unattendedHost.controlCenter.UnattendedHostMenuLabelAction
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import org.jetbrains.annotations.Nls

@Suppress("FunctionName")
internal class HostLabelDropdown(private val action: AnAction,
                                 private val place: String,
                                 private val presentation: Presentation) : JPanel(), ActionButtonComponent {
  /**
   * Tracks whether hostLabel is currently attached, so updateShowState adds or removes it only
   * once; while false, hover and press paint no background.
   */
  private var _shouldShow: Boolean = true
  internal val newUiBorders: Insets = JBUI.CurrentTheme.MainToolbar.Dropdown.borderInsets()

  private val iconLabel = object : JLabel(AllIcons.Debugger.Console) {

    override fun processMouseEvent(event: MouseEvent) {
      super.processMouseEvent(event)
      fixHoveringOnMainToolbar(event)
    }
  }

  private val hostLabel = object : JLabel() {

    override fun processMouseEvent(event: MouseEvent) {
      super.processMouseEvent(event)
      fixHoveringOnMainToolbar(event)
    }
  }

  private val statusLabel = object : StatusLabel() {

    override fun processMouseEvent(event: MouseEvent) {
      super.processMouseEvent(event)
      fixHoveringOnMainToolbar(event)
    }
  }

  private var text: String
    get() = hostLabel.text
    set(value) {
      hostLabel.text = value
    }

  private var tooltipText: String?
    get() = hostLabel.toolTipText
    set(value) {
      updateToolTipText(value)
    }

  private val look = ActionButtonLook.SYSTEM_LOOK
  private var myRollover = false
  private var myMouseDown = false


  init {
    layout = BoxLayout(this, BoxLayout.X_AXIS)
    isOpaque = false
    border = BorderFactory.createEmptyBorder()
    if (ExperimentalUI.isNewUI()) {
      border = JBUI.Borders.emptyTop(3)
    }
    background = JBColor.PanelBackground
    // Swing gives focus only to focusable components, so the SELECTED pop state can only arise
    // while a screen reader is active.
    isFocusable = ScreenReader.isActive()
    // Enabling mouse events makes processMouseEvent run even though no MouseListener is registered
    // on the panel.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK)
    presentation.text?.let {
      text = it
    }
    iconLabel.icon = presentation.icon
    // The status property must be a StatusLabelUpdate; any other non-null value throws
    // ClassCastException here.
    presentation.getClientProperty(UnattendedHostMenuLabelAction.STATUS_KEY)?.let {
      val (status, customText) = it as StatusLabelUpdate
      statusLabel.updateStatus(status, customText)
    }


    // Keeps the labels in step with later presentation changes; values of the wrong type are
    // ignored, except that the description is set to null and so clears the tooltip.
    presentation.addPropertyChangeListener { event ->
      when (event.propertyName) {
        Presentation.PROP_TEXT -> (event.newValue as? String)?.let { text = it }
        Presentation.PROP_DESCRIPTION -> tooltipText = event.newValue as? String
        Presentation.PROP_ICON -> (event.newValue as? Icon)?.let { iconLabel.icon = it }
        UnattendedHostMenuLabelAction.STATUS_KEY.toString() -> (event.newValue as? StatusLabelUpdate)?.let {
          val (status, customText) = it
          statusLabel.updateStatus(status, customText)
        }
      }
    }

    // During construction the pop state is NORMAL, so this resolves to the named
    // MainToolbar.background color.
    background = backgroundColor
    add(iconLabel)
    add(statusLabel)
    add(hostLabel)
  }

  // Child labels forward their mouse events so the whole dropdown reacts to hovering and clicks.
  private fun fixHoveringOnMainToolbar(event: MouseEvent) {
    // Outside the main toolbar, events on a child label stay with that label and do not change
    // hover or press state.
    if (place == "MainToolbar") {
      processMouseEvent(event)
    }
  }

  /**
   * Re-adding appends hostLabel after statusLabel, the same position it had in init, so the order
   * is kept.
   */
  fun updateShowState(shouldShow: Boolean) {
    if (shouldShow) {
      if (!_shouldShow) {
        add(hostLabel)
      }
    } else {
      if (_shouldShow) {
        remove(hostLabel)
      }
    }

    _shouldShow = shouldShow
  }

  override fun paintComponent(g: Graphics) {
    if (ExperimentalUI.isNewUI()) {
      paintBackgroundNewUi(g)
    }
    else {
      look.paintBackground(g, this)
    }
  }

  private fun paintBackgroundNewUi(g: Graphics) {
    val popState: Int = getPopState()
    // In NORMAL state the new UI leaves the non-opaque panel unpainted, so the header shows
    // through.
    if (popState == ActionButtonComponent.NORMAL) return

    val bounds = Rectangle(size)

    // This is null only while hostLabel is hidden and the panel is hovered or pressed; nothing is
    // painted then.
    val color = backgroundColor ?: return

    // Works on a copy so the rendering hints and color do not leak to the caller's Graphics; the
    // copy is disposed even if painting throws.
    val g2d = g.create() as Graphics2D
    try {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE)
      val arc = JBUI.CurrentTheme.MainToolbar.Button.hoverArc().float
      g2d.color = color
      g2d.fill(RoundRectangle2D.Float(bounds.x.toFloat(), bounds.y.toFloat(), bounds.width.toFloat(), bounds.height.toFloat(), arc, arc))
    }
    finally {
      g2d.dispose()
    }
  }

  override fun updateUI() {
    if (ExperimentalUI.isNewUI()) {
      super.updateUI()
    }
    else {
      // Called from the JPanel constructor before look is initialized.
      look?.updateUI()
    }
  }

  private fun updateToolTipText(description: @Nls String?) {
    // Without IDE help tooltips, the plain Swing tooltip is used; otherwise any installed
    // HelpTooltip is removed first, and a null or empty description leaves none.
    if (!UISettings.isIdeHelpTooltipEnabled) {
      toolTipText = description
      return
    }

    HelpTooltip.dispose(this)
    if (!description.isNullOrEmpty()) HelpTooltip().setDescription(description).installOn(this)
  }

  private fun checkSkipPressForEvent(e: MouseEvent): Boolean {
    // Only a plain left-button press counts; a meta-down event or any other button is skipped.
    return if (e.isMetaDown) {
      true
    }
    else e.button != MouseEvent.BUTTON1
  }

  private fun performAction(e: MouseEvent) {
    val dataContext = DataManager.getInstance().getDataContext(this)
    val event = AnActionEvent.createEvent(dataContext, presentation, place, ActionUiKind.TOOLBAR, e)
    // A false result means the update found the action unavailable, for example during indexing,
    // so nothing runs.
    if (!ActionUtil.lastUpdateAndCheckDumb(action, event, false)) {
      return
    }

    if (!isEnabled) return

    ActionUtil.performDumbAwareWithCallbacks(action, event) { actionPerformed(event) }

    if (event.inputEvent is MouseEvent) {
      ToolbarClicksCollector.record(action, place, e, event.dataContext)
    }

    // Refreshes the owning toolbar right away so presentation changes made by the action appear
    // without waiting for the next update.
    ActionToolbar.findToolbarBy(this)?.updateActionsImmediately()
  }

  private fun actionPerformed(event: AnActionEvent) {
    HelpTooltip.hide(this)
    action.actionPerformed(event)
  }

  override fun processMouseEvent(event: MouseEvent) {
    super.processMouseEvent(event)
    // Events consumed by a child handler or listener produce no press or click.
    if (event.isConsumed) return

    val skipPress = checkSkipPressForEvent(event)
    when (event.id) {

      MouseEvent.MOUSE_PRESSED -> {
        if (skipPress) return
        if (!isEnabled) return
        myMouseDown = true
        repaint()
      }

      MouseEvent.MOUSE_RELEASED -> {
        if (skipPress) return
        if (!isEnabled) return
        myMouseDown = false
        // A click fires only if the pointer is still inside on release: press, drag out (rollover
        // false), then release does nothing but clear the pressed state.
        if (myRollover) {
          performAction(event)
        }
        repaint()
      }

      MouseEvent.MOUSE_ENTERED -> {
        myRollover = true
        repaint()
      }
      MouseEvent.MOUSE_EXITED -> {
        myRollover = false
        repaint()
      }
      else -> {}
    }
  }

  override fun getPreferredSize(): Dimension {
    // Width comes from the BoxLayout of the labels; height is fixed to the toolbar's minimum
    // button height.
    return Dimension(super.getPreferredSize().width, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE.height)
  }

  /**
   * Precedence when enabled: hovered and pressed gives PUSHED, hovered alone gives POPPED,
   * otherwise focus gives SELECTED, else NORMAL; a disabled panel is never PUSHED or POPPED.
   */
  override fun getPopState(): Int {
    if (myRollover && myMouseDown && isEnabled) {
      return ActionButtonComponent.PUSHED
    }
    if (myRollover && isEnabled) {
      return ActionButtonComponent.POPPED
    }
    return if (this.isFocusOwner) ActionButtonComponent.SELECTED else ActionButtonComponent.NORMAL
  }

  private val backgroundColor: Color?
    get() = when (getPopState()) {
      // PUSHED and POPPED use the header hover color for that state; SELECTED and NORMAL fall back
      // to the named toolbar background.
      ActionButtonComponent.PUSHED, ActionButtonComponent.POPPED -> if (!_shouldShow) null else getHeaderBackgroundColor(this, getPopState())
      else -> JBColor.namedColor("MainToolbar.background", JBColor.foreground())
    }
}
