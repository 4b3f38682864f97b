// The example does the host's part, and no more: it opens a project frame whose toolbar holds the host-label
// action's component and whose status bar holds the widgets, and runs the project activity as the platform does
// once a project has opened.
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.WindowManager
import com.jetbrains.rdserver.ports.PortConstants
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.thinclient.unattendedHost.UpdateWidgetsProjectActivity
import com.jetbrains.thinclient.unattendedHost.controlCenter.UnattendedHostMenuLabelAction
import java.awt.BorderLayout
import java.awt.Dimension
import java.net.InetAddress
import javax.swing.WindowConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun main(): Unit = runBlocking {
  // What the unattended starter's premain and start set: unattended mode, then the host's address and port
  val hostManager = UnattendedHostManager.getInstance()
  hostManager.setUnattendedMode(true)
  hostManager.initUnattendedMode(InetAddress.getLoopbackAddress(), PortConstants.DEFAULT_PORT)

  val project = Project("example", System.getProperty("user.dir"))
  ProjectManager.getInstance().openProject(project)
  withContext(Dispatchers.EDT) {
    val frame = WindowManager.getInstance().allocateFrame(project)
    val toolbar = ActionManager.getInstance().createActionToolbar("MainToolbar", listOf(UnattendedHostMenuLabelAction()), true)
    frame.contentPane.add(toolbar.component, BorderLayout.NORTH)
    frame.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    frame.size = Dimension(640, 400)
    frame.isVisible = true
  }
  UpdateWidgetsProjectActivity().execute(project)
}
