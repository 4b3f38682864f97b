package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Graphics2D

/**
 * Reports the frontend's font metrics to the host of a remote-control session.
 */
interface ThinClientFontMetricsReporterBase {
  // Starts reporting for the session until the lifetime ends.
  fun initialize(lifetime: Lifetime, session: RemoteControlSession)

  // Called when text was drawn with a font variant whose metrics the host may lack.
  fun onMisSizedTextRendering(session: RemoteControlSession, g: Graphics2D)
}
