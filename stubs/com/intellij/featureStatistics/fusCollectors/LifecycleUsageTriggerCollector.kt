// Stand-in for the IDE platform's lifecycle usage statistics: events go to the log, nothing is sent.
package com.intellij.featureStatistics.fusCollectors

import com.intellij.openapi.diagnostic.logger

object LifecycleUsageTriggerCollector {
  @JvmStatic
  fun onIdeStart() {
    logger<LifecycleUsageTriggerCollector>().info("IDE started")
  }
}
