/*
 * Tests that UpdateWidgetsProjectActivity puts the write-lock and host-link widgets into a
 * project's status bar in unattended mode, reports a write lock held by another thread, adds
 * nothing outside unattended mode and leaves a frameless project alone. Tests that switch
 * unattended mode on rely on the @AfterEach to switch it off, because the manager obtained through
 * getInstance keeps its state between tests.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.thinclient.internal.ThinClientWriteLocksIndicatorFactory
import com.jetbrains.thinclient.widgets.ThinClientStatusBarWidgetFactory
import com.intellij.util.application
import java.util.concurrent.CountDownLatch
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Creates frames: run under a display (xvfb-run in CI).
class UpdateWidgetsProjectActivityTest {
  /**
   * Ids come from the factories themselves, so lookups follow any change of id.
   */
  private val writeLocksId = ThinClientWriteLocksIndicatorFactory().getId()
  private val statusId = ThinClientStatusBarWidgetFactory().getId()

  @AfterEach
  fun leaveUnattendedMode() = UnattendedHostManager.getInstance().setUnattendedMode(false)

  private fun projectWithFrame(name: String): Project {
    val project = Project(name, null)
    // The frame is allocated on the event thread and waited for, so the status bar exists before
    // the activity runs.
    SwingUtilities.invokeAndWait { WindowManager.getInstance().allocateFrame(project) }
    return project
  }

  @Test
  fun `in unattended mode both widgets stand in the status bar`() = runBlocking {
    UnattendedHostManager.getInstance().setUnattendedMode(true)
    val project = projectWithFrame("unattended")
    UpdateWidgetsProjectActivity().execute(project)
    // Running the activity twice must not add widgets twice: the count below stays 2.
    UpdateWidgetsProjectActivity().execute(project)

    val statusBar = WindowManager.getInstance().getStatusBar(project)!!
    assertEquals("Write lock: free", (statusBar.getWidget(writeLocksId)!!.getComponent() as JLabel).text)
    assertTrue((statusBar.getWidget(statusId)!!.getComponent() as JLabel).text.startsWith("Unattended host: "))
    assertEquals(2, statusBar.componentCount)
  }

  @Test
  fun `the write-lock widget shows a lock held by a write action`() = runBlocking {
    UnattendedHostManager.getInstance().setUnattendedMode(true)
    val project = projectWithFrame("locked")
    val locked = CountDownLatch(1)
    val release = CountDownLatch(1)
    // The write action runs on its own thread and blocks on release, so the lock is held while the
    // activity runs; awaiting locked makes sure it has been taken first.
    thread { application.runWriteAction { locked.countDown(); release.await() } }
    locked.await()
    // Release happens in finally, so the writer thread ends even if execute throws.
    try {
      UpdateWidgetsProjectActivity().execute(project)
    }
    finally {
      release.countDown()
    }
    val widget = WindowManager.getInstance().getStatusBar(project)!!.getWidget(writeLocksId)!!
    assertEquals("Write lock: held", (widget.getComponent() as JLabel).text)
  }

  @Test
  fun `outside unattended mode nothing changes`() = runBlocking {
    val project = projectWithFrame("attended")
    UpdateWidgetsProjectActivity().execute(project)
    // This test never switches unattended mode on, so the status bar must stay empty.
    assertEquals(0, WindowManager.getInstance().getStatusBar(project)!!.componentCount)
  }

  @Test
  fun `a project without a status bar is left alone`() = runBlocking {
    UnattendedHostManager.getInstance().setUnattendedMode(true)
    val project = Project("no frame", null)
    UpdateWidgetsProjectActivity().execute(project)
    // With no frame allocated there is no status bar, and execute must neither create one nor
    // throw.
    assertNull(WindowManager.getInstance().getStatusBar(project))
  }
}
